/* Per-pixel colour filters: look-up tables, histograms, mixing, splash, red eye, whitening, white balance,
 * backlight.
 * Each reads src and writes dst (the two may be one bitmap); alpha is kept. */
#include "img.h"

static void table(JNIEnv *e, jintArray a, int *t)
{
	(*e)->GetIntArrayRegion(e, a, 0, 256, t);
	for (int i = 0; i < 256; i++)
		t[i] = clamp8(t[i]);
}

FN(void, applyColorMapRGB)(ARGS, jobject src, jobject dst, jintArray red, jintArray green, jintArray blue)
{
	int r[256], g[256], b[256];
	Img a;
	table(e, red, r);
	table(e, green, g);
	table(e, blue, b);
	if ((*e)->ExceptionCheck(e) || img_load(e, src, &a))
		return;
	EACH(a) {
		uint32_t p = a.p[i];
		a.p[i] = PACK(CA(p), r[CR(p)], g[CG(p)], b[CB(p)]);
	}
	img_done(e, dst, &a);
}

/* The table maps luminance; each channel moves by the same step, so the chroma stays. */
FN(void, applyColorMapY)(ARGS, jobject src, jobject dst, jintArray map)
{
	int m[256];
	Img a;
	table(e, map, m);
	if ((*e)->ExceptionCheck(e) || img_load(e, src, &a))
		return;
	EACH(a) {
		uint32_t p = a.p[i];
		int d = m[LUMA(CR(p), CG(p), CB(p))] - LUMA(CR(p), CG(p), CB(p));
		a.p[i] = PACK(CA(p), clamp8(CR(p) + d), clamp8(CG(p) + d), clamp8(CB(p) + d));
	}
	img_done(e, dst, &a);
}

FN(void, getHistogramRGB)(ARGS, jobject bmp, jlongArray red, jlongArray green, jlongArray blue)
{
	jlong h[3][256] = {{0}};
	Img a;
	if (img_load(e, bmp, &a))
		return;
	EACH(a) {
		h[0][CR(a.p[i])]++;
		h[1][CG(a.p[i])]++;
		h[2][CB(a.p[i])]++;
	}
	free(a.p);
	(*e)->SetLongArrayRegion(e, red, 0, 256, h[0]);
	(*e)->SetLongArrayRegion(e, green, 0, 256, h[1]);
	(*e)->SetLongArrayRegion(e, blue, 0, 256, h[2]);
}

FN(void, getHistogramY)(ARGS, jobject bmp, jlongArray luma)
{
	jlong h[256] = {0};
	Img a;
	if (img_load(e, bmp, &a))
		return;
	EACH(a) h[LUMA(CR(a.p[i]), CG(a.p[i]), CB(a.p[i]))]++;
	free(a.p);
	(*e)->SetLongArrayRegion(e, luma, 0, 256, h);
}

/* Three rows of R, G, B and constant weights in percent, one row per output channel. */
FN(void, applyChannelMixer)(ARGS, jobject src, jobject dst, jintArray matrix)
{
	int m[12], c[3];
	Img a;
	(*e)->GetIntArrayRegion(e, matrix, 0, 12, m);
	if ((*e)->ExceptionCheck(e) || img_load(e, src, &a))
		return;
	EACH(a) {
		uint32_t p = a.p[i];
		for (int k = 0; k < 3; k++)
			c[k] = clamp8((m[4 * k] * CR(p) + m[4 * k + 1] * CG(p) + m[4 * k + 2] * CB(p) + m[4 * k + 3] * 255) / 100);
		a.p[i] = PACK(CA(p), c[0], c[1], c[2]);
	}
	img_done(e, dst, &a);
}

/* Mixes the colour in by amount percent, scaled by the colour's own alpha. */
FN(void, applyBlendColor)(ARGS, jobject src, jobject dst, jint color, jint amount)
{
	int t = amount * CA((uint32_t)color) / 255;
	Img a;
	if (img_load(e, src, &a))
		return;
	EACH(a) {
		uint32_t p = a.p[i];
		a.p[i] = PACK(CA(p), CR(p) + (CR((uint32_t)color) - CR(p)) * t / 100, CG(p) + (CG((uint32_t)color) - CG(p)) * t / 100,
			CB(p) + (CB((uint32_t)color) - CB(p)) * t / 100);
	}
	img_done(e, dst, &a);
}

