package com.landetix.www.landetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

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

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theVersionRowKeepsASkipUntilTheServerNamesAnotherVersion() {
        VideoDatabaseHelper store = new VideoDatabaseHelper(context);
        assertEquals("0,0,,0", store.checkAppVersion(0, 0, "", 0, 1));

        assertEquals("1", store.checkAppVersion(2, 0, "2.0", 0, 2));
        assertEquals("2,0,2.0,0", store.checkAppVersion(0, 0, "", 0, 1));
        assertEquals("1", store.checkAppVersion(2, 0, "2.0", 1, 3));
        assertEquals("2,0,2.0,1", store.checkAppVersion(0, 0, "", 0, 1));

        store.checkAppVersion(2, 0, "2.0", 0, 2);
        assertEquals("2,0,2.0,1", store.checkAppVersion(0, 0, "", 0, 1));
        store.checkAppVersion(2, 1, "2.0", 0, 2);
        assertEquals("2,1,2.0,0", store.checkAppVersion(0, 0, "", 0, 1));
    }

    @Test
    public void theDeviceIdIsMadeOnceAndKept() {
        String id = AppUtils.getOrCreateDeviceId(context);
        UUID.fromString(id);
        assertEquals(id, AppUtils.getOrCreateDeviceId(context));
        assertEquals(id, new VideoDatabaseHelper(context).handleUniqueGuid("", 1));
    }

    @Test
    public void aReplyThatIsNotJsonGivesNullNotTheLastReply() {
        TestSupport.startBackend();
        JsonHttpClient client = new JsonHttpClient();
        List<NameValuePair> device = Collections.singletonList(new BasicNameValuePair("UniqueID", "storage-test"));
        assertNotNull(client.request(AppUtils.versionDetailsUrl, "POST", device));
        assertNull(client.request(AppUtils.privacyPolicyUrl, "GET", Collections.<NameValuePair>emptyList()));
    }
}
