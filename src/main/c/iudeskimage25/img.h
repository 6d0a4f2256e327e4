/* Shared helpers of libiudeskimage25, the natives of lib.image.filter.jni.LNativeFilter.
 * Pixels travel through Bitmap.getPixels/setPixels as unpremultiplied 0xAARRGGBB ints. */
#ifndef IMG_H
#define IMG_H

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_lib_image_filter_jni_LNativeFilter_##name
#define ARGS JNIEnv *e, jclass cls
#define CA(p) ((int)((p) >> 24))
#define CR(p) ((int)((p) >> 16 & 255))
#define CG(p) ((int)((p) >> 8 & 255))
#define CB(p) ((int)((p) & 255))
#define PACK(a, r, g, b) ((uint32_t)(a) << 24 | (uint32_t)(r) << 16 | (uint32_t)(g) << 8 | (uint32_t)(b))
#define LUMA(r, g, b) (((r) * 77 + (g) * 150 + (b) * 29) >> 8)
#define EACH(im) for (size_t i = 0, n_ = (size_t)(im).w * (im).h; i < n_; i++)

typedef struct { int w, h; uint32_t *p; } Img;

static inline int clamp8(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
static inline int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* bitmap.c */
void img_dims(JNIEnv *e, jobject bmp, Img *im);
int img_load(JNIEnv *e, jobject bmp, Img *im);
void img_store(JNIEnv *e, jobject bmp, const Img *im);
void img_done(JNIEnv *e, jobject bmp, Img *im);
int img_new(JNIEnv *e, Img *im, int w, int h);
uint32_t img_sample(const Img *im, float x, float y, int nearest);
void img_resample(const Img *src, Img *dst);

#endif
