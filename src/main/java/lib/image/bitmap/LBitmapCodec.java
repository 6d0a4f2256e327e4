/*
 * Maps between image formats, MIME types, labels and file extensions, detects a format from a
 * stream's leading bytes, and writes bitmaps to files through native encoders or the platform's
 * Bitmap.compress. saveBitmap is the main entry: JPEG from ARGB_8888 or RGB_565 bitmaps and all
 * GIF output go to native code, PNG, WebP and the remaining JPEG cases go to Bitmap.compress, and
 * PDF is built by writing a temporary JPEG and embedding it with PdfWriter. Animated GIFs are
 * written across calls in the order openGif, then addGifFrame per frame, then closeGif, with the
 * static path shared for error messages. Native failures, including a library that did not load,
 * surface as LException.
 */
package lib.image.bitmap;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Size;

import errno.Errno;
import app.fs.FileOps;
import app.fs.StreamUtils;
import logging.Logger;
import lombok.SneakyThrows;
import app.image.PdfWriter;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import lib.exception.LErrnoException;
import lib.exception.LException;

/**
 * Bitmap codec: detect image formats, save via native helpers, query format info.
 */
public abstract class LBitmapCodec {

	// Output path of the animated GIF currently being written.
	private static String path;

	static {
		// If the library fails to load, the error is only logged; each native call later throws
		// UnsatisfiedLinkError, which the callers wrap into LException.
		try {
			System.loadLibrary("iudeskmedia11");
		} catch (UnsatisfiedLinkError e) {
			Logger.error(e);
		}
		path = null;
	}


	/**
	 * Runs the native JPEG encoder with a null output path and returns its non-negative result;
	 * only ARGB_8888 and RGB_565 bitmaps are accepted, and a null or recycled bitmap is rejected
	 * with EINVAL.
	 */
	public static int calculateJpegSize(Bitmap image, int quality, int subsampling, int maskColor,
			byte[] param)
			throws LException {

		if (image == null || image.isRecycled()) {
			throw new LErrnoException(Errno.EINVAL, "bitmap is null");
		}

		Bitmap.Config cfg = image.getConfig();
		final boolean canUseNative = (cfg == Bitmap.Config.ARGB_8888 || cfg == Bitmap.Config.RGB_565);
		Logger.debug("LBitmapCodec", "calculateJpegSize: canUseNative: " + canUseNative);
		if (!canUseNative) {
			throw new LErrnoException(Errno.EINVAL, "Unsupported Bitmap.Config: " + cfg);
		}
		Logger.debug("LBitmapCodec", "calculateJpegSize: built-in JPEG");
		// OR-ing with 0xff000000 forces the alpha byte of the mask colour to fully opaque, so
		// 0x00123456 becomes 0xff123456.
		final int color = maskColor | 0xff000000;
		try {
			//noinspection ConstantConditions
			final int exitCode = saveBitmapToJpeg(image, null, quality, subsampling, color, param);
			// Negative native results are errors; zero and positive values pass through unchanged
			// as the return value.
			if (exitCode < 0) {
				throw new LException("saveBitmapToJpeg() failed: ret=" + exitCode);
			}
			return exitCode;
		} catch (UnsatisfiedLinkError e) {
			Logger.error(e);
			throw LException.wrap(e);
		}
	}

	/**
	 * Like the other native methods it is static synchronized, so all native calls in this class
	 * serialise on the class lock.
	 */
	private static synchronized native int aniGifClose();

	/**
	 * Finishes the GIF started by openGif; a non-zero native result is thrown as an errno
	 * exception naming the path stored by openGif.
	 */
	public static void closeGif() throws LException {
		try {
			final int ret = aniGifClose();
			if (ret != 0) {
				throw new LErrnoException(ret, "close failed: " + path);
			}
		} catch (UnsatisfiedLinkError e) {
			Logger.error(e);
			throw LException.wrap(e);
		}
	}

