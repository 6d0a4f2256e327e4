// Stand-in for Room's RoomDatabase (androidx.room:room-runtime), which the build doesn't take in:
// app.db.StatementRunner only hands it to its base class.
package androidx.room;

/**
 * Empty, unlike Room's RoomDatabase, which opens and manages a database.
 */
public abstract class RoomDatabase {
}
