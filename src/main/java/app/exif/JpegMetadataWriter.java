/*
 * Reads and rewrites the metadata segments of a JPEG stream. readMetadata walks the marker
 * segments after SOI up to the first SOS or EOI. It keeps the requested Exif, XMP, Photoshop/IPTC
 * and JFIF density payloads in fields, and it collects ICC chunks as Segment objects that
 * concatSegments then joins. takeMetadata hands those fields to the caller and clears them.
 * writeMetadata copies a JPEG: it emits a fresh JFIF APP0 and the supplied metadata segments, then
 * the original segments it has not replaced, then the scan data unchanged.
 */
package app.exif;

import androidx.core.util.Pair;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import logging.Logger;

class JpegMetadataWriter extends BaseBoxParser {
  /**
   * The identifiers are matched at the start of APP payloads, and their trailing zero bytes count
   * as part of them. Lengths are 5 for JFIF, 6 for Exif, 29 for the XMP namespace, 35 for the
   * extended XMP namespace, 14 for Photoshop and 12 for ICC.
   */
  private static final byte app0Id[] = {
    (byte)'J', (byte)'F', (byte)'I', (byte)'F', (byte)0
  };
  private static final byte app0AltId[] = {
    (byte)'J', (byte)'F', (byte)'I', (byte)'F', (byte)' '
  };
  private static final byte app0ExtId[] = {
    (byte)'J', (byte)'F', (byte)'X', (byte)'X', (byte)0
  };
  private static final byte exifId[] = {
    (byte)'E', (byte)'x', (byte)'i', (byte)'f', (byte)0, (byte)0
  };
  private static final byte xapNamespace[] = {
    (byte)'h', (byte)'t', (byte)'t', (byte)'p', (byte)':', (byte)'/', (byte)'/',
    (byte)'n', (byte)'s', (byte)'.', (byte)'a', (byte)'d', (byte)'o', (byte)'b', (byte)'e', (byte)'.', (byte)'c', (byte)'o', (byte)'m', (byte)'/',
    (byte)'x', (byte)'a', (byte)'p', (byte)'/', (byte)'1', (byte)'.', (byte)'0', (byte)'/', (byte)0
  };
  private static final byte xmpExtNamespace[] = {
    (byte)'h', (byte)'t', (byte)'t', (byte)'p', (byte)':', (byte)'/', (byte)'/',
    (byte)'n', (byte)'s', (byte)'.', (byte)'a', (byte)'d', (byte)'o', (byte)'b', (byte)'e', (byte)'.', (byte)'c', (byte)'o', (byte)'m', (byte)'/',
    (byte)'x', (byte)'m', (byte)'p', (byte)'/', (byte)'e', (byte)'x', (byte)'t', (byte)'e', (byte)'n', (byte)'s', (byte)'i', (byte)'o', (byte)'n', (byte)'/', (byte)0
  };
  private static final byte photoshopId[] = {
    (byte)'P', (byte)'h', (byte)'o', (byte)'t', (byte)'o', (byte)'s', (byte)'h', (byte)'o', (byte)'p', (byte)' ', (byte)'3', (byte)'.', (byte)'0', (byte)0
  };
  private static final byte photoshopResourceId[] = {
    (byte)'8', (byte)'B', (byte)'I', (byte)'M'
  };
  private static final byte iccProfileId[] = {
    (byte)'I', (byte)'C', (byte)'C', (byte)'_', (byte)'P', (byte)'R', (byte)'O', (byte)'F', (byte)'I', (byte)'L', (byte)'E', (byte)0
  };

  /**
   * Each payload is stored without its identifier, except iptcData, which keeps the Photoshop and
   * 8BIM prefix so it can be written back as a whole APP13 body.
   */
  private byte exifData[];
  private byte xmpData[];
  private byte iptcData[];
  private byte iccProfile[];
  /**
   * Assigned only when a JFIF APP0 is read; takeMetadata turns a null here into a cleared
   * Resolution.
   */
  private Resolution resolution;
  private HashMap extras;

  public JpegMetadataWriter() {
  }