	/**
	 * Thin wrapper that turns a false return from Bitmap.compress into an LException carrying
	 * format, config and dimensions; the stream is neither flushed nor closed here.
	 */
	public static void compressBitmap(Bitmap image, Bitmap.CompressFormat format, int quality, OutputStream out)
			throws LException {

		if (!image.compress(format, quality, out)) {
			throw new LException("Bitmap.compress() failed: " + format + "," + image.getConfig() + "," + image
					.getWidth() + "x" + image.getHeight());
		}
	}

	/**
	 * IOException is rethrown unchecked through SneakyThrows after logging, so callers see it even
	 * though the signature declares none.
	 */
	@SneakyThrows
	public static ImageFormat detectFormat(BufferedInputStream in) {

		// Marking before reading lets the finally block rewind the stream, so the caller can
		// decode from the first byte after detection.
		in.mark(128);
		try {
			byte[] buf = new byte[12];
			// A single read may return fewer than 12 bytes even when more exist; each branch below
			// checks l before using bytes past the second.
			final int l = in.read(buf);

			// A stream with zero or one readable byte (or end of stream, where read returns -1) is
			// reported as UNKNOWN.
			if (l < 2) {
				return ImageFormat.UNKNOWN;
			}

			// Masking with 0xff makes the signed bytes comparable with the unsigned constants
			// below.
			final int b0 = (buf[0] & 0xff);
			final int b1 = (buf[1] & 0xff);
			// The two-byte signatures are tested first, so a stream matching one of them is never
			// checked against the longer signatures that follow.
			if ((b0 == 0xff) && (b1 == 0xd8)) {
				return ImageFormat.JPEG;
			} else if ((b0 == 0x89) && (b1 == 0x50)) {
				return ImageFormat.PNG;
			} else if ((b0 == 0x47) && (b1 == 0x49)) {
				return ImageFormat.GIF;
			} else if ((b0 == 0x42) && (b1 == 0x4d)) {
				return ImageFormat.BMP;
			} else if (((l >= 12) && (buf[0] == 0x52) && (buf[1] == 0x49) && (buf[2] == 0x46) && (buf[3] == 0x46)) && ((buf[8] == 0x57) && (buf[9] == 0x45) && (buf[10] == 0x42) && (buf[11] == 0x50))) {
				return ImageFormat.WEBP;
			} else if (((l >= 4) && (buf[0] == 0x25) && (buf[1] == 0x50) && (buf[2] == 0x44) && (buf[3] == 0x46))) {
				// %PDF
				return ImageFormat.PDF;
			} else if ((l >= 4) && (buf[0] == 0x49) && (buf[1] == 0x49)) {
				// "II" TIFF little-endian: "IIRO" / "IIRS" / "IIU\0" / "II*\0"
				if (((buf[2] == 0x52) && (buf[3] == 0x4f)) || ((buf[2] == 0x52) && (buf[3] == 0x53))) {
					return ImageFormat.TIFF;
				}
				if ((buf[2] == 0x55) && (buf[3] == 0x00)) {
					return ImageFormat.TIFF;
				}
				if ((buf[2] == 0x2a) && (buf[3] == 0x00)) {
					return ImageFormat.TIFF;
				}
				return ImageFormat.UNKNOWN;

			} else if ((l >= 4) && (buf[0] == 0x4d) && (buf[1] == 0x4d)) {
				// "MM" TIFF big-endian: "MMOR" / "MMSR" / "MM\0U" / "MM\0*"
				if (((buf[2] == 0x4f) && (buf[3] == 0x52)) || ((buf[2] == 0x53) && (buf[3] == 0x52))) {
					return ImageFormat.TIFF;
				}
				if ((buf[2] == 0x00) && (buf[3] == 0x55)) {
					return ImageFormat.TIFF;
				}
				if ((buf[2] == 0x00) && (buf[3] == 0x2a)) {
					return ImageFormat.TIFF;
				}
				return ImageFormat.UNKNOWN;

			} else if ((l >= 8) && (buf[4] == 0x66) && (buf[5] == 0x74) && (buf[6] == 0x79) && (buf[7] == 0x70)) {
				// "ftyp" ISO BMFF
				return ImageFormat.BMFF;

			} else if ((l >= 4) && (buf[0] == 0x50) && (buf[1] == 0x4b) && (buf[2] == 0x03) && (buf[3] == 0x04)) {
				// PK\x03\x04 : ZIP
				return ImageFormat.ZIP;

			} else if ((l >= 5) && (buf[0] == 0x3c) && (buf[1] == 0x73) && (buf[2] == 0x76) && (buf[3] == 0x67) && (buf[4] == 0x20)) {
				// "<svg " XML SVG
				return ImageFormat.SVG;

			} else if ((l >= 6) && (buf[0] == 0x3c) && (buf[1] == 0x3f) && (buf[2] == 0x78) && (buf[3] == 0x6d) && (buf[4] == 0x6c) && (buf[5] == 0x20)) {
				// "<?xml " XML SVG
				return ImageFormat.SVG;

			}
			// Text that does not begin exactly with the two SVG prefixes, such as one with leading
			// whitespace, falls through to UNKNOWN.
			return ImageFormat.UNKNOWN;
		} catch (IOException e) {
			Logger.error(e);
			throw e;
		} finally {
			// Runs on every exit path, including after an exception, so the stream position is
			// always restored to the mark.
			in.reset();
		}
	}

