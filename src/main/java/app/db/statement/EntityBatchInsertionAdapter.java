/*
 * Runs one shared compiled insert statement for many entities: the subclass's bind fills the
 * parameters for each entity, then the statement is executed. The statement is released in a
 * finally block even when an insert throws. Subclasses supply the SQL through createQuery and the
 * column binding through bind.
 */
package app.db.statement;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityBatchInsertionAdapter<T> extends SharedSQLiteStatement {

    public EntityBatchInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SupportSQLiteStatement statement, T entity);

    /**
     * Rows inserted before a failing entity are kept unless the caller wraps the call in a
     * transaction. An empty iterable acquires and releases the statement without executing it.
     */
    public final void insertAll(Iterable<? extends T> entities) {
        final SupportSQLiteStatement stmt = acquire();
        try {
            for (T entity : entities) {
                bind(stmt, entity);
                stmt.executeInsert();
            }
        } finally {
            release(stmt);
        }
    }

    public final void insert(T entity) {
        final SupportSQLiteStatement stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }

    /**
     * Same loop as insertAll, over an array; bind must set every parameter, because SQLite keeps
     * values bound for the previous entity until they are overwritten.
     */
    public final void insertAllArray(T[] entities) {
        final SupportSQLiteStatement stmt = acquire();
        try {
            for (T entity : entities) {
                bind(stmt, entity);
                stmt.executeInsert();
            }
        } finally {
            release(stmt);
        }
    }
}