  /**
   * One ICC chunk from an APP2 segment: its sequence number, the total count stated in that
   * segment, and the chunk bytes. Ordering, equality and hashing use only the sequence number, so
   * Collections.sort puts chunks in sequence order.
   */
  public static class Segment implements Comparable {
    int segmentNumber;
    int segmentCount;
    byte data[];

    public Segment(int segmentNumber, int segmentCount, byte data[]) {
      this.segmentNumber = segmentNumber;
      this.segmentCount = segmentCount;
      this.data = data;
    }

    /**
     * Plain subtraction cannot overflow for chunks built by readMetadata, because both numbers
     * come from single unsigned bytes (0 to 255).
     */
    public int compareNumber(Segment other) {
      return this.segmentNumber - other.segmentNumber;
    }

    @Override
    public int compareTo(Object o) {
      return compareNumber((Segment)o);
    }

    @Override
    public boolean equals(Object o) {
      if(o instanceof Segment) {
        return this.segmentNumber == ((Segment)o).segmentNumber;
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return this.segmentNumber;
    }
  }

  /**
   * The list must hold exactly as many chunks as the first chunk's count, every chunk must state
   * that count, and after sorting the numbers must run consecutively from the lowest. An empty
   * list or any mismatch gives null, and a mismatch is also logged. Example: chunks 2, 1, 3 with
   * count 3 are sorted and copied back to back; chunks 1, 1 with count 2 fail at index 1, which
   * expects 2.
   */
  private byte[] concatSegments(ArrayList markers) {
    if(markers.size() <= 0) return null;
    try {
      int numMarker = ((Segment)markers.get(0)).segmentCount;
      if (markers.size() != numMarker) {
        throw new IOException("Segments Missing: found=" + markers.size()
          + ",expected=" + numMarker);
      }
      Collections.sort(markers);
      int curMarker = ((Segment)markers.get(0)).segmentNumber;
      int length = 0;
      for (int i = 0; i < numMarker; ++i) {
        Segment marker = (Segment)markers.get(i);
        if (marker.segmentNumber != (curMarker + i)) {
          throw new IOException("Segment Ordering: expected="
            + (curMarker + i) + ",segment[" + i + "].mCurMarker="
            + marker.segmentNumber);
        }
        if (marker.segmentCount != numMarker) {
          throw new IOException("Segment Count: markerCount=" + numMarker
            + ",segment[" + i + "].mNumMarker=" + marker.segmentCount);
        }
        length += marker.data.length;
      }
      int offset = 0;
      byte ret[] = new byte[length];
      for (int i = 0; i < numMarker; ++i) {
        Segment marker = (Segment)markers.get(i);
        System.arraycopy(marker.data, 0, ret, offset, marker.data.length);
        offset += marker.data.length;
      }
      return ret;
    } catch(Exception ex) {
      Logger.error(ex);
    } catch(OutOfMemoryError ex) {
      Logger.error(ex);
    }
    return null;
  }

  /**
   * Builds one APP2 payload marked as chunk 1 of 1: the 12-byte identifier, the two numbering
   * bytes, then the whole profile.
   */
  public static byte[] addIccHeader(byte data[]) {
    byte ret[] = new byte[iccProfileId.length+2+data.length];
    System.arraycopy(iccProfileId, 0, ret, 0, iccProfileId.length);
    ret[iccProfileId.length] = (byte)1;
    ret[iccProfileId.length+1] = (byte)1;
    System.arraycopy(data, 0, ret, iccProfileId.length+2, data.length);
    return ret;
  }

