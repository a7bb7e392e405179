package com.zalnolio.cloudcc.service.thread;

public abstract class LoopThread extends Thread {

	private volatile boolean running = true;

	public abstract void work();

	public void stopThread() {
		running = false;
	}

	@Override
	public void run() {
		while (running) {
			work();
		}
	}
}
