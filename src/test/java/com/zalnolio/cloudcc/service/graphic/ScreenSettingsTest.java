package com.zalnolio.cloudcc.service.graphic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenSettingsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ScreenSettings settings = new ScreenSettings(context);

	@Test
	public void highQualityRaisesByStepAndRestores() {
		int[][] steps = {{35, 60}, {50, 70}, {80, 100}};
		for (int[] step : steps) {
			settings.setNormalQuality(step[0]);
			settings.enableHighQuality();
			assertEquals(step[1], settings.getQuality());
			settings.restoreQuality();
			assertEquals(step[0], settings.getQuality());
			assertFalse(settings.isHighQualityMode());
		}
	}

	@Test
	public void rotatedDisplaySizeSwapsAtNinetyDegrees() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Point real = settings.getDisplaySize();
		assertNotEquals(real.x, real.y);
		assertEquals(new Point(real.y, real.x), settings.getRotatedDisplaySize());
	}
}
