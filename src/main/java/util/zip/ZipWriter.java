/*
 * Streams a zip archive to an OutputStream. Each addEntry writes a local header with zeroed CRC
 * and sizes, then the deflated data, then a data descriptor, and buffers the matching
 * central-directory record in memory. finish appends the end-of-central-directory record (entry
 * count, directory size and offset, optional comment) and writes the buffer out; close then
 * releases the Deflater and closes the stream. finish must come before close and can run only
 * once. A duplicate name is renamed with a "(n)" suffix before its extension.
 */
package util.zip;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import app.fs.StreamUtils;
import logging.Logger;

public class ZipWriter implements AutoCloseable {
  /**
   * Holds final names after renaming; its size is also the entry count that finish writes.
   */
  private final HashSet entryNames; // file name case-sensitive
  /**
   * Buffers central records until finish writes them and sets this to null, which marks the writer
   * finished.
   */
  private ByteArrayOutputStream centralDirectory;
  /**
   * The level the current deflater was built with; -1 until the first entry.
   */
  private int level;
  private final CRC32 crc;
  /**
   * Byte offset of the next local header; each central record stores it, and finish writes it as
   * the directory's start.
   */
  private int offset;
  private byte[] comment;

  private OutputStream out;
  private Deflater deflater;

  public ZipWriter(OutputStream out) {
    this.entryNames = new HashSet();
    this.centralDirectory = new ByteArrayOutputStream();
    this.level = -1;
    this.crc = new CRC32();
    this.offset = 0;
    comment = null;

    this.out = out;
    deflater = null;
  }

  /**
   * Writes the low 16 bits little-endian, as zip fields require; higher bits are dropped.
   */
  private int writeShort(OutputStream out, int v) throws IOException {
    out.write((v >> 0) & 0xff);
    out.write((v >> 8) & 0xff);
    return v;
  }

  /**
   * Writes the low 32 bits little-endian, e.g. 0x04034b50 goes out as 50 4b 03 04.
   */
  private long writeInt(OutputStream out, long v) throws IOException {
    out.write((int)(v >> 0) & 0xff);
    out.write((int)(v >> 8) & 0xff);
    out.write((int)(v >> 16) & 0xff);
    out.write((int)(v >> 24) & 0xff);
    return v;
  }

