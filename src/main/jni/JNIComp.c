#include <jni.h>
#include <string.h>

/*
 * 比较上一帧(srcBuf)和新帧(destBuf), 按四个象限(0左上 1右上 2左下 3右下)
 * 在blocks[4i..4i+3]写入变化区域的left,top,right,bottom(右/下为最后变化行列+1),
 * 无变化时四个值都为-1; 然后把新帧复制到srcBuf。rowStride为每行像素数。
 */
JNIEXPORT void JNICALL Java_com_zalnolio_cloudcc_utils_BitmapUtil_compimage(JNIEnv *env, jclass clazz,
		jintArray srcBuf, jintArray destBuf, jint width, jint height, jint rowStride, jintArray blocks) {
	jint *src = (*env)->GetIntArrayElements(env, srcBuf, NULL);
	jint *dest = (*env)->GetIntArrayElements(env, destBuf, NULL);
	jint info[16];
	int halfW = width >> 1, halfH = height >> 1;
	int q, x, y;
	for (q = 0; q < 4; q++) {
		int x0 = (q & 1) ? halfW : 0, x1 = (q & 1) ? width : halfW;
		int y0 = (q & 2) ? halfH : 0, y1 = (q & 2) ? height : halfH;
		int left = -1, top = -1, right = -1, bottom = -1;
		for (y = y0; y < y1; y++) {
			for (x = x0; x < x1; x++) {
				if (src[y * rowStride + x] != dest[y * rowStride + x]) {
					if (left == -1 || x < left) left = x;
					if (top == -1) top = y;
					if (x + 1 > right) right = x + 1;
					bottom = y + 1;
				}
			}
		}
		info[q * 4] = left;
		info[q * 4 + 1] = top;
		info[q * 4 + 2] = right;
		info[q * 4 + 3] = bottom;
	}
	memcpy(src, dest, (size_t) height * rowStride * sizeof(jint));
	(*env)->SetIntArrayRegion(env, blocks, 0, 16, info);
	(*env)->ReleaseIntArrayElements(env, destBuf, dest, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, srcBuf, src, 0);
}
