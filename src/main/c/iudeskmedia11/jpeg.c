/* Baseline JPEG encoder (JFIF, YCbCr, the standard tables of ITU T.81 Annex K) with chroma
 * subsampling 444, 422, 420 or 411 and an optional ICC profile; it can also only count the bytes. */
#include <math.h>
#include "media.h"

static const uint8_t ZZ[64] = {0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48,
	41, 34, 27, 20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59,
	52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};
static const uint8_t QL[64] = {16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55, 14, 13, 16, 24,
	40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62, 18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113,
	92, 49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};
static const uint8_t QC[64] = {17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99, 24, 26, 56, 99,
	99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
	99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99};
/* DHT contents: 16 code counts by length, then the symbols; DC luma, AC luma, DC chroma, AC chroma. */
static const uint8_t DC_L[] = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
static const uint8_t DC_C[] = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
static const uint8_t AC_L[] = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d,
	0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07, 0x22, 0x71,
	0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0, 0x24, 0x33, 0x62, 0x72,
	0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x34, 0x35, 0x36, 0x37,
	0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59,
	0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83,
	0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3,
	0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
	0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
	0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa};
static const uint8_t AC_C[] = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77,
	0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71, 0x13, 0x22,
	0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0, 0x15, 0x62, 0x72, 0xd1,
	0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x35, 0x36,
	0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58,
	0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a,
	0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a,
	0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba,
	0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
	0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa};

typedef struct { uint16_t code[256]; uint8_t len[256]; } Huff;
/* The output: a file, or none when only counting; acc holds bits not yet written. */
typedef struct { FILE *f; long n; uint32_t acc; int bits; } Out;

static void huff(const uint8_t *t, Huff *h)
{
	int code = 0, k = 16;
	for (int l = 1; l <= 16; l++, code <<= 1)
		for (int i = 0; i < t[l - 1]; i++, k++) {
			h->code[t[k]] = code++;
			h->len[t[k]] = l;
		}
}

static void byte_out(Out *o, int b)
{
	if (o->f)
		putc(b, o->f);
	o->n++;
}

static void word_out(Out *o, int v)
{
	byte_out(o, v >> 8 & 255);
	byte_out(o, v & 255);
}

static void bytes_out(Out *o, const uint8_t *p, int n)
{
	while (n--)
		byte_out(o, *p++);
}

/* Entropy-coded bits, most significant first, with a 0 stuffed after each 0xFF byte. */
static void bits_out(Out *o, int v, int len)
{
	o->acc = o->acc << len | (v & ((1 << len) - 1));
	for (o->bits += len; o->bits >= 8; o->bits -= 8) {
		int b = o->acc >> (o->bits - 8) & 255;
		byte_out(o, b);
		if (b == 255)
			byte_out(o, 0);
	}
}

static int bit_length(int v)
{
	int n = 0;
	for (v = v < 0 ? -v : v; v; v >>= 1)
		n++;
	return n;
}

/* Transforms, quantizes and codes one 8x8 block (natural order, level-shifted); returns its DC. */
static int block(Out *o, const float *f, const float *dct, const int *q, int dc, const Huff *hd, const Huff *ha)
{
	float t[64], F[64];
	int run = 0;
	for (int u = 0; u < 8; u++)
		for (int x = 0; x < 8; x++) {
			t[u * 8 + x] = 0;
			for (int y = 0; y < 8; y++)
				t[u * 8 + x] += dct[u * 8 + y] * f[y * 8 + x];
		}
	for (int u = 0; u < 8; u++)
		for (int v = 0; v < 8; v++) {
			F[u * 8 + v] = 0;
			for (int x = 0; x < 8; x++)
				F[u * 8 + v] += t[u * 8 + x] * dct[v * 8 + x];
		}
	int d = (int)lroundf(F[0] / q[0]), s = bit_length(d - dc);
	bits_out(o, hd->code[s], hd->len[s]);
	if (s)
		bits_out(o, d - dc < 0 ? d - dc - 1 : d - dc, s);
	for (int k = 1; k < 64; k++) {
		int v = (int)lroundf(F[ZZ[k]] / q[ZZ[k]]);
		if (!v) {
			run++;
			continue;
		}
		for (; run >= 16; run -= 16)
			bits_out(o, ha->code[0xf0], ha->len[0xf0]);
		s = bit_length(v);
		bits_out(o, ha->code[run << 4 | s], ha->len[run << 4 | s]);
		bits_out(o, v < 0 ? v - 1 : v, s);
		run = 0;
	}
	if (run)
		bits_out(o, ha->code[0], ha->len[0]);
	return d;
}

