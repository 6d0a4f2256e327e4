/*
 * A fake documents provider for tests, backed by real files under the cache folder. A test calls
 * install to register it and get the folder. It then calls pick to answer the activity's
 * folder-picker request with the tree URI. After that, resolver calls reach query, getType, call
 * and openFile. Each of these turns the URI into a document ID with documentId, then into a file
 * with file(). Document IDs are slash paths that start with "root", so the only state shared
 * between calls is the folder contents on disk.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * A folder picked in the system folder picker: serves the files of cache/picked as the documents
 * tree content://test.tree/tree/root, as a documents provider does (query, create, open).
 * Robolectric's content resolver calls the provider's query in the form DocumentsProvider makes
 * final, so this speaks the documents contract from a plain provider.
 */
public class TreeDocuments extends ContentProvider {
    /**
     * The root document ID is "root", which file() maps to cacheDir/picked.
     */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri("test.tree", "root");

    /** Registers the provider and returns the empty folder it serves. */
    static File install() {
        Robolectric.setupContentProvider(TreeDocuments.class, "test.tree");
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        // The result of mkdirs is ignored, so install also works when the folder is left over from
        // an earlier test in the same run.
        folder.mkdirs();
        return folder;
    }

    /** Answers the folder picker the activity opened, as the host does, with the tree. */
    static void pick(Activity activity) {
        // This takes the activity's pending start-for-result request. The same intent is handed
        // back to receiveResult so the result matches that request's code.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // Read and write grants are added, as a picker would add them, so the activity can keep
        // using the tree.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    private File file(String documentId) {
        // Only a leading "root" is rewritten: "root/a.png" becomes cacheDir/picked/a.png, and
        // "root" alone becomes the folder itself.
        return new File(getContext().getCacheDir(), documentId.replaceFirst("^root", "picked"));
    }

    private static String documentId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // getPathSegments decodes each segment. For .../tree/root/document/root%2Fa.png/children
        // the segments are [tree, root, document, root/a.png, children]. Here at is 2, so the ID
        // is "root/a.png". A bare tree URI has no "document" segment and falls back to segment 1,
        // which is "root".
        int at = segments.indexOf("document");
        return segments.get(at >= 0 ? at + 1 : 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // A null projection gets these six columns, and MatrixCursor keeps whatever order the
        // columns are given in.
        String[] columns = projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
        MatrixCursor cursor = new MatrixCursor(columns);
        String id = documentId(uri);
        String[] ids = {id};
        // A children query lists the folder's names and prefixes each with the parent ID, so the
        // rows carry full IDs such as "root/a.png". Any other URI yields one row for the document
        // itself.
        if ("children".equals(uri.getLastPathSegment())) {
            ids = file(id).list();
            for (int i = 0; i < ids.length; i++) {
                ids[i] = id + "/" + ids[i];
            }
        }
        for (String child : ids) {
            File file = file(child);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case Document.COLUMN_DOCUMENT_ID: row[i] = child; break;
                    case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                    case Document.COLUMN_MIME_TYPE: row[i] = getType(uri); break;
                    // Every row reports write and create support, whatever kind of file it is.
                    case Document.COLUMN_FLAGS: row[i] = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE; break;
                    case Document.COLUMN_SIZE: row[i] = file.length(); break;
                    case Document.COLUMN_LAST_MODIFIED: row[i] = file.lastModified(); break;
                    // A column not named in the switch stays in the row as null, so unknown
                    // projections still line up.
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = file(documentId(uri));
        // A directory reports the directory MIME type. A file gets "image/" plus the text after
        // its last dot: "a.png" gives "image/png", and a name without a dot gives "image/" plus
        // the whole name.
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "image/" + file.getName().replaceFirst(".*\\.", "");
    }

    /** Creates the document under a free name, "a (1).png" beside "a.png", as the platform does. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The method name and arg are not read: every call creates a document from the parent URI
        // and display name in extras.
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        String id = documentId(parent) + "/" + name;
        // Each retry derives the name from the original, not from the previous try. If "a.png"
        // exists, n=1 gives "a (1).png"; if that exists too, n=2 gives "a (2).png". A name without
        // an extension, such as "a", becomes "a (1)".
        for (int n = 1; file(id).exists(); n++) {
            id = documentId(parent) + "/" + name.replaceFirst("(\\.[^.]*)?$", " (" + n + ")$1");
        }
        try {
            file(id).createNewFile();
        } catch (IOException e) {
            // call cannot throw checked exceptions, so the IOException is wrapped unchecked.
            throw new RuntimeException(e);
        }
        Bundle out = new Bundle();
        // The new document URI is built under the parent's tree, so later calls resolve it through
        // documentId again.
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns mode strings such as "r", "w" or "rw" into open flags, and the file is
        // opened directly.
        return ParcelFileDescriptor.open(file(documentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
