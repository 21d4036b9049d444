package com.lorredex.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.CheckBox;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorredex.push.b.Installation;
import com.lorredex.push.b.InstallationModel;
import com.lorredex.push.b.ModelRepository;
import com.lorredex.push.b.RestAdapter;
import com.lorredex.push.c.RequestInterceptor;
import com.lorredex.push.config.Environment;
import com.lorredex.push.d.InstallationProperties;
import de.greenrobot.event.EventBus;
import com.lorredex.push.service.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main client to communicate with the push infrastructure.
 */
public class AdpPushClient {
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private static final int                      TOTAL_RETRIES = 10;
    public static final  String TAG                           = AdpPushClient.class.getName();
    private static final String GUEST_TAG                      = "CHABOK_GUEST";
    public static final  String PUSH_MSG_RECEIVED_INTENT      = "com.lorredex.push.client.MSGRECEIVE";
    public static final  String PUSH_MSG_RECEIVED_TOPIC       = "com.lorredex.push.client.MSGRECVD_TOPIC";
    public static final  String PUSH_MSG_RECEIVED_MSG         = "com.lorredex.push.client.MSGRECVD_MSGBODY";
    public static final  String PUSH_DELIVERY_RECEIVED_INTENT = "com.lorredex.push.client.DLVRECEIVE";
    public static final  String SDK_VERSION                    = "2.16.0";
    public static final int PUSH_NOTIFICATION_UPDATE = 2;
    public static final String ACTIVITY_KEY          = "MainActivityClassName";

    public static String packageName;
    private static boolean                                 FORCE_STICKY         = false;
    private        String                                  apiKey;
    private        String                                  appId;
    private        String                                  senderId;
    private        Class                                   activityClass;
    private        String                                  userId;
    private        Context                                 context;
    private        String[]                                channels             = {"default"};
    static         int                                     failed_tries         = 0;
    private static Collection<String>                      notifs               = new BoundedSet<String>(200);
    Set<NotificationHandler>               handlers             = new HashSet<NotificationHandler>();
    boolean                                                restartServiceState  = false;
    private        boolean                                 isFreshStart         = false;
    boolean                                                registeredOnce       = false;
    boolean                                                registering          = false;
    boolean                                                isNewInstall         = false;
    boolean                                                isLaunched           = false;
    private        long 																	 installDate;
    private        boolean                                 useSecure            = true;
    private        RestAdapter                             adapter;
    private static volatile AdpPushClient                  pushClientInstance   = null;
    private        int                                     notificationIcon     = -1;                                                         // Icon to use in notification center
    private        int                                     notificationIconSilhouette = -1;
    EventBus          eventBus            = EventBus.getDefault();
    private        HashMap<String, Object>                 userInfo             = new HashMap<String, Object>();
    private static String                                  defaultTracker;                                                                    // Default tracker for Install Referrer
    private        JSONObject                              notificationSettings;
    ForegroundManager                                      foreground;
    public static final String APPLICATION_LAUNCH          = "AppLaunched";
    public static final String APPLICATION_LAUNCH_TS          = "AppLaunchTs";
    public static final String USE_BADGE_COUNT             = "com.lorredex.push.client.BadgeCount";
    public static final String DEFAULT_NOTIFICATION_COLOR  = "com.lorredex.push.client.DefaultNotificationColor";
    public static final String PLATFORM_TYPE             = "com.lorredex.push.client.PlatformType";
    public static final String ADVERTISING_ID_ENABLED             = "com.lorredex.push.client.ADVERTISING_ID_ENABLED";
    Activity currentActivity;
    private boolean useDev = true;
    private static Environment environment;

    private EventFallbackManager eventFallbackManager;
    private AdpPushClient(Context context, Class defaultActivityClass, String appId_slash_senderId, String apiKey, String user, String pass) {
        Log.i(TAG, "Creating a new AdpPushClient instance");
        try {
            Class.forName("android.os.AsyncTask");
        }
        catch (Throwable ignore) {
        }
        // This must be true before validateAndPopulate and the foreground check, so the first
        // foreground pass counts a launch.
        isFreshStart = true;
        validateAndPopulate(context, defaultActivityClass, appId_slash_senderId, apiKey, user, pass);
        eventBus.register(this);


        // The "noGCM" flag written here drives shouldBeSticky and isGCMSupported. A
        // SERVICE_VERSION_UPDATE_REQUIRED result still counts as supported.
        if (!checkPlayServices()) {
            getSharedPreferences().edit().putBoolean("noGCM", true).apply();
            Log.w(TAG, "No valid Google Play Services found.");
        }
        else {
            getSharedPreferences().edit().putBoolean("noGCM", false).apply();
        }

        if (shouldBeSticky() && hasProtectedAppSupport()) {
            notify(AppState.PROTECTED_GRANT_NEEDED);
        }

        // Registration runs at construction only when the app is already in the foreground.
        // Otherwise the foreground listener is expected to call updateLaunchAndDoRegister later.
        if (ForegroundManager.isAppOnForeground(context) && isFreshStart) {
            updateLaunchAndDoRegister();
        }

        Log.d(TAG, "------------ myLooper = " + Looper.myLooper() + ", getMainLooper =  " + Looper.getMainLooper());
        // Lifecycle and foreground listeners are attached only when construction runs on the main
        // thread. Built off the main thread, foreground stays null, so addAppListener skips adding
        // the listener.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.foreground = ForegroundManager.get(getApplicationContext());
            foreground.addListener(new ForegroundListener(this));

            try {
                ((Application) context).registerActivityLifecycleCallbacks(new SetupLifecycleCallbacks(this));
            }
            catch (Exception ignore) {
            }
        }

