/* Shared helpers of libiudeskmedia11, the JPEG and GIF encoders of lib.image.bitmap.LBitmapCodec. */
#ifndef MEDIA_H
#define MEDIA_H

#include <errno.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_lib_image_bitmap_LBitmapCodec_##name

uint32_t *flat_pixels(JNIEnv *e, jobject bmp, int *w, int *h, uint32_t bg, int min_alpha);

#endif
