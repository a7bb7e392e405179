package com.zalnolio.cloudcc.service.graphic;

import android.os.AsyncTask;
import android.os.HandlerThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

class ConnectTask extends AsyncTask<String, Void, Void> {

	private final SocketConnection owner;

	ConnectTask(SocketConnection owner) {
		this.owner = owner;
	}
	
    protected Void connectSocket(String... args){
    	
    	String address = args[0];
		String port = args[1];
		int port_num = Integer.parseInt(port);
    	
		owner.disconnect();
    	owner.socket = new Socket();
    	SocketAddress addr;
    	addr = new InetSocketAddress(address, port_num);
    	try {
			owner.socket.setTcpNoDelay(true);
		} catch (SocketException e1) {
			e1.printStackTrace();
			owner.logger.error(e1.getMessage()+"");
		}
    	
    	try{
    		//5s超时
    		owner.socket.connect(addr, 5000);
	    	owner.outputStream = new DataOutputStream(owner.socket.getOutputStream());
	    	owner.inputStream = new DataInputStream(owner.socket.getInputStream());
    	}catch(IOException e){
    		e.printStackTrace();
    		owner.onConnectionState(2);
    		return null;
    	}	
    	owner.closed = false;
    	
    	if(owner.sendThread == null){
    		owner.sendThread = new HandlerThread("udp_send_thread");
    		owner.sendThread.start();
    		owner.handler = new SocketSendHandler(owner, owner.sendThread.getLooper());
    	}
    	owner.onConnectionState(0);
    	
    	owner.logger.debug(owner.toString() + ":connect Success!");
    	return null;
    }

	@Override
	protected Void doInBackground(String... args) {
		return connectSocket(args);
	}
	
}
