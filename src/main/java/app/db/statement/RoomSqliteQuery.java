package app.db.statement;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import l0.i_2;
import l0.j_2;

/**
 * Pooled query whose arguments are bound at 1-based indices from 1 to argCount.
 */
public class RoomSqliteQuery implements j_2, i_2  {
    // argument type codes kept in types[]
    private static final int NULL = 1;
    private static final int LONG = 2;
    private static final int DOUBLE = 3;
    private static final int STRING = 4;
    private static final int BLOB = 5;

    /**
     * Keyed by capacity, so releasing two queries of equal capacity keeps only the later one.
     */
    static final TreeMap<Integer, RoomSqliteQuery> queryPool = new TreeMap<>();

    private volatile String sql;
    final long[] longArgs;
    final double[] doubleArgs;
    final String[] stringArgs;
    final byte[][] blobArgs;
    private final int[] types;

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

    public static RoomSqliteQuery acquire(String query, int argumentCount) {
        synchronized (queryPool) {
            // Takes the smallest pooled query that fits: with capacities 2 and 8 pooled, a request
            // for 3 gets the 8.
            Map.Entry<Integer, RoomSqliteQuery> entry = queryPool.ceilingEntry(argumentCount);
            if (entry != null) {
                // Removed from the pool so two callers never share one instance.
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
     * Only trims above 15 entries, then drops the largest capacities down to 10: with 16 pooled,
     * the 6 largest go.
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
    public void i(i_2 statement) {
        // Each argument is replayed by the type last recorded for its index.
        for (int index = 1; index <= argCount; index++) {
            switch (types[index]) {
                case NULL:
                    statement.E0(index);
                    break;
                case LONG:
                    ru.zenrenix.taxophone.R(index, longArgs[index]);
                    break;
                case STRING:
                    statement.s(index, stringArgs[index]);
                    break;
                case DOUBLE:
                    statement.H(index, doubleArgs[index]);
                    break;
                case BLOB:
                    statement.Z(index, blobArgs[index]);
                    break;
            }
        }
    }

    /**
     * Returning to the pool goes through release(), not close().
     */
    @Override
    public void close() {
        // ignore
    }


    @Override
    public void s(int index, String value) {
        types[index] = STRING;
        stringArgs[index] = value;
    }

    @Override
    public void Z(int index, byte[] value) {
        types[index] = BLOB;
        blobArgs[index] = value;
    }


    @Override
    public void H(int index, double value) {
        types[index] = DOUBLE;
        doubleArgs[index] = value;
    }

    @Override
    public void R(int index, long value) {
        types[index] = LONG;
        longArgs[index] = value;
    }

    @Override
    public void E0(int index) {
        types[index] = NULL;
    }

    @Override
    public String b() {
        return sql;
    }


    void init(String query, int size) {
        sql = query;
        argCount = size;
    }

    /**
     * Callers must stop using this query after release, since the next acquire may hand it out
     * again.
     */
    public void release() {
        synchronized (queryPool) {
            queryPool.put(capacity, this);
            trimPool();
        }
    }


}
