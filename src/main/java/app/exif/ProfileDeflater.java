package app.exif;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Compresses a built-in colour profile with zlib, the form in which the native codec takes it.
 */
class ProfileDeflater {
    /**
     * The default Deflater writes a zlib stream with its header and checksum. Even empty input
     * gives a short stream.
     */
    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        // Frees the native zlib memory at once instead of waiting for finalization.
        deflater.end();
        return out.toByteArray();
    }
}