static void encode(Out *o, const uint32_t *px, int w, int h, int quality, int sub, const uint8_t *icc, int icc_len)
{
	int H = sub == 411 ? 4 : sub == 444 ? 1 : 2, V = sub == 420 ? 2 : 1, mw = 8 * H, mh = 8 * V, q[2][64], dc[3] = {0, 0, 0};
	int scale = quality < 1 ? 5000 : quality < 50 ? 5000 / quality : quality > 100 ? 0 : 200 - 2 * quality;
	float dct[64], c[3][256], blk[64];
	Huff hd[2], ha[2];
	static const uint8_t jfif[] = {0xff, 0xd8, 0xff, 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0};
	const uint8_t *dht[4] = {DC_L, AC_L, DC_C, AC_C};
	for (int k = 0; k < 64; k++) {
		q[0][k] = (QL[k] * scale + 50) / 100 < 1 ? 1 : (QL[k] * scale + 50) / 100 > 255 ? 255 : (QL[k] * scale + 50) / 100;
		q[1][k] = (QC[k] * scale + 50) / 100 < 1 ? 1 : (QC[k] * scale + 50) / 100 > 255 ? 255 : (QC[k] * scale + 50) / 100;
		dct[k] = (k < 8 ? sqrtf(.125f) : .5f) * cosf((2 * (k % 8) + 1) * (k / 8) * (float)M_PI / 16);
	}
	huff(DC_L, &hd[0]);
	huff(AC_L, &ha[0]);
	huff(DC_C, &hd[1]);
	huff(AC_C, &ha[1]);
	bytes_out(o, jfif, sizeof jfif);
	for (int i = 0, n = (icc_len + 65518) / 65519; i < n; i++) {
		int len = icc_len - i * 65519 < 65519 ? icc_len - i * 65519 : 65519;
		word_out(o, 0xffe2);
		word_out(o, len + 16);
		bytes_out(o, (const uint8_t *)"ICC_PROFILE", 12);
		byte_out(o, i + 1);
		byte_out(o, n);
		bytes_out(o, icc + i * 65519, len);
	}
	word_out(o, 0xffdb);
	word_out(o, 132);
	for (int t = 0; t < 2; t++) {
		byte_out(o, t);
		for (int k = 0; k < 64; k++)
			byte_out(o, q[t][ZZ[k]]);
	}
	uint8_t sof[] = {0xff, 0xc0, 0, 17, 8, h >> 8, h & 255, w >> 8, w & 255, 3, 1, H << 4 | V, 0, 2, 0x11, 1, 3, 0x11, 1};
	bytes_out(o, sof, sizeof sof);
	word_out(o, 0xffc4);
	word_out(o, 418);
	for (int t = 0; t < 4; t++) {
		byte_out(o, (t & 1) << 4 | t >> 1);
		bytes_out(o, dht[t], 16 + (t & 1 ? 162 : 12));
	}
	static const uint8_t sos[] = {0xff, 0xda, 0, 12, 3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0};
	bytes_out(o, sos, sizeof sos);
	for (int my = 0; my < h; my += mh)
		for (int mx = 0; mx < w; mx += mw) {
			for (int y = 0; y < mh; y++)
				for (int x = 0; x < mw; x++) {
					uint32_t p = px[(size_t)(my + y < h ? my + y : h - 1) * w + (mx + x < w ? mx + x : w - 1)];
					float r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
					c[0][y * mw + x] = .299f * r + .587f * g + .114f * b - 128;
					c[1][y * mw + x] = -.168736f * r - .331264f * g + .5f * b;
					c[2][y * mw + x] = .5f * r - .418688f * g - .081312f * b;
				}
			for (int by = 0; by < V; by++)
				for (int bx = 0; bx < H; bx++) {
					for (int k = 0; k < 64; k++)
						blk[k] = c[0][(by * 8 + k / 8) * mw + bx * 8 + k % 8];
					dc[0] = block(o, blk, dct, q[0], dc[0], &hd[0], &ha[0]);
				}
			for (int ch = 1; ch < 3; ch++) {
				for (int k = 0; k < 64; k++) {
					blk[k] = 0;
					for (int j = 0; j < H * V; j++)
						blk[k] += c[ch][((k / 8) * V + j / H) * mw + (k % 8) * H + j % H] / (H * V);
				}
				dc[ch] = block(o, blk, dct, q[1], dc[ch], &hd[1], &ha[1]);
			}
		}
	bits_out(o, 0x7f, 7);
	word_out(o, 0xffd9);
}

