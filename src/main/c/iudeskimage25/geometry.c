/* Geometry and fill: fish-eye, lens correction, underwater, zoom blur, vignette, flips, perspective, flood fill, cutout. */
#include "img.h"

/* Bulges the image around (cx, cy): a pixel at distance r takes the one at r * (r / R)^amount, R
 * being the distance to the farthest corner. fast samples the nearest pixel. */
FN(void, applyFishEye)(ARGS, jobject src, jobject dst, jint cx, jint cy, jfloat amount, jboolean fast)
{
	Img a, b;
	if (img_load(e, src, &a))
		return;
	float R = hypotf(cx > a.w - cx ? cx : a.w - cx, cy > a.h - cy ? cy : a.h - cy);
	if (!img_new(e, &b, a.w, a.h)) {
		for (int y = 0; y < a.h; y++)
			for (int x = 0; x < a.w; x++) {
				float dx = x - cx, dy = y - cy, f = R > 0 ? powf(hypotf(dx, dy) / R, amount) : 1;
				b.p[(size_t)y * a.w + x] = img_sample(&a, cx + dx * f, cy + dy * f, fast);
			}
		img_done(e, dst, &b);
	}
	free(a.p);
}

/* Radial lens correction about the centre: a pixel at r (1 at the corners) takes the one at
 * r * (1 + distortion * r^2) / zoom, so a negative distortion undoes barrel distortion and a
 * positive one pincushion. fast samples the nearest pixel. */
FN(void, applyLensCorrection)(ARGS, jobject src, jobject dst, jfloat distortion, jfloat zoom, jboolean fast)
{
	Img a, b;
	if (img_load(e, src, &a))
		return;
	float cx = (a.w - 1) / 2.f, cy = (a.h - 1) / 2.f, R2 = (a.w * a.w + a.h * a.h) / 4.f;
	if (!img_new(e, &b, a.w, a.h)) {
		for (int y = 0; y < a.h; y++)
			for (int x = 0; x < a.w; x++) {
				float dx = x - cx, dy = y - cy, f = (1 + distortion * (dx * dx + dy * dy) / R2) / zoom;
				b.p[(size_t)y * a.w + x] = img_sample(&a, cx + dx * f, cy + dy * f, fast);
			}
		img_done(e, dst, &b);
	}
	free(a.p);
}

/* Ripples as seen through water: with s the shorter side, waves amount * s / 2000 pixels high and
 * max(2, size * s / 200) pixels long, sampled within the edges; fast samples the nearest pixel. */
FN(void, applyUnderwater)(ARGS, jobject src, jobject dst, jint amount, jint size, jboolean fast)
{
	Img a, b;
	if (img_load(e, src, &a))
		return;
	float s = a.w < a.h ? a.w : a.h, A = amount * s / 2000, L = fmaxf(2, size * s / 200), k = 2 * (float)M_PI / L;
	if (!img_new(e, &b, a.w, a.h)) {
		for (int y = 0; y < a.h; y++)
			for (int x = 0; x < a.w; x++)
				b.p[(size_t)y * a.w + x] = img_sample(&a, fminf(fmaxf(x + A * sinf(k * y), 0), a.w - 1),
					fminf(fmaxf(y + A * sinf(k * x), 0), a.h - 1), fast);
		img_done(e, dst, &b);
	}
	free(a.p);
}

/* Averages each pixel along the line towards (cx, cy), over up to amount / 2 percent of the way,
 * scaled by the mask alpha that the caller drew into dst (its inverse unless around). */