        initializeAdapter();
    }

    final void updateLaunchAndDoRegister() {
        // The launch count, LAUNCH/INSTALL events and registration refresh happen once per
        // process. Later foreground transitions only reach the badge, service and timer steps.
        if (isFreshStart) {
            updateLaunchStats();
            notify(AppState.LAUNCH);
            if (isNewInstall) {
                notify(AppState.INSTALL);
            }
            doRegister(); // refresh registeration
            isFreshStart = false;
        }

        // if AutoResetBadge enabled reset badge counter!
        if (isAutoResetBadge()) {
            resetBadge();
        }

        // Make sure push service is running!
        PushService.performAction(getApplicationContext(), "START");
        // In non-sticky mode the background alarm is cancelled when the app comes to the
        // foreground. startBackgroundTimer arms it again on the way out.
        if (!shouldBeSticky()) {
            resetBackgroundTimer();
        }
        notify(AppState.FOREGROUND);
    }

    /**
     * Entry point for the SDK. This method creates a new Singleton instance of the client class. You have to provide all parameters.
     *
     * @param context      The Application Context
     * @param activityClass      Default activity, The activity that should be opened by default when the user taps on a notification.
     * @param appId_slash_senderId The Application ID, which should be "app-name/GCM sender ID" format. For example: `awesome_crazy-app-187234/2993023131`
     * @param apiKey       The application API key.
     * @param user         Your app username for the push service.
     * @param pass         Your app password for the push service.
     * @return 				 The AdpPushClient instance.
     */
    public static AdpPushClient init(Context context, Class activityClass, String appId_slash_senderId,
                                     String apiKey, String user, String pass) {
        // This is double-checked creation under the class lock. Only the first init call builds
        // the client; later calls return it and ignore their arguments.
        if (pushClientInstance == null) {
            synchronized (AdpPushClient.class) {
                if (pushClientInstance == null) {
                    packageName = context.getPackageName();
                    AdpPushClient client = new AdpPushClient(context, activityClass, appId_slash_senderId, apiKey, user, pass);
                    // This is set after the constructor returns, and before the client is
                    // published, so no other thread gets it without its fallback manager.
                    client.eventFallbackManager = EventFallbackManager.getInstance(context);
                    pushClientInstance = client;
                    EventBus.getDefault().post(AppState.INITIALIZED);
                }
            }
        }
        return pushClientInstance;
    }

    /**
     * Use this method to get the Singleton instance of the AdpPushClient after you've already initialized it.
     * **WARNING:** This method does not perform any initializations and you should call the method with all parameters completely
     * at least once per execution of your code. This is a convenient method and won't work without being initialized properly.
     * Always consider using `init` method and never leave your calls without all its required parameters.
     *
     * @return The AdpPushClient instance.
     */
    public static synchronized AdpPushClient get() {
        if (pushClientInstance == null)
            throw new IllegalStateException("AdpPushClient not initialized, Make sure to call AdpPushClient.init in your Application class onCreate(). Please see https://docs.push.example/setup");
        return pushClientInstance;
    }

    /**
     * True while no client was initialized, so the message services ignore what they get.
     */
    public static boolean isDisabledSdk() {
        return pushClientInstance == null;
    }

    /**
     * Rebuilds the singleton from the encrypted values that validateAndPopulate stored. It is used
     * when the process starts without init having run, for example from a service.
     */
    static synchronized AdpPushClient get(Context context) {
        if (pushClientInstance == null) {
            SharedPreferences pref             = PreferenceUtil.getSharedPreferences(context);
            String            activityClsStr   = pref.getString(ACTIVITY_KEY, null);
            Class<?>          activityCls      = null;
            if (activityClsStr != null)
                try {
                    activityCls = Class.forName(activityClsStr);
                }
                catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
            String            encryptedUser = pref.getString("username", null);
            String            encryptedPass = pref.getString("password", null);
            String            senderId              = pref.getString("senderId", null);
            String            applicationId         = pref.getString("applicationId", null);
            String            apiKey                = pref.getString("applicationKey", null);
            String            user                  = CryptoUtil.decrypt(encryptedUser, context);
            String            pass                  = CryptoUtil.decrypt(encryptedPass, context);
            senderId = CryptoUtil.decrypt(senderId, context);
            applicationId = CryptoUtil.decrypt(applicationId, context);
            apiKey = CryptoUtil.decrypt(apiKey, context);
            // senderId is not checked here. A missing one is joined as the text "null", which
            // still passes the two-part split in validateAndPopulate.
            if (user == null || pass == null || apiKey == null || applicationId == null || activityCls == null)
                throw new IllegalStateException("AdpPushClient not initialized, Make sure to call AdpPushClient.init in your Application class onCreate(). Please see https://docs.push.example/setup");
            // The pieces are rejoined with '/' because validateAndPopulate requires exactly
            // "appId/senderId".
            pushClientInstance = AdpPushClient.init(context, activityCls, applicationId + '/' + senderId, apiKey, user, pass);
        }
        return pushClientInstance;
    }

    static boolean hasNotified(String messageId) {
        return notifs.contains(messageId);
    }

    private void initializeAdapter() {
        String host = "http://" + ServerConfig.host + ":80/api/";
        String publicHost = ServerConfig.host;
        String publicPort = ":1880";

        // useDev defaults to true when it was never stored, so the sandbox is used until
        // setDevelopment(false) is called.
        useDev = environment != null ? environment == Environment.SANDBOX : getSharedPreferences().getBoolean("useDev" , true);

        if (useSecure) {
            String prefix = "";
            // For app IDs other than the listed special ones, the part before "-demo" becomes a
            // host prefix. "shop-demo" gives "shop.", and "shop" also gives "shop.". The special
            // IDs get no prefix.
            if (!appId.equalsIgnoreCase("DEMO_APP_ID") && !appId.equalsIgnoreCase("INTERNAL_APP_ID") && !appId.equalsIgnoreCase("DEMO_APP_ID")) {
                String[] tmp = appId.split("-demo");
                prefix = tmp[0] + ".";
            }
            host = "https://" + prefix + ServerConfig.host + ":443/api/";
            publicHost = prefix + ServerConfig.host;
            publicPort = ":4443";
        }

        // The sandbox settings must come after the secure block so they override it. The last
        // block picks the secure sandbox port when both flags are set.
        if (useDev)
        {
            host = "http://sandbox.push.vendor.example:80/api/";
            publicHost = "sandbox.push.vendor.example";
            publicPort = ":1880";
        }

        if (useDev && useSecure)
        {
            host = "https://sandbox.push.vendor.example:443/api/";
            publicHost = "sandbox.push.vendor.example";
            publicPort = ":4443";
        }

        // The host, port and scheme are stored here so that code reading preferences connects to
        // the same server as the REST adapter built below.
        getSharedPreferences().edit()
                .putString("host", publicHost)
                .putString("port", publicPort)
                .putBoolean("useSecure", useSecure)
                .apply();



        adapter = new RestAdapter(getApplicationContext(), host);
        adapter.setAccessToken(apiKey);
        adapter.setRequestInterceptor(beforeSend());
    }

    private void validateAndPopulate(Context context, Class activityClass, String appId_slash_senderId,
                                     String apiKey, String user, String pass) {
        if (context == null) {
            throw new IllegalArgumentException("No Context passed, PushClient needs your application context");
        }
        this.context = context;

        if (activityClass == null) {
            throw new IllegalArgumentException("No Handler Activity Class passed, PushClient needs a work on a activity");
        }
        this.activityClass = activityClass;

        // The activity class name is stored so that get(Context) can load it again with
        // Class.forName.
        getSharedPreferences().edit().putString(ACTIVITY_KEY, getActivityClass().getName()).apply();

        if (user == null) {
            throw new IllegalArgumentException("Please provide your username");
        }
        getSharedPreferences().edit().putString("username", encrypt(user)).apply();

        if (pass == null) {
            throw new IllegalArgumentException("Please provide your password");
        }
        getSharedPreferences().edit().putString("password", encrypt(pass)).apply();

        if (appId_slash_senderId == null) {
            throw new IllegalArgumentException("Pleas provide your application ID");
        }

        // The split must give exactly two parts. "app/123" passes, while "app", "app/1/2" and
        // "/123" are rejected. "app/" passes the null check but is rejected because split drops
        // trailing empty strings.
        String[] tmp = appId_slash_senderId.split("/");
        if (tmp.length != 2) {
            throw new IllegalArgumentException("Application ID should be in `app-name/number` format");
        }

        this.appId = tmp[0];
        this.apiKey = apiKey;
        this.senderId = tmp[1];

        getSharedPreferences().edit().putString("applicationId", encrypt(appId)).apply();
        getSharedPreferences().edit().putString("senderId", encrypt(senderId)).apply();
        getSharedPreferences().edit().putString("applicationKey", encrypt(apiKey)).apply();

        // When no topics were ever stored, the channel list falls back to the single "default"
        // channel.
        Set<String> _channels = getSharedPreferences().getStringSet("topics", new HashSet<String>(Arrays.asList(this.channels)));
        this.channels = _channels.toArray(new String[_channels.size()]);

        String notifSettingsString = getSharedPreferences().getString("notificationSettings", null);
        if (notifSettingsString != null) {
            try {
                notificationSettings = new JSONObject(notifSettingsString);
            }
            catch (JSONException ignore) {
            }
        }

        // Restores the IDs of messages already notified, so a restart does not show the same
        // notification again. The set keeps at most 200 IDs.
        Set<String> messageIds = getSharedPreferences().getStringSet("notifs", null);
        if (messageIds != null) {
            notifs.addAll(messageIds);
        }
        // The registered user is restored too, so a new process refreshes the registration and
        // takes tags without register being called again.
        this.userId = getUserId();

        // The install flag is written by the first installation save (InstallationSaveTask). The
        // install date is written once, and -1 marks "not yet stored".
        isNewInstall = !getSharedPreferences().getBoolean("chabokInstallation", false);
        installDate = getSharedPreferences().getLong("installDate", -1L);
        if(installDate == -1L){
        	installDate = System.currentTimeMillis();
        	getSharedPreferences().edit().putLong("installDate", installDate).apply();
        }

    }

    private void resetBackgroundTimer() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent pi = getBackgroundIntent();
        alarmManager.cancel(pi);
    }

    final void startBackgroundTimer() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent pi = getBackgroundIntent();
        // Before API 19, set is already exact, and setExact does not exist there. The alarm fires
        // 170000 ms (2 min 50 s) from now on the elapsed-time clock and wakes the device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 170000, pi);
        }
        else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 170000, pi);
        }
    }

    private PendingIntent getBackgroundIntent() {
        Intent push = new Intent();
        push.setClass(getApplicationContext(), PushService.class);
        push.setAction("BackgroundTimeExceeded");
        // Request code 0 and the same action give an equal PendingIntent each time. This lets
        // cancel in resetBackgroundTimer match the one set in startBackgroundTimer.
        return PendingIntent.getService(getApplicationContext(), 0, push, 0);
    }

    // ========================================================================
    // Event Listeners
    // ========================================================================

    public void onEvent(GcmMessageEvent gcmEvent) {
        Log.w(TAG, "New GCM message (foreground:" + isForeground() + "): " + gcmEvent.getIntent().getExtras());
        // GCM messages are acted on only in the background. In the foreground, delivery is left to
        // the live connection.
        if (isForeground()) {
            Log.w(TAG, "How is this happening...!? we are in foreground, so ignore GCM message");
        }
        else {
            isReceivedMessage(gcmEvent.getIntent().getExtras().getString("messageId"), new ReceivedMessageCallback(this, this, gcmEvent));
        }
    }

    public void publish(PushMessage msg, Callback callback) {
        // A slash is rejected because user and channel become path segments on the connection.
        if (msg.getUser().contains("/") || msg.getChannel().contains("/")) {
            callback.onFailure(new Throwable("Channel or user should not contain slashes"));
            return;
        }
        PushConnectionManager cnn = PushConnectionManager.getInstance(getApplicationContext());
        cnn.publish(msg, callback);
    }

    /**
     * Sends any message to anyone topic listener.
     *
     * @param topic   The topic for the message to be sent on. Only topic listeners will receive the message.
     * @param message The message content.
     * @param callback The callback.
     */
    public void publish(String topic, String message, Callback callback) {
        if (topic.contains("/")) {
            callback.onFailure(new Throwable("Channel should not contain slashes"));
            return;
        }
        PushMessage pushMsg = new PushMessage();
        pushMsg.setId(UUID.randomUUID().toString());
        pushMsg.setCreatedAt(System.currentTimeMillis());
        pushMsg.setBody(message);
        pushMsg.setChannel(topic);
        PushConnectionManager cnn = PushConnectionManager.getInstance(getApplicationContext());
        cnn.publish(pushMsg, callback);
    }

    /**
     * Sends a message to the specified `user` on the specified channel.
     *
     * @param user The target user ID
     * @param channel The target channel name
     * @param message The message contents
     * @param callback The callback, which will be passed on the Success or Failure states of the request
     */
    public void publish(String user, String channel, String message, Callback callback) {
        if (channel.contains("/") || user.contains("/")) {
            callback.onFailure(new Throwable("Channel or user should not contain slashes"));
            return;
        }
        PushMessage pushMsg = new PushMessage();
        pushMsg.setId(UUID.randomUUID().toString());
        pushMsg.setCreatedAt(System.currentTimeMillis());
        pushMsg.setBody(message);
        pushMsg.setChannel(channel);
        pushMsg.setUser(user);
        PushConnectionManager cnn = PushConnectionManager.getInstance(getApplicationContext());
        cnn.publish(pushMsg, callback);
    }


    void publishMessageEvent(String eventName, String messageId) {
        try {
            JSONObject extras = new JSONObject();
            extras.put("ts", System.currentTimeMillis());
            emit(EventType.event, eventName, messageId, extras, true, false);
        }
        catch (Exception e) {
            Log.e(TAG, "Couldnt publish message event " + messageId, e);
        }
    }

    /**
     * Send any JSON data as an event. You can send any name for the event.
     *
     * @param event The event name.
     * @param data The event data.
     *
     */
    public void publishEvent(String event, JSONObject data) {
        publishEvent(event, data, true, false);
    }

    /**
     * Send any JSON data as an event. You can send any name for the event.
     *
     * @param event The event name.
     * @param data The event data.
     * @param sendNow Flag passed on to the connection when the event is sent.
     */
    public void publishEvent(String event, JSONObject data, boolean sendNow) {
        publishEvent(event, data, sendNow, false);
    }

    /**
     * Send any JSON data as an event. You can send any name for the event.
     *
     * @param name The event name.
     * @param data The event data.
     * @param sendNow Flag passed on to the connection when the event is sent.
     * @param sendToFallback Flag passed on to the connection for its fallback handling.
     */
    public void publishEvent(String name, JSONObject data, boolean sendNow, boolean sendToFallback) {
        JSONObject json = new JSONObject();

        try {
            boolean tracker = name.contentEquals("matchUserFeedback") &&
                    (getAppId().contentEquals("CUSTOMER_DEV_APP_ID") || getAppId().contentEquals("CUSTOMER_DEMO_APP_ID"));
            // For "geo" and the tracker case, id and createdAt are written into the caller's own
            // data object, and it is sent flat. All other events wrap data under "data".
            if (name.contentEquals("geo") || tracker) {
                data.put("id", UUID.randomUUID().toString());
                data.put("createdAt", System.currentTimeMillis());
                json = data;
            }
            else {
                json.put("id", UUID.randomUUID().toString());
                json.put("createdAt", System.currentTimeMillis());
                if (data != null) {
                    json.put("data", data);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Before an installation ID exists, the event is parked in a ListenerRegistration on the
        // event bus and is not sent now.
        if (getInstallationId() == null) {
            eventBus.register(new ListenerRegistration(this, name, json, sendNow, sendToFallback));
        }
        else {
            emit(EventType.event, name, getInstallationId(), json, sendNow, sendToFallback);
        }
    }

    final void emit(EventType type, String event, String subscriber, JSONObject json, boolean sendNow, boolean sendToFallback) {
        // A null json sends an empty string as the payload.
        String data = "";
        if (json != null) {
            data = json.toString();
        }
        PushConnectionManager c = PushConnectionManager.getInstance(getApplicationContext());
        String path = "";
        switch (type) {
            case event:
                path = c.buildEventPath(event, subscriber);
                break;

            case track:
                // Track events use the app's track path. Every other type goes through
                // buildEventPath.
                path = "app/" + c.appId + "/track/" + event + "/" + subscriber;
                break;

            default:
                path = c.buildEventPath(event, subscriber);
                break;
        }
        c.send(path, data, sendNow, sendToFallback, new PublishHandler(c));
    }

    private void isReceivedMessage(String messageId, Callback callback) {
        PushConnectionManager.getInstance(getApplicationContext());
        // The callback receives whether the connection manager has already seen this message ID.
        // getInstance is called first so that the manager exists.
        callback.onSuccess(PushConnectionManager.hasReceivedMessage(messageId));
    }

    /**
     * A method to query the Connection state of the PushClient. Your callback will receive one the following statuses:
     * + ConnectionStatus.DISCONNECTED	: The client is disconnected, you cannot simply use the `status` method to bring it back, call `connect`.
     * + ConnectionStatus.CONNECTING		: The client is in CONNECTING state and will be ready in just one moment.
     * + ConnectionStatus.CONNECTED		: The connection to the server is established and any `publish`, `subscribe`, etc call will be executed immediately.
     * + ConnectionStatus.RECONNECTING	: The client has lost the connection and is now trying to recover it. Your requests are backed up and wil later be executed!
     *
     * @param callback the Callback, this is an async operation
     */
    public void getStatus(Callback<ConnectionStatus> callback) {
        if (!PushService.isRunning(getApplicationContext())) {
            callback.onSuccess(ConnectionStatus.DISCONNECTED);
        }
        else {
            PushConnectionManager cnn = PushConnectionManager.getInstance(getApplicationContext());
            callback.onSuccess(cnn.getStatus());
        }
    }

    /**
     * Subscribes the current user to a Channel.
     *
     * @param topic the channel name. Use `private/channel-name` for private channels and `public/channel-name` for public channels. Channel string's without slash ('/') will be treated as public channels.
     * @param callback the callback
     */
    public void subscribe(String topic, Callback callback) {
        subscribe(topic, false, callback);
    }

    /**
     * Subscribes the current user to a Channel.
     *
     * @param topic the channel name. Use `private/channel-name` for private channels and `public/channel-name` for public channels. Channel string's without slash ('/') will be treated as public channels.
     * @param localOnly when true, the stored subscriptions and the installation are left unchanged
     * @param callback the callback
     */
    public void subscribe(String topic, boolean localOnly, Callback callback) {
        // localOnly skips the stored topics, the installation update and the GCM topic
        // subscription. Only the live connection is subscribed.
        if (!localOnly) {
            Set<String> items = new HashSet<String>(Arrays.asList(this.channels));
            // Topics are stored in the old convention. "private/x" is stored as "x", and "x" or
            // "public/x" is stored as "public/x".
            items.add(convertChannelName2OldConvention(topic));
            getSharedPreferences().edit().putStringSet("topics", items).apply();
            this.channels = items.toArray(new String[items.size()]);

            Map<String, Object> payload = new HashMap<String, Object>();
            updateInstallation(payload);

            // Topics that are public, or that have no prefix, are also subscribed through
            // RegistrationIntentService. "private/" topics are not.
            if (topic.startsWith("public/") || !topic.startsWith("private/")) {
                RegistrationIntentService.subscribe(topic, getApplicationContext());
            }
        }
        PushConnectionManager cnn = PushConnectionManager.getInstance(getApplicationContext());
        cnn.subscribeChannel(topic, localOnly, callback);
    }

    /**
     * Maps the new naming to the stored naming: "private/news" becomes "news", "public/news" stays
     * the same, and "news" becomes "public/news". convertChannelName2newConvention reverses this.
     */
    private String convertChannelName2OldConvention(String topic) {
        if (topic.startsWith("private/")) {
            int i = topic.indexOf("/");
            return topic.substring(i + 1);
        }
        if (topic.startsWith("public/")) {
            return topic;
        }
        return "public/" + topic;
    }

    /**
     * Unsubscribes the current user from a Channel which was already subscribed.
     *
     * @param topic the channel name. Use `private/channel-name` for private channels and `public/channel-name` for public channels. Channel string's without slash ('/') will be treated as public channels.
     * @param callback the callback
     */
    public void unsubscribe(String topic, Callback callback) {
        Set<String> items = new HashSet<String>(Arrays.asList(this.channels));
        items.remove(convertChannelName2OldConvention(topic));
        getSharedPreferences().edit().putStringSet("topics", items).apply();
        this.channels = items.toArray(new String[items.size()]);

        Map<String, Object> payload = new HashMap<String, Object>();
        updateInstallation(payload);

        if (topic.startsWith("public/") || !topic.startsWith("private/")) {
            RegistrationIntentService.unsubscribe(topic, getApplicationContext());
        }

        String path;
        PushConnectionManager cnn = PushConnectionManager.getInstance(getApplicationContext());
        // The connection check and the task start share the PushConnectionManager class lock, so
        // the connection state is read together with building the path.
        synchronized (PushConnectionManager.class) {
            // Stored topics and the installation are already updated before this check. A
            // disconnected client therefore still loses the topic locally, even though the
            // callback reports failure.
            if (!cnn.isConnected()) {
                callback.onFailure(new Exception("Not Connected"));
                return;
            }
            path = cnn.buildUnsubscribePath(topic);
            UnsubscribeTask unsubscribeTask = new UnsubscribeTask(cnn, path, callback);
            unsubscribeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null, (Void) null);
        }
    }

    // ========================================================================
    // Setting notification settings (sound and alert settings for channels)
    // ========================================================================

    /**
     * Sets notification settings for the specified topic. The sdk adds this data to the
     * Installation information and updates it on the server side.
     *
     * @param topic The topic for which the settings will be applied
     * @param sound Name of sound file to be played for the topic
     * @param alert use false if you wont show any notification for the topic, otherwise its true
     */
    public void updateNotificationSettings(String topic, String sound, boolean alert) {
        if (notificationSettings == null) {
            notificationSettings = new JSONObject();
        }
        JSONObject settings = new JSONObject();
        // Any previous entry for the topic is replaced, not merged.
        notificationSettings.remove(topic);
        try {
            settings.put("sound", sound);
            settings.put("alert", alert);
            notificationSettings.put(topic, settings);

            getSharedPreferences().edit().putString("notificationSettings", notificationSettings.toString()).apply();

            Map<String, Object> payload = new HashMap<String, Object>();
            HashMap<String, HashMap> notifSettings = getNotificationSettings();
            if (notifSettings != null) {
                payload.put("notificationSettings", notifSettings);
            }
            updateInstallation(payload);
        }
        catch (JSONException ignore) {
        }
    }

      // ========================================================================
      // Floating Actions
      // ========================================================================
	
	/**
	 * Registers the given object as an event listener if it is not registered yet.
	 * 
	 * @param callback
	 * @return AdpPushClient instance
	 */
	
    public AdpPushClient addListener(Object callback) {
        if (!eventBus.isRegistered(callback)) {
            eventBus.register(callback);
        }
        return this;
    }

    public AdpPushClient notify(Object event) {
        if (eventBus != null) {
            eventBus.post(event);
        }

        return this;
    }

    /**
     * Unregisters the given event listener.
     * 
     * @param callback
     * @return AdpPushClient instance
     */
    public AdpPushClient removeListener(Object callback) {
        if (eventBus.isRegistered(callback)) {
            eventBus.unregister(callback);
        }
        return this;
    }

    /**
	 * Same as {@link #addListener(Object)}.
	 * 
	 * @param callback
	 * @return AdpPushClient instance
	 */
    public AdpPushClient setPushListener(Object callback) {
        return addListener(callback);
    }

    /**
     * Same as {@link #removeListener(Object)}.
     * 
     * @param callback
     * @return AdpPushClient instance
     */
    public AdpPushClient removePushListener(Object callback) {
        return removeListener(callback);
    }

    // ========================================================================
    // AdpPushClient registration and tokens
    // ========================================================================

    /**
     * Registers your device with `userID`. Once registered, the user and the device are
     * registered with the server.
     * 
     * @param userId the user id
     * @return the AdpPushClient instance
     */
    public AdpPushClient register(String userId){
    	return register(userId, new String[0]);
    }
    
    /**
     * Registers your device with `userID`. Once registered, the user and the device are
     * registered with the server.
     * 
     * @param userId the user id
     * @param subscriptions  you can add topics on registeration
     * @return the AdpPushClient instance
     */
    public AdpPushClient register(String userId, String[] subscriptions) {
    	// The text "null" is refused along with empty input, because a null ID sent as a string
    	// would otherwise register a user literally named "null".
    	if (userId == null || userId.trim().equals("") || userId.trim().equals("null")) {
            throw new IllegalArgumentException("Please provide a user ID to register with Example server: " + userId);
        }

      if (!isValid(userId)) {
        throw new IllegalArgumentException("User ID is not valid: " + userId);
      }
      
      if (!userId.equals(getGuestUserId())) {
        setGuestUserId(null);
      }
      
      return _register(userId , subscriptions);
    }
    
    /**
     * Registers as a guest user, creating and storing a random guest ID if none exists yet.
    * 	
    * @return the AdpPushClient instance
    */
    public AdpPushClient registerAsGuest() {
    	
    	
      String guestId = getGuestUserId();

      if (guestId == null) {
          guestId = UUID.randomUUID().toString().replace("-", "");
          setGuestUserId(guestId);
      }
    	
      return _register(guestId , new String[0]);
    }
    
    private AdpPushClient reRegister(String userId){
    	return reRegister(userId, new String[0]);
    }
    
    private AdpPushClient reRegister(String userId, String[] subscriptions){
      // save old userId so it is reported with the next installation update
      getSharedPreferences().edit().putString("reregisteredFrom", encrypt(this.userId)).apply();

      // The server installation is kept (fromReregister is true), but the local IDs, topics and
      // caches are cleared before registering the new user.
      unregister(true);
      _register(userId, subscriptions);
      return this;
    }
    
    private AdpPushClient _register(String userId, String[] subscriptions) {

        if (userId == null || userId.trim().equals("") || userId.trim().equals("null")) {
            throw new IllegalArgumentException("Please provide a user ID to register with Example server: " + userId);
        }

        if (!isValid(userId)) {
          throw new IllegalArgumentException("User ID is not valid: " + userId);
        }

        // A second call while a registration is pending is ignored and returns immediately.
        if (registering) {
            Log.w(TAG, "Already in registering...");
            return this;
        }

        String existingUserId = getUserId();
        // A different user ID, compared ignoring case, goes through reRegister, which calls back
        // into this method after clearing the stored user.
        if (existingUserId != null && !userId.equalsIgnoreCase(existingUserId)) {
        	return reRegister(userId, subscriptions);
        }

        registeredOnce = false;
        this.userId = userId;
        getSharedPreferences().edit().putString("userId", encrypt(this.userId)).apply();

        Set<String> items = new HashSet<String>(Arrays.asList(this.channels));
        List<String> channelslist = new ArrayList<String>();
        boolean changed = false;
        // Only new topics mark the subscriptions dirty. Topics that are already stored are added
        // without flagging.
        for (String topic : subscriptions) {
        	topic = convertChannelName2OldConvention(topic);
        	channelslist.add(topic);
        	if(!items.contains(topic)){
        		changed = true;
        	}
        }
        items.addAll(channelslist);

        if (changed)
        {
            makeSubsDirty();
        }
          
        getSharedPreferences().edit().putStringSet("topics", items).apply();
        this.channels = items.toArray(new String[items.size()]);

        // A fresh registration restarts the backoff count.
        failed_tries = 0;

        if (!checkPlayServices()) {
            getSharedPreferences().edit().putBoolean("noGCM", true).apply();
            Log.w(TAG, "No valid Google Play Services found.");
        }
        else {
            getSharedPreferences().edit().putBoolean("noGCM", false).apply();
        }

        getApplicationInstallReferrer();

        doRegister();
        return this;
    }

    /**
     * User IDs must be 3 to 32 characters long and must not contain
     * white space, #, +, /, * or backslash.
     */

    private boolean isValid(String userId) {
      if (TextUtils.isEmpty(userId)) {
        return false;
      }
      if (userId.length() < 3 || userId.length() > 32) {
        return false;
      }
      // Rejects any whitespace, '#', '+', '/', '*' or backslash anywhere in the ID. Together with
      // the length rule, "ab" and "a b c" both fail.
      if (userId.matches(".*(\\s|#|\\+|/|\\*|\\\\).*")) {
        return false;
      }
      return true;
    }

    final void doRegister() {
        doRegister(false);
    }

    private void doRegister(boolean fromRetry) {
        if (userId == null) {
            Log.e(TAG, "userId not initialized yet");
            return;
        }
        // When a registration is already running, nothing is scheduled. The registering flag is
        // expected to be cleared by the scheduled task.
        if (registering) {
            new StringBuilder("Register already in progress for ").append(userId);
        }
        else {
            registering = true;
            notify(AppState.REGISTERING);
            initializeAdapter();
            // The adapter is rebuilt first so the task uses the current host. The task then runs
            // 250 ms later on the single worker thread.
            worker.schedule(new ScheduleRegistrationTask(this, fromRetry), 250, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * @return true if the connection to the server is established and the AdpPushClient is ready to
     * satisfy any request you make, otherwise it returns false.
     */
    public boolean isConnected() {
      return adapter != null && adapter.isConnected();
    }

    public void dismiss() {
        eventBus.unregister(this);

        if (getForegroundManager() != null) {
        	getForegroundManager().removeListeners();
        }
    }

    private void cleanData() {
        getSharedPreferences().edit().clear().apply();
    }

    void makeSubsDirty() {
        getSharedPreferences().edit().putBoolean("subscriptionDirty", true).apply();
    }


    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
        // A user-resolvable error shows the Play Services dialog only when an activity is known
        // and this runs on the main thread, where a dialog can be made. The method returns false
        // in either case.
        if (resultCode != ConnectionResult.SUCCESS && resultCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                if (currentActivity != null && Looper.myLooper() == Looper.getMainLooper())
                    apiAvailability.getErrorDialog(currentActivity, resultCode, 9000).show();
            }
            Log.i(TAG, "This device is not supported.");
            return false;
        }
        return true;
    }

    final AdpPushClient updateRegistration(boolean stop) {
        Installation i = new Installation(getApplicationContext(), adapter);
        i.setAppId(getAppId());
        i.setAppVersion(SDK_VERSION);
        i.setUserId(getUserId());
        i.setSubscriptions(this.channels);

        this.restartServiceState = stop;
        registerInBackground(i);
        return this;
    }

    private void fetchAndSetAdId(Installation i)
    {
        if (isAdvertisingIdEnabled()) {
          if (checkPlayServices()) {
            try {
              String adId = getPlayAdId(context);
              if (adId != null) {
                i.setAdId(adId);
              }
              i.setAdIdEnabled(isPlayTrackingEnabled(context));
            } catch (Exception e) {
              Log.e(TAG, "Exception happen for get advertisingId doInBackground: -----> ", e);
              e.printStackTrace();
            }
          }
        }
    }

    private void registerInBackground(Installation i) {
        // A placeholder token is set before RegistrationIntentService obtains the real one, which
        // arrives as a TokenEvent.
        i.setDeviceToken("---");
        fetchAndSetAdId(i);
        context.startService(new Intent(context, RegistrationIntentService.class));
    }

    public void onEvent(TokenEvent tokenEvent) {
        Installation objInstallation = getLocalInstallation();
        InstallationFetchTask installationFetchTask = new InstallationFetchTask(this, objInstallation, tokenEvent);
        installationFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null, (Void) null);
    }

    // Saves Installation information about the device on the server
    final void saveInstallation(Installation i, boolean shouldOpenConnection) {
    	
    	HashMap<String, Object> payload = new HashMap<String, Object>();
    	
    	payload.put("launchCount", getAppLaunchCount());
    	payload.put("launchTime", getAppLaunchTime());

        if (hasInstallReferrerData()) {
            String referrerTracker = getInstallReferrer();
            if (referrerTracker != null) {
            	
            	payload.put("referrer", referrerTracker);
            	payload.put("refClickTs", getInstallReferrerClickTs());
            	payload.put("refBeginTs", getInstallReferrerInstallBeginTs());
            }
        }
        
        if (getRawInstallReferrer() != null) {
        	payload.put("rawReferrer", getRawInstallReferrer());
        	payload.put("rawRefClickTs", getRawInstallReferrerClickTs());
        }
        
        if(defaultTracker != null && !defaultTracker.trim().isEmpty())
        	payload.put("defaultTracker", defaultTracker);

        String sdkType = getSdkType();
        Log.d(TAG, "~~~~~~~~ saveInstallation: sdkType = " + sdkType);
        if (sdkType != null)
            payload.put("sdkType", sdkType);

        // Pending fallback events ride along with the installation save.
        JSONArray eventData = eventFallbackManager.getReadyToSendEventData();
        if(eventData != null){
        	payload.put("eventData", eventData);
        }

        String deviceId = getDeviceId();
        String uniqueId = getUniqueID();

        payload.put("deviceId", deviceId);
        if(uniqueId != null && !uniqueId.trim().isEmpty())
        	payload.put("uniqueId", uniqueId);

        if(!checkPlayServices()){
        	payload.put("gpsVersionFound", -1);
        }
        else
        {
          try {
            if (context != null && context.getPackageManager() != null) {
                PackageInfo gpsInfo = context.getPackageManager().getPackageInfo(
                        "com.google.android.gms", 0);
                payload.put("gpsVersionFound", gpsInfo.versionCode);
            }
          }
          catch (Exception e){
            e.printStackTrace();
          }
        }
        payload.put("gpsVersionRequired", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        payload.put("connection", NetworkUtils.getNetworkClass(getApplicationContext()));
        payload.put("osVersion", Build.VERSION.RELEASE);
        payload.put("deviceManufacturer", Build.MANUFACTURER);
        payload.put("deviceModel", Build.MODEL);
        payload.put("osBuild", Build.ID);
        // The Locale object itself is put into the payload, not a string.
        payload.put("locale", Locale.getDefault());
        payload.put("clientVersion", getClientVersion());
        payload.put("launched", isLaunched);
        payload.put("newInstall", isNewInstall);

        HashMap<String, HashMap> notifSettings = getNotificationSettings();
        if (notifSettings != null) {
        	payload.put("notificationSettings", notifSettings);
        }

        payload.put("installSource", getInstallSource());
        payload.put("installDate", installDate);

        String resolution = getDeviceScreenResolution();
        if(resolution != null)
        	payload.put("screenResolution", resolution);
        
		String reregisteredFrom = getReregisteredFrom();
		if (reregisteredFrom != null) {
			payload.put("reregisteredFrom", reregisteredFrom);
		}

        if (context != null && context.getPackageName() != null)
            payload.put("appBundleId", context.getPackageName());

          try{
            // Check if the user has not disabled Push Messages Notifications from settings
            if (NotificationManagerCompat.from(context).areNotificationsEnabled())
              payload.put("tokenStatus", "ALLOWED");
            else
              payload.put("tokenStatus", "DENIED");
          }
          catch (Exception e){
            e.printStackTrace();
          }

        payload.put("isProduction", true);

        InstallationSaveTask installationSaveTask = new InstallationSaveTask(this, i, payload, shouldOpenConnection);
        installationSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null, (Void) null);
    }

    final RequestInterceptor beforeSend() {
        return new BeforeSendInterceptor(this);
    }

    private String getPlayAdId(Context context) {
        String adId = null;
        // Up to three rounds. Each round tries Play Services first and then the fallback, and the
        // loop stops at the first non-null ID.
        for(int i=0; i<3; i++) {
            try {
                adId = GooglePlayAdInfo.getGooglePlayServicesInfo(context).getGpsAdid();
                if (adId != null) {
                    break;
                }
            } catch (Exception e) {}
            adId = AdIdFallback.getAdId(context);
            if (adId != null) {
                break;
            }
        }
        return adId;
    }

    private boolean isPlayTrackingEnabled(Context context) {
        Boolean isPlayTrackingEnabled = null;
        for(int i=0; i<3; i++) {
            try {
                isPlayTrackingEnabled = GooglePlayAdInfo.getGooglePlayServicesInfo(context).isTrackingEnabled();
                if (isPlayTrackingEnabled != null) {
                    break;
                }
            } catch (Exception e) {
            }
            isPlayTrackingEnabled = AdIdFallback.isTrackingEnabled(context);
            if (isPlayTrackingEnabled != null) {
                break;
            }
        }
        // Tracking is reported as disabled when neither source gives an answer after three rounds.
        if (isPlayTrackingEnabled == null ) {
            return false;
        }
        return isPlayTrackingEnabled;
    }

    private String getInstallSource() {
        String source = "notSet";

        try {
            if(this.context != null && this.context.getPackageManager() != null) {
                final PackageManager pckgManager = context.getPackageManager();
                String installer = null;

                if (context.getPackageName() != null) {
                    installer = pckgManager.getInstallerPackageName(context.getPackageName());
                }

                if (installer != null) {
                    source = installer;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return source;
    }


    @Nullable
    private String getDeviceScreenResolution()
    {
        String resolution = null;

        // Resolution is known only while an activity is set, and it is left out of the payload
        // otherwise.
        if (currentActivity == null)
            return resolution;

        Display display = currentActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // On API 14 to 16, the raw size includes the system bars and is read by reflection. From
        // API 17, getRealSize takes the place of both values. If either call fails, the window
        // metrics stay in use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) // older device
        {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                width = (Integer) mGetRawW.invoke(display);
                height = (Integer) mGetRawH.invoke(display);

            } catch (Exception e) {
            }
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                width = realSize.x;
                height = realSize.y;
            } catch (Exception ignored) {}
        }

        resolution = width + "x" + height;

        return resolution;
    }



    HashMap<String, HashMap> getNotificationSettings() {
        if (notificationSettings != null) {
            HashMap<String, HashMap> settings = new HashMap<String, HashMap>();
            Iterator<String> it = notificationSettings.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject jsonEntry = notificationSettings.optJSONObject(key);
                HashMap<String, Object> entry = new HashMap<String, Object>();
                // alert is stored as a boolean but reported as a string, for example "true".
                entry.put("alert", jsonEntry.optString("alert", null));
                entry.put("sound", jsonEntry.optString("sound", null));
                settings.put(key, entry);
            }
            return settings;
        }
        return null;
    }

    final void retryRegistrationBackoff() {
        // failed_tries is static, so the count is shared by every instance in the process and
        // survives until the next _register call.
        ++failed_tries;
        if (failed_tries <= TOTAL_RETRIES) {
            RetryTask retryTask = new RetryTask(this);
            // The delay is never below 32 seconds. For tries 1 to 5 it is 32 s, then it doubles:
            // try 6 waits 64 s and try 10 waits 1024 s. After try 10 nothing more is scheduled
            // until _register resets failed_tries to 0.
            long nextTry = (long) Math.max(Math.pow(2, failed_tries), 32);
            worker.schedule(retryTask, nextTry, TimeUnit.SECONDS);
        }
    }

    @Deprecated
    private String getDeviceId() {
        return Build.SERIAL;
    }

    final String getUniqueID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getClientVersion() {
        String versionString = getSharedPreferences().getString("clientVersion", null);
        versionString = decrypt(versionString);
        if (versionString == null) {
            try {
                PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionString = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionString;
    }

    /**
     * Set client version.
     * If no client version is set, the version name of the application package is used.
     *
     * @param clientVersion client version
     */
    public void setClientVersion(String clientVersion) {
        getSharedPreferences().edit().putString("clientVersion", encrypt(clientVersion)).apply();
    }

    /**
     * Increases the stored badge count while the app is not in the foreground.
     */
    public void incBadge() {
    	// Badges are counted only while the app is in the background. A foreground app leaves the
    	// count unchanged.
    	if (get(getApplicationContext()).isForeground()) return;
        SharedPreferences pref = getSharedPreferences();
        int count = pref.getInt("androidBadge", 0);
        setBadge(count + 1);
    }

    boolean isBadgeEnabled()
    {
        try {
            if (context != null) {

                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;

                if (bundle != null) {
                    String badgeOption = bundle.getString(USE_BADGE_COUNT);
                    if (badgeOption != null) {
                        // Badges are on unless the manifest meta-data says "disable" (any case) or
                        // the launcher has no badge support. On lookup errors they count as
                        // enabled.
                        if (badgeOption.toLowerCase().equals("disable")) {
                            return false;
                        }
                    }
                }

                // check if the launcher supports badge counters
                if (!ShortcutBadger.isBadgeCounterSupported(context)) {
                    return false;
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isBadgeEnabled: NameNotFoundException -->", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "isBadgeEnabled: NullPointerException -->", e);
        }

        return true;
    }

    /**
     * Whether the user allows this app's notifications.
     */
    public boolean isEnabledPushNotification() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * The DEFAULT_NOTIFICATION_COLOR meta-data: a color value ("#RRGGBB" in the manifest is stored
     * as a number) or a color text; COLOR_DEFAULT when it is missing.
     */
    int getDefaultNotificationColorFromMetadata() throws PackageManager.NameNotFoundException {
        Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        Object color = metaData == null ? null : metaData.get(DEFAULT_NOTIFICATION_COLOR);
        if (color instanceof Integer)
            return (Integer) color;
        if (color != null)
            return Color.parseColor(color.toString());
        return NotificationCompat.COLOR_DEFAULT;
    }

    @Nullable
    String getSdkType()
    {
        try {
            if (context != null) {

                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;

                if (bundle != null) {
                    String platformType = bundle.getString(PLATFORM_TYPE);
                    if (platformType != null)
                    {
                        if (platformType.toLowerCase().equals("cordova")) {
                            return "cordova";
                        }
                        else if (platformType.toLowerCase().equals("unity")) {
                            return "unity";
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isBadgeEnabled: NameNotFoundException -->", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "isBadgeEnabled: NullPointerException -->", e);
        }

        return null;
    }

    boolean isAdvertisingIdEnabled()
    {
      try {
        if (context != null) {

          PackageManager pm = context.getPackageManager();
          ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
          Bundle bundle = ai.metaData;

          if (bundle != null) {
            String advertisingIdOption = bundle.getString(ADVERTISING_ID_ENABLED);
            if (advertisingIdOption != null)
              if (advertisingIdOption.toLowerCase().equals("disable"))
                return false;
          }
        }
      }
      catch (PackageManager.NameNotFoundException e) {
        Log.e(TAG, "isAdvertisingIdEnabled: NameNotFoundException -->", e);
      }
      catch (NullPointerException e) {
        Log.e(TAG, "isAdvertisingIdEnabled: NullPointerException -->", e);
      }

      return true;
    }

    private void updateLaunchStats() {
        int count = getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
        getSharedPreferences().edit().putInt(APPLICATION_LAUNCH, count+1).apply();
        getSharedPreferences().edit().putLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis()).apply();
        isLaunched = true;
    }

    public int getAppLaunchCount() {
        return getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
    }

    public long getAppLaunchTime() {
        // Before the first launch is recorded, the launch time reads as the current time.
        return getSharedPreferences().getLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis());
    }
    
    public String getReregisteredFrom(){
        String stored = getSharedPreferences().getString("reregisteredFrom", null);
        String reregisteredFrom = decrypt(stored);
        // This is a read-once value. The stored entry is removed whether or not it decrypts.
        getSharedPreferences().edit().remove("reregisteredFrom").apply();
        return reregisteredFrom;  
    }

    /**
     * Returns the stored badge count.
     *
     * @return the badge count
     */
    public int getBadge() {
        return getSharedPreferences().getInt("androidBadge", 0);
    }

    /**
     * Stores the badge count and applies it to the launcher icon when badges are enabled.
     *
     * @param badge the badge count
     * @return the AdpPushClient instance.
     */
    AdpPushClient setBadge(int badge) {
        getSharedPreferences().edit().putInt("androidBadge", badge).apply();
        notify(new BadgeUpdate(badge));

        if (isBadgeEnabled()) {
            ShortcutBadger.applyCount(getApplicationContext(), badge);
        }

        return this;
    }

    /**
     * Resets the app Badge count and the notifications. On Apps which use Badges, this method
     * has to be called to make sure the user has seen the new notifications and not to confuse him.
     */
    public AdpPushClient resetBadge() {
        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The unseen-badge counter is reset here, and setBadge also resets the stored and launcher
        // badge to 0.
        getSharedPreferences().edit().putInt("androidUnseenBadge", 0).apply();
        setBadge(0);
        return this;
    }

    /**
     * Unregisters the current user and removes the installation from the server.
     */
    public void unregister() {
    	unregister(false);
    }
    
    private void unregister(boolean fromReregister) {
        PushService.performAction(getApplicationContext(), "DISCONNECT");
        // Only a user-initiated unregister deletes the server installation. A re-register keeps it
        // and just clears local state.
        if(!fromReregister) {
            deleteInstallation(new DisconnectCallback(this));
        }

        getSharedPreferences().edit().remove("userId").apply();
        getSharedPreferences().edit().remove("CHK_GUI").apply();
        getSharedPreferences().edit().remove("installationId").apply();
        getSharedPreferences().edit().remove("topics").apply();
        getSharedPreferences().edit().remove("subscriptionDirty").apply();
        getSharedPreferences().edit().remove("offlineCache").apply();
        getSharedPreferences().edit().remove("pendingInAppMsgs").apply();
        getSharedPreferences().edit().remove("dataCache").apply();
        // Channels fall back to the same single default that validateAndPopulate uses.
        this.channels = new String[]{"default"};
    }

    public String getInstallationId() {
        String ret = null;
        String tmp = getSharedPreferences().getString("installationId", null);
        tmp = decrypt(tmp);
        if (tmp != null) {
            try {
                // The installation ID is stored as an encrypted JSON array, and its first element
                // is the ID. Text that does not parse gives null.
                JSONArray arr = new JSONArray(tmp);
                ret = (String) arr.get(0);
            }
            catch (JSONException ignore) {
            }
        }
        return ret;
    }

    private void deleteInstallation(Callback callback) {
        ModelRepository<InstallationModel> repository = adapter.createRepository("installation");
        Installation local = new Installation(getApplicationContext(), adapter);
        InstallationModel ins = repository.createModel(InstallationProperties.getProperties(local, false, false));
        // When the model has no ID, there is nothing to delete and the callback is never called.
        if (ins.getId() == null) return;
        ins.destroy(new DeleteInstallationCallback(this, callback, local));
    }

    private void updateInstallation(Map<String, Object> payload) {
        updateInstallation(payload, new UpdateInstallationCallback(this));
    }

    private void updateInstallation(Map<String, Object> payload, Callback<Installation> callback) {
        notify(AppEvent.UpdatingInstallation);
        Installation i = new Installation(getApplicationContext(), adapter);
        i.setAppId(getAppId());
        i.setAppVersion(SDK_VERSION);
        i.setUserId(getUserId());
        i.setSubscriptions(this.channels);

        // Every installation update also carries launch state, unique ID and pending fallback
        // events, whatever the caller's payload holds.
        payload.put("launched",isLaunched);
        payload.put("newInstall",isNewInstall);
        payload.put("launchTime", getAppLaunchTime());
        String uniqueId = getUniqueID();
        if(uniqueId != null && !uniqueId.isEmpty())
        	payload.put("uniqueId",getUniqueID());

        JSONArray eventData = eventFallbackManager.getReadyToSendEventData();
        if(eventData != null){
        	payload.put("eventData", eventData);
        }
        
        updateInstallation(i, payload, callback);
    }

    private Installation getLocalInstallation() {
        Installation local = new Installation(getApplicationContext(), adapter);
        local.setAppId(getAppId());
        local.setAppVersion(SDK_VERSION);
        local.setUserId(getUserId());
        local.setSubscriptions(this.channels);
        return local;
    }

    private void updateInstallation(Installation i, Map<String, ?> payload, Callback<Installation> callback) {
        ModelRepository<InstallationModel> repository = adapter.createRepository("installation");
        InstallationModel ins = repository.createModel(InstallationProperties.getProperties(i, false, false));
        ins.putAll(payload);
        UpdateInstallationTask updateInstallationTask = new UpdateInstallationTask(this, ins, callback, i);
        updateInstallationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null, (Void) null);
    }

    /**
     * Requests a verification code for the given user ID.
     * 
     * @param phoneNumber
     * @param callback 
     */
    public void requestVerificationCode(String phoneNumber, Callback callback) {
        requestCode(phoneNumber, callback);
    }

    /**
     * Requests a verification code for the given user ID through the given media.
     *
     * @param phoneNumber
     * @param media
     * @param callback
     */
    public void requestVerificationCode(String phoneNumber, String media, Callback callback) {
        ModelRepository<InstallationModel> repository = adapter.createRepository("verification");
        Map<String, Object> payload = new HashMap<>();
        payload.put("userId", phoneNumber);
        payload.put("appId", this.appId);
        payload.put("media", media);
        repository.invokeStaticMethod("requestCode", payload, new VerificationCodeCallback(this, callback));
    }
    
    private void requestCode(String phoneNumber, Callback callback) {
        ModelRepository<InstallationModel> repository = adapter.createRepository("verification");
        repository.requestCode(phoneNumber, new RequestCodeCallback(this, callback));
    }

    /**
     * Verifies the code that was sent for the given user ID.
     * 
     * @param phoneNumber the phone number again
     * @param confirmationCode the received verification code
     */
    public void verifyUserCode(String phoneNumber, String confirmationCode, Callback callback) {
        ModelRepository<InstallationModel> repository = adapter.createRepository("verification");
        Map<String, Object> payload = new HashMap<>();
        payload.put("userId", phoneNumber);
        payload.put("code", confirmationCode);
        repository.invokeStaticMethod("verifyCode", payload, new VerifyCodeCallback(this, callback));
    }

    boolean isFreshStart() {
        return isFreshStart;
    }

    /**
     * Returns true if an activity of your application is on the foreground, otherwise returns false.
     * @return true if an activity of your application is on the foreground.
     */
    public boolean isForeground() {
        return ForegroundManager.isAppOnForeground(context);
    }

    /**
     * Returns true if the current activity and the focused activity are the same and your application is on
     * the foreground, otherwise returns false.
     * @return true if the current activity and the focused activity are the same and your application is on foreground
     */
    public boolean isFocused() {
        return isForeground() && getActivityClass().getName().equals(ForegroundManager.get(context).getActiveActivityClassName());
    }

    /**
     * Returns true if no activity of your application is on the foreground, otherwise returns false.
     * @return true if no activity of your application is on the foreground, otherwise returns false.
     */
    public boolean isBackground() {
        return !ForegroundManager.isAppOnForeground(context);
    }

    /**
     * Adds a listener for the application going between the foreground and the background.
     *
     * @param callback the callback
     * @return the AdpPushClient instance.
     */
    public AdpPushClient addAppListener(AppListener callback) {
    	if (getForegroundManager() != null) {
        	getForegroundManager().addListener(callback);
        }
        
        return this;
    }

    private ForegroundManager getForegroundManager(){
    	return foreground;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    final Context getApplicationContext() {
        return context;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getUserId() {
        return decrypt(getSharedPreferences().getString("userId", null));
    }


    /**
     * Enables or disables resetting the badge count when the app comes to the foreground.
     *
     * @param autoReset true if no badge count should remain in local devices
     */
    public void setAutoResetBadge(boolean autoReset) {
    	getSharedPreferences().edit().putBoolean("CHK_AUTO_RESET_BADGE", autoReset).apply();
    }

    /**
     * Checks if `Auto Reset Badge` option is turned on. check it using `setAutoResetBadge`
     *
     * @return true if no badge count should remain in local devices, otherwise false.
     */
    public boolean isAutoResetBadge() {
        // Auto reset defaults to true, so the badge clears on each foreground pass unless it is
        // turned off.
        return getSharedPreferences().getBoolean("CHK_AUTO_RESET_BADGE", true);
    }

    /**
     * A quick way to check if the installation is already registered,
     * if so we return true here, if not you have to call `register()` first.
     * @return true if an installation from this application has been registered, otherwise returns false.
     */
    public boolean isRegistered() {
        return getSharedPreferences().getString("installationId", null) != null;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Returns the notification small icon.(default : the application launcher icon)
     *
     * @return the notification small icon
     */
    public int getNotificationIcon() {
      // -1 means "use the launcher icon". If the package lookup fails, -1 is returned as is.
      if (this.notificationIcon == -1) { // -1 is default
        int notificationIcon = -1;
        try {
          PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
          notificationIcon = getApplicationContext().getPackageManager().getApplicationInfo(packageInfo.packageName, 0).icon;
        }
        catch (PackageManager.NameNotFoundException ignored) {

        }
        return notificationIcon;
      }

      return this.notificationIcon;
    }

    /**
     * Will be used as small icon in Notifications, If you don't pass this, SDK will try to use the
     * app's launcher icon as a small icon. use `setNotificationIcon(-1)` to revert to default settings.
     *
     */
    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public int getNotificationIconSilhouette() {
      // The silhouette falls back to the regular notification icon while unset.
      if (this.notificationIconSilhouette == -1)
        return getNotificationIcon();
      return this.notificationIconSilhouette;
    }

    public void setNotificationIconSilhouette(int value)
    {
        this.notificationIconSilhouette = value;
    }

    final boolean isGuestUser() {
    	return getGuestUserId() != null;
    }
    
    private void setGuestUserId(String userId) {
      // Passing null removes the stored guest ID, so isGuestUser becomes false.
      if (userId == null) {
        getSharedPreferences().edit().remove("CHK_GUI").apply();
      } else {
        String encUserId = encrypt(userId);
        getSharedPreferences().edit().putString("CHK_GUI", encUserId).apply();
      }
    }

    private String getGuestUserId() {
      String tmp = getSharedPreferences().getString("CHK_GUI", null);
      String userId = null;
      if (tmp != null) {
    	  userId = decrypt(tmp);
      }
      return userId;
    }

    public HashMap<String, Object> getUserInfo() {
        try
        {
            userInfo = loadMap("CHK_USER_INFO");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return userInfo;
    }

    private HashMap<String, Object> loadMap(String key)
    {
        HashMap<String, Object> outputMap = new HashMap<String, Object>();
        try
        {
            String jsonString = getSharedPreferences().getString(key, null);
            if (jsonString != null) {
                jsonString = decrypt(jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext())
                {
                    String k = keysItr.next();
                    Object v = jsonObject.get(k);
                    outputMap.put(k, v);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return outputMap;
    }

    /**
     * Provide additional info about the user. The data is stored encrypted on the device and
     * sent to the server when the installation is registered.
     *
     * @param userInfo The user info
     */
    public void setUserInfo(HashMap<String, Object> userInfo) {
        // An empty map is the way to clear user info. Null is refused.
        if (userInfo == null)
            throw new IllegalArgumentException("userInfo parameter should has a value. To removing userInfo data, provide an empty HashMap");

        this.userInfo = userInfo;
        try
        {
            JSONObject jsonObject = new JSONObject(this.userInfo);
            String jsonString = jsonObject.toString();
            jsonString = encrypt(jsonString);
            getSharedPreferences().edit().putString("CHK_USER_INFO", jsonString).apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // User info goes to the server right away only when an installation exists. Otherwise it
        // is sent with the next registration.
        if (isRegistered()) {
            Installation objInstallation = getLocalInstallation();
            objInstallation.userInfo(getInstallationId(), this.userInfo, new UserInfoCallback(this));
        }
    }

    /**
     * Sets a default tracker that is sent with the installation information.
     * @param defaultTracker
     */
    public static void setDefaultTracker(String defaultTracker) {
        AdpPushClient.defaultTracker = defaultTracker;
    }

    /**
     * Chooses the server for clients set up after this call, as setDevelopment does for a client.
     * @param env PRODUCTION or SANDBOX
     */
    public static void configureEnvironment(Environment env) {
        environment = env;
    }

    /**
     * Enables or disables the development (sandbox) server.
     * @param value true to enable Development server
     * @return the AdpPushClient instance.
     */
    public AdpPushClient setDevelopment(boolean value) {
    	this.useDev = value;
        environment = value ? Environment.SANDBOX : Environment.PRODUCTION;
        getSharedPreferences().edit().putBoolean("useDev", value).apply();
        initializeAdapter();
        return this;
    }

    /**
     * Setting this to true makes the client behave as sticky, the same way as on
     * devices on which GCM is not supported.
     *
     * @param value true to enable FORCE_STICKY mode
     * @return the AdpPushClient instance.
     */
    public AdpPushClient setSticky(boolean value) {
        // FORCE_STICKY is static and in memory only, so it resets when the process restarts.
        FORCE_STICKY = value;
        return this;
    }

    public void subscribeEvent(String eventName, Callback callback) {
        // "+" is used as the subscriber for the event path.
        subscribeEvent(eventName, "+", false, callback);
    }

    public void subscribeEvent(String eventName, boolean sticky, Callback callback) {
        subscribeEvent(eventName, "+", sticky, callback);
    }

    public void subscribeEvent(String eventName, String subscriber, Callback callback) {
        subscribeEvent(eventName, subscriber, false, callback);
    }

    public void subscribeEvent(String eventName, String subscriber, boolean sticky, Callback callback) {
        PushConnectionManager cnn = PushConnectionManager.getInstance(getApplicationContext());
        cnn.subscribeEvent(eventName, subscriber, sticky, callback);
    }

    public void unsubscribeEvent(String eventName, Callback callback) {
        unsubscribeEvent(eventName, "+", callback);
    }

    public void unsubscribeEvent(String eventName, String subscriber, Callback callback) {
        String path;
        PushConnectionManager cnn = PushConnectionManager.getInstance(getApplicationContext());
        synchronized (PushConnectionManager.class) {
            if (!cnn.isConnected()) {
                callback.onFailure(new Exception("Not Connected"));
                return;
            }
            path = cnn.buildEventPath(eventName, subscriber);
            UnsubscribeEventTask task = new UnsubscribeEventTask(cnn, path, callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null, (Void) null);
        }
    }

    public void track(String trackerName, JSONObject data) {

        JSONObject json = new JSONObject();
        try {
            json.put("id", UUID.randomUUID().toString());
            json.put("createdAt", System.currentTimeMillis());
            if (data != null) {
                json.put("data", data);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        if (getInstallationId() == null) {
            eventBus.register(new TrackListener(this, trackerName, json));
        }
        else {
            emit(EventType.track, trackerName, getInstallationId(), json, true, false);
        }

    }

    void publishClientEvents(String clientEventName, JSONArray clientEvents) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", clientEventName);
            json.put("createdAt", System.currentTimeMillis());
            if (clientEvents != null) {
                json.put("eventData", clientEvents);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        if (getInstallationId() == null) {
            eventBus.register(new ClientEventListener(this, json));
        }
        else {
            emit(EventType.event, "clientEvent", getInstallationId(), json, true, false);
        }

    }

    /**
     * Enables sending a delivery on every received message.
     * 
     * @return this object
     */
    public AdpPushClient enableDeliveryTopic() {
        getSharedPreferences().edit().putBoolean("deliveryTopicEnabled", true).apply();
        return this;
    }

    /**
     * Counterpart method of `enableDeliveryTopic`.
     * @see #enableDeliveryTopic()
     *
     * @return the AdpPushClient instance.
     */
    public AdpPushClient disableDeliveryTopic() {
        getSharedPreferences().edit().putBoolean("deliveryTopicEnabled", false).apply();
        return this;
    }

    /**
     * Is currently enabled to send delivery tracking on every message
     * @return true if sending delivery tracking on every received message.
     */
    public boolean deliveryTopicEnabled() {
        return getSharedPreferences().getBoolean("deliveryTopicEnabled", false);
    }
    
    private AdpPushClient setSecure(boolean value) {
        useSecure = value;
        initializeAdapter();
        return this;
    }

    public String[] getSubscriptions() {
        List<String> lst = new ArrayList<String>();
        for (String s : this.channels) {
            lst.add(convertChannelName2newConvention(s));
        }
        return lst.toArray(new String[lst.size()]);
    }

    private String convertChannelName2newConvention(String topic) {
        if (topic.startsWith("private/")) {
            return topic;
        }
        if (topic.startsWith("public/")) {
            int i = topic.indexOf("/");
            return topic.substring(i + 1);
        }
        return "private/" + topic;
    }

	SharedPreferences getSharedPreferences() {
		return getApplicationContext().getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

    public AdpPushClient setCurrentActivity(Activity current) {
    	this.currentActivity = current;
        return this;
    }

    void notifyNewMessage(PushMessage msg) {
        Class<?> activityClass = this.activityClass;
        // A message already in the notified set is dropped before any handler sees it.
        if (hasNotified(msg.getId())) {
            return;
        }
        // When several handlers return an activity, the last one iterated wins. HashSet order is
        // not defined.
        for (NotificationHandler h : this.handlers) {
            Class<?> tmp = h.getActivityClass(new ChabokNotification(msg, 0));
            if (tmp != null) {
                activityClass = tmp;
            }
        }

        NotifyTask notifyTask = new NotifyTask(this, activityClass, msg);
        notifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null, (Void) null);
    }

    boolean addNotifiedMessage(String id) {
        boolean ret = notifs.add(id);
        // The whole bounded set is written back on every add, so the stored copy always matches
        // memory.
        getSharedPreferences().edit().putStringSet("notifs", new HashSet<String>(notifs)).apply();
        return ret;
    }

    Class<?> getNotifActivityClass(Bundle msg) throws ClassNotFoundException {
        Class<?> activityClass = this.activityClass;
        String from = msg.getString("title");
        if (from == null) {
            from = msg.getString("messageFrom");
        }
        for (NotificationHandler h : this.handlers) {
            // A non-numeric "androidBadge" value throws NumberFormatException to the caller.
            Class<?> tmp = h.getActivityClass(new ChabokNotification(msg.getString("messageId"), from, msg.getString("message"), Integer.valueOf(msg.getString("androidBadge", "0")), msg));
            if (tmp != null) {
                activityClass = tmp;
            }
        }
        return activityClass;
    }

    boolean notificationOpened(Bundle msg, ChabokNotificationAction action) {
        String from = msg.getString("title");
        if (from == null) {
            from = msg.getString("messageFrom");
        }
        boolean wasOpened = false;
        // Every handler is called, but only the last handler's result is returned.
        for (NotificationHandler h : this.handlers) {
            wasOpened = h.notificationOpened(new ChabokNotification(msg.getString("messageId"), from, msg.getString("message"), Integer.valueOf(msg.getString("androidBadge", "0")), msg), action);
        }
        return wasOpened;
    }

    boolean prepareNotification(ChabokNotification msg, NotificationCompat.Builder builder) {
        boolean cancel = true;
        for (NotificationHandler h : this.handlers) {
            // The handler results are combined with AND, so a single false returns false. With no
            // handlers the result is true.
            cancel &= h.buildNotification(msg, builder);
        }
        return cancel;
    }

    public void addNotificationHandler(NotificationHandler h) {
        this.handlers.add(h);
    }

    public void appWillOpenUrl(Uri url) {
        if (url == null || url.toString().trim().isEmpty()) {
            return;
        }
        long eventTimestamp = System.currentTimeMillis();
        
        JSONObject tmpPayload = new JSONObject();
        try {
			tmpPayload.put("type", 0);
			tmpPayload.put("deepLinkClickTs", eventTimestamp);
			tmpPayload.put("deepLinkUrl", url.toString());
		
        DeepLinkEvent deepLinkEvent = new DeepLinkEvent(tmpPayload, AppEvent.GotDeepLink);
        notify(deepLinkEvent);
        }
        catch (Exception e) {
			e.printStackTrace();
		}
    }


    public boolean hasProtectedAppSupport()
    {

    	String deviceManufacturer = getDeviceManufacturer().toLowerCase();
    	// Build.MANUFACTURER is lowercased before the empty check. Only manufacturers containing
    	// "huawei" or "xiaomi" count.
    	if(TextUtils.isEmpty(deviceManufacturer)){
    		return false;
    	}
        return deviceManufacturer.contains("huawei") || deviceManufacturer.contains("xiaomi");
    }
    
    private String getDeviceManufacturer(){
    	String manufacturer = Build.MANUFACTURER;
    	Log.d("deviceMan", manufacturer);
    	return manufacturer;
    }
    

    public void showProtectedAppSettings(Activity activity, String appTitleToShow, String titleToShow, String messageToShow) {
        if (titleToShow == null || titleToShow.isEmpty()) {
            titleToShow = "\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647";
        }
        if (messageToShow == null || messageToShow.isEmpty()) {
            messageToShow = String.format("\u0628\u0631\u0646\u0627\u0645\u0647 %s \u0628\u0631\u0627\u06cc \u06a9\u0627\u0631\u06a9\u0631\u062f \u062f\u0631\u0633\u062a \u0645\u06cc\u200c\u0628\u0627\u06cc\u0633\u062a \u062f\u0631 \u0644\u06cc\u0633\u062a \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647 \u0641\u0639\u0627\u0644 \u0634\u0648\u062f.%n", appTitleToShow);
        }

        showGuide(activity, titleToShow, messageToShow);
    }

    private void showGuide(final Activity activity, String title, String msg)
    {
        String okText = "\u0628\u0631\u0648 \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647";
        String noText = "\u0644\u063a\u0648";
        String dontShowAgainText = "     \u062f\u06cc\u06af\u0631 \u0627\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u0631\u0627 \u0646\u0634\u0627\u0646 \u0646\u062f\u0647";

        Context context = getApplicationContext();

        final SharedPreferences prefs = activity.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("skipProtectedAppsMessage", false))
        {
            final SharedPreferences.Editor editor = prefs.edit();
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");

            // When the vendor settings activity cannot be resolved, the skip flag is set, so the
            // guide is never offered again on this device.
            if (isCallable(intent))
            {
                final CheckBox dontShowAgain = new CheckBox(context);
                dontShowAgain.setTextColor(Color.BLACK);
                dontShowAgain.setText(dontShowAgainText);
                dontShowAgain.setOnCheckedChangeListener(new CheckChangeListener(this, editor));

                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(title)
                        .setMessage(msg)
                        .setView(dontShowAgain)
                        .setPositiveButton(okText, new GuideClickListener(this))
                        .setNegativeButton(noText, null)
                        .show();
            }
            else
            {
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    private boolean isCallable(Intent intent)
	{
		List<ResolveInfo> list = getApplicationContext().getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

    final void huaweiProtectedApps() {
        try {
            String intentCmd;
            // From API 17 the command names the current user's serial so the activity opens for
            // that profile. An empty serial leaves "--user" with no value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                intentCmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
            } else {
                intentCmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }

            Runtime.getRuntime().exec(intentCmd);

        } catch (IOException e) {
        }
    }

    private String getUserSerial() {
        //noinspection ResourceType
        Object userManager = getApplicationContext().getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";
        try {
            // The user handle and serial are read by reflection. Any failure gives an empty
            // string.
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", new Class<?>[0]);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

    public String encrypt(String text) {
        return CryptoUtil.encrypt(text, getApplicationContext());
    }

    public String decrypt(String text) {
        return CryptoUtil.decrypt(text, getApplicationContext());
    }

    boolean shouldBeSticky() {
        if (FORCE_STICKY) {
            return true;
        }
        return !isGCMSupported();
    }

    public boolean isGCMSupported() {
        return !getSharedPreferences().getBoolean("noGCM", false);
    }

    public void addTag(String tag, Callback callback) {

        if (userId == null) {
            Log.e(TAG, "userId not initialized yet");
            callback.onFailure(new Throwable("userId not initialized yet"));
            return;
        }

        if (TextUtils.isEmpty(tag)) {
            Log.e(TAG, "addTag: tag is empty");
            callback.onFailure(new Throwable("addTag: tag is empty"));
            return;
        }

        addTag(new String[]{tag}, callback);
    }

    public void addTag(String[] tags, Callback callback) {

        if (userId == null) {
            Log.e(TAG, "userId not initialized yet");
            callback.onFailure(new Throwable("userId not initialized yet"));
            return;
        }

        for (String t : tags) {
            if (TextUtils.isEmpty(t)) {
                Log.e(TAG, "addTags: tag is empty");
                callback.onFailure(new Throwable("addTags: tag is empty"));
                return;
            }
        }

        Installation objInstallation = getLocalInstallation();
        objInstallation.addTag(tags, callback);
    }

    public void removeTag(String tag, Callback callback) {

        if (userId == null) {
            Log.e(TAG, "userId not initialized yet");
            callback.onFailure(new Throwable("userId not initialized yet"));
            return;
        }

        if (TextUtils.isEmpty(tag)) {
            Log.e(TAG, "removeTag: tag is empty");
            callback.onFailure(new Throwable("removeTag: tag is empty"));
            return;
        }

        removeTag(new String[]{tag}, callback);
    }

    public void removeTag(String[] tags, Callback callback) {

        if (userId == null) {
            Log.e(TAG, "userId not initialized yet");
            callback.onFailure(new Throwable("userId not initialized yet"));
            return;
        }

        for (String t : tags) {
            if (TextUtils.isEmpty(t)) {
                Log.e(TAG, "removeTag: tag is empty");
                callback.onFailure(new Throwable("removeTag: tag is empty"));
                return;
            }
        }

        Installation objInstallation = getLocalInstallation();
        objInstallation.removeTag(tags, callback);
    }

    void sendEventData(Map<String, Object> data, Callback callback)
    {
        if (data == null) {
            Log.e(TAG, "Please provide a data parameter");
            callback.onFailure(new Throwable("Please provide a data parameter"));
            return;
        }

        Installation objInstallation = getLocalInstallation();
        objInstallation.events(data, callback);
    }


    boolean hasInstallReferrerData()
    {
        return (getSharedPreferences().contains("CHK_INSTALL_REFERRER") &&
                getSharedPreferences().contains("CHK_INSTALL_REF_CLICK_TS") &&
                getSharedPreferences().contains("CHK_INSTALL_REF_BEGIN_TS"));
    }

    String getInstallReferrer() {
        String value = getSharedPreferences().getString("CHK_INSTALL_REFERRER", null);
        if (value == null) {
            return null;
        }
        return decrypt(value);
    }

    long getInstallReferrerClickTs() {
        String value = getSharedPreferences().getString("CHK_INSTALL_REF_CLICK_TS", null);
        if (value == null) {
            return 0;
        }
        // The stored value is an encrypted decimal string. A value that fails to decrypt or parse
        // throws here.
        return Long.valueOf(decrypt(value));
    }

    long getInstallReferrerInstallBeginTs() {
        String value = getSharedPreferences().getString("CHK_INSTALL_REF_BEGIN_TS", null);
        if (value == null) {
            return 0;
        }
        return Long.valueOf(decrypt(value));
    }

    void getApplicationInstallReferrer()
    {
        new InstallReferrerFetcher(context, new ReferrerCallback(this));
    }

    void sendInstallReferrer(String referrer, Context context) {
      long ts = System.currentTimeMillis();
      // Empty or null referrers are ignored and do not overwrite an earlier stored value.
      if (referrer != null && referrer.length() != 0) {
          this.context = context;

          getSharedPreferences().edit().putString("CHK_RAW_INSTALL_REFERRER", encrypt(referrer)).apply();
          getSharedPreferences().edit().putString("CHK_RAW_INSTALL_REF_CLICK_TS", encrypt(Long.toString(ts))).apply();
      }
    }

    private String getRawInstallReferrer() {
	  String value = getSharedPreferences().getString("CHK_RAW_INSTALL_REFERRER", null);
	  if (value == null) {
		  return value;
	  }
      return decrypt(value);
    }

    private long getRawInstallReferrerClickTs() {
      String value = getSharedPreferences().getString("CHK_RAW_INSTALL_REF_CLICK_TS", null);
      if (value == null) {
          return 0;
      }
      return Long.valueOf(decrypt(value));
    }

	private Map<String, String> getRawInstallReferrerParams() {
      String referrerToParse;
		String rawReferrer = getRawInstallReferrer();
		try {
			referrerToParse = URLDecoder.decode(rawReferrer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Any decode failure turns into the literal "malformed", which then parses as a single
			// parameter with no value.
			referrerToParse = "malformed";
		} catch (IllegalArgumentException e) {
			referrerToParse = "malformed";
		} catch (Exception e) {
			referrerToParse = "malformed";
		}
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // Unregistered parameters are kept, and their values are sanitized to drop only NUL
        // characters.
        sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        sanitizer.setAllowUnregisteredParamaters(true);

        sanitizer.parseQuery(referrerToParse);

        HashMap<String,String> kvPairs = new HashMap<String,String>();
        List<UrlQuerySanitizer.ParameterValuePair> plist = sanitizer.getParameterList();

        for (UrlQuerySanitizer.ParameterValuePair x : plist) {
            kvPairs.put(x.mParameter, x.mValue);
        }

        return kvPairs;
    }

    String getManufacturerId(String keyName, String ash, String stdClientId, long mID, Integer mKL)
    {
        try {
            // get char number 3rd, if it does not exist assign it to 2
            int charNo3 = (stdClientId.length() > 2) ? stdClientId.charAt(2) : 2;
            long bigId = mID;
            // transform it to string so we can play with individual digits
            String bigIdStr = Long.toString(bigId);

            // get last digit in bigId which is > 0
            char[] bigIdCharArr = bigIdStr.toCharArray();

            // Finds the last digit of mID that is not zero and uses it as the modulus. If every
            // digit is zero, the default of 9 remains. For mID = 123450 the modulus is 5.
            int modulo = 9;
            for (int i = bigIdCharArr.length - 1; i >= 0; i--) {
                if (bigIdCharArr[i] != '0') {
                    modulo = Integer.parseInt(Character.toString(bigIdCharArr[i]));
                    break;
                }
            }

            // third char modulo the last non-zero digit is used as salt
            int salt = charNo3 % modulo;
            // third digit of bigId backwards
            int indxBackwards = Integer.parseInt(Character.toString(bigIdStr.charAt(bigIdStr.length() - 3)));

            // create a long-array of the bigIdStr
            char[] chars = bigIdStr.toCharArray();
            long[] cells = new long[chars.length];

            for (int i = 0; i < chars.length; i++) {
                cells[i] = Character.getNumericValue(chars[i]);
            }

            // get ints from start to 3rd digit backwards
            List<Long> firstPart = IdHasher.toNumberList(Arrays.copyOfRange(cells, 0, indxBackwards));
            // get ints from 3rd digit backwards to end
            List<Long> lastPart = IdHasher.toNumberList(Arrays.copyOfRange(cells, indxBackwards, bigIdStr.length()));

            // Builds the digit list: the digits before the split, then the salt, then the
            // remaining digits. For 123456 with salt 3 this is 1,2,3,4,3,5,6, which joins to
            // "1234356".
            List<Long> constructedIdArr = firstPart;

            constructedIdArr.add((long) salt);
            constructedIdArr.addAll(lastPart);

            StringBuilder localIdWithSalt = new StringBuilder();
            Iterator<Long> idArrItr = constructedIdArr.iterator();
            while (idArrItr.hasNext()) {
                localIdWithSalt.append(Long.toString(idArrItr.next()));
            }

            StringBuilder locationOfKl = new StringBuilder(localIdWithSalt.toString());
            // mKL is inserted at half the length, rounded down. "1234356" has 7 characters, so
            // inserting 7 at index 3 gives "12374356".
            int midLength = locationOfKl.length() / 2;
            locationOfKl.insert(midLength, mKL);

            localIdWithSalt = locationOfKl; // update with KL

            String bigIdSlashClientId = "";
            String bigIdStrWithDiid = Long.toString(mID);
            // The keyName/ash/mID prefix is added only when all three parts are non-null.
            // Otherwise only the salted digits are hashed.
            if (keyName != null && ash != null && bigIdStrWithDiid != null) {
                String[] strings = {keyName, ash, bigIdStrWithDiid};
                bigIdSlashClientId = TextUtils.join(IdHasher.getSeparator(), strings);
            }
            String clientId = bigIdSlashClientId + localIdWithSalt;

            return IdHasher.hash(clientId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
