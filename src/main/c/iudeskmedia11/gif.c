/* GIF89a encoder: a median-cut palette of up to 256 colours per frame (one kept for transparency
 * when needed), LZW, and the looping animation of aniGifOpen/AddFrame/Close. */
#include "media.h"

typedef struct { FILE *f; int w, h; } Gif;
typedef struct { int lo[3], hi[3]; long n; } Box;
typedef struct { FILE *f; uint8_t b[255]; int n, bits; uint32_t acc; } Lzw;

static Gif anim;   /* the open animation; the Java natives are synchronized */

#define KEY(p) (((p) >> 19 & 31) << 10 | ((p) >> 11 & 31) << 5 | ((p) >> 3 & 31))
#define FOR_BOX(b, r, g, bl) for (int r = (b)->lo[0]; r <= (b)->hi[0]; r++) \
	for (int g = (b)->lo[1]; g <= (b)->hi[1]; g++) for (int bl = (b)->lo[2]; bl <= (b)->hi[2]; bl++)

/* Shrinks the box to the colours it holds and counts their pixels. */
static void shrink(Box *b, const uint32_t *cnt)
{
	Box t = {{31, 31, 31}, {0, 0, 0}, 0};
	FOR_BOX(b, r, g, bl) {
		int v[3] = {r, g, bl};
		if (!cnt[r << 10 | g << 5 | bl])
			continue;
		t.n += cnt[r << 10 | g << 5 | bl];
		for (int k = 0; k < 3; k++) {
			t.lo[k] = v[k] < t.lo[k] ? v[k] : t.lo[k];
			t.hi[k] = v[k] > t.hi[k] ? v[k] : t.hi[k];
		}
	}
	if (t.n)
		*b = t;
}

/* Median cut over 5-bit colours: splits the box with the most pixels times extent at its median
 * until there are max boxes; each box's colour is the mean of its pixels. Transparent pixels (0)
 * get index max. */
static int quantize(const uint32_t *px, size_t n, int max, uint8_t *pal, uint8_t *idx)
{
	uint32_t *cnt = calloc(32768, 4);
	uint8_t *map = malloc(32768);
	Box b[256] = {{{0, 0, 0}, {31, 31, 31}, 0}};
	int nb = 1;
	if (!cnt || !map) {
		free(cnt);
		free(map);
		return -1;
	}
	for (size_t i = 0; i < n; i++)
		if (px[i])
			cnt[KEY(px[i])]++;
	shrink(&b[0], cnt);
	while (nb < max) {
		int best = -1, axis = 0;
		long score = 0;
		for (int i = 0; i < nb; i++)
			for (int k = 0; k < 3; k++)
				if ((b[i].hi[k] - b[i].lo[k]) * b[i].n > score) {
					score = (b[i].hi[k] - b[i].lo[k]) * b[i].n;
					best = i;
					axis = k;
				}
		if (best < 0)
			break;
		long slice[32] = {0}, sum = 0;
		FOR_BOX(&b[best], r, g, bl) slice[axis == 0 ? r : axis == 1 ? g : bl] += cnt[r << 10 | g << 5 | bl];
		int m = b[best].lo[axis];
		for (sum = slice[m]; m < b[best].hi[axis] - 1 && sum * 2 < b[best].n; sum += slice[++m])
			;
		b[nb] = b[best];
		b[best].hi[axis] = m;
		b[nb].lo[axis] = m + 1;
		shrink(&b[best], cnt);
		shrink(&b[nb++], cnt);
	}
	for (int i = 0; i < nb; i++)
		FOR_BOX(&b[i], r, g, bl) map[r << 10 | g << 5 | bl] = i;
	double s[256][3] = {{0}};
	for (size_t i = 0; i < n; i++)
		if ((idx[i] = px[i] ? map[KEY(px[i])] : max) < max)
			for (int k = 0; k < 3; k++)
				s[idx[i]][k] += px[i] >> (16 - 8 * k) & 255;
	memset(pal, 0, 768);
	for (int i = 0; i < nb; i++)
		for (int k = 0; k < 3 && b[i].n; k++)
			pal[3 * i + k] = (uint8_t)(s[i][k] / b[i].n + 0.5);
	free(cnt);
	free(map);
	return 0;
}

/* Codes go out least significant bit first, in sub-blocks of up to 255 bytes. */
static void lzw_put(Lzw *z, int code, int width)
{
	z->acc |= (uint32_t)code << z->bits;
	for (z->bits += width; z->bits >= 8; z->bits -= 8, z->acc >>= 8) {
		z->b[z->n++] = z->acc & 255;
		if (z->n == 255) {
			putc(255, z->f);
			fwrite(z->b, 1, 255, z->f);
			z->n = 0;
		}
	}
}

/* LZW with 8-bit symbols: clear 256, end 257, codes widen from 9 up to 12 bits and the table starts
 * over when full. */
