/*
 * Streams a PDF to an OutputStream in a fixed order: begin writes the header, each addImage embeds
 * a JPEG file and adds a page that shows it, and finish writes the outlines, catalog, the Pages
 * object, the xref table and the trailer. All writes go through helpers that add to bytesWritten,
 * and writeXrefEntry records that count as the object's offset before each object is written.
 * Object ids come from objectCount: 0 is the free entry, 1 is Pages, and 2 onward are used in
 * write order. Outline titles must be set before adding the pages that point to them.
 */
package app.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.fs.StreamUtils;
import errno.Errno;
import lib.exception.LErrnoException;
import lib.exception.LException;

/**
 * Writes pages with images to a PDF document using images that have been already compressed (jpeg).
 * <p/>Each page's resources list "/ProcSet [/PDF /ImageX]", where ImageX is ImageB for grayscale
 * and ImageC for color.
 * <p/>"startxref" is followed by the offset of the xref table.
 */
public class PdfWriter {
	public PdfWriter() {
		this.objectOffsets = new ArrayList<>();
		this.outlines = new ArrayList<>();
	}

	/**
	 * Replaces all outline items, one per title; addImage picks an item by its index in this list.
	 */
	public void setOutlineTitles(List/*<String>*/ titles) {
		this.outlines.clear();
		for (Object title: titles) {
			outlines.add(new OutlineItem((String) title));
		}
	}

	private static class OutlineItem {
		public String title;
		/*Integer*/public ArrayList pageRefs;
		public ArrayList/*<String>*/ names;

		public OutlineItem(String name) {
			this.title = name;
			this.pageRefs = new ArrayList<Object>();
			this.names = new ArrayList<String>();
		}

		public void addDestination(int pageObjectId, String destName) {
			pageRefs.add(pageObjectId);
			names.add(destName);
		}
	}

	private OutputStream output;
	private int pageWidth;
	private int pageHeight;
	private int objectCount;
	private int imageCount;
	/*Integer*/private final ArrayList objectOffsets;
	private int bytesWritten;
	/**
	 * Space-separated "id 0 R" list of page objects, written into the Kids array of object 1 by
	 * finish.
	 */
	private String kidsRefs;
	private final ArrayList/*<OutlineItem>*/ outlines;

