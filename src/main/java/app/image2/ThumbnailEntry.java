package app.image2;

/**
 * A row of the THUMBNAIL table: the encoded thumbnail of one URI, with the times and the file size
 * it was made from.
 */
public class ThumbnailEntry {
    public long id;
    public String uri;
    public byte[] data;
    public long size;
    public long checkedTime;
    public long modifiedTime;
    public long fileSize;

    /**
     * All fields stay zero or null until they are filled, e.g. from a table row.
     */
    public ThumbnailEntry() {
    }

    /**
     * id is not set here and stays 0.
     */
    public ThumbnailEntry(String uri, byte[] data, long size, long checkedTime, long modifiedTime, long fileSize) {
        this.uri = uri;
        this.data = data;
        this.size = size;
        this.checkedTime = checkedTime;
        this.modifiedTime = modifiedTime;
        this.fileSize = fileSize;
    }
}