  public void addFile(File file, int level) throws IOException {
    BufferedInputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file), 128 * 1024);
      // The entry takes only the file's own name, without directories, and its modification time.
      addEntry(in, file.getName(), new Date(file.lastModified()), level);
    } finally {
      if(in != null) StreamUtils.closeQuietly(in);
    }
  }

  @Override
  public void close() throws IOException {
    if (deflater != null) {
      try {
        deflater.end();
      } catch (Throwable e) {
        Logger.error(e);
      }
      deflater = null;
    }

    if (out != null) {
      try {
        out.close();
      } finally {
        out = null;
      }
    }
  }

  public void addEntry(InputStream in, String entryName, Date mtime, int compressionLevel) throws IOException {
    // -1 maps to DEFAULT_COMPRESSION and other values are clamped to 0..9, so -5 becomes 0 and 12
    // becomes 9.
    if (compressionLevel == -1) {
      compressionLevel = Deflater.DEFAULT_COMPRESSION;
    } else if (compressionLevel < 0) {
      compressionLevel = 0;
    } else if (compressionLevel > 9) {
      compressionLevel = 9;
    }

    if (deflater == null) {
      level = compressionLevel;
      // nowrap=true produces raw deflate data with no zlib header or checksum, which is the form
      // zip entries store.
      deflater = new Deflater(level, true);

      Logger.debug("ZipWriter", "Deflater created: level=" + level);
    } else if (level != compressionLevel) {
      try {
        deflater.end();
      } catch (Throwable e) {
        Logger.error(e);
      }
      deflater = null;

      level = compressionLevel;
      deflater = new Deflater(level, true);

      Logger.debug("ZipWriter", "Deflater re-created: level=" + level);
    } else {
      // reset clears the state and the totals, so getTotalIn/getTotalOut below count only this
      // entry.
      deflater.reset();

      Logger.debug("ZipWriter", "Deflater reset: level=" + level);
    }

    crc.reset();

    String displayName = entryName;
    String baseName, extName;

    // Splitting at the last dot puts the suffix before the extension: a taken "a.txt" becomes
    // "a(1).txt", then "a(2).txt"; "x.tar.gz" becomes "x.tar(1).gz"; a name with no dot gets the
    // suffix at the end.
    int p = displayName.lastIndexOf('.');
    if(p  >= 0) {
      baseName = displayName.substring(0, p);
      extName = displayName.substring(p);
    } else {
      baseName = displayName;
      extName = "";
    }

    int index = 1;
    while (entryNames.contains(displayName)) {
      displayName = baseName + "(" + index + ")" + extName;
      index++;
    }

    // Checked before adding, so at most 65535 entries fit the 16-bit counts written by finish.
    if (entryNames.size() == 0xFFFF) {
      throw new IOException("Too many entries for the zip file format's 16-bit entry count");
    }

    byte[] artifactNameBytes = displayName.getBytes(StandardCharsets.UTF_8);
    int artifactNameBytesLength = artifactNameBytes.length;
    if (artifactNameBytesLength > 0xFFFF) {
      throw new IllegalArgumentException("Name too long: " + artifactNameBytesLength + " UTF-8 bytes");
    }

    // Added only after both checks pass, so a rejected entry leaves no name reserved.
    entryNames.add(displayName);

    // DOS date and time of the entry
    int time;
    int modDate;

    Calendar mtimeCal = new GregorianCalendar();
    mtimeCal.setTime(mtime);
    // DOS dates cannot go before 1980, so such times get date 33, which is (0 << 9) | (1 << 5) |
    // 1, i.e. 1 January 1980, and time 0.
    if (mtimeCal.get(Calendar.YEAR) < 1980) {
      time = 0;
      modDate = 33;
    } else {
      // Calendar months start at 0, hence +1. Example: 15 March 2021 gives (41 << 9) | (3 << 5) |
      // 15 = 21103, in the default time zone.
      modDate = ((mtimeCal.get(Calendar.YEAR) - 1980) << 9) |
                ((mtimeCal.get(Calendar.MONTH) + 1) << 5) |
                 (mtimeCal.get(Calendar.DAY_OF_MONTH));
      // DOS time has 2-second resolution, so seconds are halved; 14:30:45 gives 22 | (30 << 5) |
      // (14 << 11) = 29654.
      time = ((mtimeCal.get(Calendar.SECOND) >> 1) << 0) |
              (mtimeCal.get(Calendar.MINUTE) << 5) |
             (mtimeCal.get(Calendar.HOUR_OF_DAY) << 11);
    }

    // Local file header
    writeInt(out, 0x04034b50);
    // Version needed 1.0. Flag bits 3 and 11 say the sizes come in a data descriptor and the name
    // is UTF-8. Method 8 is deflate.
    writeShort(out, 10);
    writeShort(out, 0x808);
    writeShort(out, 8);
    writeShort(out, time);
    writeShort(out, modDate);

    // CRC and both sizes are zero here because flag bit 3 points readers to the data descriptor
    // written after the data.
    writeInt(out, 0);
    writeInt(out, 0);
    writeInt(out, 0);

    writeShort(out, artifactNameBytesLength);
    // No extra field.
    writeShort(out, 0);
    out.write(artifactNameBytes);

    int bytesRead;
    byte[] buffer = new byte[128 * 1024];
    byte[] outbuf = new byte[128 * 1024];

    while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
      crc.update(buffer, 0, bytesRead);

      deflater.setInput(buffer, 0, bytesRead);
      // Output is drained until this whole buffer is consumed, because setInput refers to buffer
      // and the next read overwrites it.
      while (!deflater.needsInput()) {
        bytesRead = deflater.deflate(outbuf);
        out.write(outbuf, 0, bytesRead);
      }
    }

    // finish makes the deflater emit its remaining data and the end of the stream.
    deflater.finish();
    while (!deflater.finished()) {
      bytesRead = deflater.deflate(outbuf);
      out.write(outbuf, 0, bytesRead);
    }

    long crc32 = crc.getValue();
    long compressedSize = deflater.getTotalOut();
    long uncompressedSize = deflater.getTotalIn();

    // Data descriptor
    writeInt(out, 0x08074b50);
    writeInt(out, crc32);
    writeInt(out, compressedSize);
    writeInt(out, uncompressedSize);

    // Central directory entry
    writeInt(centralDirectory, 0x2014B50);
    // Version made by: high byte 3 (Unix), low byte 30 (3.0); the next fields repeat the local
    // header.
    writeShort(centralDirectory, 0x31e);
    writeShort(centralDirectory, 10);
    writeShort(centralDirectory, 0x808);
    writeShort(centralDirectory, 8);
    writeShort(centralDirectory, time);
    writeShort(centralDirectory, modDate);
    writeInt(centralDirectory, crc32);
    writeInt(centralDirectory, compressedSize);
    writeInt(centralDirectory, uncompressedSize);
    writeShort(centralDirectory, artifactNameBytesLength);
    // Extra field length, comment length, disk number and internal attributes are all zero.
    writeShort(centralDirectory, 0);
    writeShort(centralDirectory, 0);
    writeShort(centralDirectory, 0);
    writeShort(centralDirectory, 0);
    // The upper 16 bits hold the Unix mode 0100644: a regular file, rw-r--r--.
    writeInt(centralDirectory, 0x81A40000);
    // Points back to this entry's local header.
    writeInt(centralDirectory, offset);
    centralDirectory.write(artifactNameBytes);

    // 46 is the 30-byte local header plus the 16-byte descriptor; e.g. a 5-byte name with 100
    // compressed bytes advances offset by 151.
    offset += (
      46 + artifactNameBytesLength + compressedSize
    );
  }

  public void finish() throws IOException {
    // After the first call centralDirectory is null, so a second call throws.
    if (centralDirectory == null) throw new IOException("end() already called!");

    int commentLength = (this.comment != null) ? this.comment.length : 0;

    // Taken before the end record is appended, so it covers only the entry records.
    int size = centralDirectory.size();
    // End of central directory record
    writeInt(centralDirectory, 0x6054B50);

    // Disk numbers are zero: a single-disk archive.
    writeShort(centralDirectory, 0);
    writeShort(centralDirectory, 0);
    writeShort(centralDirectory, entryNames.size());
    writeShort(centralDirectory, entryNames.size());
    writeInt(centralDirectory, size);
    // By now offset equals where the directory starts, because each entry advanced it by its full
    // local size.
    writeInt(centralDirectory, offset);
    writeShort(centralDirectory, commentLength);
    if (commentLength > 0) centralDirectory.write(comment);

    // No directory bytes reach out until here; out is neither flushed nor closed.
    centralDirectory.writeTo(out);
    centralDirectory = null;
  }

  /**
   * Must be called before finish to be included. A null comment clears it, and an unknown charset
   * name is logged and falls back to UTF-8.
   */
  public void setComment(@Nullable String comment, String commentCharsetName) {
    this.comment = null;

    if (comment != null) {
      try {
        this.comment = comment.getBytes(commentCharsetName);
      } catch (UnsupportedEncodingException e) {
        Logger.error(e);
        this.comment = comment.getBytes(StandardCharsets.UTF_8);
      }
    }
  }
}
