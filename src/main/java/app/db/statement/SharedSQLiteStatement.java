package app.db.statement;

import androidx.room.g0_2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shares one cached statement across calls; callers that find it in use get a fresh, uncached one.
 */
public abstract class SharedSQLiteStatement {
    private final g0_2 database;
    private final AtomicBoolean lock = new AtomicBoolean(false);
    private volatile l0.k_2 statement;

    public SharedSQLiteStatement(g0_2 database) {
        this.database = database;
    }


    private l0.k_2 createNewStatement() {
        final String query = createQuery();
        return database.f(query);
    }

    private l0.k_2 getStatement(boolean canUseCached) {
        final l0.k_2 stmt;
        if (canUseCached) {
            // The cached statement is built on first use and then reused.
            if (statement == null) {
                statement = createNewStatement();
            }
            stmt = statement;
        } else {
            stmt = createNewStatement();
        }
        return stmt;
    }

    public l0.k_2 acquire() {
        assertNotMainThread();
        // Only the caller that flips the lock from false to true gets the cached statement;
        // concurrent callers get a new one.
        return getStatement(lock.compareAndSet(false, true));
    }

    public void release(l0.k_2 statement) {
        // Releasing an uncached statement leaves the lock alone.
        if (statement == this.statement) {
            lock.set(false);
        }
    }

    protected void assertNotMainThread() {
        database.c();
    }
    protected abstract String createQuery();
}
