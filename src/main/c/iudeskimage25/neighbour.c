/* Neighbourhood filters on channel planes: blur, bloom, unsharp mask, smart blur, median, diffuse,
 * pixelate, oil paint, sketch, Sobel and 3x3 convolution. Edges repeat the border pixels. */
#include "img.h"

/* Splits the pixels into A, R, G, B planes of one buffer, colour premultiplied if asked. */
static uint8_t *planes_of(const Img *im, uint8_t **pl, int premul)
{
	size_t n = (size_t)im->w * im->h;
	uint8_t *buf = malloc(4 * n);
	for (int k = 0; k < 4; k++)
		pl[k] = buf + k * n;
	for (size_t i = 0; buf && i < n; i++) {
		uint32_t p = im->p[i];
		pl[0][i] = CA(p);
		for (int k = 1; k < 4; k++)
			pl[k][i] = premul ? ((p >> (24 - 8 * k) & 255) * CA(p) + 127) / 255 : p >> (24 - 8 * k) & 255;
	}
	return buf;
}

static void planes_to(Img *im, uint8_t **pl, int premul)
{
	EACH(*im) {
		int a = pl[0][i], c[3];
		for (int k = 0; k < 3; k++)
			c[k] = !premul ? pl[k + 1][i] : a ? clamp8((pl[k + 1][i] * 255 + a / 2) / a) : 0;
		im->p[i] = PACK(a, c[0], c[1], c[2]);
	}
}

/* One box pass of half-width b along a line of n values spaced by stride. */
static void box_line(uint8_t *p, int n, int stride, int b, uint8_t *tmp)
{
	int sum = 0, d = 2 * b + 1;
	for (int i = -b; i <= b; i++)
		sum += p[(size_t)clampi(i, 0, n - 1) * stride];
	for (int i = 0; i < n; i++) {
		tmp[i] = (sum + d / 2) / d;
		sum += p[(size_t)clampi(i + b + 1, 0, n - 1) * stride] - p[(size_t)clampi(i - b, 0, n - 1) * stride];
	}
	for (int i = 0; i < n; i++)
		p[(size_t)i * stride] = tmp[i];
}

/* Three box passes each way, close to a Gaussian with sigma about radius / 2. */
static void blur_planes(uint8_t **pl, int n, int w, int h, int radius)
{
	int b = radius / 2 > 1 ? radius / 2 : 1;
	uint8_t *tmp = malloc(w > h ? w : h);
	for (int k = 0; k < n; k++)
		for (int pass = 0; pass < 3; pass++) {
			for (int y = 0; y < h; y++)
				box_line(pl[k] + (size_t)y * w, w, 1, b, tmp);
			for (int x = 0; x < w; x++)
				box_line(pl[k] + x, h, w, b, tmp);
		}
	free(tmp);
}

/* Blurs in place when src and dst are one bitmap; colour is blurred premultiplied so that
 * transparent pixels don't darken the edges. */
FN(void, applyBlur)(ARGS, jobject src, jobject dst, jint radius)
{
	uint8_t *pl[4], *buf;
	Img a;
	if (img_load(e, src, &a))
		return;
	if ((buf = planes_of(&a, pl, 1))) {
		blur_planes(pl, 4, a.w, a.h, radius);
		planes_to(&a, pl, 1);
		free(buf);
	}
	img_done(e, dst, &a);
}

/* The part of each channel above threshold percent is blurred and screened back on by amount percent. */
FN(void, applyBloom)(ARGS, jobject src, jobject dst, jint radius, jint threshold, jint amount)
{
	uint8_t *pl[4], *gl[4], *buf, *glow;
	int t = threshold * 255 / 100;
	Img a;
	if (img_load(e, src, &a))
		return;
	buf = planes_of(&a, pl, 0);
	glow = planes_of(&a, gl, 0);
	if (buf && glow) {
		for (size_t i = 0; i < 3 * (size_t)a.w * a.h; i++)
			gl[1][i] = gl[1][i] > t ? (gl[1][i] - t) * 255 / (255 - t) : 0;
		blur_planes(gl + 1, 3, a.w, a.h, radius);
		for (size_t i = 0; i < 3 * (size_t)a.w * a.h; i++)
			pl[1][i] += gl[1][i] * amount / 100 * (255 - pl[1][i]) / 255;
		planes_to(&a, pl, 0);
	}
	free(buf);
	free(glow);
	img_done(e, dst, &a);
}

