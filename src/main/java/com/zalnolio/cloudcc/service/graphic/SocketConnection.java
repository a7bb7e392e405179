package com.zalnolio.cloudcc.service.graphic;

import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.service.Logger;
import com.zalnolio.cloudcc.service.util.CodecUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public abstract class SocketConnection {

	protected HandlerThread sendThread;
	protected SocketSendHandler handler;
		
	protected Socket socket;
	protected DataOutputStream outputStream;
	protected DataInputStream inputStream;
	
	protected boolean closed = false;
	protected Logger logger = Logger.getInstance();
	
	public void disconnect() {
		synchronized (this) {
			closed = true;	
			if(sendThread!=null){
				sendThread.quit();
				sendThread = null;
			}	
			handler = null;
			try {
				if(socket!=null){
					socket.close();					
				}
				if(outputStream!=null){
					outputStream.close();
				}
				if(inputStream!=null){
					inputStream.close();
				}		
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
			outputStream = null;
			inputStream = null;
		}	
	}
	
	protected abstract void onConnectionState(int what);
	
	public void connect(String ipAddress, int port) {
		if(TextUtils.isEmpty(ipAddress)||!CodecUtil.isValidIp(ipAddress)){
			logger.error("Ip address is invalid!");
			return ;
		}
		
		logger.debug("start connect task");
		closed = false;
		new ConnectTask(this).execute(ipAddress,String.valueOf(port));
		
	}
	protected void sendBytes(final byte[] bytes) {
		logger.debug("sendMessageBySocket func");
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.obj = bytes;
			message.sendToTarget();
		}
	}
	
	protected abstract boolean readCommand(InputStream stream) throws IOException;
	
	protected boolean readFully(InputStream inputStream, byte[] buffer,int len) throws IOException {
		int totalRead = 0;
		int readCount = 0;
		int count = len;
		synchronized (inputStream) {
			while (count > 0) {	
				readCount = inputStream.read(buffer, totalRead, count);
				logger.debug(Thread.currentThread().getName()+":read byte count->" + readCount);
				if (readCount == -1) {
					//-1时关闭连接
					throw new IOException("Socket connection is disconnected, return -1.");
				}
				count -= readCount;
				totalRead += readCount;
			}
		}
		return true;
	}
	
	protected void skipPacket(InputStream inputStream) throws IOException{
		logger.debug(toString() + ": handle unknown type");
		if (inputStream == null) {
			return;
		}
		
		byte[] buffer = new byte[4];	
		if(readFully(inputStream,buffer,4)){	
			int length = CodecUtil.bytesToInt(buffer, 0);
			if (length > 0) {
				int packageCount = length / 1024;
				int remainCount = length % 1024;
				byte[] data = null;
				for (int i = 0; i < packageCount; i++) {
					if (null == data) {
						data = new byte[1024];
					}
					if (!readFully(inputStream,data,1024)) {
						return;
					}
				}
				if (remainCount > 0) {
					data = new byte[remainCount];
					if (!readFully(inputStream,data,remainCount)) {
						return;
					}
				}
			}
		}	
	}
	

	public void receiveCommand() throws IOException {
		logger.debug("Thread " + Thread.currentThread().getName() + " receiveCommand!");
		if (inputStream != null) {
			try {
				readCommand(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
				onConnectionState(1);
				throw e;
			}
		}
	}

}
