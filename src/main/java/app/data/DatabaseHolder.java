/*
 * Lazily creates one process-wide Room database and hands it out. getInstance uses double-checked
 * locking, so concurrent first calls construct the holder, and with it the database, only once
 * under the class lock.
 */
package app.data;

import androidx.room.Room;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.database_provider.models.AppDatabase;

public class DatabaseHolder {

    private static DatabaseHolder instance;

    public static DatabaseHolder getInstance() {
        if (instance == null) {
            synchronized (DatabaseHolder.class) {
                if (instance == null) {
                    instance = new DatabaseHolder();
                }
            }
        }
        return instance;
    }

    private final AppDatabase database;

    private DatabaseHolder() {
        // Registers the migration chain from schema 1 through 6, so Room upgrades an existing
        // "Taxophone2" file one step at a time instead of failing on an older version.
        database = Room.databaseBuilder(TaxophoneApplication.instance(), AppDatabase.class, "Taxophone2")
                .addMigrations(
                        AppDatabase.MIGRATION_1_2,
                        AppDatabase.MIGRATION_2_3,
                        AppDatabase.MIGRATION_3_4,
                        AppDatabase.MIGRATION_4_5,
                        AppDatabase.MIGRATION_5_6
                )
                .build();
    }

    public AppDatabase getDatabase() {
        return database;
    }

}
