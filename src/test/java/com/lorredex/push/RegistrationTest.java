/*
 * Drives AdpPushClient through registration, retries, unregistering, tags, events, settings,
 * verification codes, init checks and host choice, and checks the results against the push
 * server's in-memory maps in RestApi (installations, apiKeys, codes). Each test starts from a
 * fresh client that TestClients.init builds in setUp, with a States recorder attached. tearDown
 * removes the recorder, cancels retries still queued on the client's static worker executor and
 * resets the singleton, so nothing carries into the next test. Asynchronous results are awaited in
 * two ways: through Result latches on callbacks, or by polling with TestClients.await.
 * Registration tests call runRegistration to play the token service that Android would run.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.lorredex.push.config.Environment;
import com.lorredex.push.service.RegistrationIntentService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pushserver.RestApi;

/** Registration, installation and the REST calls of AdpPushClient against the push server stand-in. */
@RunWith(PushTestRunner.class)
public class RegistrationTest {
    private Context context;
    private AdpPushClient client;
    /**
     * One recorder per test instance; setUp adds it to each client that setUp builds, and tearDown
     * removes it.
     */
    private final States states = new States();

    /** Records the client's states as an app listener would. */
    public static class States {
        /**
         * Copy-on-write so the test thread can iterate it in contains while another thread adds
         * states.
         */
        public final List<AppState> seen = new CopyOnWriteArrayList<>();

        public void onEvent(AppState state) {
            seen.add(state);
        }
    }