  /**
   * Splits the profile over as many APP2 segments as needed, each numbered from 1 with the total
   * count; null or empty data writes nothing.
   */
  private void writeIccChunks(OutputStream os, byte data[]) throws IOException {
    if(data != null && data.length > 0) {
      // 65535 minus the length field (2), identifier (12) and numbering (2) leaves 65519 bytes. A
      // 140000-byte profile holds 2 full segments plus a remainder of 8962, so it needs 3
      // segments.
      final int MAX_DATA_BYTES_IN_SEGMENT = 0xffff - 2 - iccProfileId.length - 2;
      int numSegments = data.length / MAX_DATA_BYTES_IN_SEGMENT;
      if((data.length % MAX_DATA_BYTES_IN_SEGMENT) != 0) ++numSegments;

      int offset = 0;
      int remainingSize = data.length;
      for(int curSegment = 0; curSegment < numSegments; ++curSegment) {
        int sizeThisSegment = (remainingSize > MAX_DATA_BYTES_IN_SEGMENT) ? MAX_DATA_BYTES_IN_SEGMENT : remainingSize;
        os.write(0xff);
        os.write(0xe2);
        // The length counts itself, the identifier, the numbering and the data, so a full segment
        // gives exactly 65535.
        writeLength(os, 2+iccProfileId.length+2+sizeThisSegment);
        os.write(iccProfileId);
        os.write((byte)(curSegment+1));
        os.write((byte)numSegments);
        os.write(data, offset, sizeThisSegment);
        offset += sizeThisSegment;
        remainingSize -= sizeThisSegment;
      }
    }
  }

  /**
   * The length covers the 2-byte length field and both parts. When it exceeds 65535, the method
   * returns false after writing only the two marker bytes.
   */
  private static boolean writeSegment(OutputStream os, byte marker, byte data1[], byte data2[]) throws IOException {
    os.write(0xff);
    os.write(marker & 255);
    int length = data1.length;
    if(data2 != null) length += data2.length;
    // Length included the length field itself
    length += 2;
    if(length > 0xffff) {
      // Too long
      return false;
    }
    os.write((byte)((length >>> 8) & 255));
    os.write((byte)(length & 255));
    os.write(data1);
    if(data2 != null) os.write(data2);
    return true;
  }

  /**
   * Same as writeSegment, but data1 is a fixed header followed by len bytes of data2 starting at
   * off; used for extended XMP chunks.
   */
  private static boolean writeSegmentPart(OutputStream os, byte marker, byte data1[], byte data2[], int off, int len) throws IOException {
    os.write(0xff);
    os.write(marker & 255);
    int length = data1.length + len + 2;
    if(length > 0xffff) {
      // Too long
      return false;
    }
    os.write((byte)((length >>> 8) & 255));
    os.write((byte)(length & 255));
    os.write(data1);
    os.write(data2, off, len);
    return true;
  }

  private static void writeLength(OutputStream os, int length) throws IOException {
    os.write((byte)((length >>> 8) & 255));
    os.write((byte)(length & 255));
  }

  /**
   * Writes the main packet as one APP1 after the 29-byte namespace and throws when it does not
   * fit. When extended holds both a GUID and data, the extended packet is split over further APP1
   * segments. Those segments repeat the GUID and total length and differ only in the chunk offset.
   */
  private void writeXmpSegment(OutputStream os, byte body[], Pair<byte[], byte[]> extended) throws IOException {
    if (body == null) return;

    // Write main segment
    boolean ret = writeSegment(os, (byte)0xe1, xapNamespace, body);
    if(ret == false) {
      throw new IOException("XMP segment is too long ("+(xapNamespace.length+body.length)+")");
    }

    if(extended == null) return;

    // Write extension
    // Each extension segment holds: namespace, 32 byte GUID, 4 byte total size,
    // 4 byte offset of this chunk, then the chunk data
    if((extended.first != null) && (extended.second != null)) {
      byte guid[] = (byte [])extended.first;
      byte extension[] = (byte [])extended.second;
      // Removing the 35-byte namespace, the 32-byte GUID and two 4-byte fields from 65533 leaves
      // 65458 data bytes per chunk. Example: a 150000-byte extension goes out at offsets 0, 65458
      // and 130916, and the last chunk holds 19084 bytes.
      int max_segment_size = 0xffff - 2; // Remove header size
      int max_chunk_size = max_segment_size - xmpExtNamespace.length - 32 - 4 - 4;
      int chunk_off, chunk_len;

      // Buffer to store data
      byte data_part[] = new byte[xmpExtNamespace.length+32+4+4];
      System.arraycopy(xmpExtNamespace, 0, data_part, 0, xmpExtNamespace.length);
      // The GUID is cut to 32 bytes; a shorter one leaves the rest of the field as zero bytes.
      System.arraycopy(guid, 0, data_part, xmpExtNamespace.length, (guid.length > 32) ? 32 : guid.length);
      int remaining_extension_size = extension.length;

      // Fill field that stores total size of the extended data
      int value = remaining_extension_size;
      data_part[xmpExtNamespace.length+32] = (byte)((value >>> 24) & 255);
      data_part[xmpExtNamespace.length+33] = (byte)((value >>> 16) & 255);
      data_part[xmpExtNamespace.length+34] = (byte)((value >>> 8) & 255);
      data_part[xmpExtNamespace.length+35] = (byte)(value & 255);

      // Write segments
      for(chunk_off = 0; chunk_off < remaining_extension_size;) {
        chunk_len = remaining_extension_size - chunk_off;
        if(chunk_len > max_chunk_size) chunk_len = max_chunk_size;

        // Fill field that stores the offset position of the extended data
        value = chunk_off;
        // The header buffer is reused, so only this offset field changes between chunks.
        data_part[xmpExtNamespace.length+32+4] = (byte)((value >>> 24) & 255);
        data_part[xmpExtNamespace.length+32+4+1] = (byte)((value >>> 16) & 255);
        data_part[xmpExtNamespace.length+32+4+2] = (byte)((value >>> 8) & 255);
        data_part[xmpExtNamespace.length+32+4+3] = (byte)(value & 255);

        writeSegmentPart(os, (byte)0xe1, data_part, extension, chunk_off, chunk_len);
        chunk_off += chunk_len;
      }
    }
  }

