/*
 * Reads big- or little-endian unsigned integers, single bytes and byte blocks from an InputStream,
 * counting every byte consumed in position. An optional absolute limit, -1 when absent, makes
 * reads that would cross it throw EOFException and clamps skip to it, so a caller can fence off
 * one segment and later restore the previous limit through setLimit's return value. setBigEndian
 * switches the byte order for all later integer reads. Short input surfaces as EOFException from
 * readByte, readFully and skip.
 */
package app.exif;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

@SuppressWarnings("unused")
public class JpegSegmentReader {
    private final InputStream input;
    /**
     * Byte order for readUInt16, readUInt32 and readUInt64; true, the default, means most
     * significant byte first.
     */
    private boolean bigEndian;
    /**
     * Count of bytes consumed through readByte, readFully and skipFully; compared against limit.
     */
    private long position;
    /**
     * Absolute position that reads may not pass; any negative value turns the check off.
     */
    private long limit;
    
    public JpegSegmentReader(InputStream input) {
        this.input = input;
        bigEndian = true;
        position = 0;
        limit = -1;
    }
    
    /**
     * Loops because InputStream.skip may skip fewer bytes than asked; a return below 1 is taken as
     * end of data and ends the loop, so the result can be less than n. Position advances by the
     * bytes actually skipped.
     */
    private long skipFully(long n) throws IOException {
        long count = 0;
        while (count != n) {
            long skipped = input.skip(n-count);
            count += skipped;
            if (skipped < 1) // EOF reached
                break;
        }
        position += count;
        return count;
    }
    
    /**
     * Drains the underlying stream to output in 8192-byte blocks until read returns -1 and returns
     * the total; it reads input directly, so position does not advance and limit is not consulted.
     */
    public int copyTo(OutputStream output) throws IOException {
        byte[] buf = new byte[8192];
        int count = 0;
        while (true) {
            int r = input.read(buf);
            if (r == -1) // End of Data
                break;
            count += r;
            output.write(buf, 0, r);
        }
        return count;
    }
    
    /**
     * Moves exactly n bytes through readFully in blocks of at most 8192, so position advances and
     * the limit is checked per block. Example: n = 20000 copies 8192, 8192, then 3616. A short
     * stream throws EOFException after earlier blocks were already written; n of zero or below
     * writes nothing and returns n.
     */
    public long copyBytes(OutputStream output, long n) throws IOException {
        byte[] buf = new byte[8192];
        long remaining = n;
        while (remaining > 0) {
            int len = (int) Math.min(remaining, buf.length);
            readFully(buf, 0, len);
            remaining -= len;
            output.write(buf, 0, len);
        }
        return n;
    }
    
    /**
     * Returns the byte as a signed Java byte; callers mask with 0xFF for the unsigned value.
     */
    public byte readByte() throws IOException {
        if (limit >= 0 && position+1 > limit)
            throw new EOFException("End of data reached.");
        int data = input.read();
        if (data == -1) // End of Data
            throw new EOFException("End of data reached.");
        ++position;
        return (byte) data;
    }
    
    public void readFully(byte[] buf, int off, int len) throws IOException {
        // The limit check runs before any read, so a read that would cross the limit consumes
        // nothing.
        if (limit >= 0 && position+len > limit)
            throw new EOFException("End of data reached.");
        int count = 0;
        // read may deliver fewer bytes than requested, so this loops until len bytes are in buf.
        while (count != len) {
            int r = input.read(buf, off+count, len-count);
            if (r == -1) // End of Data
                throw new EOFException("End of data reached.");
            count += r;
        }
        position += count;
    }
    
    public byte[] readBytes(int n) throws IOException {
        // Up to 8192 bytes go into an exactly sized array; a negative n makes that allocation
        // throw NegativeArraySizeException.
        if (n <= 8192) {
            byte[] buf = new byte[n];
            readFully(buf, 0, buf.length);
            return buf;
        }
        // For larger n the limit is checked before copying, so nothing is consumed when n would
        // cross it.
        if (limit >= 0 && position+n > limit)
            throw new EOFException("End of data reached.");
        // Grow the buffer with the data actually read instead of trusting the declared size
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        copyBytes(out, n);
        return out.toByteArray();
    }
    
    public long getLimit() {
        return limit;
    }
    
