package app.db.statement;

import androidx.room.g0_2;

public abstract class EntityInsertionAdapter<T> extends SharedSQLiteStatement {
    public EntityInsertionAdapter(g0_2 database) {
        super(database);
    }

    protected abstract void bind(l0.k_2 statement, T entity);

    /**
     * Release runs in finally, so the shared statement's lock is freed even when bind throws.
     */
    public final int insertAndReturnId(T entity) {
        final l0.k_2 stmt = acquire();
        try {
            bind(stmt, entity);
            return stmt.y();
        } finally {
            release(stmt);
        }
    }
}
