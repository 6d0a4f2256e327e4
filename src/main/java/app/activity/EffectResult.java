package app.activity;

/**
 * One batch item on its way through a BatchTask: the source, where the output goes, the sizes
 * the task sees and the status the progress log shows.
 */
public class EffectResult {
    /**
     * A null entry.uri means the source is handled by entry.path: ColorTask renames such files on
     * disk.
     */
    public FileEntry entry;
    /** Final file beside the others; null when the output goes through a document tree. */
    public String outputPath;
    /** Where processItem writes the image before metadata is copied and it is moved. */
    public String tempPath;
    public String displayName;
    public String fileName;
    public OutputSettings settings;
    public long dateMillis;
    /** Time-zone offset of the capture date, as read by ExifManager.parseDateMillis. */
    public String dateText;
    public long modifiedMillis;
    /** Size of the bitmap handed to processBitmap. */
    public int width;
    public int height;
    /** Size of the written image, for the metadata. */
    public int targetWidth;
    public int targetHeight;
    public int percent;
    public String status;
    public String statusDetail;
    public boolean success;
    /** Marks a message-only result that ends the run without items. */
    public boolean finished;
    public boolean cachedUri;
}
