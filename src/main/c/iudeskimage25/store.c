/* The undo store. A store file is "S000", width and height as big-endian u16, bits per pixel (u8),
 * a zero byte, then the pixels as one LZ4 block: 32 bpp as A, R, G, B bytes, 16 bpp as big-endian
 * RGB565, 8 bpp (alpha files) as the alpha bytes. */
#include <stdio.h>
#include "img.h"

static void len_out(uint8_t *o, size_t *op, size_t r)
{
	for (; r >= 255; r -= 255)
		o[(*op)++] = 255;
	o[(*op)++] = (uint8_t)r;
}

static void sequence(uint8_t *o, size_t *op, const uint8_t *lit, size_t nl, size_t off, size_t ml)
{
	size_t m = ml ? ml - 4 : 0;
	o[(*op)++] = (uint8_t)((nl < 15 ? nl : 15) << 4 | (m < 15 ? m : 15));
	if (nl >= 15)
		len_out(o, op, nl - 15);
	memcpy(o + *op, lit, nl);
	*op += nl;
	if (ml) {
		o[(*op)++] = off & 255;
		o[(*op)++] = off >> 8 & 255;
		if (m >= 15)
			len_out(o, op, m - 15);
	}
}

static uint32_t rd32(const uint8_t *p)
{
	uint32_t v;
	memcpy(&v, p, 4);
	return v;
}

/* LZ4 block compression with a hash of 4-byte groups; out holds n + n / 255 + 16 bytes. */
static size_t lz4_pack(const uint8_t *in, size_t n, uint8_t *out)
{
	size_t *ht = calloc(1 << 16, sizeof(size_t)), ip = 0, anchor = 0, op = 0;
	while (ht && ip + 12 < n) {
		uint32_t v = rd32(in + ip), h = v * 2654435761u >> 16;
		size_t ref = ht[h], len = 4;
		ht[h] = ip + 1;
		if (ref-- && ip - ref <= 65535 && rd32(in + ref) == v) {
			while (ip + len + 5 < n && in[ref + len] == in[ip + len])
				len++;
			sequence(out, &op, in + anchor, ip - anchor, ip - ref, len);
			anchor = ip += len;
		} else
			ip++;
	}
	sequence(out, &op, in + anchor, n - anchor, 0, 0);
	free(ht);
	return op;
}

static size_t len_in(const uint8_t *in, size_t n, size_t *ip, size_t l)
{
	int b = 255;
	while (l >= 15 && b == 255 && *ip < n)
		l += b = in[(*ip)++];
	return l;
}

/* Decodes an LZ4 block that must fill out exactly. */
static int lz4_unpack(const uint8_t *in, size_t n, uint8_t *out, size_t cap)
{
	size_t ip = 0, op = 0;
	while (ip < n) {
		int tok = in[ip++];
		size_t l = len_in(in, n, &ip, tok >> 4);
		if (ip + l > n || op + l > cap)
			return -1;
		memcpy(out + op, in + ip, l);
		ip += l;
		op += l;
		if (ip == n)
			break;
		if (ip + 2 > n)
			return -1;
		size_t off = in[ip] | in[ip + 1] << 8;
		ip += 2;
		l = len_in(in, n, &ip, tok & 15) + 4;
		if (off == 0 || off > op || op + l > cap)
			return -1;
		for (size_t k = 0; k < l; k++, op++)
			out[op] = out[op - off];
	}
	return op == cap ? 0 : -1;
}

static int save(JNIEnv *e, jstring jpath, int w, int h, int bpp, const uint8_t *raw)
{
	size_t n = (size_t)w * h * bpp / 8;
	uint8_t hd[10] = {'S', '0', '0', '0', w >> 8, w & 255, h >> 8, h & 255, bpp, 0}, *z = malloc(n + n / 255 + 16);
	const char *path = (*e)->GetStringUTFChars(e, jpath, NULL);
	FILE *f = path ? fopen(path, "wb") : NULL;
	int ok = f && z && fwrite(hd, 1, 10, f) == 10;
	if (ok) {
		size_t len = lz4_pack(raw, n, z);
		ok = fwrite(z, 1, len, f) == len;
	}
	if (f)
		ok = !fclose(f) && ok;
	if (path)
		(*e)->ReleaseStringUTFChars(e, jpath, path);
	free(z);
	return ok;
}