	/**
	 * Display name of a format; WEBP yields "WebP", which formatFromName does not accept, and
	 * BMFF, ZIP and UNKNOWN yield an empty string.
	 */
	public static String formatName(ImageFormat format) {

		if (format == ImageFormat.JPEG) {
			return "JPEG";
		} else if (format == ImageFormat.PNG) {
			return "PNG";
		} else if (format == ImageFormat.GIF) {
			return "GIF";
		} else if (format == ImageFormat.BMP) {
			return "BMP";
		} else if (format == ImageFormat.WEBP) {
			return "WebP";
		} else if (format == ImageFormat.PDF) {
			return "PDF";
		} else if (format == ImageFormat.TIFF) {
			return "TIFF";
		} else if (format == ImageFormat.DNG) {
			return "DNG";
		} else if (format == ImageFormat.HEIF) {
			return "HEIF";
		} else if (format == ImageFormat.HEIC) {
			return "HEIC";
		} else if (format == ImageFormat.AVIF) {
			return "AVIF";
		} else if (format == ImageFormat.SVG) {
			return "SVG";
		}
		return "";
	}


		/**
		 * BMFF, ZIP and UNKNOWN fall through to the placeholder ".---", so the result is never
		 * empty.
		 */
		public static String fileExtension(ImageFormat format) {
			if (format == ImageFormat.JPEG) {
				return ".jpg";
			} else if (format == ImageFormat.PNG) {
				return ".png";
			} else if (format == ImageFormat.GIF) {
				return ".gif";
			} else if (format == ImageFormat.BMP) {
				return ".bmp";
			} else if (format == ImageFormat.WEBP) {
				return ".webp";
			} else if (format == ImageFormat.PDF) {
				return ".pdf";
			} else if (format == ImageFormat.TIFF) {
				return ".tiff";
			} else if (format == ImageFormat.DNG) {
				return ".dng";
			} else if (format == ImageFormat.HEIF) {
				return ".heif";
			} else if (format == ImageFormat.HEIC) {
				return ".heic";
			} else if (format == ImageFormat.AVIF) {
				return ".avif";
			} else if (format == ImageFormat.SVG) {
				return ".svg";
			}
			return ".---";
		}