/* Adds back amount/1024 of the difference to the blurred image where it reaches the threshold. */
FN(void, applyUnsharpMask)(ARGS, jobject src, jobject dst, jint radius, jint amount, jint threshold)
{
	uint8_t *pl[4], *bl[4], *buf, *blur;
	Img a;
	if (img_load(e, src, &a))
		return;
	buf = planes_of(&a, pl, 0);
	blur = planes_of(&a, bl, 0);
	if (buf && blur) {
		blur_planes(bl + 1, 3, a.w, a.h, radius);
		for (size_t i = 0; i < 3 * (size_t)a.w * a.h; i++) {
			int d = pl[1][i] - bl[1][i];
			if (abs(d) >= threshold)
				pl[1][i] = clamp8(pl[1][i] + d * amount / 1024);
		}
		planes_to(&a, pl, 0);
	}
	free(buf);
	free(blur);
	img_done(e, dst, &a);
}

/* Mean of the values within radius along a line that differ from the centre by at most t. */
static void select_line(uint8_t *p, int n, int stride, int r, int t, uint8_t *tmp)
{
	for (int i = 0; i < n; i++) {
		int c = p[(size_t)i * stride], sum = 0, cnt = 0;
		for (int j = i - r > 0 ? i - r : 0; j <= i + r && j < n; j++)
			if (abs(p[(size_t)j * stride] - c) <= t) {
				sum += p[(size_t)j * stride];
				cnt++;
			}
		tmp[i] = (sum + cnt / 2) / cnt;
	}
	for (int i = 0; i < n; i++)
		p[(size_t)i * stride] = tmp[i];
}

/* Blurs each channel over the neighbours within threshold percent of the pixel, so edges stay sharp. */
FN(void, applySmartBlur)(ARGS, jobject src, jobject dst, jint radius, jint mode, jint threshold)
{
	uint8_t *pl[4], *buf, *tmp;
	Img a;
	if (img_load(e, src, &a))
		return;
	buf = planes_of(&a, pl, 0);
	tmp = malloc(a.w > a.h ? a.w : a.h);
	for (int k = 1; buf && tmp && k < 4; k++) {
		for (int y = 0; y < a.h; y++)
			select_line(pl[k] + (size_t)y * a.w, a.w, 1, radius, threshold * 255 / 100, tmp);
		for (int x = 0; x < a.w; x++)
			select_line(pl[k] + x, a.h, a.w, radius, threshold * 255 / 100, tmp);
	}
	if (buf && tmp)
		planes_to(&a, pl, 0);
	free(buf);
	free(tmp);
	img_done(e, dst, &a);
}

/* Per-channel median over the (2r+1)^2 window, kept in a histogram that slides along each row. */
FN(void, applyMedian)(ARGS, jobject src, jobject dst, jint r)
{
	uint8_t *pl[4], *buf;
	int half = (2 * r + 1) * (2 * r + 1) / 2;
	Img a;
	if (img_load(e, src, &a))
		return;
	if ((buf = planes_of(&a, pl, 0))) {
		for (int k = 1; k < 4; k++)
			for (int y = 0; y < a.h; y++) {
				int hist[256] = {0};
				for (int x = -1; x < a.w; x++) {
					for (int dy = -r; dy <= r; dy++) {
						const uint8_t *row = pl[k] + (size_t)clampi(y + dy, 0, a.h - 1) * a.w;
						if (x < 0)
							for (int dx = -r; dx < r; dx++)
								hist[row[clampi(dx, 0, a.w - 1)]]++;
						else {
							hist[row[clampi(x + r, 0, a.w - 1)]]++;
							if (x > 0)
								hist[row[clampi(x - r - 1, 0, a.w - 1)]]--;
						}
					}
					if (x < 0)
						continue;
					int m = 0;
					for (int c = hist[0]; c <= half; c += hist[++m])
						;
					a.p[(size_t)y * a.w + x] = (a.p[(size_t)y * a.w + x] & ~(255u << (24 - 8 * k))) | (uint32_t)m << (24 - 8 * k);
				}
			}
		free(buf);
	}
	img_done(e, dst, &a);
}

