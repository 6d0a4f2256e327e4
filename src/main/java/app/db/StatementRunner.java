package app.db;

import androidx.room.h_2;

import sqlite.SqlStatement;

public abstract class StatementRunner extends SharedStatement {
    public StatementRunner(h_2 database) {
        super(database);
    }

    protected abstract void bind(SqlStatement statement, Object value);

    /**
     * Binds and runs one statement from the shared pool; the finally block returns it to the pool
     * even when bind or execute throws.
     */
    public final void execute(Object value) {
        SqlStatement statement = acquire();
        try {
            bind(statement, value);
            statement.execute();
        } finally {
            release(statement);
        }
    }
}
