/* Bitmap access through JNI, sampling and smooth resampling; copyPixels, scale, hasAlpha, getAbiName. */
#include "img.h"

void img_dims(JNIEnv *e, jobject bmp, Img *im)
{
	jclass c = (*e)->GetObjectClass(e, bmp);
	im->w = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, c, "getWidth", "()I"));
	im->h = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, c, "getHeight", "()I"));
	im->p = NULL;
	(*e)->DeleteLocalRef(e, c);
}

int img_new(JNIEnv *e, Img *im, int w, int h)
{
	im->w = w;
	im->h = h;
	if ((im->p = calloc((size_t)w * h, 4)))
		return 0;
	(*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/OutOfMemoryError"), "native pixel buffer");
	return -1;
}

/* Copies the bitmap's pixels into a new buffer; nonzero on failure, with a Java exception pending. */
int img_load(JNIEnv *e, jobject bmp, Img *im)
{
	img_dims(e, bmp, im);
	if ((*e)->ExceptionCheck(e) || img_new(e, im, im->w, im->h))
		return -1;
	jintArray a = (*e)->NewIntArray(e, im->w * im->h);
	if (a) {
		jclass c = (*e)->GetObjectClass(e, bmp);
		(*e)->CallVoidMethod(e, bmp, (*e)->GetMethodID(e, c, "getPixels", "([IIIIIII)V"), a, 0, im->w, 0, 0, im->w, im->h);
		if (!(*e)->ExceptionCheck(e))
			(*e)->GetIntArrayRegion(e, a, 0, im->w * im->h, (jint *)im->p);
		(*e)->DeleteLocalRef(e, a);
		(*e)->DeleteLocalRef(e, c);
	}
	if (!(*e)->ExceptionCheck(e))
		return 0;
	free(im->p);
	im->p = NULL;
	return -1;
}

void img_store(JNIEnv *e, jobject bmp, const Img *im)
{
	jintArray a = (*e)->NewIntArray(e, im->w * im->h);
	if (!a)
		return;
	(*e)->SetIntArrayRegion(e, a, 0, im->w * im->h, (const jint *)im->p);
	jclass c = (*e)->GetObjectClass(e, bmp);
	(*e)->CallVoidMethod(e, bmp, (*e)->GetMethodID(e, c, "setPixels", "([IIIIIII)V"), a, 0, im->w, 0, 0, im->w, im->h);
	(*e)->DeleteLocalRef(e, a);
	(*e)->DeleteLocalRef(e, c);
}

/* Stores the result into the bitmap and frees the buffer. */
void img_done(JNIEnv *e, jobject bmp, Img *im)
{
	img_store(e, bmp, im);
	free(im->p);
}

/* The pixel at (x, y), pixel centres on whole numbers; bilinear over alpha-weighted colour unless
 * nearest. Outside the image the result is transparent. */
uint32_t img_sample(const Img *im, float x, float y, int nearest)
{
	if (x < -0.5f || y < -0.5f || x > im->w - 0.5f || y > im->h - 0.5f)
		return 0;
	if (nearest)
		return im->p[clampi((int)(y + 0.5f), 0, im->h - 1) * im->w + clampi((int)(x + 0.5f), 0, im->w - 1)];
	int x0 = (int)floorf(x), y0 = (int)floorf(y);
	float fx = x - x0, fy = y - y0, s[4] = {0, 0, 0, 0};
	for (int j = 0; j < 4; j++) {
		uint32_t p = im->p[clampi(y0 + (j >> 1), 0, im->h - 1) * im->w + clampi(x0 + (j & 1), 0, im->w - 1)];
		float w = ((j & 1) ? fx : 1 - fx) * ((j >> 1) ? fy : 1 - fy) * CA(p);
		s[0] += w;
		s[1] += w * CR(p);
		s[2] += w * CG(p);
		s[3] += w * CB(p);
	}
	if (s[0] <= 0)
		return 0;
	return PACK((int)(s[0] + 0.5f), (int)(s[1] / s[0] + 0.5f), (int)(s[2] / s[0] + 0.5f), (int)(s[3] / s[0] + 0.5f));
}

/* Tent filter taps for one axis: as wide as one output pixel when shrinking, bilinear when enlarging. */
static int taps(int in, int out, int **idx, float **wt)
{
	float s = (float)in / out, sup = s > 1 ? s : 1;
	int n = 2 * (int)ceilf(sup) + 1;
	*idx = malloc(sizeof(int) * out * n);
	*wt = malloc(sizeof(float) * out * n);
	for (int o = 0; o < out; o++) {
		float c = (o + 0.5f) * s - 0.5f, sum = 0;
		for (int j = 0; j < n; j++) {
			int x = (int)floorf(c) - n / 2 + j;
			float w = 1 - fabsf(x - c) / sup;
			(*idx)[o * n + j] = clampi(x, 0, in - 1);
			sum += (*wt)[o * n + j] = w > 0 ? w : 0;
		}
		for (int j = 0; j < n; j++)
			(*wt)[o * n + j] /= sum;
	}
	return n;
}

void img_resample(const Img *s, Img *d)
{
	int *ix, *iy;
	float *wx, *wy, *row = malloc(sizeof(float) * 4 * s->w);
	int kx = taps(s->w, d->w, &ix, &wx), ky = taps(s->h, d->h, &iy, &wy);
	for (int y = 0; y < d->h; y++) {
		memset(row, 0, sizeof(float) * 4 * s->w);
		for (int j = 0; j < ky; j++) {
			const uint32_t *sp = s->p + (size_t)iy[y * ky + j] * s->w;
			float w = wy[y * ky + j];
			for (int x = 0; w > 0 && x < s->w; x++) {
				float a = CA(sp[x]) * w;
				row[4 * x] += a;
				row[4 * x + 1] += CR(sp[x]) * a;
				row[4 * x + 2] += CG(sp[x]) * a;
				row[4 * x + 3] += CB(sp[x]) * a;
			}
		}
		for (int x = 0; x < d->w; x++) {
			float c[4] = {0, 0, 0, 0};
			for (int j = 0; j < kx; j++)
				for (int k = 0; k < 4; k++)
					c[k] += row[4 * ix[x * kx + j] + k] * wx[x * kx + j];
			d->p[(size_t)y * d->w + x] = c[0] < 0.5f ? 0 : PACK(clamp8((int)(c[0] + 0.5f)), clamp8((int)(c[1] / c[0] + 0.5f)),
				clamp8((int)(c[2] / c[0] + 0.5f)), clamp8((int)(c[3] / c[0] + 0.5f)));
		}
	}
	free(ix); free(iy); free(wx); free(wy); free(row);
}

FN(void, copyPixels)(ARGS, jobject src, jobject dst)
{
	Img a;
	if (!img_load(e, src, &a))
		img_done(e, dst, &a);
}

FN(void, scale)(ARGS, jobject src, jobject dst)
{
	Img a, b;
	img_dims(e, dst, &b);
	if (img_load(e, src, &a))
		return;
	if (!img_new(e, &b, b.w, b.h)) {
		img_resample(&a, &b);
		img_store(e, dst, &b);
	}
	free(a.p);
	free(b.p);
}

/* 1 when some pixel's alpha is at or below the threshold (254: any pixel not fully opaque). */
FN(jint, hasAlpha)(ARGS, jobject bmp, jint threshold)
{
	Img a;
	int found = 0;
	if (img_load(e, bmp, &a))
		return -1;
	for (size_t i = 0; !found && i < (size_t)a.w * a.h; i++)
		found = CA(a.p[i]) <= threshold;
	free(a.p);
	return found;
}

FN(jstring, getAbiName)(ARGS)
{
#if defined(__aarch64__)
	return (*e)->NewStringUTF(e, "arm64-v8a");
#elif defined(__arm__)
	return (*e)->NewStringUTF(e, "armeabi-v7a");
#elif defined(__x86_64__)
	return (*e)->NewStringUTF(e, "x86_64");
#elif defined(__i386__)
	return (*e)->NewStringUTF(e, "x86");
#else
	return (*e)->NewStringUTF(e, "unknown");
#endif
}
