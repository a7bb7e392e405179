package com.zalnolio.cloudcc.service.graphic;

import com.zalnolio.cloudcc.service.thread.LoopThread;

public class GraphicSendThread extends LoopThread {
	
	
	private ScreenEncoder encoder ;
	
	public GraphicSendThread(FrameSink frameSink, ScreenSettings settings){
		super();
		this.setDaemon(true);
		this.setName("CCHelperGraphicSendThread");
		encoder = new ScreenEncoder(frameSink, settings);
	}

	@Override
	public void stopThread() {
		encoder.stop();
		super.stopThread();
	}

	@Override
	public void work() {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//开始视频编码
		encoder.start();
	}
	
}