	/**
	 * Each constant's code equals its position in declaration order, from JPEG at 0 to UNKNOWN at
	 * 14; BMFF and ZIP come only from detectFormat, while DNG, HEIF, HEIC and AVIF come only from
	 * the name and MIME mappings.
	 */
	public enum ImageFormat {
			JPEG(0), PNG(1), GIF(2), BMP(3), WEBP(4),
			PDF(5), TIFF(6), DNG(7), HEIF(8), HEIC(9), AVIF(10),
			// Generic ISO BMFF container ("ftyp").
			BMFF(11),
			ZIP(12),
			SVG(13),
			UNKNOWN(14);

			final int code;

			ImageFormat(int code) {
				this.code = code;
			}
		}




	/**
	 * Map MIME type -> {@link ImageFormat}. "image/jpg" collapses to JPEG (non-standard alias).
	 */
	public static ImageFormat formatFromMimeType(String mime) {
		if (mime == null) return ImageFormat.UNKNOWN;
		if (mime.equals("image/jpeg") || mime.equals("image/jpg")) return ImageFormat.JPEG;
		if (mime.equals("image/png")) return ImageFormat.PNG;
		if (mime.equals("image/gif")) return ImageFormat.GIF;
		if (mime.equals("image/bmp")) return ImageFormat.BMP;
		if (mime.equals("image/webp")) return ImageFormat.WEBP;
		if (mime.equals("application/pdf") || mime.equals("application/x-pdf")) return ImageFormat.PDF;
		if (mime.equals("image/tiff")) return ImageFormat.TIFF;
		if (mime.equals("image/x-adobe-dng")) return ImageFormat.DNG;
		if (mime.equals("image/heif")) return ImageFormat.HEIF;
		if (mime.equals("image/heic")) return ImageFormat.HEIC;
		if (mime.equals("image/avif")) return ImageFormat.AVIF;
		if (mime.equals("image/svg+xml")) return ImageFormat.SVG;
		return ImageFormat.UNKNOWN;
	}

	/**
	 * Map a short format label ("JPEG", "PNG", ...) to {@link ImageFormat}. Case-sensitive, exact-match.
	 */
	public static ImageFormat formatFromName(String formatName) {
		// Inverse of formatLabel for every format it labels; "WebP" as returned by formatName maps
		// to UNKNOWN here.
		if (formatName == null) return ImageFormat.UNKNOWN;
		if (formatName.equals("JPEG")) return ImageFormat.JPEG;
		if (formatName.equals("PNG")) return ImageFormat.PNG;
		if (formatName.equals("GIF")) return ImageFormat.GIF;
		if (formatName.equals("BMP")) return ImageFormat.BMP;
		if (formatName.equals("WEBP")) return ImageFormat.WEBP;
		if (formatName.equals("PDF")) return ImageFormat.PDF;
		if (formatName.equals("TIFF")) return ImageFormat.TIFF;
		if (formatName.equals("DNG")) return ImageFormat.DNG;
		if (formatName.equals("HEIF")) return ImageFormat.HEIF;
		if (formatName.equals("HEIC")) return ImageFormat.HEIC;
		if (formatName.equals("AVIF")) return ImageFormat.AVIF;
		if (formatName.equals("SVG")) return ImageFormat.SVG;
		return ImageFormat.UNKNOWN;
	}

	/**
	 * Per-format dimension limits for the four formats listed; width and height limits are equal
	 * in every case.
	 */
	public static Size maxSize(ImageFormat format) {
		if (format == ImageFormat.JPEG) {
			return new Size(65535, 65535);
		} else if (format == ImageFormat.GIF) {
			return new Size(32767, 32767);
		} else if (format == ImageFormat.BMP) {
			return new Size(30000, 30000);
		} else if (format == ImageFormat.WEBP) {
			return new Size(16383, 16383);
		}
		// Every other format, including PNG, gets the -1 by -1 sentinel, so callers must treat
		// negative sizes as no limit known here.
		return new Size(-1, -1);
	}

