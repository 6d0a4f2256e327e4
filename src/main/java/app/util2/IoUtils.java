/*
 * Copies streams in fixed-size blocks, optionally closing both ends, and collects a stream into a
 * byte array. Both copy and toByteArray delegate to copyWithOptions with 1024-byte blocks.
 */
package app.util2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IoUtils {
    /**
     * Only IOException from close is swallowed; a null argument is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static long copy(InputStream in, OutputStream out)
            throws IOException
    {
        return copyWithOptions(in, out, false, 1024);
    }
    /**
     * Reads until read returns -1 and returns the number of bytes copied. When close is set, both
     * streams are closed in the finally block, so they are closed even when a read or write
     * throws.
     */
    public static long copyWithOptions(InputStream in, OutputStream out, boolean close, int blockSize)
            throws IOException
    {
        byte[] buffer = new byte[blockSize];
        long copied = 0;
        try {
            for (;;) {
                int read = in.read(buffer, 0, buffer.length);
                if (read == -1) {
                    break;
                }
                copied += read;
                out.write(buffer, 0, read);
            }
        } finally {
            if (close) {
                closeQuietly(in);
                closeQuietly(out);
            }
        }
        return copied;
    }
    public static byte[] toByteArray(InputStream input, boolean close) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyWithOptions(input, output, close, 1024);
        return output.toByteArray();
    }

}
