package app.db.statement;

import androidx.room.g0_2;

public abstract class EntityBatchInsertionAdapter<T> extends SharedSQLiteStatement {

    public EntityBatchInsertionAdapter(g0_2 database) {
        super(database);
    }

    protected abstract void bind(l0.k_2 statement, T entity);

    /**
     * One statement is acquired for the whole batch and rebound for each entity; an empty input
     * runs nothing but still acquires and releases.
     */
    public final void insertAll(Iterable<? extends T> entities) {
        final l0.k_2 stmt = acquire();
        try {
            for (T entity : entities) {
                bind(stmt, entity);
                stmt.k1();
            }
        } finally {
            // Release in finally frees the lock even if one entity fails partway through.
            release(stmt);
        }
    }

    public final void insert(T entity) {
        final l0.k_2 stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.k1();
        } finally {
            release(stmt);
        }
    }

    public final void insertAllArray(T[] entities) {
        final l0.k_2 stmt = acquire();
        try {
            for (T entity : entities) {
                bind(stmt, entity);
                stmt.k1();
            }
        } finally {
            release(stmt);
        }
    }
}