static int lzw(FILE *f, const uint8_t *px, size_t n)
{
	uint16_t (*next)[256] = calloc(4096, sizeof *next);
	Lzw z = {f, {0}, 0, 0, 0};
	int width = 9, avail = 258, cur = px[0];
	if (!next)
		return ENOMEM;
	putc(8, f);
	lzw_put(&z, 256, width);
	for (size_t i = 1; i <= n; i++) {
		if (i < n && next[cur][px[i]]) {
			cur = next[cur][px[i]];
			continue;
		}
		lzw_put(&z, cur, width);
		if (avail >= 1 << width && width < 12)
			width++;
		if (i == n)
			break;
		if (avail >= 4095) {
			lzw_put(&z, 256, width);
			memset(next, 0, 4096 * sizeof *next);
			width = 9;
			avail = 258;
		} else
			next[cur][px[i]] = avail++;
		cur = px[i];
	}
	lzw_put(&z, 257, width);
	if (z.bits)
		lzw_put(&z, 0, 8 - z.bits);
	if (z.n) {
		putc(z.n, f);
		fwrite(z.b, 1, z.n, f);
	}
	putc(0, f);
	free(next);
	return 0;
}

static void le16(FILE *f, int v)
{
	putc(v & 255, f);
	putc(v >> 8 & 255, f);
}

/* Header and logical screen without a global palette; loop adds the NETSCAPE2.0 endless loop. */
static int gif_open(JNIEnv *e, Gif *g, jstring jpath, int w, int h, int loop)
{
	const char *path = (*e)->GetStringUTFChars(e, jpath, NULL);
	if (!path)
		return ENOMEM;
	g->f = fopen(path, "wb");
	(*e)->ReleaseStringUTFChars(e, jpath, path);
	if (!g->f)
		return errno;
	g->w = w;
	g->h = h;
	fwrite("GIF89a", 1, 6, g->f);
	le16(g->f, w);
	le16(g->f, h);
	fwrite("\x70\0\0", 1, 3, g->f);
	if (loop)
		fwrite("\x21\xff\x0bNETSCAPE2.0\x03\x01\0\0\0", 1, 19, g->f);
	return 0;
}

/* One frame at (0, 0) with its own palette; delay in hundredths of a second. Pixels with alpha
 * below min_alpha become transparent, the others are flattened onto bg. */
static int gif_frame(JNIEnv *e, Gif *g, jobject bmp, int delay, int min_alpha, int bg, int disposal)
{
	int w, h, transparent = 0, err = 0;
	uint8_t pal[768], *idx;
	uint32_t *px;
	if (!g->f)
		return EBADF;
	if (!(px = flat_pixels(e, bmp, &w, &h, (uint32_t)bg, min_alpha)) || !(idx = malloc((size_t)w * h))) {
		free(px);
		return ENOMEM;
	}
	for (size_t i = 0; i < (size_t)w * h; i++)
		transparent |= !px[i];
	if (quantize(px, (size_t)w * h, transparent ? 255 : 256, pal, idx))
		err = ENOMEM;
	else {
		uint8_t gce[] = {0x21, 0xf9, 4, (disposal & 7) << 2 | transparent, delay & 255, delay >> 8 & 255, 255, 0};
		fwrite(gce, 1, sizeof gce, g->f);
		putc(0x2c, g->f);
		le16(g->f, 0);
		le16(g->f, 0);
		le16(g->f, w);
		le16(g->f, h);
		putc(0x87, g->f);
		fwrite(pal, 1, 768, g->f);
		err = lzw(g->f, idx, (size_t)w * h);
	}
	free(idx);
	free(px);
	return err ? err : ferror(g->f) ? EIO : 0;
}

static int gif_close(Gif *g)
{
	if (!g->f)
		return EBADF;
	putc(0x3b, g->f);
	int err = ferror(g->f) | fclose(g->f) ? (errno ? errno : EIO) : 0;
	g->f = NULL;
	return err;
}

FN(jint, aniGifOpen)(JNIEnv *e, jclass cls, jstring path, jint w, jint h)
{
	return gif_open(e, &anim, path, w, h, 1);
}

FN(jint, aniGifAddFrame)(JNIEnv *e, jclass cls, jobject bmp, jint delay, jint minAlpha, jint bgColor, jint disposal)
{
	return gif_frame(e, &anim, bmp, delay, minAlpha, bgColor, disposal);
}

FN(jint, aniGifClose)(JNIEnv *e, jclass cls)
{
	return gif_close(&anim);
}

FN(jint, saveBitmapToGif)(JNIEnv *e, jclass cls, jobject bmp, jstring path, jint minAlpha, jint bgColor, jint reserved)
{
	Gif g;
	jclass c = (*e)->GetObjectClass(e, bmp);
	int err = gif_open(e, &g, path, (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, c, "getWidth", "()I")),
		(*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, c, "getHeight", "()I")), 0);
	if (!err) {
		err = gif_frame(e, &g, bmp, 0, minAlpha, bgColor, 0);
		int c_err = gif_close(&g);
		err = err ? err : c_err;
	}
	return err;
}
