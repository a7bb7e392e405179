package com.zalnolio.cloudcc.service.graphic;

/* 由嵌入SDK的应用实现: 接收视频初始化和编码后的JPEG块 */
public interface FrameSink {

	void onVideoInit(int width, int height, int orientation);

	void sendUpdateBlock(byte[] blockData, int jpegHeadLength,
			short blockLeft, short blockTop,
			short width, short height,
			int blockId, int blockMax,
			int quality, boolean needJpegHead);
}
