package com.zalnolio.cloudcc.service.graphic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

	private final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
	private final BlockingQueue<Integer> commands = new LinkedBlockingQueue<>();
	private final ServerSocket server;

	/* 类型1: 一个字节的命令; 其他类型按长度跳过 */
	private final SocketConnection conn = new SocketConnection() {
		@Override
		protected void onConnectionState(int what) {
			states.add(what);
		}

		@Override
		protected boolean readCommand(InputStream stream) throws IOException {
			byte[] b = new byte[1];
			readFully(stream, b, 1);
			if (b[0] != 1) {
				skipPacket(stream);
				return true;
			}
			readFully(stream, b, 1);
			return commands.add((int) b[0]);
		}
	};

	public SocketConnectionTest() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void tearDown() throws IOException {
		conn.disconnect();
		server.close();
	}

	private Integer nextState(long millis) throws InterruptedException {
		return states.poll(millis, TimeUnit.MILLISECONDS);
	}

	@Test
	public void connectsSendsAndReceivesUntilPeerCloses() throws Exception {
		conn.connect("127.0.0.1", server.getLocalPort());
		assertEquals(Integer.valueOf(0), nextState(5000));
		Socket peer = server.accept();

		conn.sendBytes(new byte[] {7, 8, 9});
		byte[] got = new byte[3];
		new DataInputStream(peer.getInputStream()).readFully(got);
		assertArrayEquals(new byte[] {7, 8, 9}, got);

		GraphicReceiveThread receiver = new GraphicReceiveThread(conn);
		receiver.start();
		// 未知包: 类型5, 长度1030(小端), 然后命令42
		byte[] packets = new byte[1 + 4 + 1030 + 2];
		packets[0] = 5;
		packets[1] = (byte) (1030 & 0xFF);
		packets[2] = (byte) (1030 >> 8);
		packets[1035] = 1;
		packets[1036] = 42;
		peer.getOutputStream().write(packets);
		assertEquals(Integer.valueOf(42), commands.poll(5, TimeUnit.SECONDS));

		peer.close();
		assertEquals(Integer.valueOf(1), nextState(5000));
		receiver.join(5000);
		assertFalse(receiver.isAlive());
	}

	@Test
	public void refusedPortReportsTwo() throws Exception {
		int port = server.getLocalPort();
		server.close();
		conn.connect("127.0.0.1", port);
		assertEquals(Integer.valueOf(2), nextState(10000));
	}

	@Test
	public void invalidAddressMakesNoAttempt() throws Exception {
		for (String address : new String[] {"localhost", "", "1.2.3", "256.0.0.1"}) {
			conn.connect(address, server.getLocalPort());
		}
		assertNull(nextState(500));
	}
}
