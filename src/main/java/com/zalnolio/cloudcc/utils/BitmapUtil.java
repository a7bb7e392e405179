package com.zalnolio.cloudcc.utils;

import android.util.Log;

public class BitmapUtil {
    static {
        // A failed load is only logged; calling compimage then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("JNIComp");
        } catch (UnsatisfiedLinkError e) {
            Log.e("cloudccsdk", "Unable to load native support libraries.");
        }
    }

    public static native void compimage(int[] srcBuf , int[] destBuf , int width, int height ,int rowStride, int[] blocks);
}