    /** Waits for one callback result. */
    static class Result implements Callback<Object> {
        /**
         * A latch of one, so whichever of onSuccess or onFailure comes first releases await; a
         * later second call only overwrites the field.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile Object value;
        volatile Throwable error;

        public void onSuccess(Object value) {
            this.value = value;
            done.countDown();
        }

        public void onFailure(Throwable error) {
            this.error = error;
            done.countDown();
        }

        Result await() throws InterruptedException {
            // Fails the test when neither callback fires within 10 s, and returns this so calls
            // can chain as noUser.await().error.
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // With the map empty, the saves in these tests succeed; failedSaveIsRetriedWithBackoff
        // puts a different key for the app to make them fail.
        RestApi.apiKeys.clear();
        client = TestClients.init(context);
        client.addListener(states);
    }

    @After
    public void tearDown() throws Exception {
        client.removeListener(states);
        client.dismiss();
        // Queued retries sit on a static executor that outlives the client, so they are cancelled
        // before the reset; otherwise a retry from this test could fire during the next one.
        cancelPendingWork();
        TestClients.reset();
        RestApi.apiKeys.clear();
    }

    @Test
    public void registerRunsTheChainToASavedInstallation() throws Exception {
        client.setClientVersion("3.1");
        assertEquals("3.1", client.getClientVersion());
        HashMap<String, Object> info = new HashMap<>();
        info.put("plan", "gold");
        client.setUserInfo(info);

        client.register("alice", new String[]{"news"});
        // register only starts RegistrationIntentService; nothing is saved until runRegistration
        // handles that intent and the client's registering flag drops.
        Map<String, Object> saved = runRegistration();

        assertEquals("alice", saved.get("userId"));
        assertEquals("cyvilin", saved.get("appId"));
        // The channel "news" is saved as "public/news", and "default" is also included;
        // containsAll allows further entries and any order.
        assertTrue(((List<?>) saved.get("subscriptions")).containsAll(Arrays.asList("public/news", "default")));
        assertEquals("3.1", saved.get("clientVersion"));
        assertEquals(context.getString(com.cyvilin.app.R.string.store), saved.get("defaultTracker"));
        assertEquals(Collections.singletonMap("plan", "gold"), saved.get("userInfo"));
        // The InstanceID stub keeps one token per sender and scope in preferences, so asking again
        // with the sender id from APP_ID returns the token the registration used.
        String token = InstanceID.getInstance(context).getToken("123456789", "GCM");
        assertEquals(token, saved.get("deviceToken"));
        assertEquals(token, client.getSharedPreferences().getString("deviceToken", null));
        // The id is kept as an encrypted JSON array whose first element is the id.
        String stored = client.getSharedPreferences().getString("installationId", null);
        assertEquals(saved.get("id"), new JSONArray(client.decrypt(stored)).getString(0));
        assertEquals(saved.get("id"), client.getInstallationId());
        assertTrue(client.getSharedPreferences().getBoolean("chabokInstallation", false));
        // REGISTERED is polled because it may arrive after the save; REGISTERING is checked only
        // once REGISTERED has been seen.
        TestClients.await("REGISTERED", () -> states.seen.contains(AppState.REGISTERED));
        assertTrue(states.seen.contains(AppState.REGISTERING));
        TestClients.awaitStarted((Application) context, PushService.class, "START");
    }

    @Test
    public void registerWithAnActivityOnScreenSavesTheInstallation() throws Exception {
        // setup creates, starts and resumes the activity, so registration runs with an activity in
        // the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        client.register("pari.n");
        assertEquals("pari.n", runRegistration().get("userId"));
    }

    @Test
    public void guestThenAnotherUserKeepsTheOldInstallation() throws Exception {
        client.registerAsGuest();
        Map<String, Object> guest = runRegistration();
        String guestId = (String) guest.get("userId");
        // A guest gets a generated user id of exactly 32 lowercase hex digits.
        assertTrue(guestId.matches("[0-9a-f]{32}"));
        assertTrue(client.isGuestUser());

        client.register("bob");
        // awaitStarted pops and drops every other started service on its way. This wait therefore
        // comes before runRegistration, and it passes only if DISCONNECT is started before the
        // token service.
        TestClients.awaitStarted((Application) context, PushService.class, "DISCONNECT");
        Map<String, Object> bob = runRegistration();
        assertEquals("bob", bob.get("userId"));
        // The new installation records the guest id, and the guest's own installation stays on the
        // server.
        assertEquals(guestId, bob.get("reregisteredFrom"));
        assertNotEquals(guest.get("id"), bob.get("id"));
        assertTrue(RestApi.installations.containsKey((String) guest.get("id")));
        assertFalse(client.isGuestUser());
    }

    @Test
    public void badUserIdsAreRefused() throws Exception {
        // Refused ids: null, empty, blank, the literal "null", two characters, inner spaces, the
        // characters # + / * \, and 33 characters.
        String[] bad = {null, "", "  ", "null", "ab", "a b c", "ab#c", "ab+c", "ab/c", "ab*c", "ab\\c",
                "abcdefghijklmnopqrstuvwxyz1234567"};
        for (String userId : bad) {
            // The id is passed as the assertion message, so a failure names the input that was
            // accepted.
            assertThrows(userId, IllegalArgumentException.class, () -> client.register(userId));
        }
        // No refused id may leave the client stuck in the registering state.
        assertFalse(client.registering);
        // Tags need a registered user.
        Result noUser = new Result();
        client.addTag("vip", noUser);
        // Without a registered user, addTag reports through onFailure and does not throw.
        assertNotNull(noUser.await().error);
    }

    @Test
    public void failedSaveIsRetriedWithBackoff() throws Exception {
        // A different key for the app makes the server refuse the save, so no installation is
        // stored and runRegistration returns null.
        RestApi.apiKeys.put("cyvilin", "another-key");
        client.register("carol");
        assertNull(runRegistration());
        ScheduledThreadPoolExecutor worker = worker();
        // The retry is scheduled asynchronously, so the test waits until the worker's queue holds
        // a task.
        TestClients.await("the first retry", () -> !worker.getQueue().isEmpty());
        assertFalse(client.isRegistered());
        assertEquals(1, AdpPushClient.failed_tries);
        // The first failure counts one try and schedules one retry 32 s out.
        assertEquals(Collections.singletonList(32L), pendingDelays());

        // At least 32 s, doubling from the sixth try, and nothing after the tenth.
        AdpPushClient.failed_tries = 5;
        // Starting from 5 earlier failures, this call schedules 64 s. Starting from 9, the next
        // call schedules 1024 s and the call after it adds nothing, which leaves three delays.
        client.retryRegistrationBackoff();
        AdpPushClient.failed_tries = 9;
        client.retryRegistrationBackoff();
        client.retryRegistrationBackoff();
        assertEquals(Arrays.asList(32L, 64L, 1024L), pendingDelays());
        // Clears the queued retries so none fires later; the test then runs one by hand.
        cancelPendingWork();

        RestApi.apiKeys.clear();
        // Runs the retry on the test thread instead of waiting 32 s for the scheduled one; with
        // apiKeys empty, the save succeeds for carol.
        new RetryTask(client).run();
        assertEquals("carol", runRegistration().get("userId"));
    }

    @Test
    public void unregisterDeletesTheInstallationAndClearsLocalState() throws Exception {
        client.register("dave");
        String id = (String) runRegistration().get("id");

        client.unregister();
        TestClients.awaitStarted((Application) context, PushService.class, "DISCONNECT");
        TestClients.await("deletion", () -> !RestApi.installations.containsKey(id));
        // A null action accepts any start of the service; the token removal is recognised by its
        // "unregister" extra instead.
        Intent tokenRemoval = TestClients.awaitStarted((Application) context, RegistrationIntentService.class, null);
        assertTrue(tokenRemoval.getBooleanExtra("unregister", false));
        assertFalse(client.isRegistered());
        assertNull(client.getUserId());
        // After unregistering, only the private default channel remains.
        assertEquals(Collections.singletonList("private/default"), Arrays.asList(client.getSubscriptions()));
    }

    @Test
    public void userInfoTagsEventsAndSettingsReachTheInstallation() throws Exception {
        client.register("frank");
        Map<String, Object> saved = runRegistration();

        HashMap<String, Object> info = new HashMap<>();
        info.put("age", 30);
        client.setUserInfo(info);
        assertEquals(30, client.getUserInfo().get("age"));
        // The saved map holds the number as a Long, so Integer 30 would not compare equal and 30L
        // is used.
        TestClients.await("user info", () -> Collections.singletonMap("age", 30L).equals(saved.get("userInfo")));

        // This result is not awaited; the later poll for three tags (vip, a, b) covers it.
        client.addTag("vip", new Result());
        Result added = new Result();
        client.addTag(new String[]{"a", "b"}, added);
        assertNull(added.await().error);
        TestClients.await("tags", () -> saved.get("tags") != null && ((List<?>) saved.get("tags")).size() == 3);
        Result removed = new Result();
        client.removeTag("vip", removed);
        assertNull(removed.await().error);
        assertEquals(Arrays.asList("a", "b"), saved.get("tags"));
        Result empty = new Result();
        client.removeTag(new String[]{"a", ""}, empty);
        // An empty string in the array makes the call fail.
        assertNotNull(empty.await().error);

        Result sent = new Result();
        client.sendEventData(Collections.singletonMap("kind", "purchase"), sent);
        assertNull(sent.await().error);
        assertEquals(Collections.singletonList(Collections.singletonMap("kind", "purchase")), saved.get("events"));

        client.updateNotificationSettings("news", "bell", false);
        assertTrue(client.getSharedPreferences().getString("notificationSettings", "").contains("bell"));
        TestClients.await("settings", () -> saved.get("notificationSettings") != null);
        // The alert flag is saved under the channel name as the string "false", not as a boolean.
        assertEquals("false", ((Map<?, ?>) ((Map<?, ?>) saved.get("notificationSettings")).get("news")).get("alert"));

        // After a restart the stored user is the one tagged.
        client = TestClients.init(context);
        awaitSuccess(r -> client.addTag("c", r));
        assertEquals(Arrays.asList("a", "b", "c"), saved.get("tags"));
    }

    @Test
    public void verificationCodesAreSentAndChecked() throws Exception {
        String phone = "09120000000";
        assertEquals(true, awaitSuccess(r -> client.requestVerificationCode(phone, r)).value);
        String code = RestApi.codes.get(phone);
        // Picks a code that surely differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // A wrong code is still a successful call; the rejection comes back as the value false.
        assertEquals(false, awaitSuccess(r -> client.verifyUserCode(phone, wrong, r)).value);
        assertEquals(true, awaitSuccess(r -> client.verifyUserCode(phone, code, r)).value);

        // The "call" variant also stores a code for the phone on the server.
        assertEquals(true, awaitSuccess(r -> client.requestVerificationCode(phone, "call", r)).value);
        assertNotNull(RestApi.codes.get(phone));
    }

    @Test
    public void initStoresEncryptedValuesAndRefusesWrongArguments() {
        // The stored username decrypts to the value passed to init; the password is never kept as
        // given.
        assertEquals("user", CryptoUtil.decrypt(client.getSharedPreferences().getString("username", null), context));
        assertNotEquals("pass", client.getSharedPreferences().getString("password", null));
        assertNull(CryptoUtil.decrypt(null, context));
        // decrypt returns null both for null and for input the client did not encrypt.
        assertNull(CryptoUtil.decrypt("bm90IGVuY3J5cHRlZA==", context));

        // get(Context) rebuilds the client from the stored values.
        TestClients.reset();
        // After the reset, get(Context) builds a new instance from preferences; "cyvilin" and
        // "123456789" are the two parts of APP_ID.
        AdpPushClient rebuilt = AdpPushClient.get(context);
        assertNotEquals(client, rebuilt);
        assertEquals("cyvilin", rebuilt.getAppId());
        assertEquals("123456789", rebuilt.getSenderId());
        assertEquals(Activity.class, rebuilt.getActivityClass());
        rebuilt.dismiss();

        assertRefused(null, Activity.class, TestClients.APP_ID, "u", "p");
        assertRefused(context, null, TestClients.APP_ID, "u", "p");
        assertRefused(context, Activity.class, TestClients.APP_ID, null, "p");
        assertRefused(context, Activity.class, TestClients.APP_ID, "u", null);
        // Refused app ids: null, one with no sender part, one with three parts, and one with an
        // empty sender.
        for (String appId : new String[]{null, "cyvilin", "cyvilin/1/2", "cyvilin/"}) {
            assertRefused(context, Activity.class, appId, "u", "p");
        }
    }

    @Test
    public void developmentAndEnvironmentChooseTheHost() throws Exception {
        // The host is built from the app id part of APP_ID.
        assertEquals("cyvilin.push.vendor.example", client.getSharedPreferences().getString("host", null));
        client.setDevelopment(true);
        assertEquals("sandbox.push.vendor.example", client.getSharedPreferences().getString("host", null));
        assertEquals(":4443", client.getSharedPreferences().getString("port", null));
        assertEquals(true, awaitSuccess(r -> client.requestVerificationCode("0912", r)).value);
        client.setDevelopment(false);
        assertEquals("cyvilin.push.vendor.example", client.getSharedPreferences().getString("host", null));

        // A client built after configureEnvironment(SANDBOX) takes the sandbox host without
        // setDevelopment.
        AdpPushClient.configureEnvironment(Environment.SANDBOX);
        client.dismiss();
        client = TestClients.init(context);
        assertEquals("sandbox.push.vendor.example", client.getSharedPreferences().getString("host", null));
    }

    private void assertRefused(Context ctx, Class<?> activity, String appId, String user, String pass) {
        TestClients.reset();
        // The reset first ensures init meets no existing instance; a refused init must throw and
        // leave the SDK disabled.
        assertThrows(RuntimeException.class, () -> AdpPushClient.init(ctx, activity, appId, "key", user, pass));
        assertTrue(AdpPushClient.isDisabledSdk());
    }

    /**
     * Runs the call with a fresh Result and fails on a timeout or on any onFailure.
     */
    private Result awaitSuccess(java.util.function.Consumer<Result> call) throws InterruptedException {
        Result result = new Result();
        call.accept(result);
        assertNull(result.await().error);
        return result;
    }