/* Inflates the zlib-deflated ICC profile through java.util.zip.Inflater; its length, 0 if none. */
static int inflate_profile(JNIEnv *e, jbyteArray z, uint8_t **out)
{
	jclass c = (*e)->FindClass(e, "java/util/zip/Inflater");
	jobject inf = (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
	jbyteArray buf = (*e)->NewByteArray(e, 1 << 20);
	int n = 0;
	if (inf && buf) {
		(*e)->CallVoidMethod(e, inf, (*e)->GetMethodID(e, c, "setInput", "([B)V"), z);
		n = (*e)->CallIntMethod(e, inf, (*e)->GetMethodID(e, c, "inflate", "([B)I"), buf);
		if ((*e)->ExceptionCheck(e)) {
			(*e)->ExceptionClear(e);
			n = 0;
		}
		(*e)->CallVoidMethod(e, inf, (*e)->GetMethodID(e, c, "end", "()V"));
		if (n > 0 && (*out = malloc(n)))
			(*e)->GetByteArrayRegion(e, buf, 0, n, (jbyte *)*out);
		else
			n = 0;
	}
	(*e)->DeleteLocalRef(e, buf);
	(*e)->DeleteLocalRef(e, inf);
	(*e)->DeleteLocalRef(e, c);
	return n;
}

/* Writes the bitmap, flattened onto bgColor, to path and returns 0 or an errno; with no path it
 * returns the size the file would have, or -1. profile, if any, is a deflated ICC profile. */
FN(jint, saveBitmapToJpeg)(JNIEnv *e, jclass cls, jobject bmp, jstring jpath, jint quality, jint sub, jint bgColor, jbyteArray profile)
{
	int w, h, icc_len = 0, err = 0;
	uint8_t *icc = NULL;
	uint32_t *px = flat_pixels(e, bmp, &w, &h, (uint32_t)bgColor, 0);
	const char *path = jpath ? (*e)->GetStringUTFChars(e, jpath, NULL) : NULL;
	Out o = {NULL, 0, 0, 0};
	if (!px || (jpath && !path))
		err = ENOMEM;
	else if (path && !(o.f = fopen(path, "wb")))
		err = errno;
	else {
		if (profile)
			icc_len = inflate_profile(e, profile, &icc);
		encode(&o, px, w, h, quality, sub, icc, icc_len);
		if (o.f && (ferror(o.f) | fclose(o.f)))
			err = errno ? errno : EIO;
	}
	if (path)
		(*e)->ReleaseStringUTFChars(e, jpath, path);
	free(px);
	free(icc);
	return jpath ? err : err ? -1 : (jint)o.n;
}
