// Stand-in for Room's SharedSQLiteStatement (androidx.room:room-runtime), which the build doesn't
// take in: there is no Room database to compile a statement on, so acquire() refuses.
package androidx.room;

import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class SharedSQLiteStatement {
    public SharedSQLiteStatement(RoomDatabase database) {
    }

    public SupportSQLiteStatement acquire() {
        throw new UnsupportedOperationException();
    }

    /**
     * Does nothing, whereas Room marks the shared statement free for reuse here.
     */
    public void release(SupportSQLiteStatement statement) {
    }
}