	/**
	 * MIME type string of the format; "image/unknown" for formats without one.
	 */
	public static String mimeType(ImageFormat format) {
		if (format == ImageFormat.JPEG) {
			return "image/jpeg";
		} else if (format == ImageFormat.PNG) {
			return "image/png";
		} else if (format == ImageFormat.GIF) {
			return "image/gif";
		} else if (format == ImageFormat.BMP) {
			return "image/bmp";
		} else if (format == ImageFormat.WEBP) {
			return "image/webp";
		} else if (format == ImageFormat.PDF) {
			return "application/pdf";
		} else if (format == ImageFormat.TIFF) {
			return "image/tiff";
		} else if (format == ImageFormat.DNG) {
			return "image/x-adobe-dng";
		} else if (format == ImageFormat.HEIF) {
			return "image/heif";
		} else if (format == ImageFormat.HEIC) {
			return "image/heic";
		} else if (format == ImageFormat.AVIF) {
			return "image/avif";
		} else if (format == ImageFormat.SVG) {
			return "image/svg+xml";
		}
		return "image/unknown";
	}

	/**
	 * Short upper-case label, e.g. "JPEG" / "PNG".
	 * Empty string for formats without one.
	 */
	public static String formatLabel(ImageFormat format) {
		if (format == ImageFormat.JPEG) {
			return "JPEG";
		} else if (format == ImageFormat.PNG) {
			return "PNG";
		} else if (format == ImageFormat.GIF) {
			return "GIF";
		} else if (format == ImageFormat.BMP) {
			return "BMP";
		} else if (format == ImageFormat.WEBP) {
			return "WEBP";
		} else if (format == ImageFormat.PDF) {
			return "PDF";
		} else if (format == ImageFormat.TIFF) {
			return "TIFF";
		} else if (format == ImageFormat.DNG) {
			return "DNG";
		} else if (format == ImageFormat.HEIF) {
			return "HEIF";
		} else if (format == ImageFormat.HEIC) {
			return "HEIC";
		} else if (format == ImageFormat.AVIF) {
			return "AVIF";
		} else if (format == ImageFormat.SVG) {
			return "SVG";
		}
		return "";
	}

	/**
	 * True if the format supports a quality parameter.
	 */
	public static boolean supportsQuality(ImageFormat format) {
		// PDF counts because saveBitmap encodes its page image as JPEG with the given quality.
		return format == ImageFormat.JPEG
				|| format == ImageFormat.WEBP
				|| format == ImageFormat.PDF;
	}

	public static void openGif(String path, int w, int h) throws LException {

		// Stored before the native open so that even a failed open, and later addGifFrame and
		// closeGif errors, report this path.
		LBitmapCodec.path = path;
		try {
			final int ret = aniGifOpen(path, w, h);
			if (ret != 0) {
				throw new LErrnoException(ret, "open failed: " + path);
			}
		} catch (UnsatisfiedLinkError e) {
			Logger.error(e);
			throw LException.wrap(e);
		}
	}

	private static synchronized native int aniGifOpen(String path, int w, int h);

	private static synchronized native int aniGifAddFrame(Bitmap image, int delay, int minAlpha, int bgClr, int dispMeth);

	private static synchronized native int saveBitmapToGif(Bitmap image, String path, int minAlpha, int bgColor, int reserved);

	private static synchronized native int saveBitmapToJpeg(Bitmap image, String path, int quality, int subsample, int bgColor, byte[] reserved);

