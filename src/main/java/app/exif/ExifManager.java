/*
 * Reads an image's embedded metadata (TIFF/Exif, XMP, IPTC, ICC profile and pixel density) and
 * writes an edited set into a JPEG, PNG or WebP copy. load resets all state, opens the URI and
 * runs loadMetadata. loadMetadata picks a container reader by the detected format and parses the
 * TIFF block. It takes any missing XMP, IPTC or ICC data from TIFF tags, fills the values map and
 * the mapper from IPTC and XMP, then chooses a density. Getters and toMap read that state, and
 * setters record overrides for size, orientation, color space and resolution. save builds a TIFF
 * output set and an XMP document for the write mode and passes them to the format's writer, so
 * loaded content carries over only when load ran first.
 */
package app.exif;

import android.content.Context;
import android.net.Uri;

import androidx.core.util.Pair;

import com.adobe.xmp.XMPException;

import app.compat2.UriStreams;
import app.fs.StreamUtils;
import logging.Logger;
import app.stringkeys.ResourceUtils;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.apache.commons.imaging.common.bytesource.ByteSourceInputStream;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImageParser;
import org.apache.commons.imaging.formats.tiff.constants.AdobePageMaker6TagConstants;
import org.apache.commons.imaging.formats.tiff.constants.DngTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.constants.TiffEpTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoRational;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShort;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShortOrLong;
import org.apache.commons.imaging.formats.tiff.write.TiffImageWriterLossy;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.options.SerializeOptions;
import com.adobe.xmp.properties.XMPProperty;
import com.adobe.xmp.properties.XMPPropertyInfo;

import jpeg.marker.MarkerReader;
import metadata.MetadataReader;

import lib.image.bitmap.LBitmapCodec;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds one image's parsed metadata between load and save; load calls reset first, so each load
 * replaces the previous image's state.
 */
public class ExifManager
{
    /**
     * Namespace and property pairs that serializeXmp deletes from every document before
     * serializing it, so XMP thumbnails are not written out.
     */
    private static final String[][] thumbnailNamespaces = {
        {"http://ns.adobe.com/xap/1.0/", "Thumbnails"}
    };

    private static final String[][] dataNamespaces = {
        {"http://ns.google.com/photos/1.0/image/", "Data"},
        {"http://ns.google.com/photos/1.0/depthmap/", "Data"},
        {"http://ns.adobe.com/photoshop/1.0/", "History"}
    };

    /**
     * Tag values keyed by field name, filled at load from IPTC and then from XMP. For a key both
     * supply, the later XMP put replaces the IPTC value. getTextTag falls back to this map, and a
     * non-empty map alone makes hasTiff true.
     */
    private final HashMap values = new HashMap();
    /**
     * Density chosen at load: from the Exif tags, else from XMP, else from the container's own
     * density, else left clear.
     */
    private final Resolution density = new Resolution();
    /**
     * Density stored by the container format itself; only the JPEG and PNG readers fill it at
     * load.
     */
    private final Resolution fileDensity = new Resolution();
    /**
     * Density handed to callers for output; starts as a copy of density after load and then
     * changes only through setIptcDensity or setDensities.
     */
    private final Resolution outputDensity = new Resolution();
    /**
     * ICC profile filled by the container readers or, when they give none, from the TIFF ICC tag.
     */
    private final ColorProfile iccData = new ColorProfile();
    /**
     * Mapper loaded from the TIFF data and the values map at load; it feeds field values, GPS and
     * the Exif version string to the XMP and TIFF builders on save.
     */
    private final ImageMetadata xmpMapper = new ImageMetadata();

    /**
     * Position from the mapper, or from the XMP latitude and longitude when the mapper gives none.
     */
    private GpsInfo gpsInfo;

    /**
     * Size and orientation overrides set by setDimensions; the builders write them only when above
     * zero, so the -1 default keeps whatever the source had.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    private int orientation = -1;
    /**
     * Color space override: -1 leaves the source alone, 0 removes the tag and the XMP property,
     * and any higher value is written.
     */
    private int colorSpace = -1;
    /**
     * Resolution override for save. The XMP builders and the TIFF builder outside modes 4 and 5
     * always drop the old resolution fields and write new ones only when this is set.
     */
    private final Resolution resolution = new Resolution();

    /**
     * Caller-supplied strings, created by the first setCustomTag call; until then getCustomTag
     * returns null.
     */
    private HashMap customTags = null;
    /**
     * Orientation reported by the BMFF reader; when zero or more it replaces the TIFF orientation
     * tag in getOrientation, and -1 means none.
     */
    private int orientationHint;
    /**
     * Parsed TIFF/Exif block; null when the file had none or it failed to parse.
     */
    private MetadataReader tiffMetadata;
    /**
     * IPTC block from the JPEG reader or from the Exif IPTC tag; null when neither gave one.
     */
    private MarkerReader iptcData;
    /**
     * Parsed XMP. The save builders work on clones of it and leave this document as loaded.
     */
    private XMPMeta xmpDocument;
    /**
     * Format detected at load. A TIFF with a DNG version tag becomes DNG, and a BMFF container
     * takes the codec format its reader reports, with an unresolved BMFF turned into UNKNOWN.
     */
    private LBitmapCodec.ImageFormat format;

    /** ColorSpace (0xA001), which the library does not define */
    private static final TagInfoShort COLOR_SPACE = new TagInfoShort("ColorSpace", 0xA001, TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);