/* Each pixel takes a random one from up to amount / 10 pixels away; the sequence is fixed, so
 * renders repeat. */
FN(void, applyDiffuse)(ARGS, jobject src, jobject dst, jint amount)
{
	int r = (amount + 9) / 10;
	uint32_t s = 2463534242u;
	Img a, b;
	if (img_load(e, src, &a))
		return;
	if (!img_new(e, &b, a.w, a.h)) {
		for (int y = 0; y < a.h; y++)
			for (int x = 0; x < a.w; x++) {
				int d[2];
				for (int k = 0; k < 2; k++) {
					s ^= s << 13;
					s ^= s >> 17;
					s ^= s << 5;
					d[k] = (int)(s % (2 * r + 1)) - r;
				}
				b.p[(size_t)y * a.w + x] = a.p[(size_t)clampi(y + d[1], 0, a.h - 1) * a.w + clampi(x + d[0], 0, a.w - 1)];
			}
		img_done(e, dst, &b);
	}
	free(a.p);
}

/* Each block x block square takes its mean colour. */
FN(void, applyPixelate)(ARGS, jobject src, jobject dst, jint block)
{
	Img a;
	if (img_load(e, src, &a))
		return;
	for (int by = 0; by < a.h; by += block)
		for (int bx = 0; bx < a.w; bx += block) {
			int ey = by + block < a.h ? by + block : a.h, ex = bx + block < a.w ? bx + block : a.w, n = (ey - by) * (ex - bx);
			long s[4] = {0, 0, 0, 0};
			for (int y = by; y < ey; y++)
				for (int x = bx; x < ex; x++)
					for (int k = 0; k < 4; k++)
						s[k] += a.p[(size_t)y * a.w + x] >> (24 - 8 * k) & 255;
			for (int k = 0; k < 4; k++)
				s[k] = (s[k] + n / 2) / n;
			for (int y = by; y < ey; y++)
				for (int x = bx; x < ex; x++)
					a.p[(size_t)y * a.w + x] = PACK(s[0], s[1], s[2], s[3]);
		}
	img_done(e, dst, &a);
}

/* Oil paint: each pixel takes the mean colour of the most common intensity level (of levels) in
 * its (2r+1)^2 window. */
FN(void, applyOilPaint)(ARGS, jobject src, jobject dst, jint r, jint levels)
{
	int *cnt, *sum;
	Img a, b;
	if (img_load(e, src, &a))
		return;
	cnt = malloc(sizeof(int) * 4 * levels);
	sum = cnt + levels;
	if (cnt && !img_new(e, &b, a.w, a.h)) {
		for (int y = 0; y < a.h; y++)
			for (int x = 0; x < a.w; x++) {
				int best = 0;
				memset(cnt, 0, sizeof(int) * 4 * levels);
				for (int dy = -r; dy <= r; dy++)
					for (int dx = -r; dx <= r; dx++) {
						uint32_t p = a.p[(size_t)clampi(y + dy, 0, a.h - 1) * a.w + clampi(x + dx, 0, a.w - 1)];
						int l = (CR(p) + CG(p) + CB(p)) * levels / 768;
						cnt[l]++;
						sum[3 * l] += CR(p);
						sum[3 * l + 1] += CG(p);
						sum[3 * l + 2] += CB(p);
						best = cnt[l] > cnt[best] ? l : best;
					}
				b.p[(size_t)y * a.w + x] = PACK(CA(a.p[(size_t)y * a.w + x]), sum[3 * best] / cnt[best],
					sum[3 * best + 1] / cnt[best], sum[3 * best + 2] / cnt[best]);
			}
		img_done(e, dst, &b);
	}
	free(cnt);
	free(a.p);
}

/* Pencil sketch: the grey image colour-dodged with its blurred negative (blur radius = amount),
 * that is grey * 255 / blurred grey. */