	public void begin(OutputStream output, int pageWidth, int pageHeight) throws LException {
		this.output = output;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.bytesWritten = 0;
		// Ids below 2 are reserved, so the first image gets id 2 and its page gets id 3.
		this.objectCount = 2; // Object 0 is the free entry, object 1 is Pages
		this.imageCount = 0;
		this.kidsRefs = "";
		this.writeXrefEntry(0, 'f');
		this.bytesWritten += this.writeString("%PDF-1.3\r\n%");
		this.bytesWritten += this.writeBytes(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
		this.bytesWritten += this.writeString("Created by Photo Editor (app.example)\r\n");
	}

	/**
	 * Returns the total number of bytes written for the whole document, counting from begin.
	 */
	public int finish() throws LException {
		// Outlines are written before the catalog, which refers to them
		String outlinesRef = this.writeOutlines();
		
		int catalogObjectId = this.objectCount;
		this.writeXrefEntry(catalogObjectId, 'n');
		this.bytesWritten += this.writeString(String.format(Locale.US,
				"%d 0 obj\r\n<</Type/Catalog/Pages 1 0 R%s>>\r\nendobj\r\n",
				this.objectCount, outlinesRef));
		this.objectCount++;
		// Object 1 is always Pages; it is written last, when all kids are known
		this.writeXrefEntry(1, 'n');
		this.bytesWritten += this.writeString(String.format(Locale.US,
				"1 0 obj\r\n<</Type /Pages /Kids [%s] /Count %d>>\r\nendobj\r\n",
				this.kidsRefs.trim(), this.imageCount));

		// startxref must give the byte offset at which the xref keyword begins, so it is taken
		// before the table is written.
		int xrefOffset = this.bytesWritten;
		this.bytesWritten += this.writeString(String.format(Locale.US,
				"xref\r\n0 %d\r\n", this.objectCount));
		// Every id below objectCount must have an entry by now; a missing one would stay an empty
		// string and break the fixed-width table.
		for (int i = 0; i < this.objectCount; i++) {
			this.bytesWritten += this.writeString((String) this.objectOffsets.get(i));
		}
		this.bytesWritten += this.writeString(String.format(Locale.US,
				"trailer\r\n<</Root %d 0 R /Size %d>>\r\n", catalogObjectId, this.objectCount));

		this.bytesWritten += this.writeString(String.format(Locale.US,
				"startxref\r\n%d\r\n%%%%EOF\r\n", xrefOffset));
		return this.bytesWritten;
	}

	/**
	 * Encodes a title as a PDF hex string with a byte-order mark, e.g. "Hi" gives <FEFF00480069>;
	 * the extra 6 in the capacity covers "<FEFF" and ">".
	 */
	private static String toUtf16Hex(String txt) {
		byte[] encoded = txt.getBytes(StandardCharsets.UTF_16BE);
		StringBuilder buf = new StringBuilder(encoded.length * 2 + 6);
		buf.append("<FEFF");
		for (byte b: encoded) {
			buf.append(String.format(Locale.US, "%02X", 0xFF & b));
		}
		return buf.append('>').toString();
	}

	/**
	 * Returns the text added to the catalog, or an empty string when no outline has any
	 * destination. Example: the first item has 2 destinations and one other item has 3, with root
	 * id 10; ids 11 and 12 are the first item's entries, 12 links on to 13, the sub-outline 13
	 * holds 14 to 16, and the root gets First 11, Last 13, Count 6.
	 */
	private String writeOutlines() throws LException {
		if (this.outlines.size() <= 0)
			return "";

		// The first item's destinations go directly under the root; every other item with
		// destinations becomes a sub-outline holding its own destinations.
		ArrayList/*<OutlineItem>*/ sortedOutlines = new ArrayList<OutlineItem>();
		sortedOutlines.add(this.outlines.get(0));

		// Count all destinations and collect the other items that have any
		int xrefCount = ((OutlineItem) this.outlines.get(0)).pageRefs.size();
		for (int i = 1, n = this.outlines.size(); i < n; i++) {
			OutlineItem item = (OutlineItem) this.outlines.get(i);
			int pageCount = item.pageRefs.size();
			if (pageCount > 0) {
				sortedOutlines.add(item);
			}
			xrefCount += pageCount;
		}
		if (xrefCount <= 0)
			return "";

		int rootOutlineId = this.objectCount;
		this.objectCount++;
		// hasNext makes the last of the first item's destinations point to the id the first
		// sub-outline is about to receive.
		this.writeOutlineItems((OutlineItem) this.outlines.get(0), rootOutlineId, sortedOutlines.size() > 1);
		int lastChildId = this.objectCount - 1;
		for (int i = 1, n = sortedOutlines.size(); i < n; i++) {
			OutlineItem item = (OutlineItem) sortedOutlines.get(i);
			int outlineId = this.objectCount;
			this.objectCount++;
			// The children are written before the sub-outline object itself, so they take the ids
			// right after outlineId and outlineEnd is known when its First, Last and Count are
			// written.
			this.writeOutlineItems(item, outlineId, false);
			lastChildId = outlineId;
			int outlineEnd = this.objectCount - 1;
			this.writeXrefEntry(outlineId, 'n');
			this.bytesWritten += this.writeString(String.format(Locale.US,
					"%d 0 obj\r\n<</Title %s/Parent %d 0 R",
					outlineId, toUtf16Hex(item.title), rootOutlineId));
			this.bytesWritten += this.writeString(String.format(Locale.US,
					"/First %d 0 R/Last %d 0 R/Count %d",
					outlineId + 1, outlineEnd, outlineEnd - outlineId));
			if (i + 1 < n) {
				// objectCount now equals the id the next sub-outline will take, since nothing else
				// is written between them.
				this.bytesWritten += this.writeString(String.format(Locale.US, "/Next %d 0 R",
						this.objectCount));
			}
			// Clicking a sub-outline jumps to its first page; pageRefs is not empty because only
			// items with destinations were collected.
			this.bytesWritten += this.writeString(String.format(Locale.US,
					"/Dest [%d 0 R /XYZ null null null]>>\r\nendobj\r\n",
					((Integer) item.pageRefs.get(0)).intValue()));
		}
		int firstItemId = rootOutlineId + 1;
		// lastItemId covers the nested children too; Count = ids between first and lastItemId
		// inclusive.
		int lastItemId = this.objectCount - 1;
		this.writeXrefEntry(rootOutlineId, 'n');
		this.bytesWritten += this.writeString(String.format(Locale.US,
				"%d 0 obj\r\n<</Type/Outlines/First %d 0 R/Last %d 0 R/Count %d>>\r\nendobj\r\n",
				rootOutlineId, firstItemId, lastChildId, lastItemId - firstItemId + 1));
		sortedOutlines.clear();
		// The items are cleared here, so a following document needs setOutlineTitles again.
		this.outlines.clear();
		return String.format(Locale.US, "/Outlines %d 0 R/PageMode/UseOutlines", rootOutlineId);
	}

	/**
	 * Writes one object per destination, each with parentId as its parent and linked by Next to
	 * the id directly after it; the ids are consecutive because each loop step writes exactly one
	 * object.
	 */
	private void writeOutlineItems(OutlineItem item, int parentId, boolean hasNext) throws LException {
		int pageCount = item.pageRefs.size();
		if (pageCount <= 0)
			return;
		for (int i = 0; i < pageCount; i++) {
			this.writeXrefEntry(this.objectCount, 'n');
			this.bytesWritten += this.writeString(String.format(Locale.US,
					"%d 0 obj\r\n<</Title %s/Parent %d 0 R",
					this.objectCount, toUtf16Hex((String) item.names.get(i)), parentId));
			if ((i + 1 < pageCount) || hasNext) {
				this.bytesWritten += this.writeString(String.format(Locale.US,
						"/Next %d 0 R", this.objectCount + 1));
			}
			this.bytesWritten += this.writeString(String.format(Locale.US,
					"/Dest [%d 0 R /XYZ null null null]>>\r\nendobj\r\n",
					((Integer) item.pageRefs.get(i)).intValue()));
			this.objectCount++;
		}
	}

	public void addImage(String imagePath, int imageWidth, int imageHeight, int scaleMode,
			int outlineIndex, String outlineTitle) throws LException {
		File file = new File(imagePath);
		long fileLength = file.length();
		// A zero length also results when the file does not exist, so the same error covers both
		// cases.
		if (fileLength <= 0)
			throw new LErrnoException(Errno.EINVAL, "empty file: " + imagePath);
		this.writeXrefEntry(this.objectCount, 'n');
		// The file is embedded as-is, so it has to be JPEG data (DCTDecode)
		int imageRef = this.objectCount;
		String objPrefix = String.format(Locale.US,
				"\r\n%d 0 obj\r\n<</Type/XObject/Subtype/Image/Filter/DCTDecode/BitsPerComponent 8" +
				"/ColorSpace/%s/Width %d/Height %d/Length %d>>\r\nstream\r\n",
				imageRef, "DeviceRGB", imageWidth, imageHeight, fileLength);
		this.bytesWritten += this.writeString(objPrefix);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] buf = null; // Set it lazily
			final int maxBufLength = 1024;
			// Copies in chunks of at most 1024 bytes until exactly fileLength bytes are sent, the
			// same count declared in the Length entry; a read of -1 before that point fails with
			// EIO.
			for (long n = fileLength; n > 0; ) {
				if (buf == null) {
					buf = new byte[maxBufLength];
				}
				int howMuch = (n > maxBufLength)? maxBufLength: (int) n;
				int gotCount = fis.read(buf, 0, howMuch);
				if (gotCount == -1)
					throw new LErrnoException(Errno.EIO, "read error: " + imagePath);
				this.writeBytesRange(buf, 0, gotCount);
				n -= gotCount;
			}
		} catch (Exception ex) {
			throw LException.wrap(ex);
		} finally {
			if (fis != null) {
				StreamUtils.closeQuietly(fis);
			}
		}

