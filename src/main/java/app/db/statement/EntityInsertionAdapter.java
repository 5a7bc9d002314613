/*
 * Inserts one entity through the shared compiled statement and returns the new row id cast to int,
 * so ids above Integer.MAX_VALUE wrap.
 */
package app.db.statement;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityInsertionAdapter<T> extends SharedSQLiteStatement {
    public EntityInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SupportSQLiteStatement statement, T entity);

    public final int insertAndReturnId(T entity) {
        final SupportSQLiteStatement stmt = acquire();
        try {
            bind(stmt, entity);
            return (int) stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }
}
