package com.zalnolio.cloudcc.service.thread;

import com.zalnolio.cloudcc.service.Logger;
import com.zalnolio.cloudcc.service.graphic.SocketConnection;

import java.io.IOException;

public class ReceiveThread extends LoopThread {

	private final SocketConnection socketConn;

	public ReceiveThread(SocketConnection socketConn) {
		this.socketConn = socketConn;
	}

	@Override
	public void work() {
		try {
			socketConn.receiveCommand();
		} catch (IOException e) {
			//连接已断开(receiveCommand已通知状态1)
			Logger.getInstance().debug(getName() + " end: " + e.getMessage());
			stopThread();
		}
	}
}
