/*
 * Declares the Room database's two DAO accessors and a chain of migrations that take the schema
 * from version 1 to 6. Each step only adds columns with ALTER TABLE, so an older file keeps its
 * rows. Room runs the steps in order once they are passed to its builder; for example, a version 3
 * file gets MIGRATION_3_4, then 4_5, then 5_6.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.addresses.AddressDao;
import app.news.dao.NewsDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract NewsDao newsDao();

    public abstract AddressDao historyAddressDao();

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Nullable TEXT with no default, so existing rows get NULL.
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN Name TEXT;");
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite allows ADD COLUMN to be NOT NULL only with a non-null DEFAULT, so existing
            // rows get 0, and the schema check expects this column to be NOT NULL.
            database.execSQL("ALTER TABLE News ADD COLUMN IsAction INTEGER NOT NULL DEFAULT 0;");
            database.execSQL("ALTER TABLE News ADD COLUMN PictureUrl TEXT DEFAULT NULL;");
            database.execSQL("ALTER TABLE News ADD COLUMN ValidDate INTEGER DEFAULT NULL;");
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE News ADD COLUMN Version INTEGER DEFAULT NULL;");
        }
    };

    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // DEFAULT 0 sets IsPoi to 0 for every existing row, which keeps the column NOT NULL as
            // validateMigration requires.
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN IsPoi INTEGER NOT NULL DEFAULT 0;");
        }
    };

    public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Both columns are added in one step, so a file at version 5 needs both before
            // validation passes.
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN IsCleanPoi INTEGER NOT NULL DEFAULT 0;");
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN CleanCity TEXT DEFAULT NULL;");
        }
    };
}
