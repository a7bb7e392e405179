package com.zalnolio.cloudcc.service;

import android.util.Log;

public class Logger {

	private static final String TAG = "cloudccsdk";
	private static final Logger instance = new Logger();

	public static Logger getInstance() {
		return instance;
	}

	public void debug(String msg) {
		Log.d(TAG, msg);
	}

	public void info(String msg) {
		Log.i(TAG, msg);
	}

	public void error(String msg) {
		Log.e(TAG, msg);
	}
}
