package com.zalnolio.cloudcc.service.graphic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GraphicSendThreadTest {

	private static final int W = 320, H = 470;

	/* 每块: left, top, width, height, blockId, blockMax, quality, jpegHeadLength, 数据是否JPEG */
	private final BlockingQueue<int[]> blocks = new LinkedBlockingQueue<>();
	private final BlockingQueue<int[]> inits = new LinkedBlockingQueue<>();
	private final ScreenSettings settings = new ScreenSettings(RuntimeEnvironment.getApplication());
	private GraphicSendThread thread;
	private File screen;

	@Before
	public void setUp() throws Exception {
		screen = File.createTempFile("screen", ".raw");
		screen.deleteOnExit();
		paint(0, 0, W, H, (byte) 0x80);
		System.setProperty("cloudcc.framebuffer", screen.getPath());
		thread = new GraphicSendThread(new FrameSink() {
			public void onVideoInit(int width, int height, int orientation) {
				inits.add(new int[] {width, height, orientation});
			}

			public void sendUpdateBlock(byte[] data, int headLength, short left, short top, short width,
					short height, int id, int max, int quality, boolean needJpegHead) {
				boolean jpeg = (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
				blocks.add(new int[] {left, top, width, height, id, max, quality, headLength, jpeg ? 1 : 0});
			}
		}, settings);
		settings.setState(ScreenSettings.STATE_INIT);
		thread.start();
		assertArrayEquals(new int[] {W, H, 0}, inits.poll(10, TimeUnit.SECONDS));
		Thread.sleep(100);
		settings.setState(ScreenSettings.STATE_STREAM);
		settings.setUpdate(true);
	}

	@After
	public void tearDown() throws Exception {
		thread.stopThread();
		thread.join(5000);
	}

	/* 把屏幕文件中的一块矩形涂成一个值 */
	private void paint(int left, int top, int width, int height, byte value) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(screen, "rw")) {
			byte[] row = new byte[width * 4];
			Arrays.fill(row, value);
			for (int y = top; y < top + height; y++) {
				file.seek((y * W + left) * 4L);
				file.write(row);
			}
		}
	}

	private int[] nextBlock() throws InterruptedException {
		int[] block = blocks.poll(10, TimeUnit.SECONDS);
		assertNotNull(block);
		return block;
	}

	/* 四块JPEG, 第一块带头 */
	private void assertFourBlocks(int quality) throws InterruptedException {
		for (int i = 0; i < 4; i++) {
			int[] block = nextBlock();
			assertEquals(i, block[4]);
			assertEquals(3, block[5]);
			assertEquals(quality, block[6]);
			assertEquals(1, block[8]);
			assertTrue(i > 0 || block[7] > 0);
		}
	}

	@Test
	public void streamsWholeScreenThenOnlyTheChangedBlock() throws Exception {
		assertFourBlocks(35);
		paint(200, 300, 30, 10, (byte) 0x10);
		settings.setUpdate(true);
		assertArrayEquals(new int[] {200, 300, 30, 10, 3, 3, 35}, Arrays.copyOf(nextBlock(), 7));
		assertNull(blocks.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void highQualitySendsFourBlocksThenRestores() throws Exception {
		assertFourBlocks(35);
		settings.enableHighQuality();
		assertFourBlocks(60);
		assertEquals(35, settings.getQuality());
	}

	@Test
	public void pauseSendsNothing() throws Exception {
		assertFourBlocks(35);
		settings.setMode2(ScreenSettings.MODE_PAUSE);
		Thread.sleep(200);
		paint(10, 10, 5, 5, (byte) 0x10);
		settings.setUpdate(true);
		assertNull(blocks.poll(500, TimeUnit.MILLISECONDS));
	}
}
