package com.zalnolio.cloudcc.service.graphic;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zalnolio.cloudcc.service.Logger;
import com.zalnolio.cloudcc.service.util.DisplayUtil;

public class ScreenSettings {
	
	/**
	 * 暂停
	 */
	public static final int MODE_PAUSE = 2;
	
	/**
	 * 状态
	 */
	public static final int STATE_INIT = 1;
	public static final int STATE_STREAM = 2;
	public static final int STATE_STOP = 3;
	
	private int mode = -1;
	private int state = STATE_STOP;
	private int quality = 35;
	private int normalQuality = quality;
	private int orientation = 0;
	private boolean updatePending = false;
	private boolean needJpegHead = true;
	private boolean enabled = true;
	private boolean  highQualityMode = false;
	private int scaleDivisor = -1;
	private int blockStep = 1;
	private int level=0;
	
	public static final int LEVEL_LOW = 1;
	
	private Context context;
	
	private Logger logger = Logger.getInstance();
	
	public ScreenSettings(Context context){
		this.context = context;
	}
	
	public synchronized void setMode(int scaleDivisor) {
		this.scaleDivisor = scaleDivisor;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled= enabled;
	}
	
	public synchronized boolean isEnabled() {
		return this.enabled;
	}
	
	public synchronized int getScaleDivisor() {
		return this.scaleDivisor ;
	}
	
	public synchronized void setBlockStep(int blockStep) {
		this.blockStep= blockStep;
	}
	
	public synchronized void setUpdate(boolean update) {
		logger.debug("Session setUpdate:"+update);
		updatePending = update;
	}
	
	public synchronized int getBlockStep() {
		return blockStep ;
	}
	
	public synchronized void setState(int state) {
		this.state = state;
	}
	
	public synchronized void setNeedJpegHead(boolean need) {
		needJpegHead = need;
	}
	
	public synchronized int getState() {
		return state;
	}
	
	public synchronized void setNormalQuality(int quality) {
		this.quality = this.normalQuality = quality;
		setNeedJpegHead(true);
		setUpdate(true);
	}
	
	public synchronized int getQuality() {
		return quality;
	}
	
	public synchronized void setMode2(int mode) {
		this.mode = mode;
	}
	
	public synchronized int getOrientation() {
		return this.orientation ;
	}
	
	public synchronized void setLevel(int level) {
		this.level = level ;
	}
	
	/* Whether an update is pending */
	public synchronized boolean isUpdatePending() {
		return updatePending;
	}

	/* Whether JPEG header is needed */
	public synchronized boolean isNeedJpegHead() {
		return needJpegHead;
	}

	/* Whether to switch to quality mode temporarily */ 
	public synchronized boolean isHighQualityMode() {
		return highQualityMode;
	}

	/* Restore to old quality */ 
	public synchronized void restoreQuality(){
		if (isHighQualityMode()) {
			this.highQualityMode = false;
			if (this.quality != this.normalQuality) {
				setNormalQuality(this.normalQuality);
			}
		}
	}
	
	/* Switch to high quality temporarily */
	public synchronized void enableHighQuality() {
		if (!this.highQualityMode) {
			this.highQualityMode = true;
			this.normalQuality = this.quality;
			if (this.quality <= qualityThreshold) {
				this.quality = 60;
			} else if (this.quality > qualityThreshold && this.quality <= 60) {
				this.quality = 70;
			} else if (this.quality > 60) {
				this.quality = 100;
			}
			setNeedJpegHead(true);
			setUpdate(true);
		}
	}
	
	/* Get mode */
	public synchronized int getMode() {
		return this.mode;
	}
	/* Get screen size */
	public Point getDisplaySize() {
		Point size = new Point(0, 0);
		if (context != null) {
			size = DisplayUtil.getScreenSize(context);
		}
		return size;
	}
	/* Get screen size, width and height swapped when the display is rotated by 90 or 270 degrees */
	public Point getRotatedDisplaySize() {
		Point size = new Point(0, 0);
		if (this.context!= null) {
			Point displaySize = DisplayUtil.getScreenSize(this.context);
			WindowManager wm=(WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);  
			Display display = wm.getDefaultDisplay(); 
			int rotation = display.getRotation();
			if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
				size = new Point(displaySize.y, displaySize.x);
			} else {
				size = displaySize;
			}
		}
		return size;
	}
	public synchronized int getLevel() {
		return level;
	}
	
	private final int qualityThreshold = 35;
}