FN(void, applyZoomBlur)(ARGS, jobject src, jobject dst, jint cx, jint cy, jint amount, jboolean around)
{
	Img a, m;
	if (img_load(e, src, &a))
		return;
	if (!img_load(e, dst, &m)) {
		for (int y = 0; y < a.h; y++)
			for (int x = 0; x < a.w; x++) {
				uint32_t *q = m.p + (size_t)y * a.w + x;
				int s = around ? CA(*q) : 255 - CA(*q);
				float f = amount / 200.f * s / 255, s4[4] = {0, 0, 0, 0};
				int n = clampi((int)(hypotf(cx - x, cy - y) * f), 0, 64) + 1;
				for (int k = 0; k < n; k++) {
					float t = n > 1 ? f * k / (n - 1) : 0;
					uint32_t p = img_sample(&a, x + (cx - x) * t, y + (cy - y) * t, 1);
					s4[0] += CA(p);
					s4[1] += CR(p) * CA(p);
					s4[2] += CG(p) * CA(p);
					s4[3] += CB(p) * CA(p);
				}
				*q = s4[0] <= 0 ? 0 : PACK((int)(s4[0] / n + 0.5f), (int)(s4[1] / s4[0] + 0.5f), (int)(s4[2] / s4[0] + 0.5f), (int)(s4[3] / s4[0] + 0.5f));
			}
		img_done(e, dst, &m);
	}
	free(a.p);
}

/* Darkens towards colour along an ellipse through the corners: from start percent of the way out to
 * end percent, up to strength percent. */
FN(void, applyVignette)(ARGS, jobject src, jobject dst, jint cx, jint cy, jint end, jint start, jint strength, jint color)
{
	uint32_t c = (uint32_t)color;
	Img a;
	if (img_load(e, src, &a))
		return;
	float hw = cx > a.w - cx ? cx : a.w - cx, hh = cy > a.h - cy ? cy : a.h - cy;
	for (int y = 0; y < a.h; y++)
		for (int x = 0; x < a.w; x++) {
			float d = hypotf((x - cx) / hw, (y - cy) / hh) / sqrtf(2), t = (d * 100 - start) / (end - start);
			t = t < 0 ? 0 : t > 1 ? 1 : t;
			int k = (int)(t * t * (3 - 2 * t) * strength * CA(c) / 100);   /* 0..255 */
			uint32_t *p = a.p + (size_t)y * a.w + x;
			*p = PACK(CA(*p), CR(*p) + (CR(c) - CR(*p)) * k / 255, CG(*p) + (CG(c) - CG(*p)) * k / 255, CB(*p) + (CB(c) - CB(*p)) * k / 255);
		}
	img_done(e, dst, &a);
}

static void flip(JNIEnv *e, jobject src, jobject dst, int xflip)
{
	Img a;
	if (img_load(e, src, &a))
		return;
	for (int y = 0; y < (xflip ? a.h : a.h / 2); y++)
		for (int x = 0; x < (xflip ? a.w / 2 : a.w); x++) {
			uint32_t *p = a.p + (size_t)y * a.w + x, *q = xflip ? a.p + (size_t)y * a.w + a.w - 1 - x : a.p + (size_t)(a.h - 1 - y) * a.w + x, t = *p;
			*p = *q;
			*q = t;
		}
	img_done(e, dst, &a);
}

FN(void, applyFlipX)(ARGS, jobject src, jobject dst)
{
	flip(e, src, dst, 1);
}

FN(void, applyFlipY)(ARGS, jobject src, jobject dst)
{
	flip(e, src, dst, 0);
}

/* The matrix (row-major 3x3) maps each output point to its source point; realtime samples the
 * nearest pixel. Points outside the source come out transparent. */
FN(void, applyPerspective)(ARGS, jobject src, jobject dst, jfloatArray matrix, jboolean realtime)
{
	float m[9];
	Img a, b;
	(*e)->GetFloatArrayRegion(e, matrix, 0, 9, m);
	if ((*e)->ExceptionCheck(e) || img_load(e, src, &a))
		return;
	if (!img_new(e, &b, a.w, a.h)) {
		for (int y = 0; y < a.h; y++)
			for (int x = 0; x < a.w; x++) {
				float px = x + 0.5f, py = y + 0.5f, w = m[6] * px + m[7] * py + m[8];
				b.p[(size_t)y * a.w + x] = w == 0 ? 0 :
					img_sample(&a, (m[0] * px + m[1] * py + m[2]) / w - 0.5f, (m[3] * px + m[4] * py + m[5]) / w - 0.5f, realtime);
			}
		img_done(e, dst, &b);
	}
	free(a.p);
}

/* Fills, in place, the 4-connected area around (x, y) whose channels all lie within tolerance
 * percent of the seed pixel, one row span at a time. */