/* The pixel bytes of a store file, with its size and bpp, or NULL. */
static uint8_t *load(JNIEnv *e, jstring jpath, int *w, int *h, int *bpp)
{
	const char *path = (*e)->GetStringUTFChars(e, jpath, NULL);
	FILE *f = path ? fopen(path, "rb") : NULL;
	uint8_t hd[10], *z = NULL, *raw = NULL;
	long len = 0;
	if (f && fread(hd, 1, 10, f) == 10 && !memcmp(hd, "S000", 4) && !fseek(f, 0, SEEK_END) && (len = ftell(f) - 10) >= 0) {
		*w = hd[4] << 8 | hd[5];
		*h = hd[6] << 8 | hd[7];
		*bpp = hd[8];
		size_t n = (size_t)*w * *h * *bpp / 8;
		z = malloc(len + 1);
		raw = malloc(n + 1);
		if (!z || !raw || fseek(f, 10, SEEK_SET) || fread(z, 1, len, f) != (size_t)len || lz4_unpack(z, len, raw, n)) {
			free(raw);
			raw = NULL;
		}
	}
	if (f)
		fclose(f);
	if (path)
		(*e)->ReleaseStringUTFChars(e, jpath, path);
	free(z);
	return raw;
}

static void unpack(const uint8_t *r, int bpp, Img *im)
{
	EACH(*im) {
		int v = r[2 * i] << 8 | r[2 * i + 1];
		im->p[i] = bpp == 32 ? PACK(r[4 * i], r[4 * i + 1], r[4 * i + 2], r[4 * i + 3])
			: PACK(255, (v >> 11) << 3 | v >> 13, (v >> 5 & 63) << 2 | (v >> 9 & 3), (v & 31) << 3 | (v >> 2 & 7));
	}
}

/* 16 bpp for RGB_565 bitmaps (2 bytes a pixel), else 32. */
FN(jboolean, storeBitmap)(ARGS, jobject bmp, jstring path)
{
	Img a;
	if (img_load(e, bmp, &a))
		return JNI_FALSE;
	jclass c = (*e)->GetObjectClass(e, bmp);
	int bpp = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, c, "getRowBytes", "()I")) / a.w == 2 ? 16 : 32, ok = 0;
	uint8_t *raw = malloc((size_t)a.w * a.h * bpp / 8);
	if (raw) {
		EACH(a) {
			uint32_t p = a.p[i];
			if (bpp == 16) {
				int v = (CR(p) >> 3) << 11 | (CG(p) >> 2) << 5 | CB(p) >> 3;
				raw[2 * i] = v >> 8;
				raw[2 * i + 1] = v & 255;
			} else
				for (int k = 0; k < 4; k++)
					raw[4 * i + k] = p >> (24 - 8 * k) & 255;
		}
		ok = save(e, path, a.w, a.h, bpp, raw);
	}
	free(raw);
	free(a.p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* The bitmap must have the stored size; restoreScaledBitmap resamples to the bitmap's size instead. */
static jboolean restore(JNIEnv *e, jobject bmp, jstring path, int scaled)
{
	int w, h, bpp, ok = 0;
	uint8_t *raw = load(e, path, &w, &h, &bpp);
	Img a, b;
	img_dims(e, bmp, &b);
	if (raw && (bpp == 16 || bpp == 32) && (scaled || (w == b.w && h == b.h)) && !img_new(e, &a, w, h)) {
		unpack(raw, bpp, &a);
		if (scaled && !img_new(e, &b, b.w, b.h)) {
			img_resample(&a, &b);
			img_done(e, bmp, &b);
		} else if (!scaled)
			img_store(e, bmp, &a);
		ok = !(*e)->ExceptionCheck(e);
		free(a.p);
	}
	free(raw);
	return ok ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, restoreBitmap)(ARGS, jobject bmp, jstring path)
{
	return restore(e, bmp, path, 0);
}

FN(jboolean, restoreScaledBitmap)(ARGS, jobject bmp, jstring path)
{
	return restore(e, bmp, path, 1);
}

/* The alpha plane, kept beside a store JPEG (which has none). */
FN(jboolean, storeAlpha)(ARGS, jobject bmp, jstring path)
{
	Img a;
	int ok;
	if (img_load(e, bmp, &a))
		return JNI_FALSE;
	uint8_t *raw = (uint8_t *)a.p;   /* in place: byte i lies in pixel i / 4, already read */
	EACH(a) raw[i] = CA(a.p[i]);
	ok = save(e, path, a.w, a.h, 8, raw);
	free(a.p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, restoreAlpha)(ARGS, jobject bmp, jstring path)
{
	int w, h, bpp, ok = 0;
	uint8_t *raw = load(e, path, &w, &h, &bpp);
	Img a;
	if (raw && bpp == 8 && !img_load(e, bmp, &a)) {
		if ((ok = w == a.w && h == a.h)) {
			EACH(a) a.p[i] = (a.p[i] & 0xffffff) | (uint32_t)raw[i] << 24;
			img_store(e, bmp, &a);
		}
		free(a.p);
	}
	free(raw);
	return ok ? JNI_TRUE : JNI_FALSE;
}
