package uk.co.syravex.uitoolkit.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic database manager
 *
 */
public class DatabaseManager<T> {

    private static final String TAG = "DatabaseManager";

    private AtomicInteger mOpenCounter = new AtomicInteger(0);

    private SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    private static DatabaseManager instance;

    /**
     * Later calls keep the first helper and ignore the new one.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager(helper);
        }
    }

    public static synchronized DatabaseManager getInstance() {

        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * T must be an SQLiteOpenHelper subclass, or the cast throws ClassCastException here.
     */
    public DatabaseManager(T helper) {
        mDatabaseHelper = (SQLiteOpenHelper) helper;
    }

    public T getHelper() {
        if (null == mDatabaseHelper)
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");

        return (T) mDatabaseHelper;
    }

    public synchronized SQLiteDatabase openDatabase(String caller) {
        // Only the call that raises the count from zero fetches a handle; later callers share it,
        // whether it was opened for reading or writing. Both opens are synchronized, so a later
        // caller waits until that handle is set.
        if(mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized SQLiteDatabase openDatabaseRead(String caller) {
        if(mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = mDatabaseHelper.getReadableDatabase();
        }
        return mDatabase;
    }

    public void closeDatabase(String caller) {
        // The count never drops below zero, so extra closes are ignored.
        if (mOpenCounter.get() == 0) {
            return;
        }

        // Only the counter is decremented; the database itself stays open
        mOpenCounter.decrementAndGet();
    }
}
