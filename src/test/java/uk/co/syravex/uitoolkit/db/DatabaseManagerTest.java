/*
 * Checks that DatabaseManager.openDatabase makes a second caller wait for an open already in
 * progress. The helper's getWritableDatabase counts down the opening latch and then blocks on the
 * release latch for up to 5 seconds. This holds the first thread inside its open while the second
 * thread calls openDatabase. After release, the second thread must have received a database.
 */
package uk.co.syravex.uitoolkit.db;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /** A second thread that opens while the first is still opening gets the database, not null. */
    @Test
    public void concurrentOpenWaitsForTheFirstOpen() throws Exception {
        CountDownLatch opening = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // A null name gives SQLiteOpenHelper an in-memory database, so no file is created. The
        // empty onCreate and onUpgrade create no schema.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1) {
            @Override
            public SQLiteDatabase getWritableDatabase() {
                opening.countDown();
                try {
                    // The timed wait ends the block after 5 seconds even if release is never
                    // counted down, so a failed run cannot hang.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getWritableDatabase();
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        DatabaseManager<SQLiteOpenHelper> manager = new DatabaseManager<>(helper);
        Thread first = new Thread(() -> manager.openDatabase("first"));
        first.start();
        // The second thread starts only once the first is inside getWritableDatabase, so its
        // openDatabase call overlaps the first open.
        assertTrue(opening.await(5, TimeUnit.SECONDS));
        AtomicReference<SQLiteDatabase> second = new AtomicReference<>();
        Thread other = new Thread(() -> second.set(manager.openDatabase("second")));
        other.start();
        other.join(200); // an open that does not wait for the first returns here, before the first has its handle
        release.countDown();
        // Both joins are bounded; the check below then reads whatever the second thread stored.
        other.join(5000);
        first.join(5000);
        assertNotNull(second.get());
    }
}