FN(void, applySketch)(ARGS, jobject src, jobject dst, jint amount)
{
	uint8_t *pl[4], *buf;
	Img a;
	if (img_load(e, src, &a))
		return;
	if ((buf = planes_of(&a, pl, 0))) {
		EACH(a) pl[2][i] = pl[1][i] = LUMA(pl[1][i], pl[2][i], pl[3][i]);
		blur_planes(pl + 2, 1, a.w, a.h, amount);
		EACH(a) {
			int v = pl[2][i] == 0 ? 255 : clamp8(pl[1][i] * 255 / pl[2][i]);
			a.p[i] = PACK(pl[0][i], v, v, v);
		}
		free(buf);
	}
	img_done(e, dst, &a);
}

/* Sobel gradient magnitude of a plane at (x, y), a quarter of the raw value (0..360). */
static float sobel(const uint8_t *p, int w, int h, int x, int y)
{
	int v[9];
	for (int j = 0; j < 9; j++)
		v[j] = p[(size_t)clampi(y + j / 3 - 1, 0, h - 1) * w + clampi(x + j % 3 - 1, 0, w - 1)];
	int gx = v[2] + 2 * v[5] + v[8] - v[0] - 2 * v[3] - v[6], gy = v[6] + 2 * v[7] + v[8] - v[0] - 2 * v[1] - v[2];
	return sqrtf((float)(gx * gx + gy * gy)) / 4;
}

/* Edges, light on black: the magnitude above the floor, times factor; colour runs each channel. */
static void edges(JNIEnv *e, jobject src, jobject dst, int floor, float factor, int color)
{
	uint8_t *pl[4], *buf;
	Img a;
	if (img_load(e, src, &a))
		return;
	if ((buf = planes_of(&a, pl, 0))) {
		if (!color)
			EACH(a) pl[1][i] = LUMA(pl[1][i], pl[2][i], pl[3][i]);
		for (int y = 0; y < a.h; y++)
			for (int x = 0; x < a.w; x++) {
				int c[3];
				for (int k = 0; k < 3; k++)
					c[k] = clamp8((int)((sobel(pl[color ? k + 1 : 1], a.w, a.h, x, y) - floor) * factor));
				a.p[(size_t)y * a.w + x] = PACK(pl[0][(size_t)y * a.w + x], c[0], c[1], c[2]);
			}
		free(buf);
	}
	img_done(e, dst, &a);
}

FN(void, applySobel)(ARGS, jobject src, jobject dst, jint floor, jfloat factor)
{
	edges(e, src, dst, floor, factor, 0);
}

FN(void, applySobelColor)(ARGS, jobject src, jobject dst, jint floor, jfloat factor)
{
	edges(e, src, dst, floor, factor, 1);
}

/* Per channel: sum of the 3x3 weights times the pixels, divided by divisor, plus offset. */
FN(void, applyConvolutionMatrix)(ARGS, jobject src, jobject dst, jintArray matrix, jint divisor, jint offset)
{
	int m[9];
	Img a, b;
	(*e)->GetIntArrayRegion(e, matrix, 0, 9, m);
	if ((*e)->ExceptionCheck(e) || img_load(e, src, &a))
		return;
	if (!img_new(e, &b, a.w, a.h)) {
		for (int y = 0; y < a.h; y++)
			for (int x = 0; x < a.w; x++) {
				long s[3] = {0, 0, 0};
				for (int j = 0; j < 9; j++) {
					uint32_t p = a.p[(size_t)clampi(y + j / 3 - 1, 0, a.h - 1) * a.w + clampi(x + j % 3 - 1, 0, a.w - 1)];
					s[0] += (long)m[j] * CR(p);
					s[1] += (long)m[j] * CG(p);
					s[2] += (long)m[j] * CB(p);
				}
				b.p[(size_t)y * a.w + x] = PACK(CA(a.p[(size_t)y * a.w + x]), clamp8((int)(s[0] / divisor + offset)),
					clamp8((int)(s[1] / divisor + offset)), clamp8((int)(s[2] / divisor + offset)));
			}
		img_done(e, dst, &b);
	}
	free(a.p);
}
