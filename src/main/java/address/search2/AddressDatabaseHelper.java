/*
 * Keeps one on-disk copy of the bundled address database and runs raw SQL against it. The private
 * constructor, reached only through getInstance, copies the raw resource into the app's files
 * directory when the file is missing or its length differs from the resource. query then opens
 * that file directly and hands back a Cursor. Copy failures are logged rather than thrown, so
 * construction succeeds even when the copy does not.
 */
package address.search2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.rx.schedulers.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class AddressDatabaseHelper extends SQLiteOpenHelper {

    private static AddressDatabaseHelper instance;

    private File databaseFile;

    private SQLiteDatabase addressDatabase;

    private AddressDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        copyDatabaseIfNeeded();
    }

    private boolean isSameSize(File file) throws IOException {
        InputStream iStream = TaxophoneApplication.instance().getResources().openRawResource(R.raw.addresses);
        try {
            // The copy counts as current when its byte length equals what available() reports for
            // the raw resource stream; file contents are not compared.
            return file.length() == iStream.available();
        } finally {
            iStream.close();
        }
    }

    private void copyDatabaseFromRaw() throws IOException {
        InputStream is = TaxophoneApplication.instance().getResources().openRawResource(R.raw.addresses);
        String outputFileName = databaseFile.getAbsolutePath();
        OutputStream os = new FileOutputStream(outputFileName);
        // Copies in 1 KB chunks until read returns 0 or -1; FileOutputStream is opened without
        // append, so an outdated file is overwritten from its start.
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            // A flush failure is only logged, so the copy is not reported as failed.
            try {
                os.flush();
            } catch (IOException e) {
                DebugLogger.getInstance().logException(e);
            }
        } finally {
            // Each stream is closed in its own try, so a failure closing the output still lets the
            // input close.
            try {
                os.close();
            } catch (IOException e) {
                DebugLogger.getInstance().logException(e);
            }
            try {
                is.close();
            } catch (IOException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
    }

    private boolean needsCopy(File file) throws IOException {
        // exists() is checked first, so isSameSize only runs on a file that is present.
        return !file.exists() || !isSameSize(file);
    }

    private void copyDatabaseIfNeeded() {
        try {
            // databaseFile is assigned before the copy, so query still has a path when copying
            // fails.
            databaseFile = new File(TaxophoneApplication.instance().getFilesDir(), "addresses.db");
            if (needsCopy(databaseFile)) {
                copyDatabaseFromRaw();
            }
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
            DebugLogger.getInstance().debugTagged(getClass(), "не удается скопировать базу данных");
        }
    }

    public static AddressDatabaseHelper getInstance(Context context) {
        // Creates the single helper on the first call; the context of later calls is ignored. The
        // null name and version 1 go to SQLiteOpenHelper, whose own database is not used by query.
        if (instance == null)
            instance = new AddressDatabaseHelper(context, null, null, 1);
        return instance;
    }

    /**
     * Left empty because the schema and data come from the copied resource, not from
     * SQLiteOpenHelper.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * table holds the full SQL statement, passed unchanged to rawQuery with params bound to its ?
     * placeholders; the caller must close the returned Cursor.
     */
    public Cursor query(String table, String[] params) {
        String parametersString = String.format("Запрос к базе данных: %s", table);
        DebugLogger.getInstance().debugTagged(getClass(), parametersString);
        // Parameters are logged only when given; a null params array is passed on as-is for SQL
        // without placeholders.
        if (params != null) {
            parametersString = String.format("Параметры: %s", Arrays.toString(params));
            DebugLogger.getInstance().debugTagged(getClass(), parametersString);
        }
        // A single database handle is opened straight from the file path and reused across calls.
        if (addressDatabase == null || !addressDatabase.isOpen()) {
            addressDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        return addressDatabase.rawQuery(table, params);
    }
}