FN(void, applyFloodFill)(ARGS, jobject bmp, jint x, jint y, jint tolerance, jint unused, jint color)
{
	int t = tolerance * 255 / 100, n = 0, cap = 1024, *st;
	uint8_t *done;
	Img a;
	if (img_load(e, bmp, &a))
		return;
	st = malloc(sizeof(int) * 2 * cap);
	done = calloc((size_t)a.w * a.h, 1);
	uint32_t seed = x >= 0 && y >= 0 && x < a.w && y < a.h ? a.p[(size_t)y * a.w + x] : 0;
#define MATCH(i) (!done[i] && abs(CA(a.p[i]) - CA(seed)) <= t && abs(CR(a.p[i]) - CR(seed)) <= t \
	&& abs(CG(a.p[i]) - CG(seed)) <= t && abs(CB(a.p[i]) - CB(seed)) <= t)
	if (x >= 0 && y >= 0 && x < a.w && y < a.h && st && done) {
		st[n++] = x;
		st[n++] = y;
	}
	while (n) {
		int py = st[--n], px = st[--n], l = px, r = px;
		size_t row = (size_t)py * a.w;
		if (!MATCH(row + px))
			continue;
		while (l > 0 && MATCH(row + l - 1))
			l--;
		while (r < a.w - 1 && MATCH(row + r + 1))
			r++;
		for (int i = l; i <= r; i++) {
			done[row + i] = 1;
			a.p[row + i] = (uint32_t)color;
		}
		for (int ny = py - 1; ny <= py + 1; ny += 2)
			for (int i = l; ny >= 0 && ny < a.h && i <= r; i++)
				if (MATCH((size_t)ny * a.w + i) && (i == l || !MATCH((size_t)ny * a.w + i - 1))) {
					if (n + 2 > 2 * cap)
						st = realloc(st, sizeof(int) * 2 * (cap *= 2));
					st[n++] = i;
					st[n++] = ny;
				}
	}
#undef MATCH
	free(st);
	free(done);
	img_done(e, bmp, &a);
}

/* The photo view's cutout: clears in dst the 4-connected area around (x, y) of pixels still visible
 * in dst whose colour in src (the image as the cutout found it) differs from the tapped pixel's by
 * at most 3 * tolerance, summed over R, G and B. With antialias the visible pixels that border the
 * cleared area keep half their alpha. */
FN(void, applyCutout)(ARGS, jobject src, jobject dst, jint x, jint y, jint antialias, jint tolerance)
{
	Img s, d;
	int *st = NULL, n = 0;
	uint8_t *cut = NULL;
	if (img_load(e, src, &s))
		return;
	if (img_load(e, dst, &d)) {
		free(s.p);
		return;
	}
	int w = d.w, seed = y * w + x;
	if (s.w == d.w && s.h == d.h && x >= 0 && y >= 0 && x < d.w && y < d.h && CA(d.p[seed])
			&& (st = malloc(sizeof(int) * (size_t)w * d.h)) && (cut = calloc((size_t)w * d.h, 1))) {
		uint32_t c = s.p[seed];
		cut[seed] = 1;
		st[n++] = seed;
		while (n) {
			int i = st[--n], nb[4] = {i % w > 0 ? i - 1 : -1, i % w < w - 1 ? i + 1 : -1, i >= w ? i - w : -1, i / w < d.h - 1 ? i + w : -1};
			d.p[i] = 0;
			for (int k = 0; k < 4; k++) {
				int j = nb[k];
				if (j >= 0 && !cut[j] && CA(d.p[j]) && abs(CR(s.p[j]) - CR(c)) + abs(CG(s.p[j]) - CG(c)) + abs(CB(s.p[j]) - CB(c)) <= 3 * tolerance) {
					cut[j] = 1;
					st[n++] = j;
				}
			}
		}
		for (int i = 0; antialias && i < w * d.h; i++)
			if (!cut[i] && ((i % w > 0 && cut[i - 1]) || (i % w < w - 1 && cut[i + 1]) || (i >= w && cut[i - w]) || (i / w < d.h - 1 && cut[i + w])))
				d.p[i] = (d.p[i] & 0xffffff) | (uint32_t)(CA(d.p[i]) / 2) << 24;
		img_store(e, dst, &d);
	}
	free(st);
	free(cut);
	free(s.p);
	free(d.p);
}
