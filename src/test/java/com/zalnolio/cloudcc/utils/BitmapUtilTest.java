package com.zalnolio.cloudcc.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

	@Test
	public void compimageBoxesChangedQuadrantsAndKeepsNewFrame() {
		// 8x6, 每行10个像素
		int[] src = new int[10 * 6];
		int[] dest = new int[10 * 6];
		dest[1 * 10 + 2] = 5;
		dest[4 * 10 + 6] = 5;
		dest[5 * 10 + 7] = 5;
		int[] info = new int[16];
		BitmapUtil.compimage(src, dest, 8, 6, 10, info);
		assertArrayEquals(new int[] {2, 1, 3, 2, -1, -1, -1, -1, -1, -1, -1, -1, 6, 4, 8, 6}, info);
		assertArrayEquals(dest, src);
	}
}
