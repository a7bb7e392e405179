package com.zalnolio.cloudcc.service.graphic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

public class SocketSendHandler extends Handler {
	private final SocketConnection owner;
	
	public SocketSendHandler(SocketConnection tcp, Looper looper){
		super(looper);
		owner = tcp;
	}
	
	@Override
	public void handleMessage(Message msg) {
		synchronized (owner) {		
			byte[] buffer = (byte[])msg.obj;
			if (owner.outputStream == null || buffer == null || buffer.length == 0) {
				return;
			}
			try {
				owner.logger.debug(getClass().getName()+":sendMessageBySocket");
				
				if(owner.outputStream != null){
					owner.outputStream.write(buffer);
					owner.outputStream.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				owner.logger.error("send message exception.");
				owner.onConnectionState(1);
			} 
		}
	}
}
