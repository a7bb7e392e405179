package com.zalnolio.cloudcc.service.graphic;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import com.zalnolio.cloudcc.service.Logger;
import com.zalnolio.cloudcc.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;

@SuppressLint("NewApi")
public class ScreenEncoder {


	private ByteArrayOutputStream jpegStream;
	private ScreenSettings settings; 
	
	
	private int [] blockLeft;
	private int [] blockTop;
	private int [] blockRight;
	private int [] blockBottom;
	
	private FrameSink frameSink;
	private int screenWidth;
	private int screenHeight;
	//步长
	private int blockWidthAlign = 1;
	private int blockHeightAlign = 1;
	
	private Logger  logger;
	
	private boolean running = false;
	
	//比较旧图是否有更新
	private IntBuffer compareBuffer;
	private int compareBufferSize;
	//检测到更新时放至Buffer
	private IntBuffer pixelBuffer;
	private int pixelBufferSize;
	
	private Bitmap frame;
	//当前分割块的bmp
	private Bitmap blockBitmap;
	//缩放bmp
	private Bitmap scaledBitmap;
	
	//每行像素数
	private int rowStride;
	
	/* jpeg 头*/
	private byte[] jpegData;
	private int jpegHeadLength;
	
	public ScreenEncoder(FrameSink frameSink, ScreenSettings settings) {
		logger = Logger.getInstance();
		jpegStream = new ByteArrayOutputStream();
		
		blockLeft = new int [4];
		blockTop = new int [4];
		blockRight = new int [4];
		blockBottom = new int [4];
		
		this.frameSink = frameSink;		
		this.settings = settings;
		
		running = false ;
	
	}
	
	private int findJpegHeadLength(byte[] jpegbuff){
		int headerlen = 0;
		if(jpegbuff==null){
			return headerlen;
		}
		for( int i=0;i<jpegbuff.length ;i++){
			if( jpegbuff[i] == (byte)255 && jpegbuff[i+1] == (byte)218 ){
				headerlen = i ;
				break;
			}
		}		
		return headerlen;
	}
	
	private int parseBlocks(int[] blocks){
		int blockMaxId = -1;
		for( int i=0;i<4 ;i++){
			blockLeft[i] = blocks[i*4+0];
			blockTop[i] = blocks[i*4+1];
			blockRight[i] = blocks[i*4+2];
			blockBottom[i] = blocks[i*4+3];
			if(blockRight[i] > -1){
				blockMaxId = i;
			}
		}
		return blockMaxId;
	}
	
