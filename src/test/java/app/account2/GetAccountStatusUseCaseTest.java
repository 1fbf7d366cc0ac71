/*
 * Checks that the account-status use case reads the status through a content provider and answers
 * on the main looper. The nested provider serves the static rows array as a one-column cursor.
 * Each test sets that array, registers the provider under the authority the use case queries, then
 * calls run. run submits the use case to the thread-pool scheduler, pumps the host for 100 ms and
 * asserts that a bundle arrived on the main looper's thread. With no provider registered, the
 * bundle still carries the key, mapped to null.
 */
package app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import app.usecase.ThreadPoolScheduler;
import app.usecase.UseCaseRunner;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GetAccountStatusUseCaseTest {
    /** The account app's status table as the use case reads it: rows of one column "accountstatus". */
    public static class StatusProvider extends ContentProvider {
        /**
         * Static so a test can set the rows before Robolectric creates the provider instance.
         * Being static, it keeps its value between tests in the same JVM.
         */
        static String[] rows = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same cursor, whatever its URI, projection or selection: one row
            // per entry of rows, in order. So {"1", "0"} yields "1" and then "0".
            MatrixCursor cursor = new MatrixCursor(new String[] {"accountstatus"});
            for (String row : rows) {
                cursor.addRow(new Object[] {row});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Bundle run() throws InterruptedException {
        AtomicReference<Bundle> result = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        // The AtomicReferences are writable holders that the lambda can set; the thread holder
        // records where the callback ran.
        new UseCaseRunner(ThreadPoolScheduler.getInstance()).execute(new GetAccountStatusUseCase(Host.app()),
                new GetAccountStatusUseCase.AccountStatusResult(), bundle -> {
                    thread.set(Thread.currentThread());
                    result.set(bundle);
                });
        Host.run(100); // the pool reads the status, the answer comes on the main looper
        assertNotNull(result.get());
        // Compares against the main looper's thread, so a callback made straight from a pool
        // thread fails here.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
        return result.get();
    }

    @Test
    public void statusIsReadFromTheFirstRowAndAnsweredOnTheMainThread() throws InterruptedException {
        Host.system();
        // Two rows, and the first wins: the status read is "1", not "0".
        StatusProvider.rows = new String[] {"1", "0"};
        // Registers the provider under the authority the use case queries. Without this step the
        // query finds no provider, as in the next test.
        Robolectric.setupContentProvider(StatusProvider.class, "com.hihonor.id.api.provider");
        assertEquals("1", run().getString("accountstatus"));
    }

    @Test
    public void withoutTheAccountAppTheStatusIsNull() throws InterruptedException {
        Host.system();
        Bundle bundle = run();
        assertNull(bundle.getString("accountstatus"));
        // containsKey tells a key stored with null apart from a missing key, which getString alone
        // cannot.
        assertEquals(true, bundle.containsKey("accountstatus"));
    }
}