    /**
     * Returns the first rational of tag, or null when the tag is missing, empty or not rational. A
     * value of another type fails the cast inside the try and is logged. Callers check
     * tiffMetadata first, since a null reader also lands in the catch.
     */
    private RationalNumber firstRationalValue(TagInfo tag)
    {
        try
        {
            // A single value reads as a RationalNumber, several as an array.
            Object value = tiffMetadata.getFieldValue(tag);
            RationalNumber[] values = (value instanceof RationalNumber) ? new RationalNumber[] { (RationalNumber)value } : (RationalNumber[])value;
            if (values != null && values.length > 0)
                return values[0];
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Same read as firstRationalValue; toMap uses it for the shutter speed and exposure
     * compensation tags.
     */
    private RationalNumber firstSignedRational(TagInfo tag)
    {
        try
        {
            Object value = tiffMetadata.getFieldValue(tag);
            RationalNumber[] values = (value instanceof RationalNumber) ? new RationalNumber[] { (RationalNumber)value } : (RationalNumber[])value;
            if (values != null && values.length > 0)
                return values[0];
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Returns the first short of tag, boxed. Both a single Short and a short[] are accepted; any
     * other value type is logged and gives null. Used for the resolution unit and ISO.
     */
    private Short firstShortValue(TagInfo tag)
    {
        try
        {
            Object value = tiffMetadata.getFieldValue(tag);
            short[] values = (value instanceof Short) ? new short[] { (Short)value } : (short[])value;
            if (values != null && values.length > 0)
                return Short.valueOf(values[0]);
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        return null;
    }

    /**
     * The TIFF string wins when non-empty. Otherwise the trimmed values entry under mapKey is
     * used, and if that is missing too the result is an empty string, so callers never get null.
     */
    private String getTextTag(TagInfo fileTag, String mapKey)
    {
        String value = readStringFromFile(fileTag);

        // readStringFromFile already trims, so a tag holding only spaces also falls back to the
        // map.
        if (value.isEmpty())
        {
            String text = (String)values.get(mapKey);
            value = text != null ? text.trim() : "";
        }

        return value;
    }

    /**
     * Fills two parallel lists: the braced placeholder keys whose unbraced forms toMap fills, and
     * display labels taken from string resources by id. Index i of keys belongs to index i of
     * labels, so both lists must grow together.
     */
    public static void addExifLabels(Context context, List keys, List labels)
    {
        keys.add("{#exif:make#}");
        labels.add(ResourceUtils.getString(context, 421));

        keys.add("{#exif:model#}");
        labels.add(ResourceUtils.getString(context, 422));

        keys.add("{#exif:author#}");
        labels.add(ResourceUtils.getString(context, 424));

        keys.add("{#exif:copyright#}");
        labels.add(ResourceUtils.getString(context, 425));

        keys.add("{#exif:description#}");
        labels.add(ResourceUtils.getString(context, 426));

        keys.add("{#exif:comment#}");
        labels.add(ResourceUtils.getString(context, 427));

        keys.add("{#exif:f#}");
        labels.add(ResourceUtils.getString(context, 434));

        keys.add("{#exif:s#}");
        labels.add(ResourceUtils.getString(context, 435));

        keys.add("{#exif:iso#}");
        labels.add(ResourceUtils.getString(context, 436));

        keys.add("{#exif:fl#}");
        labels.add(ResourceUtils.getString(context, 437));

        keys.add("{#exif:ev#}");
        labels.add(ResourceUtils.getString(context, 438));

        keys.add("{#exif:gps#}");
        labels.add(ResourceUtils.getString(context, 439));

        // Date and time parts get an 'EXIF - ' prefix in front of the plain resource label.
        keys.add("{#exif:date#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 311));

        keys.add("{#exif:time#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 312));

        keys.add("{#exif:yyyy#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 179));

        keys.add("{#exif:mm#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 180));

        // The three month keys differ only in format (number, short name, full name) and reuse one
        // label; the two weekday keys do the same.
        keys.add("{#exif:mmm#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 180));

        keys.add("{#exif:mmmm#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 180));

        keys.add("{#exif:dd#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 181));

        keys.add("{#exif:eee#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 182));

        keys.add("{#exif:eeee#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 182));

        keys.add("{#exif:hh#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 183));

        // Same label as the hour key, marked as the 12-hour form that toMap formats with the 'h'
        // pattern.
        keys.add("{#exif:h12#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 183) + " (1-12)");

        keys.add("{#exif:mi#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 184));

        keys.add("{#exif:ss#}");
        labels.add("EXIF - " + ResourceUtils.getString(context, 185));

        keys.add("{#exif:ap#}");
        labels.add("EXIF - AM/PM");
    }

    /**
     * Reads one mapped XMP property as text. Absent gives null, and a language alternative gives
     * its x-default entry. An array the mapper marks as an array gives its trimmed non-empty items
     * joined by newlines, or the first one when firstArrayItemOnly. Anything else gives the node's
     * own value. Example: items ' a ', '', 'b' give 'a\nb', or 'a' with firstArrayItemOnly.
     */
    private String readXmpValue(XMPMeta doc, ImageMetadata.XmpProperty xmp, boolean firstArrayItemOnly) throws XMPException
    {
    	XMPProperty value = doc.getProperty(xmp.namespaceUri, xmp.name);
    	if (value == null)
    		return null;

    	// A node without options is read as a plain value.
    	PropertyOptions options = value.getOptions();
    	if (options == null)
    		return value.getValue();

    	if (options.isArrayAltText())
    	{
            // A null generic language with x-default asks the library for the default entry.
            value = doc.getLocalizedText(xmp.namespaceUri, xmp.name, null, "x-default");
            if (value != null)
                return value.getValue();

            return null;
        }

    	// The array path needs both the document's array flag and the mapper's isArray; if either
    	// is missing the node's own value is returned.
    	if (options.isArray() && xmp.isArray)
    	{
    		int count = doc.countArrayItems(xmp.namespaceUri, xmp.name);
    		StringBuilder sb = new StringBuilder();

    		// XMP array items are numbered from 1, hence the loop from 1 to count inclusive.
    		for (int i = 1; i <= count; i++)
            {
                value = doc.getArrayItem(xmp.namespaceUri, xmp.name, i);
                if (value != null)
                {
                    String text = value.getValue();
                    if (text != null)
                    {
                        text = text.trim();

                        if (text.length() > 0)
                        {
                            if (firstArrayItemOnly)
                                return text;

                            if (sb.length() > 0)
                                sb.append("\n");

                            sb.append(text);
                        }
                    }
                }
    		}

    		// An array of blank items reads as missing, the same as an absent property.
    		if (sb.length() > 0)
    			return sb.toString();

    		return null;
    	}

    	return value.getValue();
    }

    public static boolean isJpegOrPng(LBitmapCodec.ImageFormat format)
    {
        if ((format == LBitmapCodec.ImageFormat.JPEG) || (format == LBitmapCodec.ImageFormat.PNG))
            return true;
        return false;
    }

    /**
     * The three formats that have a write branch in saveWithOptions; TIFF, DNG, GIF and the rest
     * are rejected there.
     */
    public static boolean isSupportedFormat(LBitmapCodec.ImageFormat format)
    {
        if ((format == LBitmapCodec.ImageFormat.JPEG) || (format == LBitmapCodec.ImageFormat.PNG) || (format == LBitmapCodec.ImageFormat.WEBP))
            return true;
        return false;
    }

    /**
     * Parses the metadata of a whole TIFF stream. A parse error or out-of-memory is logged and
     * gives null, as does a result that is not TIFF metadata.
     */
    private MetadataReader readTiff(InputStream is)
    {
        try
        {
            org.apache.commons.imaging.common.ImageMetadata metadata = new TiffImageParser().getMetadata(new ByteSourceInputStream(is, null), null);
            if (metadata instanceof TiffImageMetadata)
                return new MetadataReader((TiffImageMetadata)metadata);
        }
        catch (Exception | OutOfMemoryError e)
        {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Same as readTiff for an extracted Exif/TIFF block; null or empty input gives null without
     * parsing.
     */
    private MetadataReader readTiffBytes(byte[] data)
    {
        if (data != null && data.length > 0)
        {
            try
            {
                org.apache.commons.imaging.common.ImageMetadata metadata = new TiffImageParser().getMetadata(new ByteSourceArray(data), null);
                if (metadata instanceof TiffImageMetadata)
                    return new MetadataReader((TiffImageMetadata)metadata);
            }
            catch (Exception | OutOfMemoryError e)
            {
                Logger.error(e);
            }
        }

        return null;
    }

    /**
     * Copies IPTC tags into values. loadMetadata calls it before readExifInfo, so XMP entries
     * later replace IPTC ones with the same key.
     */
    private void applyIptc()
    {
        MetadataHelper.extractTags(iptcData, values);
    }

    /**
     * Writes the set to bytes with the lossy TIFF writer in the set's own byte order, so rewritten
     * values keep the source endianness; a null set gives null rather than an empty block.
     */
    private byte[] serializeExif(final TiffOutputSet output_set) throws IOException, ImageWriteException
    {
        if (output_set != null)
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            TiffImageWriterLossy writer = new TiffImageWriterLossy(output_set.byteOrder);
            writer.write(baos, output_set);

            return baos.toByteArray();
        }

        return null;
    }

    /**
     * Copies the loaded XMP into values: ExifVersion, then each tag definition that has an XMP
     * mapping, then GPS latitude and longitude. Each read is tried and logged on its own, so one
     * bad property does not stop the rest. Returns the parsed position, or null when there is no
     * XMP or either coordinate is missing.
     */
    private GpsInfo readExifInfo()
    {
        if (xmpDocument == null)
        	return null;

        try
        {
            XMPProperty value = xmpDocument.getProperty("http://ns.adobe.com/exif/1.0/", "ExifVersion");
            if (value != null)
            	values.put("ExifVersion", value.getValue().trim());
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        for (ImageMetadata.TagDefinition info : (List<ImageMetadata.TagDefinition>)ImageMetadata.getTagDefinitions())
        {
        	if (info.xmpInfo != null)
        	{
                try
                {
                    // For Artist only the first creator in the list is taken.
                    boolean takeFirst = "Artist".equals(info.name);

                    String str = readXmpValue(xmpDocument, info.xmpInfo, takeFirst);
                    if (str != null)
                    {
                        // Secondary tags are split by DateTimeParser: the first part is stored
                        // under the tag name and the second under offsetName when the definition
                        // has one. An unsplittable string stores nothing.
                        if (info.isSecondary())
                        {
                        	 String[] time = DateTimeParser.splitDateTime(str);
                        	 if (time != null)
                        	 {
        			     		 values.put(info.name, time[0]);

        			     		 if (info.offsetName != null)
        			     			 values.put(info.offsetName, time[1]);
                        	 }
                        }
                        else
                        {
        			        values.put(info.name, str);
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.error(e);
                }
        	}
        }

        String lat = null;
        try
        {
            XMPProperty value = xmpDocument.getProperty("http://ns.adobe.com/exif/1.0/", "exif:GPSLatitude");
            if (value != null)
        	    lat = value.getValue().trim();
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        String lng = null;
        try
        {
            XMPProperty value = xmpDocument.getProperty("http://ns.adobe.com/exif/1.0/", "exif:GPSLongitude");
            if (value != null)
                lng = value.getValue().trim();
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        // Both coordinates are needed; with only one, no position is derived and nothing is stored
        // under Gps.
        if (lat == null || lng == null)
        	return null;

        GpsInfo gps = GpsInfo.fromStrings(lat, lng);
        // The decimal form goes into values under 'Gps' before the mapper load runs in
        // loadMetadata.
        if (gps != null)
        	values.put("Gps", gps.toDecimalString());
        return gps;
    }

    /**
     * Serializes XMP for the PNG and WebP writers, which get one block. The HasExtendedXMP
     * property is first deleted from the passed document itself, and a failure there is only
     * logged. A null document gives null.
     */
    private byte[] extractExtendedXmp(XMPMeta xmp_wrapper)
    {
        if (xmp_wrapper == null)
            return null;

        //
        // drop the Extended XMP marker
        //

        try
        {
            xmp_wrapper.deleteProperty("http://ns.adobe.com/xmp/note/", "HasExtendedXMP");
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        return serializeXmp(xmp_wrapper, null);
    }

    /**
     * Serializes the XMP for JPEG into extended[0] and returns the extended-part pair. With
     * disableExtended the whole document is serialized as is, marker included, and the pair holds
     * two nulls. The same two-null pair comes back when there is no document, no bytes, or no
     * HasExtendedXMP value. When the marker has a value the method returns null instead of a pair.
     */
    private Pair splitExtendedXmp(XMPMeta xmp_wrapper, byte[][] extended, boolean disableExtended)
    {
        boolean bHasExtended = false;
        byte[] byte_array = null;

        if (disableExtended)
        {
            extended[0] = (xmp_wrapper != null) ? serializeXmp(xmp_wrapper, null) : null;
            return Pair.create(null, null);
        }

        if (xmp_wrapper != null)
        {
        	byte_array = serializeXmp(xmp_wrapper, null);

            try
            {
                XMPProperty value = xmp_wrapper.getProperty("http://ns.adobe.com/xmp/note/", "HasExtendedXMP");
                if (value != null && value.getValue() != null)
                	bHasExtended = true;
            }
            catch (Exception e)
            {
                Logger.error(e);
            }
        }

        extended[0] = byte_array;

        // Either missing serialized bytes or a missing marker value gives the two-null pair.
        if (byte_array == null || !bHasExtended)
            return Pair.create(null, null);

        return null;
    }

    /**
     * Deletes the thumbnail properties from doc itself, then serializes with the given options
     * (null for the library defaults). The result is trimmed, gets one newline appended and is
     * encoded as UTF-8. A failed or blank serialization gives null.
     */
    private byte[] serializeXmp(XMPMeta doc, SerializeOptions options)
    {
    	for (String[] item : thumbnailNamespaces)
    	{
            try
    	    {
        		doc.deleteProperty(item[0], item[1]);
    	    }
    	    catch (Exception e)
    	    {
                Logger.error(e);
    	    }
    	}

        String str = null;
        try
        {
            str = XMPMetaFactory.serializeToString(doc, options);
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        if (str == null)
            return null;

        str = str.trim();
        if (str.length() <= 0)
            return null;

        str = str + "\n";

        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Fills all state from one stream. Each container reader fills a three-slot array (TIFF block,
     * XMP, IPTC) and the ICC holder, and only the JPEG reader fills the IPTC slot. Missing XMP,
     * IPTC or ICC is then taken from TIFF tags. After that XMP is parsed, IPTC and XMP fill
     * values, the mapper loads, and density is chosen.
     */
    private void loadMetadata(Context ctx, Uri uri, BufferedInputStream bis)
    {
    	byte[] thumb_data;
    	byte[] xmp_data = null;

        // Same clearing as reset, so fields a branch below does not set cannot keep data from an
        // earlier image.
        format = LBitmapCodec.ImageFormat.UNKNOWN;
        tiffMetadata = null;
        values.clear();
        density.clear();
        fileDensity.clear();
        outputDensity.clear();
        iccData.reset();
        orientationHint = -1;
        xmpDocument = null;
        iptcData = null;
        gpsInfo = null;
        xmpMapper.reset();

        imageWidth = -1;
        imageHeight = -1;
        orientation = -1;
        colorSpace = -1;
        resolution.clear();

        customTags = null;

        //
        // read metadata
        //

        try
        {
        	// get image format
        	format = LBitmapCodec.detectFormat(bis);
        }
        catch (Exception e)
        {
        	// An unreadable header counts as UNKNOWN, which skips every container reader and
        	// leaves no TIFF, XMP or IPTC data.
        	Logger.error(e);
        	format = LBitmapCodec.ImageFormat.UNKNOWN;
        }

        Logger.debug(this, "loadExif: format=" + format);

        if (format == LBitmapCodec.ImageFormat.JPEG)
        {
	        JpegMetadataWriter reader = new JpegMetadataWriter();

	        reader.readMetadata(bis, BaseBoxParser.READ_ALL);

	        // Slots are 0 for the TIFF/Exif block, 1 for XMP and 2 for IPTC; each stays null
	        // unless the reader fills it.
	        byte[][] blocks = new byte[][] { null, null, null };

	        reader.takeMetadata(blocks, null, iccData, fileDensity);

            tiffMetadata = readTiffBytes(blocks[0]);
	        xmp_data = blocks[1];
	        // Only JPEG supplies raw IPTC bytes here; the other formats can get IPTC only from the
	        // TIFF fallback below.
	        iptcData = MetadataHelper.readExifBlock(blocks[2]);
        }
        else
        if (format == LBitmapCodec.ImageFormat.PNG)
        {
            PngMetadataCopier reader = new PngMetadataCopier();

            reader.readMetadata(bis, BaseBoxParser.READ_ALL);

            byte[][] blocks = new byte[][] { null, null, null };

            reader.takeMetadata(blocks, iccData, fileDensity);

            tiffMetadata = readTiffBytes(blocks[0]);
            xmp_data = blocks[1];
            iptcData = null;
        }
        else
        if (format == LBitmapCodec.ImageFormat.GIF)
        {
            // GIF has no TIFF block, so only XMP and ICC are read.
            GifXmpReader reader = new GifXmpReader();

            reader.readMetadata(bis, BaseBoxParser.READ_ALL);

            byte[][] blocks = new byte[][] { null, null, null };

            reader.extractMetadata(blocks, iccData);

            tiffMetadata = null;
            xmp_data = blocks[1];
            iptcData = null;
        }
        else
        if (format == LBitmapCodec.ImageFormat.WEBP)
        {
            WebpMetadataWriter reader = new WebpMetadataWriter();

            reader.readMetadata(bis, BaseBoxParser.READ_ALL);

            byte[][] blocks = new byte[][] { null, null, null };

            reader.extractMetadata(blocks, iccData);

            tiffMetadata = readTiffBytes(blocks[0]);
            xmp_data = blocks[1];
            iptcData = null;
        }
        else
        if (format == LBitmapCodec.ImageFormat.TIFF)
        {
            // A TIFF file is itself the metadata block, so the whole stream is parsed directly and
            // there are no separate XMP or IPTC slots.
            tiffMetadata = readTiff(bis);
            
        	if (tiffMetadata != null)
        	{
        		try
        		{
                    TiffField field = tiffMetadata.findField(DngTagConstants.EXIF_TAG_DNG_VERSION, true);
                    if (field != null)
                    {
                        // DNG detected
                        format = LBitmapCodec.ImageFormat.DNG;
                    }
        	    }
        	    catch (Exception e)
        	    {
        	        Logger.error(e);
        	    }
        	}

            xmp_data = null;
            iptcData = null;
        }
        else
        if (format == LBitmapCodec.ImageFormat.BMFF)
        {
            // For BMFF the reader reports the real codec format, and readFromUri reads the blocks
            // using the URI and returns the orientation hint.
            HeifMetaParser reader = new HeifMetaParser();

            reader.readMetadata(bis, BaseBoxParser.READ_ALL);

            format = reader.getCodecFormat();

            byte[][] blocks = new byte[][] { null, null, null };

            orientationHint = reader.readFromUri(ctx, uri, blocks, iccData);

            tiffMetadata = readTiffBytes(blocks[0]);
            xmp_data = blocks[1];
            iptcData = null;
        }
        else
        {
            xmp_data = null;
            iptcData = null;
        }

        // an empty XMP block counts as missing
        if (xmp_data != null && xmp_data.length <= 0)
            xmp_data = null;

        // A BMFF value the reader left unresolved becomes UNKNOWN, so after load the format field
        // is never BMFF.
        if (format == LBitmapCodec.ImageFormat.BMFF)
        	format = LBitmapCodec.ImageFormat.UNKNOWN;

        Logger.debug(this, "loadExif: final format=" + LBitmapCodec.formatName(format));

        // XMP can also sit in the TIFF XMP tag. That is used only when the container gave no XMP
        // and the tag value is a non-empty byte array.
        if (xmp_data == null && tiffMetadata != null)
        {
            try
            {
                TiffField field = tiffMetadata.findField(TiffTagConstants.TIFF_TAG_XMP, true);
                if (field != null)
                {
                	Object raw = field.getValue();
                	if (raw instanceof byte[])
                	{
                		byte[] data = (byte[])raw;

                		Logger.debug(this, "loadExif: load XMP from TIFF_TAG_XMP: size=" + data.length);

                		xmp_data = (data.length > 0) ? data : null;
                	}
                }
            }
            catch (Exception | OutOfMemoryError e)
            {
                Logger.error(e);
            }
        }

        // Same fallback for IPTC through the Exif IPTC tag; thumb_data is only a scratch byte
        // buffer here and in the ICC step.
        if (iptcData == null && tiffMetadata != null)
        {
            try
            {
                TiffField field = tiffMetadata.findField(ExifTagConstants.EXIF_TAG_IPTC_NAA, true);
                if (field != null)
                {
                	thumb_data = field.getByteArrayValue();
                	if (thumb_data != null)
                	{
                		Logger.debug(this, "loadExif: load IPTC from EXIF_TAG_IPTC_NAA: size=" + thumb_data.length);

                		iptcData = MetadataHelper.readIptcBlock(thumb_data);
                	}
                }
            }
            catch (Exception | OutOfMemoryError e)
            {
                Logger.error(e);
            }
        }

        // Same fallback for the ICC profile, used only when the container gave none; this lookup
        // passes false as the second argument, unlike the others.
        if (iccData.isEmpty() && tiffMetadata != null)
        {
            try
            {
                TiffField field = tiffMetadata.findField(TiffEpTagConstants.EXIF_TAG_INTER_COLOR_PROFILE, false);
                if (field != null)
                {
                	thumb_data = field.getByteArrayValue();
                	if (thumb_data != null)
                	{
                		Logger.debug(this, "loadExif: load ICC from EXIF_TAG_INTER_COLOR_PROFILE: size=" + thumb_data.length);

                		iccData.setIccProfile(thumb_data);
                	}
                }
            }
            catch (Exception | OutOfMemoryError e)
            {
                Logger.error(e);
            }
        }

        // apply XMP and IPTC data after all metadata readers
        xmpDocument = parseXmpBytes(xmp_data);
        // Called with a null map, this merge returns at once, so no extended XMP part is merged at
        // load.
        mergeExtendedXmp(xmpDocument, null);
        // Order matters: IPTC values go in first and XMP values after, so XMP wins for a shared
        // key, and the mapper below then reads the merged values.
        applyIptc();

        GpsInfo gpsExifInfo = readExifInfo();

        // The mapper runs when there is TIFF data or any value from IPTC or XMP. A position it
        // returns takes precedence over the XMP-derived one.
        if (tiffMetadata != null || values.size() > 0)
        {
        	gpsInfo = xmpMapper.load(tiffMetadata, values);
        }

        if (gpsInfo == null)
        {
        	if (gpsExifInfo != null)
        		gpsInfo = gpsExifInfo;
        }

        //
        // get density
        //

        if (applyDensityFromExif(density))
        {
        	Logger.debug(this, "loadExif: Density from EXIF: " + density.formatRaw());
        }
        else
        if (readDensityFromXmp(density))
        {
        	Logger.debug(this, "loadExif: Density from XMP: " + density.formatRaw());
        }
        else
        if (fileDensity.isSet())
        {
        	density.copyFrom(fileDensity);

        	Logger.debug(this, "loadExif: Density from FILE: " + density.formatRaw());
        }
        else
        {
        	Logger.debug(this, "loadExif: No Density: ");
        }

        // Density precedence above is Exif tags, then XMP properties, then container density.
        // Whatever was chosen, or a clear value, also becomes the starting output density.
        outputDensity.copyFrom(density);
    }

    /**
     * Adds one TIFF field to a display section under its tag name. ColorSpace is spelled out: 1 is
     * sRGB, 2 is Adobe RGB, 65535 is Uncalibrated, and other numbers show as Unknown(n). A
     * description that is not an integer is logged and treated as 65535, so it shows as
     * Uncalibrated.
     */
    private void addTiffEntry(IptcTags segment, TiffField field)
    {
		String svalue;

        if (field.getTag() == COLOR_SPACE.tag)
        {
        	int colorSpace;

        	try
        	{
        		colorSpace = Integer.parseInt(field.getValueDescription());
        	}
        	catch (Exception e)
        	{
        		Logger.error(e);
        		colorSpace = 65535;
        	}

        	if (colorSpace == 1)
        		svalue = "sRGB";
        	else
            if (colorSpace == 2)
            	svalue = "Adobe RGB";
        	else
        	if (colorSpace == 65535)
        		svalue = "Uncalibrated";
        	else
        		svalue = "Unknown(" + colorSpace + ")";
		}
		else
		{
			svalue = field.getValueDescription();
		}

        segment.add(field.getTagName(), svalue);
    }

    /**
     * Decodes the bytes as UTF-8, trims them and appends a newline before parsing. Null, blank or
     * unparsable input gives null, with parse errors logged. An out-of-memory while building the
     * string is caught and also gives null.
     */
    private XMPMeta parseXmpBytes(byte[] data)
    {
        String str;

        if (data == null)
            return null;

        try
        {
            str = new String(data, StandardCharsets.UTF_8);

            str = str.trim();
            if (str.length() <= 0)
                return null;

            str = str + "\n";
        }
        catch (OutOfMemoryError e)
        {
            Logger.error(e);
            return null;
        }

        XMPMeta doc = null;
        try
        {
        	doc = XMPMetaFactory.parseFromString(str, null);
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        return doc;
    }

    /**
     * Builds the full XMP for create and modify. Without option bit 4 it hands off to
     * buildPanoramaOnlyXmp. Otherwise it clones the loaded XMP or starts empty, clears the
     * selected namespaces and rewrites them from the mapper. It then replaces GPS, applies the
     * overrides and refreshes ExifVersion and MetadataDate. Errors while clearing, writing mapped
     * fields or removing GPS return null; the override steps only log.
     */
    private XMPMeta buildXmp(ImageMetadata xmp_mapper, long options)
    {
    	if ((options & 4L) == 0)
    		return buildPanoramaOnlyXmp(options);

    	XMPMeta doc;

    	// With no loaded XMP the build starts from a new empty document; a failure to create it
    	// gives null.
    	if (xmpDocument == null)
    	{
    		try
            {
    		    doc = XMPMetaFactory.create();
    	    }
        	catch (Exception e)
    		{
    		    return null;
	        }
    	}
    	else
    	{
    		try
    		{
        		doc = (XMPMeta)xmpDocument.clone();
		    }
        	catch (Exception e)
		    {
    		    return null;
    		}
    	}

    	//
        // User's options
    	//

    	final boolean bDontMergeDc = (options & 8L) != 0;
        // Each set bit keeps one group of namespaces as it was in the source, instead of clearing
        // it and writing mapped values into it.
        final boolean bDontMergeXmp = (options & 0x10L) != 0;
        final boolean bDontMergeXmpRights = (options & 0x20L) != 0;
        final boolean bDontMergeXmpMM = (options & 0x40L) != 0;
        final boolean bDontMergeExif = (options & 0x80L) != 0;
    	final boolean bDontMergePhotoshop = (options & 0x100L) != 0;
    	final boolean bDontMergeCameraRaw = (options & 0x200L) != 0;
    	final boolean bDontMergeIptc = (options & 0x400L) != 0;
        final boolean bDontMergeGoogle = (options & 0x1000L) != 0;
    	// 0x800 keeps every namespace found in the document that is not in the known list below.
    	final boolean bDontMergeNonBasic = (options & 0x800L) != 0;

	    //
    	// Build serialization list
    	//

    	HashMap namespace_map = new HashMap();

    	// Known namespaces map to TRUE, and the scan below adds every other namespace present in
    	// the document as FALSE. Every namespace still in the map afterwards is cleared, so by
    	// default unknown namespaces are stripped.
    	namespace_map.put("http://purl.org/dc/elements/1.1/", Boolean.TRUE);
        namespace_map.put("http://ns.adobe.com/xap/1.0/", Boolean.TRUE);
        namespace_map.put("http://ns.adobe.com/xap/1.0/rights/", Boolean.TRUE);
        namespace_map.put("http://ns.adobe.com/xap/1.0/mm/", Boolean.TRUE);
        namespace_map.put("http://ns.adobe.com/exif/1.0/", Boolean.TRUE);
        namespace_map.put("http://cipa.jp/exif/1.0/", Boolean.TRUE);
        namespace_map.put("http://ns.adobe.com/exif/1.0/aux/", Boolean.TRUE);
        namespace_map.put("http://ns.adobe.com/tiff/1.0/", Boolean.TRUE);
        namespace_map.put("http://ns.adobe.com/photoshop/1.0/", Boolean.TRUE);
        namespace_map.put("http://ns.adobe.com/camera-raw-settings/1.0/", Boolean.TRUE);
        namespace_map.put("http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/", Boolean.TRUE);
        namespace_map.put("http://iptc.org/std/Iptc4xmpExt/2008-02-29/", Boolean.TRUE);
        namespace_map.put("http://ns.google.com/photos/1.0/panorama/", Boolean.TRUE);

        try
        {
    	    Iterator iterator = doc.iterator(null, null, null);
            while (iterator.hasNext())
            {
                XMPPropertyInfo itr = (XMPPropertyInfo)iterator.next();

    	        String namespace = itr.getNamespace();
    	        // Namespaces already in the map keep their flag, so a known namespace is never
    	        // turned to FALSE.
    	        if (namespace == null || namespace_map.containsKey(namespace))
        		    continue;

        	    namespace_map.put(namespace, Boolean.FALSE);
            }
        }
        catch (Exception e)
        {
            Logger.error(e);
            return null;
        }

        //
        // Apply removal options
        //

        if (bDontMergeDc)
        	namespace_map.remove("http://purl.org/dc/elements/1.1/");

        if (bDontMergeXmp)
        	namespace_map.remove("http://ns.adobe.com/xap/1.0/");

        if (bDontMergeXmpRights)
        	namespace_map.remove("http://ns.adobe.com/xap/1.0/rights/");

        if (bDontMergeXmpMM)
        	namespace_map.remove("http://ns.adobe.com/xap/1.0/mm/");

        if (bDontMergeExif)
        {
        	namespace_map.remove("http://ns.adobe.com/exif/1.0/");
        	namespace_map.remove("http://cipa.jp/exif/1.0/");
        	namespace_map.remove("http://ns.adobe.com/exif/1.0/aux/");
        	namespace_map.remove("http://ns.adobe.com/tiff/1.0/");
        }

    	if (bDontMergePhotoshop)
        	namespace_map.remove("http://ns.adobe.com/photoshop/1.0/");

    	if (bDontMergeCameraRaw)
        	namespace_map.remove("http://ns.adobe.com/camera-raw-settings/1.0/");

    	if (bDontMergeIptc)
    	{
            namespace_map.remove("http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/");
            namespace_map.remove("http://iptc.org/std/Iptc4xmpExt/2008-02-29/");
        }

    	if (bDontMergeGoogle)
            namespace_map.remove("http://ns.google.com/photos/1.0/panorama/");

    	if (bDontMergeNonBasic)
        {
    		// Drops every FALSE entry, which keeps all namespaces that were not in the known list.
    		for (Iterator iterator = namespace_map.keySet().iterator(); iterator.hasNext();)
            {
                String current = (String)iterator.next();

                Object oType = namespace_map.get(current);
                if (!(Boolean)oType)
            		iterator.remove();
            }
        }

        //
        // Remove existing
        //

        for (String namespace : (Set<String>)namespace_map.keySet())
        {
        	// Paths are collected first and deleted after the walk, so the document is not changed
        	// while its iterator runs.
        	ArrayList<String> expath = new ArrayList<String>();

        	try
            {
                Iterator iterator = doc.iterator(namespace, null, null);
                while (iterator.hasNext())
                {
                    XMPPropertyInfo itr = (XMPPropertyInfo)iterator.next();

                	String path = itr.getPath();

                	if (path != null)
                		expath.add(path);
                }

                for (String path : expath)
                	doc.deleteProperty(namespace, path);

        	    expath.clear();
        	}
        	catch (Exception e)
        	{
                Logger.error(e);
        	    return null;
        	}
        }

        // Digest properties are dropped because the TIFF and Exif namespaces may have been cleared
        // or rewritten above.
        removeNativeDigest(doc);

        //
        // Write data
        //

        List<ImageMetadata.MetadataField> xmps = xmp_mapper.getFields();

        // Each mapper field with an XMP property is deleted and, when its effective value is
        // non-empty, written again; an empty value therefore removes the property.
        for (ImageMetadata.MetadataField data : xmps)
        {
        	ImageMetadata.XmpProperty xmp = data.getXmpProperty();
        	if (xmp == null)
        		continue;

	        try
	        {
        	    String value = data.getEffectiveValueWithOffset();

        	    doc.deleteProperty(xmp.namespaceUri, xmp.name);

        	    if (value.length() > 0)
        	    {
        	    	// Language alternatives get an alt-text container and a single x-default entry
        	    	// holding the value.
        	    	if (xmp.isLangAlt)
        	    	{
        	    		PropertyOptions options2 = new PropertyOptions();
                        options2.setArrayAltText(true);
                        doc.setProperty(xmp.namespaceUri, xmp.name, null, options2);
                        doc.setLocalizedText(xmp.namespaceUri, xmp.name, null, "x-default", value);
        	    	}
        	    	else
        	    	if (xmp.isArray)
        	    	{
        		        String[] values;

        		        // Artist stays one item even if it holds newlines; other array fields
        		        // split into one item per line.
        		        if ("Artist".equals(data.getName()))
        			        values = new String[] { value };
        		        else
        			        values = value.split("\n");

        		        // Compacts in place: trimmed non-empty items move to the front. For
        		        // example 'a\n \nb' becomes items a and b with count 2, written at indexes
        		        // 1 and 2.
        		        int count = 0;
        		        for (int i = 0; i < values.length; i++)
        		        {
        			        values[i] = values[i].trim();
        			        if (values[i].length() > 0)
        				        values[count++] = values[i];
        		        }

        		        // All-blank input writes no array at all, so the property stays deleted.
        		        if (count > 0)
        		        {
        		            PropertyOptions options2 = new PropertyOptions();
                            options2.setArrayOrdered(true);
                            doc.setProperty(xmp.namespaceUri, xmp.name, null, options2);

        			        for (int i = 0; i < count; i++)
        				        doc.setArrayItem(xmp.namespaceUri, xmp.name, i + 1, values[i]);
        		        }
        	    	}
                    else
        		        doc.setProperty(xmp.namespaceUri, xmp.name, value);
        	    }

        	    // Date fields are also copied into the Photoshop and XMP date properties, but only
        	    // where those already exist.
        	    writeDateFieldsXmp(doc, data, value);
        	}
        	catch (Exception e)
        	{
        	    Logger.error(e);
        	    return null;
        	}
        }

        // remove existing GPS info
        try
        {
        	ArrayList<String> expath = new ArrayList<String>();

        	// Every Exif-namespace path starting with GPS, in any letter case, is removed, so old
        	// coordinates are gone even when no new position is written.
        	Iterator iterator = doc.iterator("http://ns.adobe.com/exif/1.0/", null, null);
            while (iterator.hasNext())
            {
                XMPPropertyInfo itr = (XMPPropertyInfo)iterator.next();

            	String path = itr.getPath();

                if (path != null)
                {
            	    // Locale.US keeps the upper-casing independent of the device language.
            	    String path_upper = path.toUpperCase(Locale.US);
            	    if (path_upper.startsWith("EXIF:GPS"))
            		    expath.add(path);
                }
            }

            for (String path : expath)
            	doc.deleteProperty("http://ns.adobe.com/exif/1.0/", path);
    	}
    	catch (Exception e)
    	{
            Logger.error(e);
    	    return null;
    	}

        // write GPS info
      	GpsInfo gps = GpsInfo.parse(xmp_mapper.getEditedValue("Gps"));
      	// A null parse result leaves the document with no GPS properties; a failure while writing
      	// them is only logged.
      	if (gps != null)
      	{
            try
            {
                doc.setProperty("http://ns.adobe.com/exif/1.0/", "GPSVersionID", gps.getVersion());
                doc.setProperty("http://ns.adobe.com/exif/1.0/", "GPSLatitude", gps.getLatitudeString());
                doc.setProperty("http://ns.adobe.com/exif/1.0/", "GPSLongitude", gps.getLongitudeString());
    	    }
        	catch (Exception e)
		    {
    		    Logger.error(e);
	        }
      	}

        //
        // Write properties
        //

        // Image width
        if (imageWidth > 0)
        {
        	// The width goes to both the TIFF and the Exif dimension properties, each deleted
        	// first so the old value never remains beside the new one.
        	try
    		{
        		doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth");
        		doc.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth", imageWidth);
        		doc.deleteProperty("http://ns.adobe.com/exif/1.0/", "PixelXDimension");
        		doc.setProperty("http://ns.adobe.com/exif/1.0/", "PixelXDimension", imageWidth);
    		}
        	catch (Exception e)
		    {
    		    Logger.error(e);
	        }
        }

        // Image height
        if (imageHeight > 0)
        {
        	try
    		{
        		doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength");
        		doc.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength", imageHeight);
        		doc.deleteProperty("http://ns.adobe.com/exif/1.0/", "PixelYDimension");
        		doc.setProperty("http://ns.adobe.com/exif/1.0/", "PixelYDimension", imageHeight);
    		}
        	catch (Exception e)
		    {
    		    Logger.error(e);
	        }
        }

        // Orientation
        if (orientation > 0)
        {
        	try
    		{
        		doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "Orientation");
        		// Orientation 1 is the normal orientation, so it is removed rather than written.
        		if (orientation != 1)
        		{
            		doc.setProperty("http://ns.adobe.com/tiff/1.0/", "Orientation", orientation);
        		}
    		}
        	catch (Exception e)
		    {
    		    Logger.error(e);
	        }
        }

        // Color Space
        if (colorSpace >= 0)
        {
        	try
    		{
        		doc.deleteProperty("http://ns.adobe.com/exif/1.0/", "ColorSpace");
        		// A color space of 0 only removes the property.
        		if (colorSpace > 0)
        		    doc.setProperty("http://ns.adobe.com/exif/1.0/", "ColorSpace", colorSpace);
    		}
        	catch (Exception e)
		    {
    		    Logger.error(e);
	        }
        }

		// DPI
		try
		{
            // The old resolution properties always go; new ones are written only when the override
            // is set, so a cleared override strips them.
            doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "XResolution");
            doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "YResolution");
            doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");

            if (resolution.isSet())
            {
            	// The X and Y resolution are both written from one density value in the Exif unit.
            	int value = resolution.getExifDensity();

        	    // Both axes get the single density value, and the unit is the matching Exif unit
        	    // code.
        	    doc.setProperty("http://ns.adobe.com/tiff/1.0/", "XResolution", value);
        	    doc.setProperty("http://ns.adobe.com/tiff/1.0/", "YResolution", value);
        	    doc.setProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit", resolution.getExifUnit());
            }
		}
		catch (Exception e)
		{
		    Logger.error(e);
		}

    	// Force write ExifVersion
        try
        {
        	// ExifVersion is taken from the mapper; a null string leaves it absent.
        	doc.deleteProperty("http://ns.adobe.com/exif/1.0/", "ExifVersion");

        	String exifString = xmp_mapper.getExifString();
        	if (exifString != null)
        	    doc.setProperty("http://ns.adobe.com/exif/1.0/", "ExifVersion", exifString);
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        // Modified Date
        setXmpIfPresent(doc, "http://ns.adobe.com/xap/1.0/", "MetadataDate", DateTimeParser.nowAsXmpDate());

        // The MetadataDate step above changes the date only when the document already had that
        // property.
        return doc;
    }

    /**
     * Copies every property of the extended XMP part named by the HasExtendedXMP value into
     * xmp_wrapper. The part is looked up in xmp_other by that value as key. A null or empty map, a
     * missing marker or part, or an unparsable part leave the document unchanged. Copying stops at
     * the first failing property, which is logged.
     */
    private void mergeExtendedXmp(XMPMeta xmp_wrapper, HashMap xmp_other)
    {
        if (xmp_wrapper == null || xmp_other == null || xmp_other.size() <= 0)
            return;

        String key = null;

        try
        {
            XMPProperty value = xmp_wrapper.getProperty("http://ns.adobe.com/xmp/note/", "HasExtendedXMP");
            if (value != null)
                key = value.getValue();
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        if (key == null)
            return;

        byte[] part = (byte[])xmp_other.get(key);

        if (part == null)
            return;

        XMPMeta xmp_extended = parseXmpBytes(part);
        if (xmp_extended == null)
        	return;

        try
        {
        	Iterator iterator = xmp_extended.iterator(null, null, null);
            while (iterator.hasNext())
            {
                XMPPropertyInfo itr = (XMPPropertyInfo)iterator.next();

        		String namespace = itr.getNamespace();
        		String path = itr.getPath();

        		if (namespace != null && path != null)
        			xmp_wrapper.setProperty(namespace, path, itr.getValue());
        	}
        }
        catch (Exception e)
        {
            Logger.error(e);
        }
    }

    /**
     * XMP for modes 4 and 5: a clone of the loaded XMP in which only text-kind mapper fields are
     * replaced, deleted first and set again when non-empty, and the date copies are updated.
     * Everything else, including namespaces the mapper does not touch, stays. DateTime is skipped
     * unless keepDate. No loaded XMP gives null.
     */
    private XMPMeta buildXmpLight(ImageMetadata xmp_mapper, boolean keepDate)
    {
    	if (xmpDocument == null)
    		return null;

    	XMPMeta doc;

		try
		{
    		doc = (XMPMeta)xmpDocument.clone();
	    }
    	catch (Exception e)
	    {
		    return null;
		}

        List<ImageMetadata.MetadataField> xmps = xmp_mapper.getFields();

        for (ImageMetadata.MetadataField data : xmps)
        {
            // Skipped fields keep their source value and get no date copy.
            if (!data.isTextKind() || (!keepDate && "DateTime".equals(data.getName())))
            	continue;

        	String value = data.getEffectiveValueWithOffset();

        	ImageMetadata.XmpProperty xmp = data.getXmpProperty();
            if (xmp != null)
            {
		        try
		        {
        		    doc.deleteProperty(xmp.namespaceUri, xmp.name);

        		    if (value.length() > 0)
        		        doc.setProperty(xmp.namespaceUri, xmp.name, value);
	            }
	            catch (Exception e)
	            {
	                Logger.error(e);
	                return null;
	            }
            }

            // The date copies run even for fields that have no XMP property of their own.
            writeDateFieldsXmp(doc, data, value);
        }

    	// Force write ExifVersion
        try
        {
        	doc.deleteProperty("http://ns.adobe.com/exif/1.0/", "ExifVersion");

        	String exifString = xmp_mapper.getExifString();
        	if (exifString != null)
        	    doc.setProperty("http://ns.adobe.com/exif/1.0/", "ExifVersion", exifString);
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        // Modified Date
        setXmpIfPresent(doc, "http://ns.adobe.com/xap/1.0/", "MetadataDate", DateTimeParser.nowAsXmpDate());

        return doc;
    }

    /**
     * Deletes the NativeDigest property of the TIFF and of the Exif namespace; each delete is
     * tried and logged on its own, so one failure does not block the other.
     */
    private void removeNativeDigest(XMPMeta doc)
    {
    	// remove NativeDigest from tiff
        try
        {
        	doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "NativeDigest");
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

    	// remove NativeDigest from exif
        try
        {
        	doc.deleteProperty("http://ns.adobe.com/exif/1.0/", "NativeDigest");
        }
        catch (Exception e)
        {
            Logger.error(e);
        }
    }

    /**
     * XMP for preserve mode: a clone of the loaded XMP with NativeDigest dropped and the size,
     * orientation, color space and resolution overrides applied. Panorama properties are kept only
     * when option bit 0x1000 is set. No loaded XMP gives null.
     */
    private XMPMeta buildPanoramaXmp(long options)
    {
    	if (xmpDocument == null)
    		return null;

    	XMPMeta doc;

		try
		{
    		doc = (XMPMeta)xmpDocument.clone();
	    }
    	catch (Exception e)
	    {
		    return null;
		}

    	// The flag is true when bit 0x1000 is clear, and in that case the panorama namespace is
    	// emptied.
    	final boolean bDontMergeGoogle = (options & 0x1000L) == 0;

    	if (bDontMergeGoogle)
        {
        	ArrayList<String> expath = new ArrayList<String>();

        	try
            {
                Iterator iterator = doc.iterator("http://ns.google.com/photos/1.0/panorama/", null, null);
                while (iterator.hasNext())
                {
                    XMPPropertyInfo itr = (XMPPropertyInfo)iterator.next();

                	String path = itr.getPath();
                	if (path != null)
                	    expath.add(path);
                }

                for (String path : expath)
                	doc.deleteProperty("http://ns.google.com/photos/1.0/panorama/", path);

        	    expath.clear();
        	}
        	catch (Exception e)
        	{
                Logger.error(e);
        	    return null;
        	}
        }

        // remove NativeDigest from doc
        removeNativeDigest(doc);

        // Image width
        if (imageWidth > 0)
        {
        	try
    		{
        		doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth");
        		doc.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth", imageWidth);
        		doc.deleteProperty("http://ns.adobe.com/exif/1.0/", "PixelXDimension");
        		doc.setProperty("http://ns.adobe.com/exif/1.0/", "PixelXDimension", imageWidth);
    		}
        	catch (Exception e)
		    {
    		    Logger.error(e);
	        }
        }

        // Image height
        if (imageHeight > 0)
        {
        	try
    		{
        		doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength");
        		doc.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength", imageHeight);
        		doc.deleteProperty("http://ns.adobe.com/exif/1.0/", "PixelYDimension");
        		doc.setProperty("http://ns.adobe.com/exif/1.0/", "PixelYDimension", imageHeight);
    		}
        	catch (Exception e)
		    {
    		    Logger.error(e);
	        }
        }

        // Orientation
        if (orientation > 0)
        {
        	try
    		{
        		doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "Orientation");
        		if (orientation != 1)
        		{
            		doc.setProperty("http://ns.adobe.com/tiff/1.0/", "Orientation", orientation);
        		}
    		}
        	catch (Exception e)
		    {
    		    Logger.error(e);
	        }
        }

        // Color Space
        if (colorSpace >= 0)
        {
        	try
    		{
        		doc.deleteProperty("http://ns.adobe.com/exif/1.0/", "ColorSpace");
        		if (colorSpace > 0)
        		    doc.setProperty("http://ns.adobe.com/exif/1.0/", "ColorSpace", colorSpace);
    		}
        	catch (Exception e)
		    {
    		    Logger.error(e);
	        }
        }

        // DPI
        try
        {
            doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "XResolution");
            doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "YResolution");
            doc.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");

            if (resolution.isSet())
            {
            	int value = resolution.getExifDensity();

        	    doc.setProperty("http://ns.adobe.com/tiff/1.0/", "XResolution", value);
        	    doc.setProperty("http://ns.adobe.com/tiff/1.0/", "YResolution", value);
        	    doc.setProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit", resolution.getExifUnit());
            }
		}
		catch (Exception e)
		{
		    Logger.error(e);
		}

        return doc;
    }

    /**
     * Reduces the loaded XMP to its panorama namespace. It gives null unless XMP is loaded, bit
     * 0x1000 is set and the scan sets hasGoogle. Every other namespace met in the scan is then
     * cleared.
     */
    private XMPMeta buildPanoramaOnlyXmp(long options)
    {
        if (xmpDocument == null)
            return null;

        boolean bKeepGoogle = (options & 0x1000L) != 0;

        if (!bKeepGoogle)
            return null;

        XMPMeta doc;
        try
        {
            doc = (XMPMeta)xmpDocument.clone();
        }
        catch (Exception e)
        {
            return null;
        }

        HashMap namespace_map = new HashMap();

        boolean hasGoogle = false;

        try
        {
            Iterator iterator = doc.iterator(null, null, null);
            while (iterator.hasNext())
            {
                XMPPropertyInfo itr = (XMPPropertyInfo)iterator.next();

                String namespace = itr.getNamespace();
                if (namespace == null)
                    continue;

                // hasGoogle is set only when the panorama namespace comes up again after it was
                // already put in the map; a namespace met once is just added.
                if (namespace_map.containsKey(namespace))
                {
                    if (namespace.equals("http://ns.google.com/photos/1.0/panorama/"))
                        hasGoogle = true;
                    continue;
                }

                namespace_map.put(namespace, Boolean.FALSE);
            }
        }
        catch (Exception e)
        {
            Logger.error(e);
            return null;
        }

        if (!hasGoogle)
            return null;

        // Taking it out of the map is what keeps its properties through the clearing loop.
        namespace_map.remove("http://ns.google.com/photos/1.0/panorama/");

        for (String namespace : (Set<String>)namespace_map.keySet())
        {
            ArrayList<String> expath = new ArrayList<String>();

            try
            {
                Iterator iterator = doc.iterator(namespace, null, null);
                while (iterator.hasNext())
                {
                    XMPPropertyInfo itr = (XMPPropertyInfo)iterator.next();

                    String path = itr.getPath();

                    if (path != null)
                        expath.add(path);
                }

                for (String path : expath)
                    doc.deleteProperty(namespace, path);

                expath.clear();
            }
            catch (Exception e)
            {
                Logger.error(e);
                return null;
            }
        }

        return doc;
    }

    /**
     * Sorts tag numbers by directory: IFD0 tags go to ifd0, Exif IFD tags to ifdexif, and tags of
     * unknown directory to both. Tags of any other directory are skipped.
     */
    private void collectIfdTags(List all, ArrayList ifd0, ArrayList ifdexif)
    {
        for (TagInfo tag: (List<TagInfo>)all)
    	{
    		TiffDirectoryType virtual_directory = tag.directoryType;

            if (virtual_directory == TiffDirectoryType.EXIF_DIRECTORY_IFD0)
			    ifd0.add(Integer.valueOf(tag.tag));
            else
            if (virtual_directory == TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD)
			    ifdexif.add(Integer.valueOf(tag.tag));
		    else
            if (virtual_directory == TiffDirectoryType.EXIF_DIRECTORY_UNKNOWN)
		    {
			    ifd0.add(Integer.valueOf(tag.tag));
			    ifdexif.add(Integer.valueOf(tag.tag));
		    }
    	}
    }

    /**
     * Removes each tag number in the list from dir; the list must hold Integer values or the cast
     * fails.
     */
    private static void removeFields(TiffOutputDirectory dir, List tags)
    {
        for (Object tag : tags)
            dir.removeField((Integer)tag);
    }

    /** Removes the fields that hold no value. */
    private static void removeEmptyFields(TiffOutputDirectory dir)
    {
        // A field counts as empty when its value count is zero or less.
        for (TiffOutputField field : dir.getFields())
            if (field.count <= 0)
                dir.removeField(field.tag);
    }

    /**
     * Builds the TIFF/Exif set to write, or null for none. Mode 0 (create, only with is_png)
     * starts empty, and mode 1 (preserve) copies the loaded TIFF. Mode 2 (modify, only with
     * is_png) copies it too, but starts empty and acts as mode 0 when for_dng or when there is no
     * TIFF but there are values. Modes 4 and 5 copy or start empty; any other mode gives null. The
     * result is rebuilt into a new set with detached directories.
     */
    private TiffOutputSet buildOutputMetadata(int mode, boolean is_png, boolean for_dng)
    {
    	TiffOutputSet output_set;

    	if (mode == 0)
    	{
    		if (!is_png)
    			return null;

    		output_set = new TiffOutputSet();
    	}
    	else
    	if (mode == 1)
    	{
            if (tiffMetadata == null)
                return null;

            try
            {
               output_set = tiffMetadata.getOutputSet();
            }
    		catch (ImageWriteException e)
    		{
    			Logger.error(e);
    			return null;
	    	}
    	}
    	else
    	if (mode == 2)
    	{
        	if (!is_png)
    			return null;

            if (tiffMetadata != null)
            {
        	    if (!for_dng)
        		{
            	    try
            	    {
                        output_set = tiffMetadata.getOutputSet();
                    }
            		catch (ImageWriteException e)
            	    {
            			Logger.error(e);
            			return null;
            		}
        		}
        		else
        		{
        			output_set = new TiffOutputSet();
        	    	// Switching mode to 0 makes the steps below treat this as create, so GPS and
        	    	// all fields come from the mapper.
        	    	mode = 0;
        		}
        	}
        	else
            {
            	// Modify with neither TIFF data nor values has nothing to write.
            	if (values.size() <= 0)
        			return null;

            	output_set = new TiffOutputSet();
    	    	mode = 0;
            }
        }
    	else
        if (mode == 4 || mode == 5)
    	{
            if (tiffMetadata != null)
            {
    	    	try
    	    	{
                    output_set = tiffMetadata.getOutputSet();
                }
    	    	catch (ImageWriteException e)
        		{
    	    		Logger.error(e);
    			    return null;
        		}
        	}
        	else
        	{
        		output_set = new TiffOutputSet();
            }
        }
    	else
    	{
    		return null;
    	}

        // getOutputSet can yield null, which means nothing is written.
        if (output_set == null)
		    return null;

        //
    	// Make non-sloppy metadata
    	//

    	TiffOutputSet changed_output_set = new TiffOutputSet(output_set.byteOrder);

    	// The four locals hold, in order, the source set's root, Exif, GPS and interoperability
    	// directories; the new set keeps the source byte order.
    	TiffOutputDirectory exif_directory = output_set.getRootDirectory();
    	TiffOutputDirectory gps_directory = output_set.getExifDirectory();
    	TiffOutputDirectory interop_directory = output_set.getGPSDirectory();
    	TiffOutputDirectory root_directory = output_set.getInteroperabilityDirectory();

        try
        {
            // A missing directory is created; an existing one gets setNextDirectory(null) so it no
            // longer links to the directory after it, and is moved into the new set.
            if (exif_directory == null)
                exif_directory = changed_output_set.addRootDirectory();
            else
            {
                exif_directory.setNextDirectory(null);
                changed_output_set.addDirectory(exif_directory);
            }
        }
        catch (ImageWriteException e)
        {
           Logger.error(e);
        }

    	// Without a root directory nothing can be written.
    	if (exif_directory == null)
    		return null;

        try
        {
        	if (gps_directory == null)
        		gps_directory = changed_output_set.addExifDirectory();
        	else
        	{
        		gps_directory.setNextDirectory(null);
                changed_output_set.addDirectory(gps_directory);
        	}
        }
        catch (ImageWriteException e)
        {
           Logger.error(e);
        }

    	if (gps_directory == null)
    		return null;

        // In modes 0 and 2 the source GPS directory (interop_directory) is not copied; the mapper
        // writes GPS into the new set and is given the source directory.
        if (mode == 0 || mode == 2)
        {
        	xmpMapper.writeGpsIfChanged(changed_output_set, interop_directory, false);
        }
        else
        {
	        if (interop_directory != null)
	        {
	            try
	            {
	            	changed_output_set.addDirectory(interop_directory);
	            }
	    	    catch (ImageWriteException e)
	        	{
	    	        Logger.error(e);
	        	}
	        }
        }

    	// The interoperability directory, when present, is carried over in every mode.
    	if (root_directory != null)
    	{
            try
            {
            	root_directory.setNextDirectory(null);
                changed_output_set.addDirectory(root_directory);
            }
            catch (ImageWriteException e)
            {
               Logger.error(e);
            }
        }

    	// drop DNG-specific tags when modifying
        if (mode == 2)
        {
        	// Modify strips these DNG tags from the root directory; each removal failure is logged
        	// and the rest still run.
        	TagInfo[] dng_tags = new TagInfo[] {
        		DngTagConstants.EXIF_TAG_UNIQUE_CAMERA_MODEL,
        		DngTagConstants.EXIF_TAG_LOCALIZED_CAMERA_MODEL,
        		DngTagConstants.EXIF_TAG_DNG_PRIVATE_DATA,
        		DngTagConstants.EXIF_TAG_MAKER_NOTE_SAFETY,
        		DngTagConstants.EXIF_TAG_ORIGINAL_RAW_FILE_NAME,
        		DngTagConstants.EXIF_TAG_DNG_VERSION,
        		DngTagConstants.EXIF_TAG_DNG_BACKWARD_VERSION,
            };

        	int len = dng_tags.length;
        	for (int i = 0; i < len; i++)
			{
        		TagInfo field = dng_tags[i];

        		try
                {
        		    exif_directory.removeField(field);
        		}
        		catch (Exception e)
        		{
        		    Logger.error(e);
        		}
			}
        }

        //
        // Remove duplication of IPTC and XMP and ICC
        //

        try
		{
        	// save passes XMP, IPTC and ICC as separate blocks, so their tags are dropped from the
        	// root directory here in every mode.
        	exif_directory.removeField(TiffTagConstants.TIFF_TAG_XMP);
		}
		catch (Exception e)
		{
		    Logger.error(e);
		}

        try
		{
        	exif_directory.removeField(ExifTagConstants.EXIF_TAG_IPTC_NAA);
        }
		catch (Exception e)
		{
		    Logger.error(e);
		}

        try
		{
        	exif_directory.removeField(TiffEpTagConstants.EXIF_TAG_INTER_COLOR_PROFILE);
        }
		catch (Exception e)
		{
		    Logger.error(e);
		}

        if (mode == 4 || mode == 5)
        {
        	// Modes 4 and 5 apply only the mapper's changed fields; mode 5 passes true, just as
        	// buildXmpLight keeps DateTime for mode 5.
        	xmpMapper.writeChanged(exif_directory, gps_directory, mode == 5);
        }
        else
       	{
			// Set XY
			if (imageWidth > 0)
			{
				try
				{
		    		// The width goes in the root directory's short-or-long tag and again, as a
		    		// short, in the Exif directory's image-width tag.
		    		TagInfoShortOrLong x_field = TiffTagConstants.TIFF_TAG_IMAGE_WIDTH;
	        		exif_directory.removeField(x_field);
	        		exif_directory.add(x_field, imageWidth);

                    TagInfoShort x_short_field = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH;
	        		gps_directory.removeField(x_short_field);
	        		gps_directory.add(x_short_field, (short)imageWidth);
			    }
		        catch (ImageWriteException e)
		        {
		           Logger.error(e);
		        }
			}

			if (imageHeight > 0)
			{
				try
				{
		    		TagInfoShortOrLong y_field = TiffTagConstants.TIFF_TAG_IMAGE_LENGTH;
	        		exif_directory.removeField(y_field);
	        		exif_directory.add(y_field, imageHeight);

                    TagInfoShort y_short_field = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH;
	        		gps_directory.removeField(y_short_field);
	        		gps_directory.add(y_short_field, (short)imageHeight);
			    }
		        catch (ImageWriteException e)
		        {
		           Logger.error(e);
		        }
			}

			// Set Orientation
			if (orientation > 0)
			{
		        try
				{
		    		TagInfoShort orientation_field = TiffTagConstants.TIFF_TAG_ORIENTATION;
	        		exif_directory.removeField(orientation_field);
	        		// Orientation 1 is removed rather than written, as in the XMP builders.
	        		if (orientation != 1)
	        		    exif_directory.add(orientation_field, (short)orientation);
		        }
		        catch (ImageWriteException e)
		        {
		           Logger.error(e);
		        }
			}

			if (colorSpace >= 0)
			{
			    try
				{
		    		TagInfoShort colorspace_field = COLOR_SPACE;
	        		gps_directory.removeField(colorspace_field);
	        		// The Exif directory holds ColorSpace; 0 only removes it.
	        		if (colorSpace > 0)
	        		    gps_directory.add(colorspace_field, (short)colorSpace);
		        }
		        catch (ImageWriteException e)
		        {
		           Logger.error(e);
		        }
			}

			// DPI
			try
		    {
				TagInfoRational xres_field = TiffTagConstants.TIFF_TAG_XRESOLUTION;
        		exif_directory.removeField(xres_field);

                TagInfoRational yres_field = TiffTagConstants.TIFF_TAG_YRESOLUTION;
                exif_directory.removeField(yres_field);

                TagInfoShort resunit_field = TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT;
                exif_directory.removeField(resunit_field);

                if (resolution.isSet())
                {
                	// One rational, density over 1, is written for both axes; for example 300
                	// becomes 300/1, with the matching Exif unit code.
                	RationalNumber value = new RationalNumber(resolution.getExifDensity(), 1);

                	exif_directory.add(xres_field, value);
                	exif_directory.add(yres_field, value);
                    exif_directory.add(resunit_field, (short)resolution.getExifUnit());
            	}
			}
			catch (ImageWriteException e)
		    {
		        Logger.error(e);
		    }

			try
    	    {
		    	// ifd0 lists tag numbers to strip from the root directory (XMP, ICC, SubIFD, DNG
		    	// private data, maker note); ifdexif starts empty.
		    	ArrayList ifd0 = new ArrayList(), ifdexif = new ArrayList();

    	        ifd0.add(Integer.valueOf(TiffTagConstants.TIFF_TAG_XMP.tag));
    	        ifd0.add(Integer.valueOf(TiffEpTagConstants.EXIF_TAG_INTER_COLOR_PROFILE.tag));
    	        ifd0.add(Integer.valueOf(AdobePageMaker6TagConstants.TIFF_TAG_SUB_IFD.tag));
    	        ifd0.add(Integer.valueOf(DngTagConstants.EXIF_TAG_DNG_PRIVATE_DATA.tag));
    	        ifd0.add(Integer.valueOf(ExifTagConstants.EXIF_TAG_MAKER_NOTE.tag));

	        	// This tests the format found at load. For JPEG only the ifd0 list is removed, and
	        	// ifdexif is still empty, so the Exif directory keeps its fields.
	        	if (format == LBitmapCodec.ImageFormat.JPEG)
	        	{
				    removeFields(exif_directory, ifd0);
				    removeFields(gps_directory, ifdexif);
	        	}
	        	else
	        	{
	        	    // For other formats the GPS version tag number goes into both lists, so fields
	        	    // with that number are removed from both directories.
	        	    ifdexif.add(Integer.valueOf(GpsTagConstants.GPS_TAG_GPS_VERSION_ID.tag));
                    ifd0.add(Integer.valueOf(GpsTagConstants.GPS_TAG_GPS_VERSION_ID.tag));

    			    collectIfdTags(DngTagConstants.ALL_DNG_TAGS, ifd0, ifdexif);

    			    collectIfdTags(TiffEpTagConstants.ALL_TIFF_EP_TAGS, ifd0, ifdexif);

				    removeFields(exif_directory, ifd0);
				    removeFields(gps_directory, ifdexif);

				    // Fields left with no values are also dropped for non-JPEG output.
				    removeEmptyFields(exif_directory);
				    removeEmptyFields(gps_directory);
	        	}
		    }
	        catch (Exception e)
		    {
		        Logger.error(e);
		    }

		    // Create and modify then write all mapper fields into the root and Exif directories.
		    if (mode == 0 || mode == 2)
        	{
        		xmpMapper.writeAll(exif_directory, gps_directory);
        	}
    	}

        return changed_output_set;
    }

    /**
     * Maps a mode name to a code. 'create' gives 0 only when is_png, 'preserve' 1, 'modify' 2 and
     * 'remove' 3. Any other name, including 'create' for a non-PNG target, also gives 3. A null
     * mode throws.
     */
    public static int parseWriteMode(String mode, boolean is_png)
    {
    	if (is_png && mode.equals("create"))
		{
    		return 0;
		}
		else
		if (mode.equals("preserve"))
		{
			return 1;
		}
    	else
    	if (mode.equals("modify"))
    	{
    		return 2;
    	}
    	else
    	if (mode.equals("remove"))
	    {
    		return 3;
	    }

    	return 3;
    }

    /**
     * Reverse of parseWriteMode: 0 gives 'create' only when is_png, and 2 and 3 give 'modify' and
     * 'remove'. Every other code, including 1, 4, 5 and 0 for a non-PNG target, reads as
     * 'preserve'.
     */
    public static String formatWriteMode(int mode, boolean is_png)
    {
		if (is_png && mode == 0)
		{
			return "create";
		}
		else
        if (mode == 2)
        {
        	return "modify";
        }
        else
    	if (mode == 3)
    	{
    		return "remove";
    	}

		return "preserve";
    }

    /**
     * Gives the JPEG, PNG and WebP names, comma-separated inside parentheses.
     */
    public static String supportedFormatsList()
    {
    	String formats = "(" + LBitmapCodec.formatName(LBitmapCodec.ImageFormat.JPEG);

    	formats += "," + LBitmapCodec.formatName(LBitmapCodec.ImageFormat.PNG);

    	formats += "," + LBitmapCodec.formatName(LBitmapCodec.ImageFormat.WEBP);

    	formats += ")";

    	return formats;
    }

    /**
     * Copies DateTimeOriginal to photoshop DateCreated and DateTimeDigitized to xmp CreateDate,
     * each only where the target already exists; returns true if either target existed.
     */
    private boolean writeDateFieldsXmp(XMPMeta doc, ImageMetadata.MetadataField field, String value)
    {
        boolean changed = false;

        if ("DateTimeOriginal".equals(field.getName()))
        	changed |= setXmpIfPresent(doc, "http://ns.adobe.com/photoshop/1.0/", "DateCreated", value);

        if ("DateTimeDigitized".equals(field.getName()))
        	changed |= setXmpIfPresent(doc, "http://ns.adobe.com/xap/1.0/", "CreateDate", value);

        return changed;
    }

    /**
     * Replaces a property only if it exists: it is deleted, then set again when value is
     * non-empty, so an empty or null value removes it. Returns whether it existed; an error is
     * logged and the flag as far as it got is returned.
     */
    private boolean setXmpIfPresent(XMPMeta doc, String namespace, String path, String value)
    {
        boolean flag = false;

        try
        {
        	if (doc.doesPropertyExist(namespace, path))
        	{
        		flag = true;

        		doc.deleteProperty(namespace, path);

        		if (value != null && value.length() > 0)
        			doc.setProperty(namespace, path, value);
        	}
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        return flag;
    }

    /**
     * Trimmed string of a TIFF tag, or an empty string when there is no TIFF data, no such tag, or
     * reading fails.
     */
    private String readStringFromFile(TagInfo tag)
    {
        String value = null;
        if (tiffMetadata != null)
        {
            try
            {
                TiffField field = tiffMetadata.findField(tag, true);
                if (field != null)
                    value = field.getStringValue();
            }
            catch (Exception e)
            {
                Logger.error(e);
            }
        }

        return (value != null) ? value.trim() : "";
    }

	public GpsInfo getGpsInfo()
	{
		return gpsInfo;
	}

	public ColorProfile getIccHolder()
	{
		return iccData;
	}

	public String getIccName(Context context)
	{
		return iccData.describeProfile(context);
	}

	/**
	 * Display form of the loaded IPTC block; ctx is not used.
	 */
	public IptcTags getIptcInfo(Context ctx)
	{
        return MetadataHelper.readIptc(iptcData);
	}

	public String getMake()
	{
		return getTextTag(TiffTagConstants.TIFF_TAG_MAKE, "Make");
	}

	public String getModel()
	{
		return getTextTag(TiffTagConstants.TIFF_TAG_MODEL, "Model");
	}

	/**
	 * The BMFF hint wins when it is zero or more. Otherwise the TIFF orientation tag is parsed
	 * from its description, and the result defaults to 1 when there is no TIFF data, no tag, or
	 * non-numeric text.
	 */
	public int getOrientation()
	{
		if (orientationHint >= 0)
			return orientationHint;

		int orientation = 1;

		if (tiffMetadata != null)
		{
		    try
		    {
			    TiffField field = tiffMetadata.findField(TiffTagConstants.TIFF_TAG_ORIENTATION, true);

			    if (field != null)
			        orientation = Integer.parseInt(field.getValueDescription());
		    }
	        catch (ImageReadException e)
	        {
	            Logger.error(e);
	        }
            catch (NumberFormatException e)
            {
                Logger.error(e);
            }
		}

		return orientation;
	}

	/**
	 * Date in milliseconds with offsets not applied; 0 when no date parses.
	 */
	public long getDateMillis()
	{
		return parseDateMillis(false, null);
	}

    /**
     * Tries DateTimeOriginal, then DateTimeDigitized, then DateTime from the mapper, each with its
     * own offset when keepOffset. offset[0], if given, receives the offset string of the last
     * field tried, whatever keepOffset is. Returns 0 when none parses. Example: a missing original
     * and a parsable digitized date give OffsetTimeDigitized in offset[0].
     */
    public long parseDateMillis(boolean keepOffset, String[] offset)
    {
        Date result = null;
		String tm;

    	// First - original date

        tm = xmpMapper.getValue("OffsetTimeOriginal");
        result = DateTimeParser.parseDate(xmpMapper.getValue("DateTimeOriginal"), keepOffset ? tm : null);

    	// Second - digitized date

        if (result == null)
        {
            tm = xmpMapper.getValue("OffsetTimeDigitized");
            result = DateTimeParser.parseDate(xmpMapper.getValue("DateTimeDigitized"), keepOffset ? tm : null);

            // Last - plain date and time

            if (result == null)
        	{
                tm = xmpMapper.getValue("OffsetTime");
                result = DateTimeParser.parseDate(xmpMapper.getValue("DateTime"), keepOffset ? tm : null);
            }
        }
        // tm here is the offset of the last field tried, which may be null.
        if (offset != null)
            offset[0] = tm;

        if (result != null)
            return result.getTime();

        return 0;
    }

	/**
	 * Returns the value stored by setCustomTag, or null when the key or the whole map is missing.
	 */
	public String getCustomTag(String key)
	{
        if (customTags != null)
        	return (String)customTags.get(key);

        return null;
	}

	/**
	 * Groups XMP properties into sections by the prefix before the first colon of each path. A new
	 * section starts whenever the prefix differs from the previous property's, so a prefix that
	 * comes back later gets a second section. Paths with no colon or a leading colon are skipped.
	 * A value over 4096 characters is cut: 5000 characters become the first 4096 plus '...
	 * (5000)'.
	 */
	public ArrayList getTagSections(Context ctx)
	{
        ArrayList ret = new ArrayList();

		if (xmpDocument != null)
        {
        	IptcTags seg = null;

			try
		    {
		    	Iterator iterator = xmpDocument.iterator(null, null, null);
                while (iterator.hasNext())
                {
                    XMPPropertyInfo itr = (XMPPropertyInfo)iterator.next();

        			String path = itr.getPath();
        			// Properties without a value, such as array or struct nodes, are listed with
        			// an empty string.
        			String value = (itr.getValue() != null) ? itr.getValue() : "";

			        if (path != null)
			        {
    			        int p = path.indexOf((int)':');
    			        if (p > 0)
    				    {
    			        	String section = path.substring(0, p);

    			        	if (seg == null || !seg.title.equals(section))
    			        	{
    			        		seg = new IptcTags(section);
    			        		ret.add(seg);
    			        	}

    			        	if (value.length() > 4096)
    			        		value = value.substring(0, 4096) + "... (" + value.length() + ")";

    			        	seg.add(path.substring(p + 1), value);
    				    }
			        }
		        }
		    }
		    catch (Exception e)
		    {
                Logger.error(e);
	        }
	    }

        return ret;
	}

	public boolean hasIccProfile()
	{
		return iccData.getIccProfile() != null;
	}

	public boolean hasIptc()
	{
		return iptcData != null;
	}

    /**
     * True also when only XMP or IPTC values were loaded, since hasTiff counts the values map.
     */
    public boolean hasAnyMetadata()
    {
        return (hasTiff() || hasIccProfile() || hasXmp() || hasIptc());
    }

	public boolean hasXmp()
	{
		return xmpDocument != null;
	}

	/** Whether the metadata of this file's format can be written (JPEG, PNG and WebP) */
	public boolean isWritable()
	{
		return isSupportedFormat(format);
	}

	/** Whether the image is stored turned or mirrored */
	public boolean needsOrientationFix()
	{
		// Goes through getOrientation, so the BMFF hint counts as well.
		return ExifHelper.isTransformed(getOrientation());
	}

	/** Whether the file holds a GPS directory whose position was blanked out (Android's GPS redaction) */
	public boolean canHaveDng()
	{
		return xmpMapper.isAvailable(tiffMetadata);
	}

	/**
	 * Returns every field to its unloaded state, the overrides included; resetOverrides clears
	 * only the overrides.
	 */
	public void reset()
    {
        format = LBitmapCodec.ImageFormat.UNKNOWN;
        tiffMetadata = null;
    	values.clear();
        density.clear();
        fileDensity.clear();
        outputDensity.clear();
        iccData.reset();
        orientationHint = -1;
        xmpDocument = null;
        iptcData = null;
        gpsInfo = null;
        xmpMapper.reset();

        imageWidth = -1;
        imageHeight = -1;
        orientation = -1;
        colorSpace = -1;
        resolution.clear();

        customTags = null;
    }

	/**
	 * Resets, then reads metadata from the URI through a 1024-byte buffer. Errors and
	 * out-of-memory are logged, not thrown, leaving whatever was read before the failure; the
	 * stream is closed in every case.
	 */
	public void load(Context ctx, Uri uri)
	{
        reset();

        BufferedInputStream bis = null;

        try
        {
        	bis = new BufferedInputStream(UriStreams.openInputStream2(ctx, uri), 1024);

    	    loadMetadata(ctx, uri, bis);
    	}
    	catch (Exception | OutOfMemoryError e)
    	{
    		Logger.error(e);
   	    }
    	finally
    	{
    		if (bis != null)
   			    StreamUtils.closeQuietly(bis);
    	}
	}

    /**
     * Needs the resolution unit and the X resolution, or Y when X is missing. The rational is cut
     * to an int, so 299/2 gives 149. Errors in setFromExifUnit are logged, and the result is
     * whether rs ended up set.
     */
    public boolean applyDensityFromExif(Resolution rs)
    {
        if (tiffMetadata == null)
            return false;

        Short l = firstShortValue(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT);
        if (l == null)
        	return false;

        RationalNumber dl = firstRationalValue(TiffTagConstants.TIFF_TAG_XRESOLUTION);
        if (dl == null)
        {
        	dl = firstRationalValue(TiffTagConstants.TIFF_TAG_YRESOLUTION);
        	if (dl == null)
        		return false;
        }

        try
        {
        	rs.setFromExifUnit(l.shortValue(), dl.intValue());
        }
    	catch (Throwable e)
    	{
    		Logger.error(e);
    	}

        return rs.isSet();
    }

	/**
	 * Reads tiff ResolutionUnit as an integer and XResolution as a float, or YResolution when X is
	 * missing or does not parse. A unit below 1 or a density below 1 fails; other values are
	 * rounded, so '299.6' becomes 300.
	 */
	public boolean readDensityFromXmp(Resolution rs)
	{
		if (xmpDocument == null)
    		return false;

        int rt;
        float rd;

        try
        {
        	XMPProperty value = xmpDocument.getProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");
            if (value == null)
            	return false;

        	try
        	{
                // A unit that is not an integer ends the read with false.
                rt = Integer.parseInt(value.getValue());
            }
        	catch (Exception e)
		    {
                Logger.error(e);
            	return false;
		    }

        	rd = -1.0f;

        	value = xmpDocument.getProperty("http://ns.adobe.com/tiff/1.0/", "XResolution");
        	if (value != null)
            {
            	try
            	{
                    rd = Float.parseFloat(value.getValue());
                }
            	catch (Exception e)
            	{
                    rd = -1.0f;
                }
            }

        	if (rd < 0.0f)
            {
            	value = xmpDocument.getProperty("http://ns.adobe.com/tiff/1.0/", "YResolution");
            	if (value == null)
            		return false;

            	try
            	{
                    rd = Float.parseFloat(value.getValue());
                }
            	catch (Exception e)
            	{
                    return false;
                }
            }
        }
        catch (Exception e)
        {
        	Logger.error(e);
        	return false;
        }

        // Written as !(rd >= 1) so NaN is rejected as well.
        if (!(rd >= 1.0f))
        	return false;

        if (rt < 1)
        	return false;

    	try
    	{
        	rs.setFromExifUnit(rt, Math.round(rd));
        	return rs.isSet();
        }
    	catch (Exception e)
    	{
    		Logger.error(e);
    	}

    	return false;
    }

    /**
     * Clears only the save overrides; loaded metadata stays.
     */
    public void resetOverrides()
    {
        imageWidth = -1;
        imageHeight = -1;
        orientation = -1;
        colorSpace = -1;
        resolution.clear();
    }

    /**
     * saveWithOptions without keep_raw_xmp; returns 0 when nothing needed writing, 1 when dst_file
     * was written, and -1 on error.
     */
    public int save(Context ctx, Uri source, String src_file, String dst_file, int mode, long options, ColorProfile icc, boolean full_icc)
    {
    	return saveWithOptions(ctx, source, src_file, dst_file, mode, options, icc, full_icc, false);
    }

    /**
     * Writes the source (URI when given, else src_file) to dst_file with new metadata; option bit
     * 1 tells the TIFF builder the target is PNG. Preserve keeps the panorama-limited XMP and the
     * loaded IPTC. Create, and modify with TIFF data or values, build full XMP and, with bit
     * 0x2000, IPTC from the mapper (plus the loaded IPTC under 0x4000). Modes 4 and 5 use the
     * light XMP. Other modes keep only panorama XMP with extended splitting disabled.
     */
    public int saveWithOptions(Context ctx, Uri source, String src_file, String dst_file, int mode, long options, ColorProfile icc, boolean full_icc, boolean keep_raw_xmp)
    {
    	Logger.debug(this, "saveExif: mode=" + ((mode == 0) ? "create" : ((mode == 1) ? "preserve" : ((mode == 2) ? "modify" : ((mode == 3) ? "remove" : "unknown")))) + ",options=" + options + ",forceWrite=" + full_icc);

    	// A clear bit 2 means for_dng, which makes modify start from an empty set.
    	TiffOutputSet metadata_output_set = buildOutputMetadata(mode, (options & 1L) != 0, (options & 2L) == 0);

    	byte[] iptc_data = null;
    	XMPMeta xmp_wrapper = null;

    	if (mode == 1)
    	{
    		xmp_wrapper = buildPanoramaXmp(options);
    		iptc_data = MetadataHelper.writeIptcBytes(iptcData);
    	}
        else
        if (mode == 0)
        {
    	    xmp_wrapper = buildXmp(xmpMapper, options);
    	    if ((options & 0x2000L) != 0)
    	    {
            	MarkerReader orig_iptc = null;

            	if ((options & 0x4000L) != 0)
    	    	    orig_iptc = iptcData;

            	iptc_data = MetadataHelper.buildIptcBlock(xmpMapper, orig_iptc);
            }
        }
        else
        if (mode == 2)
        {
        	// Modify with neither TIFF data nor values falls back to the panorama-only XMP,
        	// written without extended splitting.
        	if (hasTiff())
        	{
        		xmp_wrapper = buildXmp(xmpMapper, options);
	    	    if ((options & 0x2000L) != 0)
	    	    {
	            	MarkerReader orig_iptc = null;

	            	if ((options & 0x4000L) != 0)
	    	    	    orig_iptc = iptcData;

	            	iptc_data = MetadataHelper.buildIptcBlock(xmpMapper, orig_iptc);
	            }
	        }
	        else
	        {
	        	xmp_wrapper = buildPanoramaOnlyXmp(options);
	        	keep_raw_xmp = true;
	        }
        }
        else
        if (mode == 4 || mode == 5)
        {
        	xmp_wrapper = buildXmpLight(xmpMapper, mode == 5);
        	iptc_data = MetadataHelper.writeIptcBytes(iptcData);
        }
    	else
	    {
	    	xmp_wrapper = buildPanoramaOnlyXmp(options);
	    	keep_raw_xmp = true;
	    }

    	// With nothing to write it returns 0 before opening the source or creating dst_file.
    	if (!full_icc && metadata_output_set == null && icc == null && xmp_wrapper == null && iptc_data == null && !resolution.isSet())
    	{
    	    Logger.debug(this, "saveExif: no metadata update");
    		return 0;
    	}

        //
        // write metadata
        //

        // open streams
        InputStream is = null;
    	BufferedInputStream bis = null;
    	FileOutputStream fos = null;

    	// open reader
        try
        {
        	// The format is detected again from the stream being written, through a local that
        	// hides the loaded format field.
        	if (source != null)
        		is = UriStreams.openInputStream2(ctx, source);
            else
            	is = UriStreams.openFileInput(src_file);

        	bis = new BufferedInputStream(is, 1024);

    		// get image format
            LBitmapCodec.ImageFormat format = LBitmapCodec.detectFormat(bis);

            if (format == LBitmapCodec.ImageFormat.JPEG)
    		{
                Logger.debug(this, "saveExif: updating metadata");

                fos = new FileOutputStream(dst_file);

        	    byte[][] ba_xmp = new byte[][] { null };
        	    // JPEG alone gets its XMP split into main and extended parts, and keep_raw_xmp
        	    // turns the split off.
        	    Pair extended_xmp = splitExtendedXmp(xmp_wrapper, ba_xmp, keep_raw_xmp);

                new JpegMetadataWriter().writeMetadata(bis, fos, serializeExif(metadata_output_set), ba_xmp[0], extended_xmp, iptc_data, icc, resolution);
    		}
            else
    	    if (format == LBitmapCodec.ImageFormat.PNG)
            {
                // PNG is rewritten only when something changes; a resolution override alone is
                // enough.
                if (metadata_output_set != null || icc != null || xmp_wrapper != null || full_icc || resolution.isSet())
                {
                    Logger.debug(this, "saveExif: updating metadata");

                    fos = new FileOutputStream(dst_file);

                    new PngMetadataCopier().writeMetadata(bis, fos, serializeExif(metadata_output_set), extractExtendedXmp(xmp_wrapper), icc, resolution);
                }
                else
                {
                    return 0;
                }
            }
            else
            if (format == LBitmapCodec.ImageFormat.WEBP)
            {
                // The WebP writer takes no resolution, so a resolution override alone does not
                // cause a write.
                if (metadata_output_set != null || icc != null || xmp_wrapper != null || full_icc)
                {
                    Logger.debug(this, "saveExif: updating metadata");

                    fos = new FileOutputStream(dst_file);

                    new WebpMetadataWriter().write(bis, fos, serializeExif(metadata_output_set), extractExtendedXmp(xmp_wrapper), icc);
                }
                else
                {
                    return 0;
                }
            }
    		else
    		{
    			// Any other detected format is logged and gives -1.
    			throw new IOException("Non-writable format");
    		}

            // Closed inside the try so that a failing final write gives -1; the later quiet close
            // then has nothing left to do.
            fos.close();
    	}
    	catch (Exception | OutOfMemoryError e)
    	{
    		Logger.error(e);
            return -1;
   	    }
    	finally
    	{
			// Closing the buffered stream also closes the source; the raw stream is closed
			// directly only when the buffer was never made.
			if (bis == null && is != null)
				StreamUtils.closeQuietly(is);

			if (bis != null)
				StreamUtils.closeQuietly(bis);

			if (fos != null)
				StreamUtils.closeQuietly(fos);
		}

        return 1;
    }

    /**
     * True when a TIFF block was parsed or any IPTC or XMP value was stored.
     */
    public boolean hasTiff()
    {
        return (tiffMetadata != null || values.size() > 0);
    }

    public String getArtist()
    {
    	return getTextTag(TiffTagConstants.TIFF_TAG_ARTIST, "Artist");
    }

    public String getUserComment()
    {
    	return getTextTag(ExifTagConstants.EXIF_TAG_USER_COMMENT, "UserComment");
    }

    public void setColorSpace(int space)
    {
        colorSpace = space;
    }

    public String getCopyright()
    {
    	return getTextTag(TiffTagConstants.TIFF_TAG_COPYRIGHT, "Copyright");
    }

    /**
     * Sets only the output density; density and fileDensity keep their loaded values.
     */
    public void setIptcDensity(Resolution dpi)
    {
        outputDensity.copyFrom(dpi);
    }

    public Resolution getOutputDensity()
    {
        return outputDensity;
    }

    public void setResolution(Resolution res)
    {
        resolution.copyFrom(res);
    }

    public Resolution getDensity()
    {
        return density;
    }

    /**
     * Replaces the chosen and file densities; the output density follows res.
     */
    public void setDensities(Resolution res, Resolution fres)
    {
        density.copyFrom(res);
        outputDensity.copyFrom(res);
        fileDensity.copyFrom(fres);
    }

    public String getImageDescription()
    {
    	return getTextTag(TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION, "ImageDescription");
    }

    /**
     * Overrides for save: a width, height or orientation of zero or less keeps the source value,
     * and orientation 1 removes the orientation tag.
     */
    public void setDimensions(int w, int h, int o)
    {
        imageWidth = w;
        imageHeight = h;
        orientation = o;
    }

    public void setCustomTag(String n, String v)
    {
    	if (customTags == null)
    		customTags = new HashMap();

        customTags.put(n, v);
    }

	public ImageMetadata getXmpMapper()
	{
		return xmpMapper;
	}

	/**
	 * One display section per TIFF directory, titled with the upper-cased directory description. A
	 * failure inside a directory is logged and keeps the entries added so far.
	 */
	public ArrayList getTagSections2(Context ctx)
	{
        ArrayList ret = new ArrayList();

       	if (tiffMetadata != null)
       	{
    		for (TiffImageMetadata.Directory dir: (List<TiffImageMetadata.Directory>)tiffMetadata.getDirectories())
    		{
    			String id = TiffDirectory.description(dir.type).toUpperCase(Locale.US);

    			IptcTags segment = new IptcTags(id);
    			ret.add(segment);

    			try
    			{
			        for (TiffField field: (List<TiffField>)dir.getAllFields())
			        {
			        	addTiffEntry(segment, field);
			        }
    		    }
        		catch (Exception e)
        		{
        		    Logger.error(e);
        		}
        	}
    	}

       	return ret;
	}

    /**
     * Builds the values behind the addExifLabels placeholders, keyed without braces, and leaves
     * out empty strings. Date parts use the default time zone and US names, so a Tuesday in March
     * gives mmm 'Mar' and eee 'Tue'. Camera values are read only when TIFF data was parsed.
     */
    public HashMap toMap()
    {
    	HashMap map = new HashMap();

        String str = getMake();
        if (!str.isEmpty())
        	map.put("exif:make", str);

        str = getModel();
        if (!str.isEmpty())
        	map.put("exif:model", str);

        str = getArtist();
        if (!str.isEmpty())
        	map.put("exif:author", str);

        str = getCopyright();
        if (!str.isEmpty())
        	map.put("exif:copyright", str);

        str = getImageDescription();
        if (!str.isEmpty())
        	map.put("exif:description", str);

        str = getUserComment();
        if (!str.isEmpty())
        	map.put("exif:comment", str);

        // Only positive timestamps add date keys, so a file with no parsable date gets none.
        long ts = getDateMillis();
        if (ts > 0)
        {
	        Date date = new Date(ts);

    	    map.put("exif:date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));

	        map.put("exif:time", new SimpleDateFormat("HHmmss", Locale.US).format(date));

	        map.put("exif:yyyy", new SimpleDateFormat("yyyy", Locale.US).format(date));
	        map.put("exif:mm", new SimpleDateFormat("MM", Locale.US).format(date));
	        map.put("exif:mmm", new SimpleDateFormat("MMM", Locale.US).format(date));
	        map.put("exif:mmmm", new SimpleDateFormat("MMMM", Locale.US).format(date));
	        map.put("exif:dd", new SimpleDateFormat("dd", Locale.US).format(date));
	        map.put("exif:eee", new SimpleDateFormat("EEE", Locale.US).format(date));
	        map.put("exif:eeee", new SimpleDateFormat("EEEE", Locale.US).format(date));
	        map.put("exif:hh", new SimpleDateFormat("HH", Locale.US).format(date));
	        map.put("exif:h12", new SimpleDateFormat("h", Locale.US).format(date));
	        map.put("exif:mi", new SimpleDateFormat("mm", Locale.US).format(date));
	        map.put("exif:ss", new SimpleDateFormat("ss", Locale.US).format(date));

	        map.put("exif:ap", new SimpleDateFormat("a", Locale.US).format(date));
        }

        if (gpsInfo != null)
        {
	        map.put("exif:gps", gpsInfo.toDmsString());
        }

        if (tiffMetadata != null)
        {
	        // FNumber is shown as is. Otherwise the APEX aperture value, or the max aperture
	        // value, converts as F = 2^(v/2): v = 4 gives F4, and v = 5 gives 5.65685, shown as
	        // F5.657.
	        RationalNumber value = firstRationalValue(ExifTagConstants.EXIF_TAG_FNUMBER);
	        if (value != null)
            {
			    try
			    {
            	    map.put("exif:f", "F" + value.toDisplayString());
		        }
		    	catch (Exception e)
		    	{
		            Logger.error(e);
		    	}
            }
	        else
            {
	        	value = firstRationalValue(ExifTagConstants.EXIF_TAG_APERTURE_VALUE);
        	    if (value == null)
        	    	value = firstRationalValue(ExifTagConstants.EXIF_TAG_MAX_APERTURE_VALUE);
        	    if (value != null)
        	    {
	    		    try
	    		    {
                        double aperture = Math.exp(value.doubleValue() * Math.log(2.0) * 0.5);

				        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
	            	    formatter.setMaximumFractionDigits(3);

	            	    str = "F" + formatter.format(aperture);
            	    	map.put("exif:f", str);
		    	    }
		    	    catch (Exception e)
		    	    {
		                Logger.error(e);
		    	    }
        	    }
	    	}

    	    value = firstRationalValue(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME);
    	    if (value != null)
    	    {
    		    // Exposure time is shown as the raw fraction without reducing it, so 10/2500 stays
    		    // '10/2500 s'.
    		    str = value.numerator + "/" + value.divisor + " s";
                map.put("exif:s", str);
    	    }
            else
            {
            	// Otherwise the APEX shutter value converts as 1/2^v: v = 7 gives 0.0078125, shown
            	// as '0.008 s' with at most three decimals.
            	value = firstSignedRational(ExifTagConstants.EXIF_TAG_SHUTTER_SPEED_VALUE);
            	if (value != null)
    		    {
            		try
            		{
            		    double exposure = 1.0 / Math.exp(value.doubleValue() * Math.log(2.0));
			            NumberFormat formatter = NumberFormat.getInstance(Locale.US);
            	        formatter.setMaximumFractionDigits(3);
            	        str = formatter.format(exposure) + " s";
            	        map.put("exif:s", str);
            	    }
		    	    catch (Exception e)
		    	    {
		                Logger.error(e);
		    	    }
            	}
            }

        	// ISO is the first short value of the ISO tag, prefixed with 'ISO '.
        	Short shv = firstShortValue(ExifTagConstants.EXIF_TAG_ISO);
        	if (shv != null)
    	    {
        		map.put("exif:iso", "ISO " + shv.toString());
    	    }

	        value = firstRationalValue(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH);
    	    if (value != null)
	        {
        	    try
			    {
                    map.put("exif:fl", value.toDisplayString() + " mm");
		        }
		        catch (Exception e)
		        {
		            Logger.error(e);
		        }
	        }

		    // Exposure compensation keeps its sign through the display string, with ' EV'
		    // appended.
		    value = firstSignedRational(ExifTagConstants.EXIF_TAG_EXPOSURE_COMPENSATION);
    	    if (value != null)
	        {
        	    try
		        {
                    map.put("exif:ev", value.toDisplayString() + " EV");
		        }
		        catch (Exception e)
		        {
		            Logger.error(e);
		       	}
	        }
        }

        return map;
    }

    public LBitmapCodec.ImageFormat getFormat()
	{
		return format;
	}

	public Resolution getFileDensity()
    {
		return fileDensity;
    }
}