  /**
   * meta needs at least three slots and receives Exif, XMP and IPTC in that order. The byte arrays
   * and extras are dropped afterwards, so a second call yields nulls, but the stored resolution is
   * kept.
   */
  public void takeMetadata(byte meta[][], HashMap extras, ColorProfile colorProfile, Resolution resolution) {
    meta[0] = this.exifData;
    meta[1] = this.xmpData;
    meta[2] = this.iptcData;
    if(extras != null) {
      extras.clear();
      if(this.extras != null) extras.putAll(this.extras);
    }
    if(colorProfile != null) {
      colorProfile.setIccProfile(this.iccProfile);
    }
    if(resolution != null) {
      resolution.copyFrom(this.resolution);
    }
    this.exifData = null;
    this.xmpData = null;
    this.extras = null;
    this.iptcData = null;
    this.iccProfile = null;
  }

  /**
   * Each type is taken from its first matching segment, while ICC is gathered from every APP2
   * chunk because a profile may span several. Errors, including truncated input, are logged rather
   * than thrown, and anything read before the error stays in the fields.
   */
  public void readMetadata(InputStream is, int typeFlags) {
    // Bits outside the five known types are dropped; a request for none of them reads nothing.
    typeFlags &= (EXIF|XMP|PHOTOSHOP|ICC|JFIF);
    if(typeFlags == 0) return;

    JpegSegmentReader input = new JpegSegmentReader(is);
    ArrayList iccProfileHeaders = new ArrayList();

    try {
      // Read SOI
      byte header[] = new byte[2];
      input.readFully(header, 0, 2);
      if((header[0] != (byte)0xff) || (header[1] != (byte)0xd8)) {
        throw new IOException("Invalid JPEG file");
      }
      while(true) {
        // Read header
        //  - Marker
        //  - Length
        input.readFully(header, 0, 2);
        if(header[0] != (byte)0xff) {
          throw new IOException("Invalid marker:" + Integer.toHexString((int)header[0]&255));
        }

        // Get length
        int length = input.readUInt16();

        // Remove length size that was previously read
        length -= 2;
        if(length < 0) {
          throw new IOException("Invalid length");
        }

        long segmentEnd = input.getPosition() + length;

        // Extract marker
        byte marker = header[1];

        // Read data based on requested contents
        if((marker == (byte)0xd9) || (marker == (byte)0xda)) {
          // EOI or SOS
          break;
        } else if((((EXIF|XMP) & typeFlags) != 0) && (marker == (byte)0xe1)) {
          // APP1
          byte id[] = null;
          // Reads the longest identifier the payload can hold (35, 29 or 6 bytes) so that one read
          // serves every APP1 test. A payload shorter than 6 bytes is left to the skip below.
          if(length >= xmpExtNamespace.length) {
            id = input.readBytes(xmpExtNamespace.length);
          } else if(length >= xapNamespace.length) {
            id = input.readBytes(xapNamespace.length);
          } else if(length >= exifId.length) {
            id = input.readBytes(exifId.length);
          }
          if(id != null) {
            if((EXIF & typeFlags) != 0 && matchesPrefix(id, exifId, exifId.length)) {
              // Exif
              exifData = new byte[length-exifId.length];
              // Bytes already read past the 6-byte identifier are copied first, and the rest is
              // read after them. Example: a 1000-byte payload read with a 35-byte id gives a
              // 994-byte array, 29 bytes from id and 965 read.
              System.arraycopy(id, exifId.length, exifData, 0, id.length-exifId.length);
              input.readFully(exifData, id.length-exifId.length, length-id.length);
              typeFlags &= (~EXIF);
            } else if((XMP & typeFlags) != 0 && matchesPrefix(id, xapNamespace, xapNamespace.length)) {
              // XMP
              xmpData = new byte[length-xapNamespace.length];
              System.arraycopy(id, xapNamespace.length, xmpData, 0, id.length-xapNamespace.length);
              input.readFully(xmpData, id.length-xapNamespace.length, length-id.length);
              typeFlags &= (~XMP);
            }
          }
        } else if(((PHOTOSHOP & typeFlags) != 0) && (marker == (byte)0xed)) {
          // APP13
          if(length >= (photoshopId.length+photoshopResourceId.length)) {
            // Kept only when both the Photoshop identifier and the 8BIM signature match; any other
            // APP13 is skipped.
            byte id[] = input.readBytes(photoshopId.length);
            if(bytesEqual(id, photoshopId)) {
              id = input.readBytes(photoshopResourceId.length);
              if(bytesEqual(id, photoshopResourceId)) {
                // IPTC
                this.iptcData = new byte[length];
                System.arraycopy(photoshopId, 0, this.iptcData, 0, photoshopId.length);
                System.arraycopy(photoshopResourceId, 0, this.iptcData, photoshopId.length, photoshopResourceId.length);
                input.readFully(this.iptcData, photoshopId.length+photoshopResourceId.length, length - (photoshopId.length+photoshopResourceId.length));
                typeFlags &= (~PHOTOSHOP);
              }
            }
          }
        } else if(((ICC & typeFlags) != 0) && (marker == (byte)0xe2)) {
          // APP2
          if(length >= (2+iccProfileId.length)) {
            byte id[] = input.readBytes(iccProfileId.length);
            if(bytesEqual(id, iccProfileId)) {
              // ICC
              short segmentNumber = input.readUnsignedByte();
              // The numbers are stored unchecked here; concatSegments validates them once every
              // chunk has been gathered.
              short segmentCount = input.readUnsignedByte();
              byte data[] = input.readBytes(length-id.length-2);
              iccProfileHeaders.add(new Segment(segmentNumber, segmentCount, data));
            }
          }
        } else if(((JFIF & typeFlags) != 0) && (marker == (byte)0xe0)) {
          // APP0
          if(length >= (app0Id.length+9)) {
            // Check JFIF identifier
            byte id[] = input.readBytes(app0Id.length);
            if(bytesEqual(id, app0Id)) {
              /* Read JFIF data: version, density unit, X/Y density, thumbnail size */
              input.readByte();
              // Skips the 2-byte version, reads the unit and the two densities, then reads and
              // ignores the two thumbnail-size bytes. The earlier check for 14 payload bytes (5 +
              // 9) ensures these bytes exist.
              input.readByte();
              short units = input.readUnsignedByte();
              int x = input.readUInt16();
              int y = input.readUInt16();
              input.readUnsignedByte();
              input.readUnsignedByte();
              resolution = new Resolution();
              resolution.setFromJfif(units, x, y);
              typeFlags &= (~JFIF);
            }
          }
        }

        // The ICC flag is never cleared, so a request that includes ICC reads on until SOS, EOI or
        // an error.
        if(typeFlags == 0) break;

        // Move to next segment
        long remainingSize = segmentEnd - input.getPosition();
        // Skips whatever the branch above did not consume.
        if(remainingSize > 0) input.skip(remainingSize);
      }
    } catch (Exception ex) {
      Logger.error(ex);
    } catch (OutOfMemoryError e) {
      Logger.error(e);
    }
    // Runs after errors too, so chunks read before a failure are still joined; an incomplete set
    // makes concatSegments return null.
    iccProfile = concatSegments(iccProfileHeaders);
  }