    /** Runs the token service the registration starts and waits for the save; null when it failed. */
    private Map<String, Object> runRegistration() throws Exception {
        TestClients.runRegistration((Application) context, client);
        String id = client.getInstallationId();
        // Null both when no installation id was assigned and when the server holds nothing under
        // that id.
        return id == null ? null : RestApi.installations.get(id);
    }

    private static ScheduledThreadPoolExecutor worker() throws Exception {
        // Reads the static worker field, then field "e" declared in the superclass of the
        // wrapper's class, and casts that field to the executor; renaming either field breaks
        // these tests.
        Field field = AdpPushClient.class.getDeclaredField("worker");
        field.setAccessible(true);
        Object wrapper = field.get(null);
        Field inner = wrapper.getClass().getSuperclass().getDeclaredField("e");
        inner.setAccessible(true);
        return (ScheduledThreadPoolExecutor) inner.get(wrapper);
    }

    private static List<Long> pendingDelays() throws Exception {
        List<Long> delays = new ArrayList<>();
        for (Runnable task : worker().getQueue()) {
            // Rounded up: a little time has passed since scheduling.
            delays.add((((RunnableScheduledFuture<?>) task).getDelay(TimeUnit.MILLISECONDS) + 999) / 1000);
        }
        // The executor's queue does not iterate in delay order, so the delays are sorted before
        // comparing.
        Collections.sort(delays);
        return delays;
    }

    private static void cancelPendingWork() throws Exception {
        ScheduledThreadPoolExecutor worker = worker();
        for (Runnable task : worker.getQueue()) {
            ((Future<?>) task).cancel(false);
        }
        worker.purge();
    }
}
