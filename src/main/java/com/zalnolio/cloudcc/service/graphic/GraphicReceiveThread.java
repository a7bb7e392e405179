package com.zalnolio.cloudcc.service.graphic;

import com.zalnolio.cloudcc.service.thread.ReceiveThread;

public class GraphicReceiveThread extends ReceiveThread {
	
	public GraphicReceiveThread(SocketConnection socketConn){
		super(socketConn);
		this.setName("CCHelperGraphicReceiveThread");
	}
	 
}
