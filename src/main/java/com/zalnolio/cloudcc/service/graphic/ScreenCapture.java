package com.zalnolio.cloudcc.service.graphic;

import android.graphics.Bitmap;

import com.zalnolio.cloudcc.service.Logger;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

class ScreenCapture {

	private static final String FRAMEBUFFER = "/dev/graphics/fb0";

	/* 从framebuffer读取RGBA_8888像素; 系统属性cloudcc.framebuffer可指定另一个文件 */
	static Bitmap capture(int width, int height) {
		String path = System.getProperty("cloudcc.framebuffer", FRAMEBUFFER);
		byte[] pixels = new byte[width * height * 4];
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			in.readFully(pixels);
		} catch (IOException e) {
			Logger.getInstance().error("capture screen failed: " + path + " " + e.getMessage());
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
		return bitmap;
	}
}
