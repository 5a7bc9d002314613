/*
 * Holds a SQL string plus typed arguments in parallel 1-based arrays and replays them onto a
 * statement in bindTo, so a query can be filled first and bound later. Instances come from a
 * static pool keyed by capacity. acquire takes the smallest pooled instance that fits or creates a
 * new one, and release puts it back and trims the pool. The arrays are sized once at construction,
 * so the capacity fixes the highest index that may be bound.
 */
package app.db.statement;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class RoomSqliteQuery implements SupportSQLiteQuery, SupportSQLiteProgram  {
    // argument type codes kept in types[]
    private static final int NULL = 1;
    private static final int LONG = 2;
    private static final int DOUBLE = 3;
    private static final int STRING = 4;
    private static final int BLOB = 5;

    /**
     * Maps a capacity to one idle instance, so a second release with the same capacity replaces
     * the earlier entry; all access is inside blocks synchronized on this map.
     */
    static final TreeMap<Integer, RoomSqliteQuery> queryPool = new TreeMap<>();

    private volatile String sql;
    final long[] longArgs;
    final double[] doubleArgs;
    final String[] stringArgs;
    final byte[][] blobArgs;
    private final int[] types;

    /**
     * Number of bindable slots, fixed at construction; argCount can be smaller when a larger
     * pooled instance is reused.
     */
    final int capacity;
    int argCount;

    private RoomSqliteQuery(int capacity) {
        this.capacity = capacity;
        // because it is 1 based
        int limit = capacity + 1;
        types = new int[limit];
        longArgs = new long[limit];
        doubleArgs = new double[limit];
        stringArgs = new String[limit];
        blobArgs = new byte[limit][];
    }

    /**
     * ceilingEntry picks the smallest capacity not below argumentCount. With capacities 2 and 5
     * pooled, a request for 3 takes the capacity-5 instance, removes it from the pool and sets
     * argCount to 3. If nothing fits, a new instance with exactly argumentCount slots is built
     * outside the lock.
     */
    public static RoomSqliteQuery acquire(String query, int argumentCount) {
        synchronized (queryPool) {
            Map.Entry<Integer, RoomSqliteQuery> entry = queryPool.ceilingEntry(argumentCount);
            if (entry != null) {
                queryPool.remove(entry.getKey());
                final RoomSqliteQuery sqliteQuery = entry.getValue();
                sqliteQuery.init(query, argumentCount);
                return sqliteQuery;
            }
        }
        RoomSqliteQuery query1 = new RoomSqliteQuery(argumentCount);
        query1.init(query, argumentCount);
        return query1;
    }

    /**
     * Does nothing until the pool holds more than 15 entries, then removes the largest capacities
     * until 10 remain; with 16 entries, 6 are removed from the top of the descending key order.
     */
    private static void trimPool() {
        if (queryPool.size() > 15) {
            int toBeRemoved = queryPool.size() - 10;
            Iterator<Integer> iterator = queryPool.descendingKeySet().iterator();
            while (toBeRemoved-- > 0) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        // Only indexes 1 through argCount are bound, so extra slots in a larger reused instance
        // are ignored. A type code outside the five cases, such as the 0 of a slot never bound or
        // cleared, binds nothing.
        for (int index = 1; index <= argCount; index++) {
            switch (types[index]) {
                case NULL:
                    statement.bindNull(index);
                    break;
                case LONG:
                    statement.bindLong(index, longArgs[index]);
                    break;
                case STRING:
                    statement.bindString(index, stringArgs[index]);
                    break;
                case DOUBLE:
                    statement.bindDouble(index, doubleArgs[index]);
                    break;
                case BLOB:
                    statement.bindBlob(index, blobArgs[index]);
                    break;
            }
        }
    }

    /**
     * Nothing is freed here; an instance goes back to the pool only through release.
     */
    @Override
    public void close() {
        // ignore
    }


    @Override
    public void bindString(int index, String value) {
        types[index] = STRING;
        stringArgs[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        types[index] = BLOB;
        blobArgs[index] = value;
    }


    @Override
    public void bindDouble(int index, double value) {
        types[index] = DOUBLE;
        doubleArgs[index] = value;
    }

    @Override
    public void bindLong(int index, long value) {
        types[index] = LONG;
        longArgs[index] = value;
    }

    @Override
    public void bindNull(int index) {
        types[index] = NULL;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public int getArgCount() {
        return argCount;
    }

    /**
     * Sets every slot's type to NULL and drops string and blob references. Long and double values
     * stay in place, but bindTo reads them only under their own type codes.
     */
    @Override
    public void clearBindings() {
        Arrays.fill(types, NULL);
        Arrays.fill(stringArgs, null);
        Arrays.fill(blobArgs, null);
    }


    /**
     * Sets only the SQL and argument count; bindings from earlier use remain until clearBindings
     * or new bind calls overwrite them.
     */
    void init(String query, int size) {
        sql = query;
        argCount = size;
    }

    /**
     * After release the caller must stop using this instance, because the next acquire can hand it
     * out with different SQL.
     */
    public void release() {
        synchronized (queryPool) {
            queryPool.put(capacity, this);
            trimPool();
        }
    }


}