	/**
	 * Chooses an encoder from format and bitmap config; params keys read are minOpaqueAlpha for
	 * GIF, compressionType for WebP, subsampling for native JPEG, and PaperWidth, PaperHeight and
	 * ScaleMode for PDF.
	 */
	public static void saveBitmap(Bitmap image, String outputPath, ImageFormat format, int quality, int backgroundColor, Map params) throws LException {

		if ((image == null) || image.isRecycled()) {
			throw new LErrnoException(Errno.EINVAL, "bitmap is null");
		}

		Bitmap.Config cfg = image.getConfig();
		boolean canUseNative = (cfg == Bitmap.Config.ARGB_8888) || (cfg == Bitmap.Config.RGB_565);
		Logger.debug("LBitmapCodec", "saveBitmap: canUseNative=" + canUseNative + ", config=" + cfg + ", size=" + image.getWidth() + "x" + image.getHeight() + ", quality=" + quality + ", backgroundColor=" + backgroundColor);

		// Native JPEG is used only for ARGB_8888 or RGB_565 bitmaps; a JPEG request with any other
		// config lands in this branch and goes through Bitmap.compress.
		if (!canUseNative || format != ImageFormat.JPEG) {
			if (format == ImageFormat.GIF) {
				if (!canUseNative) {
					throw new LErrnoException(Errno.EINVAL, "Unsupported Bitmap.Config: " + cfg);
				}
				Logger.debug("LBitmapCodec", "saveBitmap: built-in GIF");

				// The value is cast to int, so a non-Integer under minOpaqueAlpha throws
				// ClassCastException; a missing key gives 0.
				final int minAlpha = ((params != null) && (params.get("minOpaqueAlpha") != null)) ?
						(int) params.get("minOpaqueAlpha") : 0;
				final int color = (backgroundColor | 0xff000000);
				try {
					final int err = saveBitmapToGif(image, outputPath, minAlpha, color, 0);
					if (err != 0) {
						throw new LErrnoException(err, "write failed: " + outputPath);
					}
				} catch (UnsatisfiedLinkError e) {
					Logger.error(e);
					throw LException.wrap(e);
				}
			} else if ((format == ImageFormat.JPEG) || (format == ImageFormat.PNG) || (format == ImageFormat.WEBP)) {
				Bitmap.CompressFormat javaFormat;
				// The separate lossy and lossless WebP constants exist only from API 30, so older
				// devices always use the single WEBP constant.
				final boolean modernFormats = android.os.Build.VERSION.SDK_INT >= 30 /* Build.VERSION_CODES.R */;
				if (format == ImageFormat.WEBP) {
					// Lossless is chosen only when compressionType is exactly 1 on API 30 or
					// later; any other value, or none, gives lossy.
					final Integer webpPx = (modernFormats && (params != null)) ? (Integer) params.get("compressionType") : null;
					if (modernFormats && webpPx != null && webpPx == 1) {
						Logger.debug("LBitmapCodec", "saveBitmap: system WEBP_LOSSLESS");
						javaFormat = Bitmap.CompressFormat.WEBP_LOSSLESS;
					} else {
						Logger.debug("LBitmapCodec", "saveBitmap: system " + (modernFormats ? "WEBP_LOSSY" : "WEBP"));
						javaFormat = modernFormats ?
								Bitmap.CompressFormat.WEBP_LOSSY :
								Bitmap.CompressFormat.WEBP;
					}
				}
				else if (format == ImageFormat.PNG) {
					Logger.debug("LBitmapCodec", "saveBitmap: system PNG");
					javaFormat = Bitmap.CompressFormat.PNG;
				}
				else {// JPEG
					Logger.debug("LBitmapCodec", "saveBitmap: system JPEG");
					javaFormat = Bitmap.CompressFormat.JPEG;
				}

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(outputPath);
					compressBitmap(image, javaFormat, quality, fos);
					// Closing inside the try lets a failed close throw and be wrapped; setting fos
					// to null afterwards stops the finally block closing it a second time.
					fos.close();
					fos = null;
				} catch (Exception e) {
					Logger.error(e);
					throw LException.wrap(e);
				} finally {
					if (fos != null) {
						StreamUtils.closeQuietly(fos);
					}
				}
			} else if (format == ImageFormat.PDF) {
				Logger.debug("LBitmapCodec", "saveBitmap: built-in PDF");
				// The page image is first written as JPEG next to the output file with a "___"
				// suffix; that recursive call picks native or system JPEG by bitmap config.
				final String tempPath = outputPath + "___";
				try {
					saveBitmap(image, tempPath, ImageFormat.JPEG, quality, backgroundColor, params);
				} catch (Exception e) {
					// A failed JPEG write may leave part of the temp file, which is removed.
					if (e instanceof LException) {
						FileOps.deletePathQuietly(tempPath);
					}
					throw e;
				}
				// Default page 598 by 842 with scale mode 0; the paper size is overridden only
				// when both PaperWidth and PaperHeight are Integers, and a lone value is ignored.
				int pageW = 598;
				int pageH = 842;
				int scaleMode = 0;
				if (params != null) {
					final Object pw = params.get("PaperWidth");
					final Object ph = params.get("PaperHeight");
					if (pw instanceof Integer && ph instanceof Integer) {
						pageW = (Integer) pw;
						pageH = (Integer) ph;
					}
					final Object sm = params.get("ScaleMode");
					if (sm instanceof Integer) scaleMode = (Integer) sm;
				}

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(outputPath);
					final PdfWriter writer = new PdfWriter();
					writer.begin(fos, pageW, pageH);
					// The JPEG is referenced by the temp path together with the bitmap's pixel
					// size, so the temp file must still exist until finish returns.
					writer.addImage(tempPath, image.getWidth(), image.getHeight(), scaleMode, 0xFFFFFFFF, null);
					writer.finish();
					fos.close();
					fos = null;
				} catch (Exception e) {
					Logger.error(e);
					throw LException.wrap(e);
				} finally {
					if (fos != null) {
						StreamUtils.closeQuietly(fos);
					}
					// The temporary JPEG is deleted whether the PDF write succeeded or failed.
					FileOps.deletePathQuietly(tempPath);
				}
			} else {
				// DNG, HEIF, HEIC, AVIF, SVG, TIFF and the detection-only formats cannot be
				// written.
				throw new LErrnoException(Errno.EINVAL, "Unsupported format: " + format);
			}
		} else {
			Logger.debug("LBitmapCodec", "saveBitmap: built-in JPEG");
			// Subsampling is packed as three decimal digits; the default 444 is logged as 4:4:4,
			// and 420 would be traced as 420/100 = 4, (420/10)%10 = 2, 420%10 = 0, giving 4:2:0.
			int subsampling = ((params == null) || (params.get("subsampling") == null)) ?
					444 : (int) params.get("subsampling");
			Logger.debug("LBitmapCodec", "saveBitmap: subsampling=" + (subsampling / 100) + ':' + ((subsampling / 10) % 10) + ':' + (subsampling % 10));
			final int color = (backgroundColor | 0xff000000);
			try {
				final int err = saveBitmapToJpeg(image, outputPath, quality, subsampling, color, null);
				if (err != 0) {
					throw new LErrnoException(err, "write failed:" + outputPath);
				}
			} catch (UnsatisfiedLinkError e) {
				Logger.error(e);
				throw LException.wrap(e);
			}

		}
	}

	public static void addGifFrame(Bitmap image, int delay, int minOpaqueAlpha, int backgroundColor, int disposalMethod) throws LException {

		try {
			// The delay is divided by 10 and clamped to at least 1: 100 becomes 10, 25 becomes 2,
			// and 15 or 0 become 1; the background colour is made opaque as in saveBitmap.
			final int ret = aniGifAddFrame(image, ((delay / 10) > 1) ? (delay / 10) : 1, minOpaqueAlpha, backgroundColor | 0xff000000, disposalMethod);
			if (ret != 0) {
				throw new LErrnoException(ret, "write failed: " + path);
			}
		} catch (UnsatisfiedLinkError e) {
			Logger.error(e);
			throw LException.wrap(e);
		}
	}
}
