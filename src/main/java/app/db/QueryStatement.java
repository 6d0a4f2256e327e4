/*
 * Reusable query object that records bound arguments by 1-based index and replays them onto a real
 * program in bindTo. Statements are taken from and returned to a static pool keyed by capacity:
 * callers acquire one, bind its arguments, use it as a query, then release it. After release it
 * must not be used, because another caller can acquire it.
 */
package app.db;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public class QueryStatement implements SupportSQLiteQuery, SupportSQLiteProgram {
    final String[] stringArgs;
    final long[] longArgs;
    final double[] doubleArgs;
    final byte[][] blobArgs;
    int argCount;
    final int capacity;
    private final int[] bindTypes;
    private volatile String sql;

    private QueryStatement(int capacity) {
        this.capacity = capacity;
        // One extra slot because bind indexes start at 1; index 0 is never used.
        int n = capacity + 1;
        bindTypes = new int[n];
        longArgs = new long[n];
        doubleArgs = new double[n];
        stringArgs = new String[n];
        blobArgs = new byte[n][];
    }

    public static QueryStatement acquire(String sql, int argCount) {
        TreeMap pool = QueryStatement.pool;
        synchronized (pool) {
            // Reuse the smallest pooled statement that can hold argCount arguments
            Map.Entry entry = pool.ceilingEntry(argCount);
            if (entry != null) {
                // For example, with capacities 2, 5 and 8 pooled, an argCount of 3 takes the 5 and
                // removes it from the pool, so no two callers hold the same statement.
                pool.remove(entry.getKey());
                QueryStatement statement = (QueryStatement) entry.getValue();
                statement.init(sql, argCount);
                return statement;
            }
        }
        // Created outside the lock, with a capacity of exactly argCount.
        QueryStatement statement = new QueryStatement(argCount);
        statement.init(sql, argCount);
        return statement;
    }

    static final TreeMap pool = new TreeMap();

    // Once the pool holds more than 15 statements, drop the largest ones down to 10
    private static void trimPool() {
        TreeMap pool = QueryStatement.pool;
        if (pool.size() <= 15) {
            return;
        }
        // For example, at 16 entries the excess is 6, and iterating the keys in descending order
        // removes the six largest capacities.
        int excess = pool.size() - 10;
        Iterator it = pool.descendingKeySet().iterator();
        int removed = 0;
        while (removed++ < excess) {
            it.next();
            it.remove();
        }
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        int i = 1;
        int n = argCount;
        while (i <= n) {
            // Type 0 marks an index that was never bound and matches no case, so that index is
            // skipped.
            int type = bindTypes[i];
            switch (type) {
                case 1:
                    statement.bindNull(i);
                    break;
                case 2:
                    statement.bindLong(i, longArgs[i]);
                    break;
                case 3:
                    statement.bindDouble(i, doubleArgs[i]);
                    break;
                case 4:
                    statement.bindString(i, stringArgs[i]);
                    break;
                case 5:
                    statement.bindBlob(i, blobArgs[i]);
                    break;
            }
            i++;
        }
    }

    @Override
    public void close() {
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public int getArgCount() {
        return argCount;
    }

    // Every index goes back to 0 (never bound), so bindTo replays nothing until bound again.
    @Override
    public void clearBindings() {
        Arrays.fill(bindTypes, 0);
        Arrays.fill(stringArgs, null);
        Arrays.fill(blobArgs, null);
    }

    /**
     * Resets only sql and argCount; bindings left by an earlier user stay until they are
     * overwritten or cleared.
     */
    void init(String sql, int argCount) {
        this.sql = sql;
        this.argCount = argCount;
    }

    public void release() {
        TreeMap pool = QueryStatement.pool;
        synchronized (pool) {
            // Replaces any pooled statement of the same capacity, and trimming runs under the same
            // lock.
            pool.put(capacity, this);
            trimPool();
        }
    }

    @Override
    public void bindNull(int index) {
        // Each bind records the type code that bindTo replays; the index must lie in 1..capacity
        // or the array access throws.
        bindTypes[index] = 1;
    }

    @Override
    public void bindLong(int index, long value) {
        bindTypes[index] = 2;
        longArgs[index] = value;
    }

    @Override
    public void bindDouble(int index, double value) {
        bindTypes[index] = 3;
        doubleArgs[index] = value;
    }

    @Override
    public void bindString(int index, String value) {
        bindTypes[index] = 4;
        stringArgs[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        bindTypes[index] = 5;
        blobArgs[index] = value;
    }
}