	private Bitmap swapChannels(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] intArray = new int[w * h];
		bitmap.getPixels(intArray, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = intArray[w * y + x];
				intArray[w * y + x] = ((i & 0x000000ff) << 16)
						| (((i & 0xff000000) >> 24) << 24)
						| (((i & 0x0000ff00) >> 8) << 8)
						| ((i & 0x00ff0000) >> 16);
			}
		}
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.setPixels(intArray, 0, w, 0, 0, w, h);
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return bm;
	}
	
	private void setState(int state) {
		if(settings!=null){
			settings.setState(state);
		}	
	}
	
	private void onVideoInit(int w,int h,int orientation) {
		if(frameSink!=null){
			frameSink.onVideoInit(w, h, orientation);
		}	
	}
	
	private int getQuality() {		
		return settings!=null?settings.getQuality():25;
	}
	
	private boolean isNeedJpegHead() {
		return settings!=null?settings.isNeedJpegHead():true;	
	}
	
	private boolean isUpdate() {		
		return settings!=null?settings.isUpdatePending():false;
	}
	private boolean isPaused() {
		return settings.getMode() == ScreenSettings.MODE_PAUSE;
	}
	private int getState() {		
		return settings!=null?settings.getState():ScreenSettings.STATE_INIT;
	}
	
	private int getOrientation() {		
		return settings!=null?settings.getOrientation():0;
	}
	
	private boolean isHighQuality() {		
		return settings!=null?settings.isHighQualityMode():false;
	}
	
	private void restoreQuality() {
		if(settings!=null){
			settings.restoreQuality();
		}
	}
	
	private Point getScreenSize() {
		return settings!=null?settings.getRotatedDisplaySize():new Point(0,0);
	}
	
	private void setUpdate(boolean update) {
		if(settings!=null){
			settings.setUpdate(update);
		}	
	}
	
	private void setNeedJpegHead(boolean needJpegHead) {
		if(settings!=null){
			settings.setNeedJpegHead(needJpegHead);
		}	
	}
	
	private void sendUpdateBlock(byte [] blockData,int jpegHeadLength,
			short blockLeft,short blockTop,
			short width,short height,
			int blockId,int blockMax,
			int quality,boolean needJpegHead) {
		logger.debug("sendUpdateBlock blockId:"+blockId+" blockMaxId:"+blockMax+
				" quality:"+quality+" needJpegHead:"+needJpegHead);
		if(frameSink!=null){
			frameSink.sendUpdateBlock(blockData, jpegHeadLength, blockLeft, blockTop, width, height, blockId, blockMax, quality, needJpegHead);
		}	
	}
	
	private Bitmap captureScreen(){
		return ScreenCapture.capture(screenWidth, screenHeight);
	}
	
	private void videoInit() {
		logger.debug("video init");
		Point ps = getScreenSize();
		screenWidth = ps.x;
		screenHeight = ps.y;
		
		pixelBuffer = IntBuffer.allocate(screenWidth*screenHeight+500*1000);
		pixelBufferSize = pixelBuffer.capacity();	
		frame = null;
	}
	
	private void setBlockRegions(){
		blockLeft[0] = 0;
		blockTop[0] = 0;
		blockRight[0] = (screenWidth >> 1) - 1 + blockWidthAlign;
		blockBottom[0] = (screenHeight >> 1) - 1 + blockHeightAlign;

		blockLeft[1] = screenWidth >> 1;
		blockTop[1] = 0;
		blockRight[1] = screenWidth - 1;
		blockBottom[1] = (screenHeight >> 1) - 1;

		blockLeft[2] = 0;
		blockTop[2] = screenHeight >> 1;
		blockRight[2] = (screenWidth >> 1) - 1;
		blockBottom[2] = screenHeight - 1;

		blockLeft[3] = (screenWidth >> 1) - blockWidthAlign;
		blockTop[3] = (screenHeight >> 1) - blockHeightAlign;
		blockRight[3] = screenWidth - 1;
		blockBottom[3] = screenHeight - 1;
	}
	
	private void sendUpdateBlocks(int blockMaxId, boolean highQuality,boolean needJpegHead,int quality){
		logger.debug("sendUpdateBlocks blockMaxId:"+blockMaxId);
		for( int i=0;i<=blockMaxId;i++){
			if(getState() == ScreenSettings.STATE_STOP){
				logger.debug("sendUpdateBlocks stop");
				break;
			}
			
			if(blockRight[i] <= -1 || blockBottom[i] <=-1){
				logger.debug("block don't update id="+i);
				continue;
			}
			logger.debug("block update id="+i);
			int clipWidth = blockRight[i] - blockLeft[i];	
			int diff = clipWidth % blockWidthAlign;
			int addition = diff == 0 ? 0 : blockWidthAlign - diff;
			clipWidth = addition + clipWidth;
			if (blockLeft[i] + clipWidth > screenWidth) {
				clipWidth = screenWidth - blockLeft[i];
			}
			
			int clipHeight = blockBottom[i] - blockTop[i];
			diff = clipHeight % blockHeightAlign;
			addition = diff == 0 ? 0 : blockHeightAlign - diff;
			clipHeight = clipHeight + addition;
			if (blockTop[i] + clipHeight > screenHeight) {
				clipHeight = screenHeight - blockTop[i];
			}
			
			int w = clipWidth / blockWidthAlign == 0 ? 1 : clipWidth/ blockWidthAlign;
			int h = clipHeight / blockHeightAlign == 0 ? 1 : clipHeight/ blockHeightAlign;
			
			try {
				if (blockBitmap != null && blockBitmap!=frame && !blockBitmap.isRecycled()) {
					blockBitmap.recycle();
				}

				if(blockLeft[i] + clipWidth > screenWidth || 
						blockTop[i] + clipHeight > screenHeight) {
					logger.debug("clip rect invalid");
					setUpdate(true);
					continue;
				}
				
				blockBitmap = Bitmap.createBitmap(frame,
						blockLeft[i], blockTop[i], clipWidth, clipHeight);
				
				if (blockBitmap != null && !blockBitmap.isRecycled()) {
					if (scaledBitmap != null && scaledBitmap!=blockBitmap
							&& !scaledBitmap.isRecycled()) {
						scaledBitmap.recycle();
					}
					scaledBitmap = Bitmap.createScaledBitmap(blockBitmap, w, h,true);
					
					if(scaledBitmap!=null && !scaledBitmap.isRecycled()){
						if (settings.getLevel() == ScreenSettings.LEVEL_LOW) {
							scaledBitmap = swapChannels(scaledBitmap);
						}
					
						if (scaledBitmap == null || scaledBitmap.isRecycled()) {
							logger.error("Scaled Bitmap is null or recycled");
							scaledBitmap = Bitmap.createBitmap(w, h,
									Bitmap.Config.ARGB_8888);
							scaledBitmap.eraseColor(Color.WHITE);
						}
						scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpegStream);
						
						//将byte[] 转Jpeg压缩后的byte[]
						jpegData = jpegStream.toByteArray();	
						if(jpegData!=null){
							
							logger.info("JPEG SIZE is " + jpegStream.size());
							//设置了才有
							if(needJpegHead){
								jpegHeadLength = findJpegHeadLength(jpegData);	
							}
							
							if(jpegStream.size()>10*1024*1024-100){
								logger.error("The jpeg is too large->"+jpegStream.size());
								//触发event重新刷新一帧
								setUpdate(true);
								continue;
							}
								
							sendUpdateBlock(jpegData,jpegHeadLength, 
									(short)(blockLeft[i] / blockWidthAlign),
									(short)(blockTop[i] / blockHeightAlign), 
									(short)w, (short)h,i,blockMaxId, quality, needJpegHead);
							
							/* Only the first block will contain header, other
							 * blocks dont have header. Here when the first block is
							 * updated, we set the needsHeader to false, if quality
							 * is not high.
							 */
							if (needJpegHead && !highQuality) {
								needJpegHead = false;
							}
							
						}
					}
					
				}
				
				if(jpegStream!=null){
					jpegStream.reset();
				}
			
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error:"+e.getMessage());
				//触发event重新刷新一帧
				setUpdate(true);
			}
		}
		
	}
	
	private void encodeLoop() {
		videoInit();
		//设置步长,1代表压缩因子为1
		if (settings.isEnabled()) {
			int divider = settings.getScaleDivisor();
			if (divider > 0) {
				blockWidthAlign = screenWidth / divider + 1;
				blockHeightAlign = screenHeight / divider + 1;
				if (blockWidthAlign >= blockHeightAlign) {
					blockHeightAlign = blockWidthAlign;
				} else {
					blockWidthAlign = blockHeightAlign;
				}
			} else {
				// set block step
				if (screenWidth >= 1920 || screenHeight >= 1920) {
					blockWidthAlign = 4;
					blockHeightAlign = 4;
				} else if (screenWidth >= 1280 || screenHeight >= 1280) {
					blockWidthAlign = 3;
					blockHeightAlign = 3;
				} else if (screenWidth >= 800 || screenHeight >= 800) {
					blockWidthAlign = 2;
					blockHeightAlign = 2;
				} else {
					blockWidthAlign = 1;
					blockHeightAlign = 1;
				}
			}
		} else {
			blockWidthAlign = 1;
			blockHeightAlign = 1;
		}
		//不同分辨率压缩因子
		settings.setBlockStep(blockWidthAlign);	
		
		if(getState() == ScreenSettings.STATE_STOP){
			return;
		}
		
		//通知上层初始化
		onVideoInit(screenWidth / blockWidthAlign, screenHeight
				/ blockHeightAlign, getOrientation());
		//init完成 等待切换到stream
		setState(ScreenSettings.STATE_INIT);
		
		int quality = 0;
		boolean needJpegHead = false;
		boolean highQuality = false;

		compareBuffer = IntBuffer.allocate(screenWidth*screenHeight+500*1000);
		compareBufferSize = compareBuffer.capacity();	
		
		while (running) {
			int state = getState();
			if(state == ScreenSettings.STATE_STOP){
				break;
			}
			
			if (state == ScreenSettings.STATE_INIT) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			if (state == ScreenSettings.STATE_STREAM) {
				
				//休眠一帧一帧发 没有更新的情况下
				if (!isUpdate() || isPaused()) {
					logger.debug("init update is false");
					try {
						Thread.sleep(60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				} 
				setUpdate(false);
				
				if(frame!=null && !frame.isRecycled()){
					frame.recycle();
					frame = null;
				}	
				
				long start = System.currentTimeMillis();
				frame = captureScreen();
				logger.debug("screenshot take time : "+(System.currentTimeMillis()-start));
				Log.d("FrameDebug", "currentFrame:"+frame);
				if (null == frame || frame.isRecycled()) {
					setUpdate(true);
					try {
						Thread.sleep(60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}		
				
				int blockMaxId = -1;
				synchronized (settings) {
					int width = frame.getWidth();
					int height = frame.getHeight();
					if ((width != screenWidth) && (height != screenHeight)
							&& (width != screenHeight) && (height != screenWidth)) {
						logger.debug("width and height different, captured width="
								+ width + "captured height=" + height);
						setUpdate(true);
						continue;
					}
					try {
						if (compareBuffer != null) {
							compareBuffer.rewind();
							if (frame == null || frame.isRecycled()) {
								setUpdate(true);
								continue;
							}

							int length = frame.getByteCount();
							Bitmap.Config config = frame.getConfig();
							if (Bitmap.Config.ALPHA_8 == config) {

							} else if (Bitmap.Config.ARGB_4444 == config) {
								length /= 2;
							} else if (Bitmap.Config.RGB_565 == config) {
								length /= 2;
							} else {
								length /= 4;
							}
							//每行像素数
							rowStride = length / screenHeight;
							// buffer不能过小
							if (length > compareBufferSize) {
								compareBufferSize = length + 1;
								compareBuffer = IntBuffer.allocate(compareBufferSize);
							}
							if (length > pixelBufferSize) {
								pixelBufferSize = length + 1;
								pixelBuffer = IntBuffer.allocate(pixelBufferSize);
							}
							

							frame.copyPixelsToBuffer(compareBuffer);
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("Buffer Size=" + compareBuffer.limit()
								+ ", BMP size=" 
								+ width * height * 4);
						setUpdate(true);
						continue;
					}
					if (compareBuffer != null) {
						compareBuffer.rewind();
					}
					if (pixelBuffer != null) {
						pixelBuffer.rewind();
					}
					highQuality = isHighQuality();
					quality = getQuality();
					logger.debug("init isHighQuality is " + highQuality);

					if (!highQuality) {
						int[] blocks = new int[16];
						
						long time1 = System.currentTimeMillis();
						//与上一帧图片进行比较，寻找block,并返回对比正确的block及边界
						BitmapUtil.compimage(this.pixelBuffer.array(), this.compareBuffer.array(), screenWidth, screenHeight,rowStride, blocks);
						
						long time2 = System.currentTimeMillis();
						logger.info("Compare Time:" + (time2 - time1));
						//解析 blocks 返回最大坐标id
						blockMaxId = parseBlocks(blocks);
						if (blockMaxId == -1) {
							// 没有找到对比区域
							setUpdate(true);
							try {
								Thread.sleep(120);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}
					
					if (highQuality) {
						//设置pixelBuffer = frame
						if(frame!=null && !frame.isRecycled()){
							frame.copyPixelsToBuffer(pixelBuffer);
						}	
						//分成四个快照发送..
						setBlockRegions();	
						blockMaxId = 3;//高清时分成4个区域, 最大id为3
					}
					
					needJpegHead = isNeedJpegHead();
					logger.debug("init needJpegHead is " + needJpegHead);
					//只有第一块需要header
					if (needJpegHead && !highQuality) {
						//非高清 发了第一次需要修改为false
						setNeedJpegHead(false);
					}
					
					if (highQuality) {
						restoreQuality();
						if (!needJpegHead) {
							needJpegHead = true;
							setNeedJpegHead(true);
						}
					}

				}
				
				sendUpdateBlocks(blockMaxId,highQuality,needJpegHead,quality);
				
				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
          
				continue;
				
			}
		}
		
		
	}
	
	public void start() {
		int state = getState();
		if (state == ScreenSettings.STATE_STOP
				|| isPaused()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}
		running = true;
		encodeLoop();
	}
	
	public void stop() {
		running = false;
		setState(ScreenSettings.STATE_STOP);
	}
	
}
