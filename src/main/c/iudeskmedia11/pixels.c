/* Reads a bitmap's pixels through Bitmap.getPixels, flattened onto an opaque background. */
#include "media.h"

/* Pixels with alpha below min_alpha come out fully transparent (0), all others opaque over bg;
 * NULL on failure, with a Java exception pending. */
uint32_t *flat_pixels(JNIEnv *e, jobject bmp, int *w, int *h, uint32_t bg, int min_alpha)
{
	jclass c = (*e)->GetObjectClass(e, bmp);
	*w = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, c, "getWidth", "()I"));
	*h = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, c, "getHeight", "()I"));
	size_t n = (size_t)*w * *h;
	jintArray a = (*e)->ExceptionCheck(e) ? NULL : (*e)->NewIntArray(e, n);
	uint32_t *px = a ? malloc(4 * n) : NULL;
	if (px) {
		(*e)->CallVoidMethod(e, bmp, (*e)->GetMethodID(e, c, "getPixels", "([IIIIIII)V"), a, 0, *w, 0, 0, *w, *h);
		if (!(*e)->ExceptionCheck(e))
			(*e)->GetIntArrayRegion(e, a, 0, n, (jint *)px);
	}
	if (a)
		(*e)->DeleteLocalRef(e, a);
	if (a && !px)
		(*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/OutOfMemoryError"), "native pixel buffer");
	if ((*e)->ExceptionCheck(e)) {
		free(px);
		return NULL;
	}
	for (size_t i = 0; i < n; i++) {
		uint32_t p = px[i], al = p >> 24, v = 0xff000000;
		for (int s = 0; s < 24; s += 8)
			v |= ((p >> s & 255) * al + (bg >> s & 255) * (255 - al) + 127) / 255 << s;
		px[i] = (int)al < min_alpha ? 0 : v;
	}
	return px;
}
