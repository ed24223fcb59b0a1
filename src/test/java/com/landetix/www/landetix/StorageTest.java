/*
 * Tests local storage and the HTTP helper. It covers the version row kept by
 * VideoDatabaseHelper.checkAppVersion, and a database that reports a newer version being replaced.
 * It also covers the device id from AppUtils, and JsonHttpClient giving null for a reply that is
 * not JSON, including when two threads ask at once.
 */
package com.landetix.www.landetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.net.JsonHttpClient;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theVersionRowKeepsASkipUntilTheServerNamesAnotherVersion() {
        VideoDatabaseHelper store = new VideoDatabaseHelper(context);
        // A last argument of 1 reads the row back as four comma-joined fields, which start at 0,
        // 0, empty and 0. Writes with 2 or 3 return "1".
        assertEquals("0,0,,0", store.checkAppVersion(0, 0, "", 0, 1));

        // Mode 2 stores version 2, 0, "2.0" with flag 0; mode 3 stores the same version with flag
        // 1.
        assertEquals("1", store.checkAppVersion(2, 0, "2.0", 0, 2));
        assertEquals("2,0,2.0,0", store.checkAppVersion(0, 0, "", 0, 1));
        assertEquals("1", store.checkAppVersion(2, 0, "2.0", 1, 3));
        assertEquals("2,0,2.0,1", store.checkAppVersion(0, 0, "", 0, 1));

        // Naming the same 2, 0 version again keeps flag 1.
        store.checkAppVersion(2, 0, "2.0", 0, 2);
        assertEquals("2,0,2.0,1", store.checkAppVersion(0, 0, "", 0, 1));
        // Naming a different version, 2, 1, resets the flag to 0.
        store.checkAppVersion(2, 1, "2.0", 0, 2);
        assertEquals("2,1,2.0,0", store.checkAppVersion(0, 0, "", 0, 1));
    }

    @Test
    public void aDatabaseOfALaterVersionIsMadeAfresh() {
        // AUMSUM.db is built with the helper's own schema and marked as version 6. A new helper
        // then reads back only the default row, so the database was made afresh.
        SQLiteDatabase later = context.openOrCreateDatabase("AUMSUM.db", 0, null);
        new VideoDatabaseHelper(context).onCreate(later);
        later.setVersion(6);
        later.close();
        assertEquals("0,0,,0", new VideoDatabaseHelper(context).checkAppVersion(0, 0, "", 0, 1));
    }

    @Test
    public void theDeviceIdIsMadeOnceAndKept() {
        String id = AppUtils.getOrCreateDeviceId(context);
        // UUID.fromString throws if the id is not a UUID string, which fails the test.
        UUID.fromString(id);
        assertEquals(id, AppUtils.getOrCreateDeviceId(context));
        // handleUniqueGuid with an empty value and 1 returns the same id, so the database and
        // AppUtils agree.
        assertEquals(id, new VideoDatabaseHelper(context).handleUniqueGuid("", 1));
    }

    @Test
    public void aReplyThatIsNotJsonGivesNullNotTheLastReply() throws Exception {
        TestSupport.startBackend();
        JsonHttpClient client = new JsonHttpClient();
        List<NameValuePair> device = Collections.singletonList(new BasicNameValuePair("UniqueID", "storage-test"));
        // The version URL replies with JSON, so a value comes back. The privacy policy page is not
        // JSON, so the call must give null rather than the previous reply.
        assertNotNull(client.request(AppUtils.versionDetailsUrl, "POST", device));
        assertNull(client.request(AppUtils.privacyPolicyUrl, "GET", Collections.<NameValuePair>emptyList()));

        // Two threads asking at once each get their own reply.
        ExecutorService threads = Executors.newFixedThreadPool(2);
        // One thread reuses the shared client for 100 JSON calls while the other makes 100 page
        // calls, each with a new client. A reply crossing between threads would show up as a null
        // JSON result or a non-null page result.
        Future<Boolean> json = threads.submit(() -> {
            for (int i = 0; i < 100; i++) {
                if (client.request(AppUtils.versionDetailsUrl, "POST", device) == null) return false;
            }
            return true;
        });
        Future<Boolean> page = threads.submit(() -> {
            for (int i = 0; i < 100; i++) {
                if (new JsonHttpClient().request(AppUtils.privacyPolicyUrl, "GET", Collections.<NameValuePair>emptyList()) != null) return false;
            }
            return true;
        });
        // get() waits for each thread's loop, and any exception it threw fails the test here.
        assertTrue(json.get());
        assertTrue(page.get());
        threads.shutdown();
    }
}
