/*
 * Lends one cached compiled statement to a single user at a time, guarded by an atomic flag, and
 * compiles a separate statement for any caller that asks while it is taken. The SQL comes from the
 * subclass's createQuery, and every acquire must be paired with a release.
 */
package app.db.statement;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SharedSQLiteStatement {
    private final RoomDatabase database;
    private final AtomicBoolean lock = new AtomicBoolean(false);
    private volatile SupportSQLiteStatement statement;

    public SharedSQLiteStatement(RoomDatabase database) {
        this.database = database;
    }


    private SupportSQLiteStatement createNewStatement() {
        final String query = createQuery();
        return database.compileStatement(query);
    }

    /**
     * The cached statement is compiled lazily on first use; only the caller that won the flag
     * reaches this branch, so the null check and assignment cannot race.
     */
    private SupportSQLiteStatement getStatement(boolean canUseCached) {
        final SupportSQLiteStatement stmt;
        if (canUseCached) {
            if (statement == null) {
                statement = createNewStatement();
            }
            stmt = statement;
        } else {
            stmt = createNewStatement();
        }
        return stmt;
    }

    /**
     * Example: while thread A holds the cached statement, thread B's compareAndSet fails and B
     * gets a freshly compiled statement. The database's main-thread check runs before either.
     */
    public SupportSQLiteStatement acquire() {
        assertNotMainThread();
        return getStatement(lock.compareAndSet(false, true));
    }

    /**
     * Only handing back the cached statement clears the flag; a separately compiled statement is
     * just dropped here, not closed.
     */
    public void release(SupportSQLiteStatement statement) {
        if (statement == this.statement) {
            lock.set(false);
        }
    }

    protected void assertNotMainThread() {
        database.assertNotMainThread();
    }
    protected abstract String createQuery();
}
