package com.zalnolio.cloudcc.example;

import android.graphics.Point;

import com.zalnolio.cloudcc.service.graphic.FrameSink;
import com.zalnolio.cloudcc.service.graphic.GraphicReceiveThread;
import com.zalnolio.cloudcc.service.graphic.GraphicSendThread;
import com.zalnolio.cloudcc.service.graphic.ScreenSettings;
import com.zalnolio.cloudcc.service.graphic.SocketConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/*
 * 示例(不是测试): 嵌入SDK的应用把屏幕推送给查看端。运行: mvn -q test -Dtest=StreamExample
 * 查看端是本机127.0.0.1上的ServerSocket(真实查看端的替身), 屏幕是一个原始RGBA像素文件(系统属性cloudcc.framebuffer)。
 */
@RunWith(RobolectricTestRunner.class)
public class StreamExample {

	/* 应用 -> 查看端: 类型, 小端4字节长度, 数据 */
	static final byte VIDEO_INIT = 1, BLOCK = 2;
	/* 查看端 -> 应用: 一个字节的命令 */
	static final byte START = 1, HIGH_QUALITY = 2;

	/* 应用的部分: 连接查看端, 读它的命令, 把屏幕块发给它 */
	static class StreamApp extends SocketConnection implements FrameSink {
		final ScreenSettings settings = new ScreenSettings(RuntimeEnvironment.getApplication());
		GraphicSendThread sendThread;

		@Override
		protected void onConnectionState(int what) {
			System.out.println("app: connection state " + what);
			if (what == 0) {
				settings.setState(ScreenSettings.STATE_INIT);
				sendThread = new GraphicSendThread(this, settings);
				sendThread.start();
				new GraphicReceiveThread(this).start();
			}
		}

		@Override
		protected boolean readCommand(InputStream stream) throws IOException {
			byte[] type = new byte[1];
			readFully(stream, type, 1);
			if (type[0] == START) {
				settings.setState(ScreenSettings.STATE_STREAM);
				settings.setUpdate(true);
			} else if (type[0] == HIGH_QUALITY) {
				settings.enableHighQuality();
			} else {
				skipPacket(stream);
			}
			return true;
		}

		private void send(byte type, ByteBuffer payload) {
			ByteBuffer packet = ByteBuffer.allocate(5 + payload.position()).order(ByteOrder.LITTLE_ENDIAN);
			packet.put(type).putInt(payload.position()).put(payload.array(), 0, payload.position());
			sendBytes(packet.array());
		}

		public void onVideoInit(int width, int height, int orientation) {
			send(VIDEO_INIT, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
					.putInt(width).putInt(height).putInt(orientation));
		}

		public void sendUpdateBlock(byte[] blockData, int jpegHeadLength, short blockLeft, short blockTop,
				short width, short height, int blockId, int blockMax, int quality, boolean needJpegHead) {
			send(BLOCK, ByteBuffer.allocate(11 + blockData.length).order(ByteOrder.LITTLE_ENDIAN)
					.putShort(blockLeft).putShort(blockTop).putShort(width).putShort(height)
					.put((byte) blockId).put((byte) blockMax).put((byte) quality).put(blockData));
		}

		void stop() {
			disconnect();
			sendThread.stopThread();
		}
	}

	/* 查看端读一个包, 打印它; 返回true表示一帧的最后一块 */
	static boolean readPacket(DataInputStream in) throws IOException {
		byte type = in.readByte();
		byte[] length = new byte[4];
		in.readFully(length);
		byte[] payload = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
		in.readFully(payload);
		ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		if (type == VIDEO_INIT) {
			System.out.println("viewer: video " + p.getInt() + "x" + p.getInt() + ", orientation " + p.getInt());
			return true;
		}
		short left = p.getShort(), top = p.getShort(), width = p.getShort(), height = p.getShort();
		int id = p.get(), max = p.get(), quality = p.get();
		System.out.println("viewer: block " + id + "/" + max + " at (" + left + "," + top + ") " + width + "x" + height
				+ ", " + p.remaining() + " bytes, quality " + quality);
		return id == max;
	}

	/* 把屏幕文件中的一块矩形涂成一个值 */
	static void paint(File screen, int screenWidth, int left, int top, int width, int height, int value) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(screen, "rw")) {
			byte[] row = new byte[width * 4];
			Arrays.fill(row, (byte) value);
			for (int y = top; y < top + height; y++) {
				file.seek((y * screenWidth + left) * 4L);
				file.write(row);
			}
		}
	}

	@Test
	public void run() throws Exception {
		StreamApp app = new StreamApp();
		Point size = app.settings.getDisplaySize();
		int w = size.x, h = size.y;
		File screen = File.createTempFile("screen", ".raw");
		screen.deleteOnExit();
		paint(screen, w, 0, 0, w, h, 0x80);
		System.setProperty("cloudcc.framebuffer", screen.getPath());

		try (ServerSocket viewer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			app.connect("127.0.0.1", viewer.getLocalPort());
			Socket peer = viewer.accept();
			peer.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(peer.getInputStream());
			OutputStream out = peer.getOutputStream();

			readPacket(in);
			Thread.sleep(100); // 等编码器进入STATE_INIT
			System.out.println("viewer: asks for the stream");
			out.write(START);
			while (!readPacket(in)) { }

			paint(screen, w, 40, 60, 30, 20, 0x20);
			System.out.println("viewer: screen changed, asks for the next frame");
			out.write(START);
			while (!readPacket(in)) { }

			System.out.println("viewer: asks for high quality");
			out.write(HIGH_QUALITY);
			while (!readPacket(in)) { }
			peer.close();
		}
		app.stop();
		System.out.println("app: stopped");
	}
}
