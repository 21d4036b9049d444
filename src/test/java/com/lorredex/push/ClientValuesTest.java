package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lorredex.push.service.ChabokBackupAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Install referrer, advertising id, manufacturer id and backup restore, on an initialized client. */
@RunWith(PushTestRunner.class)
public class ClientValuesTest {
    private Context context;
    private AdpPushClient client;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each test starts from an initialized client; tearDown resets it again.
        client = TestClients.init(context);
    }

    @After
    public void tearDown() {
        TestClients.reset();
    }

    @Test
    public void installReferrerIsStoredWhereTheInstallationSaveReadsIt() {
        // Without the Play Store the fetcher gets no referrer and nothing is stored.
        client.getApplicationInstallReferrer();
        assertFalse(client.hasInstallReferrerData());

        ReferrerCallback callback = new ReferrerCallback(client);
        // An empty referrer is ignored, even when it comes with timestamps.
        callback.onReferrerReceived("", 1L, 2L, context);
        assertFalse(client.hasInstallReferrerData());

        // Timestamps are epoch milliseconds and are stored as given; these two are 60000 ms (one
        // minute) apart.
        callback.onReferrerReceived("utm_source=ads&utm_medium=cpc", 1700000000000L, 1700000060000L, context);
        assertTrue(client.hasInstallReferrerData());
        assertEquals("utm_source=ads&utm_medium=cpc", client.getInstallReferrer());
        assertEquals(1700000000000L, client.getInstallReferrerClickTs());
        assertEquals(1700000060000L, client.getInstallReferrerInstallBeginTs());
        // Stored encrypted, and handed on as the raw referrer too.
        SharedPreferences prefs = client.getSharedPreferences();
        // The stored form must not contain the referrer in plain text.
        assertFalse(prefs.getString("CHK_INSTALL_REFERRER", "").contains("utm_source"));
        assertEquals("utm_source=ads&utm_medium=cpc", client.decrypt(prefs.getString("CHK_RAW_INSTALL_REFERRER", null)));
    }

    @Test
    public void advertisingIdFallsBackWhenPlayServicesGivesNone() throws Exception {
        // Private methods, so they are reached by reflection.
        Method adId = AdpPushClient.class.getDeclaredMethod("getPlayAdId", Context.class);
        Method tracking = AdpPushClient.class.getDeclaredMethod("isPlayTrackingEnabled", Context.class);
        adId.setAccessible(true);
        tracking.setAccessible(true);

        // Play services is not available here and the device keeps no id: none, tracking off.
        assertNull(adId.invoke(client, context));
        assertEquals(false, tracking.invoke(client, context));

        // Fallback through Settings.Secure: advertising_id supplies the id, limit_ad_tracking 0
        // means tracking is on and 1 means off.
        Settings.Secure.putString(context.getContentResolver(), "advertising_id", "ad-42");
        Settings.Secure.putInt(context.getContentResolver(), "limit_ad_tracking", 0);
        assertEquals("ad-42", adId.invoke(client, context));
        assertEquals(true, tracking.invoke(client, context));

        Settings.Secure.putInt(context.getContentResolver(), "limit_ad_tracking", 1);
        assertEquals(false, tracking.invoke(client, context));
    }

    @Test
    public void manufacturerIdHashesTheSaltedDigits() throws Exception {
        // 123456: modulus 6 (last non-zero digit), salt '3' % 6 = 3 after the 4th digit, then 7
        // inserted at the middle: 12374356.
        assertEquals(sha256("key/ash/123456" + "12374356"), client.getManufacturerId("key", "ash", "ab3", 123456L, 7));
        // Without all three prefix parts only the salted digits are hashed. A short client id
        // gives salt 2 % 5 for 1234505, split after 5 digits (12345 2 05), then 21 at the middle.
        assertEquals(sha256("1234215205"), client.getManufacturerId(null, "ash", "ab", 1234505L, 21));
    }

    @Test
    public void restoreClearsTheLibraryPreferences() {
        // One encrypted string and one plain boolean, so the test shows restore clears both kinds
        // of value.
        client.getSharedPreferences().edit().putString("userId", client.encrypt("u1")).putBoolean("useDev", false).commit();
        // applicationId is written at init, in the preferences PreferenceUtil reads.
        assertTrue(PreferenceUtil.getSharedPreferences(context).contains("applicationId"));

        ChabokBackupAgent.doRestore(context);

        SharedPreferences prefs = client.getSharedPreferences();
        assertFalse(prefs.contains("userId"));
        assertFalse(prefs.contains("useDev"));
        assertFalse(prefs.contains("applicationId"));
    }

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // %064x restores leading zeros that BigInteger drops, so the hex always has 64 characters.
        return String.format("%064x", new BigInteger(1, digest));
    }
}