    /**
     * Each signed byte is widened to long, shifted and masked to drop sign-extension bits.
     * Example, big-endian bytes 01 02 03 04 05 06 07 08 give 0x0102030405060708; values at or
     * above 2^63 come back negative because the result is a Java long.
     */
    public long readUInt64() throws IOException {
        long value = 0;
        if (bigEndian) {
            value |= ((long) readByte() << 56) & 0xFF00000000000000L;
            value |= ((long) readByte() << 48) & 0x00FF000000000000L;
            value |= ((long) readByte() << 40) & 0x0000FF0000000000L;
            value |= ((long) readByte() << 32) & 0x000000FF00000000L;
            value |= ((long) readByte() << 24) & 0x00000000FF000000L;
            value |= ((long) readByte() << 16) & 0x0000000000FF0000L;
            value |= ((long) readByte() << 8) & 0x000000000000FF00L;
            value |= readByte() & 0x00000000000000FFL;
        }
        else {
            value |= readByte() & 0x00000000000000FFL;
            value |= ((long) readByte() << 8) & 0x000000000000FF00L;
            value |= ((long) readByte() << 16) & 0x0000000000FF0000L;
            value |= ((long) readByte() << 24) & 0x00000000FF000000L;
            value |= ((long) readByte() << 32) & 0x000000FF00000000L;
            value |= ((long) readByte() << 40) & 0x0000FF0000000000L;
            value |= ((long) readByte() << 48) & 0x00FF000000000000L;
            value |= ((long) readByte() << 56) & 0xFF00000000000000L;
        }
        return value;
    }
    
    public long getPosition() {
        return position;
    }
    
    /**
     * Result is 0 to 65535. Example: bytes 0x12 then 0xF0 give 0x12F0 big-endian and 0xF012
     * little-endian; the 0x0000FF00 mask removes the sign bits that 0xF0 << 8 would otherwise
     * carry.
     */
    public int readUInt16() throws IOException {
        int value = 0;
        if (bigEndian) {
            value |= (readByte() << 8) & 0x0000FF00;
            value |= readByte() & 0x000000FF;
        }
        else {
            value |= readByte() & 0x000000FF;
            value |= (readByte() << 8) & 0x0000FF00;
        }
        return value;
    }
    
    /**
     * Returns a long so values up to 0xFFFFFFFF stay non-negative; for example big-endian bytes FF
     * FF FF FE give 4294967294.
     */
    public long readUInt32() throws IOException {
        long value = 0;
        if (bigEndian) {
            value |= ((long) readByte() << 24) & 0xFF000000l;
            value |= ((long) readByte() << 16) & 0x00FF0000l;
            value |= ((long) readByte() << 8) & 0x0000FF00l;
            value |= readByte() & 0x000000FFl;
        }
        else {
            value |= readByte() & 0x000000FFl;
            value |= ((long) readByte() << 8) & 0x0000FF00l;
            value |= ((long) readByte() << 16) & 0x00FF0000l;
            value |= ((long) readByte() << 24) & 0xFF000000l;
        }
        return value;
    }
    
    public short readUnsignedByte() throws IOException {
        // Example: byte 0xFF, which is -1 as a Java byte, becomes 255.
        return (short) (readByte() & 0x00FF);
    }
    
    public void setBigEndian(boolean order) {
        bigEndian = order;
    }
    
    /**
     * Takes an absolute position, not a length; returns the previous limit so a caller can restore
     * it after a bounded section.
     */
    public long setLimit(long limit) {
        long oldLimit = this.limit;
        this.limit = limit;
        return oldLimit;
    }
    
    public void skip(long n) throws IOException {
        if (n < 0)
            throw new IllegalArgumentException("n must be zero or greater.");
        // With a limit set, n is clamped to the bytes left before it. Example: limit 100, position
        // 90, n 20 skips 10; at or past the limit the call returns without skipping.
        if (limit >= 0 && limit-position < n) {
            n = limit - position;
            if (n <= 0)
                return;
        }
        long s = skipFully(n);
        if (s != n)
            throw new EOFException(String.format(Locale.US, "Unable to skip. Requested %d bytes but skipped %d.", n, s));
    }
    
    /**
     * Tests whether absolute position n lies within the limit, true whenever no limit is set; the
     * current position is not consulted.
     */
    public boolean canReadTo(long n) {
        if (limit < 0)
            return true;
        return n <= limit;
    }
    
}