/* Vibrance -100..100 raises the saturation of dull pixels more than of vivid ones; saturation
 * 0..200 percent scales all of them. */
FN(void, applyVibrance)(ARGS, jobject src, jobject dst, jint vibrance, jint saturation)
{
	Img a;
	if (img_load(e, src, &a))
		return;
	EACH(a) {
		uint32_t p = a.p[i];
		int r = CR(p), g = CG(p), b = CB(p), l = LUMA(r, g, b);
		int mx = r > g ? (r > b ? r : b) : (g > b ? g : b), mn = r < g ? (r < b ? r : b) : (g < b ? g : b);
		float f = saturation / 100.f * (1 + vibrance / 100.f * (1 - (mx - mn) / 255.f));
		a.p[i] = PACK(CA(p), clamp8(l + (int)((r - l) * f)), clamp8(l + (int)((g - l) * f)), clamp8(l + (int)((b - l) * f)));
	}
	img_done(e, dst, &a);
}

static void to_hsv(uint32_t p, float *h, float *s, float *v)
{
	float r = CR(p) / 255.f, g = CG(p) / 255.f, b = CB(p) / 255.f;
	float mx = fmaxf(r, fmaxf(g, b)), d = mx - fminf(r, fminf(g, b));
	*v = mx;
	*s = mx > 0 ? d / mx : 0;
	if (d <= 0)
		*h = 0;
	else if (mx == r)
		*h = 60 * fmodf((g - b) / d + 6, 6);
	else if (mx == g)
		*h = 60 * ((b - r) / d + 2);
	else
		*h = 60 * ((r - g) / d + 4);
}

static uint32_t from_hsv(int alpha, float h, float s, float v)
{
	float c = v * s, x = c * (1 - fabsf(fmodf(h / 60, 2) - 1)), m = v - c, rgb[3];
	int k = (int)(h / 60) % 6;
	rgb[(7 - k) % 3] = x;   /* the channel that rises or falls in this sextant */
	rgb[(k + 1) / 2 % 3] = c;
	rgb[(k / 2 + 2) % 3] = 0;
	return PACK(alpha, (int)((rgb[0] + m) * 255 + 0.5f), (int)((rgb[1] + m) * 255 + 0.5f), (int)((rgb[2] + m) * 255 + 0.5f));
}

/* Pixels whose hue lies within tolerance (tenths of a degree) of the key colour's hue get the new
 * hue (tenths; -1 keeps theirs) and their saturation changed by saturation tenths of a percent;
 * with splash set, all other pixels turn grey. */
FN(void, applyColorSplashHue)(ARGS, jobject src, jobject dst, jint key, jint tolerance, jint hue, jint saturation, jboolean splash)
{
	float kh, ks, kv, h, s, v;
	Img a;
	if (img_load(e, src, &a))
		return;
	to_hsv((uint32_t)key, &kh, &ks, &kv);
	EACH(a) {
		uint32_t p = a.p[i];
		to_hsv(p, &h, &s, &v);
		float d = fabsf(h - kh);
		if ((d > 180 ? 360 - d : d) * 10 <= tolerance) {
			if (hue >= 0 || saturation)
				a.p[i] = from_hsv(CA(p), hue >= 0 ? hue / 10.f : h, fminf(1, s * (1 + saturation / 1000.f)), v);
		} else if (splash) {
			int l = LUMA(CR(p), CG(p), CB(p));
			a.p[i] = PACK(CA(p), l, l, l);
		}
	}
	img_done(e, dst, &a);
}

/* Pixels within tolerance of the key colour on every channel are shifted by (new colour - key),
 * which keeps their shading. */
