/*
 * Runs a Room shared statement for one value: it acquires the statement, lets the subclass bind
 * the value, executes it, and releases it in finally so the statement is returned even when
 * binding or execution throws.
 */
package app.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class StatementRunner extends SharedSQLiteStatement {
    public StatementRunner(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SupportSQLiteStatement statement, Object value);

    public final void execute(Object value) {
        SupportSQLiteStatement statement = acquire();
        try {
            bind(statement, value);
            statement.execute();
        } finally {
            release(statement);
        }
    }
}