		// The copied bytes are counted once here instead of adding each writeBytesRange result in
		// the loop.
		this.bytesWritten += fileLength;
		this.bytesWritten += this.writeString("\r\nendstream\r\nendobj\r\n");
		this.objectCount++;

		// addImage always passes true, so its pages list ImageC.
		this.addPage(imageWidth, imageHeight, scaleMode, outlineIndex, outlineTitle, true, imageRef);
	}

	/**
	 * Uses four consecutive ids: the page, its content stream at +1, the stream's length object at
	 * +2 and its resources at +3, which is why the page object can refer to +1 and +3 before they
	 * exist.
	 */
	private void addPage(int imageWidth, int imageHeight, int scaleMode, int outlineIndex,
			String outlineTitle, boolean imageIsColor, int imgId) throws LException {
		this.writeXrefEntry(this.objectCount, 'n');
		int pageId = this.objectCount;
		this.kidsRefs += this.objectCount + " 0 R ";
		this.bytesWritten += this.writeString(String.format(Locale.US,
			"%d 0 obj\r\n<</Type/Page/Parent 1 0 R" + "" +
			"/MediaBox[0 0 %d %d]/Contents %d 0 R" + "" +
			"/Resources %d 0 R>>\r\nendobj\r\n",
			this.objectCount, this.pageWidth, this.pageHeight,
			this.objectCount + 1, this.objectCount + 3));

		// An out-of-range index or a null title just leaves the page without a bookmark.
		if ((outlineIndex >= 0) && (outlineIndex < this.outlines.size()) && (outlineTitle != null)) {
			OutlineItem item = (OutlineItem) this.outlines.get(outlineIndex);
			item.addDestination(pageId, outlineTitle);
		}

		this.writeXrefEntry(++this.objectCount, 'n');
		// Coordinates are adjusted relative to bottom left, not top left
		double drawnPageWidth = this.pageWidth;
		double drawnPageHeight = this.pageHeight;
		switch (scaleMode) {
		default: // ScaleModes.FIT and any unknown mode
			// The aspect ratios are compared by cross-multiplying in double, so there is no
			// division by zero and no int overflow. Example for fit: page 600x800, image 1200x800
			// gives 960000 > 480000, so the drawn height is 600*800/1200 = 400 and marginY = 200.
			if (imageWidth * drawnPageHeight > (double) this.pageWidth * imageHeight) {
				// Image is relatively wider than the page
				drawnPageHeight = (double) this.pageWidth * imageHeight / imageWidth;
			} else {
				drawnPageWidth = (double) this.pageHeight * imageWidth / imageHeight;
			}
			break;
		case ScaleModes.STRETCH:
			break;
		case ScaleModes.FILL:
			// Fill takes the opposite branch from fit: with the same 600x800 page and 1200x800
			// image the drawn width is 800*1200/800 = 1200, so marginX = -300 and the sides fall
			// outside the MediaBox.
			if (imageWidth * drawnPageHeight > (double) this.pageWidth * imageHeight) {
				// Image is relatively wider than the page
				drawnPageWidth = (double) this.pageHeight * imageWidth / imageHeight;
			} else {
				drawnPageHeight = (double) this.pageWidth * imageHeight / imageWidth;
			}
			break;
		}
		double marginX = (this.pageWidth - drawnPageWidth) / 2.0;
		double marginY = (this.pageHeight - drawnPageHeight) / 2.0;
		// Translate to the margins, then scale the unit-square image to the drawn size
		String content = String.format(Locale.US,
				"q\r\n1 0 0 1 %.2f %.2f cm\r\n" + "" +
				"%.2f 0 0 %.2f 0 0 cm\r\n" + "" +
				"/I%d Do\r\nQ\r\n", marginX, marginY, drawnPageWidth, drawnPageHeight,
				this.imageCount);
		// The content length is given through an indirect reference to the next object, which is
		// written once the stream is written.
		this.bytesWritten += this.writeString(String.format(Locale.US,
				"%d 0 obj\r\n<</Length %d 0 R>>stream\r\n%sendstream\r\nendobj\r\n",
				this.objectCount, this.objectCount + 1, content));

		this.writeXrefEntry(++this.objectCount, 'n');
		this.bytesWritten += this.writeString(String.format(Locale.US,
				"%d 0 obj\r\n%d\r\nendobj\r\n",
				this.objectCount, content.length()));

		this.writeXrefEntry(++this.objectCount, 'n');
		this.bytesWritten += this.writeString(String.format(Locale.US,
				"%d 0 obj\r\n<</ProcSet[/PDF/%s]/XObject<</I%d %d 0 R>>>>\r\nendobj\r\n",
				this.objectCount, imageIsColor? "ImageC": "ImageB", this.imageCount, imgId));

		this.objectCount++;
		// imageCount also gives the Count written into the Pages object.
		this.imageCount++;
	}

	/**
	 * Pads the list with empty entries up to objId so ids can be filled in any order; the offset
	 * written is the current bytesWritten, so this must be called just before the object's bytes
	 * are written.
	 */
	private void writeXrefEntry(int objId, char type) {
		if (objId >= this.objectOffsets.size()) {
			for (int i = this.objectOffsets.size(); i <= objId; i++) {
				this.objectOffsets.add("");
			}
		}
		if (type == 'f') {
			this.objectOffsets.set(objId, String.format(Locale.US, "%010d 65535 f\r\n", this.bytesWritten));
		} else {
			this.objectOffsets.set(objId, String.format(Locale.US, "%010d 00000 %c\r\n", this.bytesWritten, type));
		}
	}

	/**
	 * All text is encoded as US-ASCII; any non-ASCII text has to be hex-encoded first, as the
	 * outline titles are.
	 */
	private int writeString(String txt) throws LException {
		byte[] buf = txt.getBytes(StandardCharsets.US_ASCII);
		return this.writeBytes(buf);
	}

	private int writeBytes(byte[] bytes) throws LException {
		try {
			this.output.write(bytes);
		} catch (IOException ex) {
			throw LException.wrap(ex);
		}
		return bytes.length;
	}

	private int writeBytesRange(byte[] bytes, int offset, int length) throws LException {
		try {
			this.output.write(bytes, offset, length);
		} catch (IOException ex) {
			throw LException.wrap(ex);
		}
		return length;
	}
}