FN(void, applyColorSplashRgb)(ARGS, jobject src, jobject dst, jint key, jint tolerance, jint color)
{
	uint32_t k = (uint32_t)key, c = (uint32_t)color;
	Img a;
	if (img_load(e, src, &a))
		return;
	EACH(a) {
		uint32_t p = a.p[i];
		if (abs(CR(p) - CR(k)) <= tolerance && abs(CG(p) - CG(k)) <= tolerance && abs(CB(p) - CB(k)) <= tolerance)
			a.p[i] = PACK(CA(p), clamp8(CR(p) + CR(c) - CR(k)), clamp8(CG(p) + CG(c) - CG(k)), clamp8(CB(p) + CB(c) - CB(k)));
	}
	img_done(e, dst, &a);
}

/* A pixel is red-eye when red exceeds both green and blue by more than (100 + 2 x threshold)
 * percent; its red then drops to their mean. */
FN(void, applyRedEyeFull)(ARGS, jobject src, jobject dst, jint threshold)
{
	Img a;
	if (img_load(e, src, &a))
		return;
	EACH(a) {
		uint32_t p = a.p[i];
		if (CR(p) * 100 > (CG(p) > CB(p) ? CG(p) : CB(p)) * (100 + 2 * threshold))
			a.p[i] = PACK(CA(p), (CG(p) + CB(p)) / 2, CG(p), CB(p));
	}
	img_done(e, dst, &a);
}

/* Brightens along a log curve up to top, blended in by amount 0..1. */
FN(void, applyWhiten)(ARGS, jobject src, jobject dst, jfloat amount, jint top)
{
	int t[256];
	Img a;
	for (int v = 0; v < 256; v++)
		t[v] = clamp8((int)(v + (top * logf(v * 3.f / top + 1) / logf(4) - v) * amount + 0.5f));
	if (img_load(e, src, &a))
		return;
	EACH(a) a.p[i] = PACK(CA(a.p[i]), t[CR(a.p[i])], t[CG(a.p[i])], t[CB(a.p[i])]);
	img_done(e, dst, &a);
}

/* Scales the channels so that the reference turns neutral: the whole image's mean when auto, else
 * the 3x3 mean around (x, y). False, with the image copied unchanged, when there is no reference. */
FN(jboolean, applyWhiteBalance)(ARGS, jobject src, jobject dst, jint x, jint y, jboolean autoWhite)
{
	double s[3] = {0, 0, 0};
	int t[3][256], ok = autoWhite || (x >= 0 && y >= 0);
	Img a;
	if (img_load(e, src, &a))
		return JNI_FALSE;
	ok = ok && (autoWhite || (x < a.w && y < a.h));
	for (int j = 0; ok && j < (autoWhite ? a.w * a.h : 9); j++) {
		uint32_t p = autoWhite ? a.p[j] : a.p[clampi(y + j / 3 - 1, 0, a.h - 1) * a.w + clampi(x + j % 3 - 1, 0, a.w - 1)];
		s[0] += CR(p);
		s[1] += CG(p);
		s[2] += CB(p);
	}
	ok = ok && s[0] > 0 && s[1] > 0 && s[2] > 0;
	if (ok) {
		for (int k = 0; k < 3; k++)
			for (int v = 0; v < 256; v++)
				t[k][v] = clamp8((int)(v * (s[0] + s[1] + s[2]) / (3 * s[k]) + 0.5));
		EACH(a) a.p[i] = PACK(CA(a.p[i]), t[0][CR(a.p[i])], t[1][CG(a.p[i])], t[2][CB(a.p[i])]);
	}
	img_done(e, dst, &a);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Fill light: screens the colour over each pixel, weighted by a third of amount percent and by the
 * square of its darkness, so the shadows brighten most, the highlights keep and no darker grey comes
 * out lighter than a brighter one. */
FN(void, applyBlendBacklight)(ARGS, jobject src, jobject dst, jint amount, jint color)
{
	uint32_t c = (uint32_t)color;
	Img a;
	if (img_load(e, src, &a))
		return;
	EACH(a) {
		uint32_t p = a.p[i];
		int d = 255 - LUMA(CR(p), CG(p), CB(p)), k = amount * d * d / 255;   /* 0..25500 */
		a.p[i] = PACK(CA(p), CR(p) + (255 - CR(p)) * CR(c) * k / 19507500, CG(p) + (255 - CG(p)) * CG(c) * k / 19507500,
			CB(p) + (255 - CB(p)) * CB(c) * k / 19507500);
	}
	img_done(e, dst, &a);
}