  /**
   * The original segments are copied except JFIF/JFXX APP0, Exif or XMP APP1, any APP13, extended
   * XMP when new extended data is given, and ICC APP2 when colorProfile is given. At SOS or EOI,
   * that marker, its length and the rest of the stream are copied unchanged. A null argument omits
   * that kind of metadata, but old Exif, XMP, IPTC and JFIF segments are still dropped.
   */
  public void writeMetadata(InputStream is, OutputStream os, byte exifData[], byte xmpData[], Pair<byte[], byte[]> xmpExtendedData, byte iptcData[], ColorProfile colorProfile, Resolution resolution) throws IOException {
    final boolean writeXmpExtendedData = xmpExtendedData != null;
    final boolean writeIccProfile = colorProfile != null;
    JpegSegmentReader input = new JpegSegmentReader(is);

    // Read SOI
    byte header[] = new byte[2];
    input.readFully(header, 0, 2);
    if((header[0] != (byte)0xff) || (header[1] != (byte)0xd8)) {
      throw new IOException("Invalid JPEG file");
    }

    // Write SOI
    os.write(header);

    // Write APP0 JFIF
    byte jfifData[] = new byte[9];
    // Without a set resolution, JFIF unit 0 with density 1 by 1 is written, which states only an
    // aspect ratio.
    byte resUnits = 0;
    int resValue = 1;
    if(resolution != null && resolution.isSet()) {
      resUnits = (byte)resolution.getJfifUnit();
      resValue = resolution.getJfifDensity();
    }
    // JFIF version 1.01; the same density goes into X and Y, followed by a zero-size thumbnail.
    jfifData[0] = (byte)(0x0101 >>> 8);
    jfifData[1] = (byte)(0x0101 & 255);
    jfifData[2] = resUnits;
    jfifData[3] = (byte)((resValue >>> 8) & 255);
    jfifData[4] = (byte)(resValue & 255);
    jfifData[5] = (byte)((resValue >>> 8) & 255);
    jfifData[6] = (byte)(resValue & 255);
    jfifData[7] = 0;
    jfifData[8] = 0;
    writeSegment(os, (byte)0xe0, app0Id, jfifData);

    // Write Exif metadata
    if(exifData != null) {
      // Write single APP1 segment
      if(!writeSegment(os, (byte)0xe1, exifId, exifData)) {
        throw new IOException("EXIF segment is too long ("+(exifId.length+exifData.length)+")");
      }
    }

    // Write XMP metadata
    if(xmpData != null) {
      // The extension is written only with a main packet, so when xmpData is null it is omitted.
      writeXmpSegment(os, xmpData, xmpExtendedData);
    }

    // Write IPTC metadata
    if(iptcData != null) {
      // iptcData must already begin with the Photoshop and 8BIM identifiers, as readMetadata
      // stores it.
      if(!writeSegment(os, (byte)0xed, iptcData, null)) {
        throw new IOException("IPTC segment is too long ("+(iptcData.length)+")");
      }
    }

    // Write ICC
    if(colorProfile != null) {
      // When getIccProfile returns null no chunks are written, yet old ICC segments are still
      // dropped below because colorProfile is non-null.
      writeIccChunks(os, colorProfile.getIccProfile());
    }

    // Read all segments
    int lengthInt;
    // Each pass reads a marker and a length, then either skips the segment or writes its header
    // and any identifier bytes already read; copyBytes then supplies the rest.
    while(true) {
      // Read header
      //  - Marker
      //  - Length
      input.readFully(header, 0, 2);
      if(header[0] != (byte)0xff) {
        throw new IOException("Invalid marker:" + Integer.toHexString((int)header[0]&255));
      }

      // Get length
      lengthInt = input.readUInt16();
      // lengthInt keeps the original value so that kept segments are rewritten with their own
      // length.
      int decrementedLengthInt = lengthInt;

      // Remove length size that was previously read
      decrementedLengthInt -= 2;
      if(decrementedLengthInt < 0) {
        throw new IOException("Invalid length");
      }

      long segmentEnd = input.getPosition() + decrementedLengthInt;

      // Extract marker
      byte marker = header[1];

      byte data[];

      // Process based on marker
      if((marker == (byte)0xd9) || (marker == (byte)0xda)) {
        // EOI or SOS
        break;
      } else if(marker == (byte)0xe1) {
        // APP1
        data = null;
        // Uses the same longest-identifier read as readMetadata, so the prefix tests below compare
        // bytes already consumed.
        if(decrementedLengthInt >= xmpExtNamespace.length) {
          data = input.readBytes(xmpExtNamespace.length);
        } else if(decrementedLengthInt >= xapNamespace.length) {
          data = input.readBytes(xapNamespace.length);
        } else if(decrementedLengthInt >= exifId.length) {
          data = input.readBytes(exifId.length);
        }
        if((data != null)) {
          if(matchesPrefix(data, exifId, exifId.length)) {
            // Exif - do not write old segment
            input.skip(segmentEnd - input.getPosition());
          } else if(matchesPrefix(data, xapNamespace, xapNamespace.length)) {
            // Xmp - do not write old segment
            input.skip(segmentEnd - input.getPosition());
          } else if((matchesPrefix(data, xmpExtNamespace, xmpExtNamespace.length)) && (writeXmpExtendedData)) {
            // Xmp - already written
            input.skip(segmentEnd - input.getPosition());
          } else {
            // Write unknown APP1
            os.write(header);
            // The identifier bytes already read are written back before the loop copies the
            // remainder.
            writeLength(os, lengthInt);
            os.write(data);
          }
        } else {
          os.write(header);
          writeLength(os, lengthInt);
        }
      } else if(marker == (byte)0xed) {
        // APP13 - do not copy IPTC
        input.skip(segmentEnd - input.getPosition());
      } else if(marker == (byte)0xe2) {
        // APP2 - do not copy ICC profile
        if((decrementedLengthInt >= iccProfileId.length) && (writeIccProfile)) {
          data = input.readBytes(iccProfileId.length);
          if(bytesEqual(data, iccProfileId)) {
            // ICC Profile - do not write old segment
            input.skip(segmentEnd - input.getPosition());
          } else {
            // Write unknown APP2
            os.write(header);
            writeLength(os, lengthInt);
            os.write(data);
          }
        } else {
          os.write(header);
          writeLength(os, lengthInt);
        }
      } else if(marker == (byte)0xe0) {
        // APP0
        if(decrementedLengthInt >= app0Id.length) {
          data = input.readBytes(app0Id.length);
          if(bytesEqual(data, app0Id)) {
            // JFIF - do not write old segment
            input.skip(segmentEnd - input.getPosition());
          } else if(bytesEqual(data, app0AltId)) {
            // JFIF variant - do not write old segment
            input.skip(segmentEnd - input.getPosition());
          } else if(bytesEqual(data, app0ExtId)) {
            // JFXX - do not write old segment
            input.skip(segmentEnd - input.getPosition());
          } else {
            // Write unknown APP0
            os.write(header);
            writeLength(os, lengthInt);
            os.write(data);
          }
        } else {
          os.write(header);
          writeLength(os, lengthInt);
        }
      } else {
        // Copy segment header
        os.write(header);
        // Copy segment length
        writeLength(os, lengthInt);
      }

      // Move to next segment
      {
        // For dropped segments the position already equals segmentEnd, so nothing is copied.
        long remaining = segmentEnd - input.getPosition();
        if(remaining > 0) input.copyBytes(os, remaining);
      }
    }

    // Write segment header
    os.write(header);

    // Write segment length
    writeLength(os, lengthInt);

    // Write all remaining data
    input.copyTo(os);
  }
}
