/*
 * Receives Firebase Cloud Messaging tokens and messages, turns message payloads into Android
 * notifications, and reports what becomes of each notification. onMessageReceived drops a message
 * when the SDK is off, when it is meant for another device id, when it is a cancel command, when
 * it has no title or text, or when its id was already seen; otherwise it schedules a
 * NotificationTask on one shared worker thread. sendNotification builds the content, delete and
 * action-button PendingIntents, the O+ channel, the styles and the badge, then posts the
 * notification and records a SHOWN event. Those intents target ChabokNotificationOpenedReceiver
 * and carry the marker extras that handleClickNotification reads to report OPENED, ACTION_TAKEN or
 * DISMISSED. New tokens pass from onNewToken through refreshToken, which posts a TokenRefreshEvent
 * and subscribes again to every topic not under "private/".
 */
package com.lorredex.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lorredex.push.ChabokNotificationAction.ActionType;
import com.lorredex.push.service.ChabokNotificationOpenedReceiver;
import com.lorredex.push.service.RegistrationIntentService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance registers itself on the default EventBus when it is built and unregisters in
 * onDestroy, so onEvent gets SendNotificationEvent posts only while the service is alive. Every
 * other entry point is static and works without an instance, given a Context.
 */
public class ChabokFirebaseMessaging extends FirebaseMessagingService {


    public static final String TAG = ChabokFirebaseMessaging.class.getName();

    /**
     * One worker thread shared by all instances and static callers, so scheduled notification
     * tasks run one at a time, in the order they were submitted, off the thread that received the
     * message.
     */
    private static final ScheduledExecutorService notificationScheduler = Executors.newSingleThreadScheduledExecutor();

    private EventBus eventBus = EventBus.getDefault();

    /**
     * Registration with greenrobot EventBus needs at least one public onEvent method, which
     * onEvent(SendNotificationEvent) below provides.
     */
    public ChabokFirebaseMessaging() {
        super();
        eventBus.register(this);
    }

    /**
     * Turns the notification's sound value into a bare resource name by removing its extension.
     * For example "ding.mp3" yields the extension "mp3" and the result "ding", while "ding" has no
     * extension and comes back as is. A null or empty sound returns null, which callers treat as
     * "use the default sound". String.replace removes every ".mp3" in the value, not just the last
     * one.
     */
    private static String getSoundResourceName(ChabokNotification notification) {
        String soundName = null;
        String soundUrl = notification.getSound();

        if (soundUrl == null || soundUrl.isEmpty()) {
            return soundName;
        } else {
            soundName = soundUrl;
        }
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(notification.getSound());

        if (fileExtension != null && !fileExtension.equals("")) {
            soundName = soundUrl.replace("." + fileExtension, "");
        }

        return soundName;
    }

    /**
     * Reads "ledColor" from the payload JSON and returns it as an ARGB int, or -1 when the key is
     * missing, blank, not hex, or the JSON read fails. For example "ff8800" becomes "#ff8800",
     * passes isHexColor and is handed to AndroidUtils.parseHexColor; "orange" becomes "#orange"
     * and fails the check, so -1 is returned.
     */
    private static int parseLedColor(JSONObject notificationObject) {
        int ledColor = -1;
        try {
            if (notificationObject != null && notificationObject.has("ledColor")) {
                String colorStr = notificationObject.getString("ledColor");
                if (colorStr != null && !colorStr.trim().equals("")) {
                    // A value without a leading '#' gets one, so "abc" and "#abc" are both
                    // accepted.
                    String hexColor = "#";
                    if (!colorStr.startsWith("#")) hexColor = hexColor + colorStr;
                    else hexColor = colorStr;
                    if (isHexColor(hexColor)) {
                        ledColor = AndroidUtils.parseHexColor(hexColor);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ledColor;
    }

    /**
     * True only for intents built by addActionButtons, which set the CHABOK_ACTION_BUTTON boolean
     * extra to true.
     */
    private static boolean isActionButtonIntent(final Intent intent) {
        if (intent == null) return false;
        else return intent.getBooleanExtra("CHABOK_ACTION_BUTTON", false);
    }

    /**
     * Handles a tap on the notification, a tap on one of its buttons, or a swipe-away. The intent
     * is checked in a fixed order: dismiss first, then action button, then the plain
     * CHABOK_NOTIFICATION marker, so an intent carrying several markers takes the first that
     * matches. The clock is read before any work so the event time is the moment of handling, not
     * the end of it. After the event is posted and tracked, the client hook decides whether
     * anything is launched.
     */
    public static void handleClickNotification(Context context, Intent intent) {
        long timestamp = System.currentTimeMillis();
        // Intents carrying none of the three markers are only logged; nothing is posted or tracked
        // for them.
        if (isDismissIntent(intent) || isActionButtonIntent(intent) || (intent != null && intent.hasExtra("CHABOK_NOTIFICATION"))) {
            ChabokNotificationAction action = new ChabokNotificationAction();
            if (isDismissIntent(intent)) {
                action.type = ActionType.Dismissed;
                EventLogger.d(EventLogger.TAG, "----> Notification dismissed " + intent.getExtras());
            } else {
                if (isActionButtonIntent(intent)) {
                    action.type = ActionType.ActionTaken;
                    action.actionID = intent.getStringExtra("CHABOK_ACTION_ID");
                    if (intent.hasExtra("CHABOK_ACTION_URL")) {
                        action.actionUrl = intent.getStringExtra("CHABOK_ACTION_URL");
                    }
                    EventLogger.d(EventLogger.TAG, "----> User tapped on ('" + intent.getStringExtra("CHABOK_ACTION_TITLE") + "') action with id = " + action.actionID + " from the notification");
                } else {
                    action.type = ActionType.Opened;
                    if (intent.hasExtra("clickUrl")) {
                        action.actionUrl = intent.getStringExtra("clickUrl");
                    }
                    EventLogger.d(EventLogger.TAG, "----> Notification was tapped on");
                }
            }
            // The event JSON takes msgId and trackId from the intent extras, which
            // sendNotification and addActionButtons copied in when they built the intent.
            JSONObject obj = buildEventJson(intent, timestamp, action);
            // Button taps are also posted as ClickedNotification; only a dismissal changes the
            // status.
            NotificationStatusEvent clickEvent = new NotificationStatusEvent(obj, NotificationStatus.ClickedNotification);
            if (action.type == ActionType.Dismissed) {
                clickEvent.status = NotificationStatus.DismissedNotification;
            }
            EventBus.getDefault().post(clickEvent);
            // Here the tracker is flushed before this event is recorded, whereas sendNotification
            // records first and then flushes.
            NotificationTracker.flush(true);
            recordNotificationEvent(obj);
            // The activity is only started when the client reports the notification as opened
            boolean preventStartActivity = !AdpPushClient.get().notificationOpened(intent.getExtras(), action);
            // A dismissal always ends here, so swiping a notification away never opens a URL or an
            // activity, whatever the client hook returned.
            if (preventStartActivity || isDismissIntent(intent)) {
                EventLogger.d(EventLogger.TAG, "-- prevent start activity = " + preventStartActivity + " , isDismissed = " + isDismissIntent(intent));
                return;
            }

            // For a button tap the app's own package gets a broadcast whose action is the button
            // id and whose extras replace those of the new intent with the tapped intent's extras.
            // A button URL is opened after that, and this path never starts the notification
            // activity.
            if (action.type == ActionType.ActionTaken) {
                Intent i = new Intent();
                i.setAction(action.actionID);
                i.setPackage(context.getPackageName());
                i.replaceExtras(intent);
                context.sendBroadcast(i);
                if (intent.hasExtra("CHABOK_ACTION_URL"))
                    openUrlFromExtra(context, intent, "CHABOK_ACTION_URL", "----> Start launch action url = ");
                return;
            } else if (action.type == ActionType.Opened) {
                // A tap on the body opens the clickUrl copied in by sendNotification and then
                // stops, so the activity is started only when no clickUrl is present.
                if (intent.hasExtra("clickUrl")) {
                    openUrlFromExtra(context, intent, "clickUrl", "----> Start launch click url = ");
                    return;
                }
            }

            // FLAG_ACTIVITY_NEW_TASK is needed because the context here may not be an Activity.
            // The launched intent carries no notification extras. Failures, such as no class
            // returned or the activity not being found, are only printed.
            try {
                Class mainActivityCls = AdpPushClient.get().getNotifActivityClass(intent.getExtras());
                Intent i = new Intent(context, mainActivityCls);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                EventLogger.d(EventLogger.TAG, "----> Start launching activity = " + mainActivityCls);
                context.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            EventLogger.d(EventLogger.TAG, "----> It's not chabok intent :/ = " + intent);
        }
    }

    /**
     * Only the presence of the "fromChabok" key counts; its value is not read.
     */
    public static boolean isChabokPushNotification(Bundle extras) {
        return extras != null && extras.containsKey("fromChabok");
    }

    /**
     * Passes the new token to the static refreshToken with the application context.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        ChabokFirebaseMessaging.refreshToken(token, getApplicationContext());
    }

    /**
     * Announces a new push token unless the SDK is disabled, push is turned off, or the token or
     * context is null. A token that equals, ignoring case, the "deviceToken" stored in the shared
     * preferences is treated as unchanged and nothing is posted; this method only reads that
     * preference and never writes it. The event carries this class's canonical name as its caller
     * id.
     */
    public static void refreshToken(String token, Context context) {

        if (AdpPushClient.isDisabledSdk())
            return;

        if (!AdpPushClient.get().isEnabledPushNotification()) {
            return;
        }

        if (token == null) {
            EventLogger.w(TAG, "Push notification token is null. Please provide valid token");
            return;
        }

        if (context == null) {
            Log.e(TAG, "The context parameter is null in refreshToken method");
            return;
        }

        SharedPreferences settings = JsonConverter.getSharedPreferences(context);
        String oldToken = settings.getString("deviceToken", null);
        if (token.equalsIgnoreCase(oldToken)) {
            EventLogger.i(TAG, "GOT same token, don't update installation");
            return;
        }

        EventLogger.d(TAG, "FCM Registration Token is : " + token + "\n\n");
        TokenRefreshEvent event = new TokenRefreshEvent(token);
        event.setCallerId(ChabokFirebaseMessaging.class.getCanonicalName());
        EventBus.getDefault().post(event);


        // Topics are subscribed again for the new token, except those whose name starts with
        // "private/": "public/news" is subscribed again and "private/abc" is skipped.
        for (String name : AdpPushClient.get().getSubscriptions()) {
            if (!name.startsWith("private/"))
                subscribe(name);
        }
    }

    /**
     * Builds and posts one Android notification from a ChabokNotification. Title and text come
     * from the app label, then the extras bundle, then the attached PushMessage, each overriding
     * the last. The content intent's extras end up copied into the dismiss and button intents, so
     * every later event sees the same messageId and trackId. Any exception escaping the steps is
     * logged by the outer catch and the notification is not shown. The method may download images,
     * which blocks the calling thread.
     */
    @SuppressLint("RestrictedApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void sendNotification(Context context, Class<?> handler, ChabokNotification notification) {

        NotificationManager notificationManager;
        JSONObject notificationObject = null;

        boolean notificationDelivery = false;

        try {
            PackageManager packageManager = context.getPackageManager();

            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
            // The app's label is the default title. nonLocalizedLabel is null when the label is
            // defined as a string resource.
            CharSequence title = applicationInfo.nonLocalizedLabel;

            Intent intent = new Intent(context, ChabokNotificationOpenedReceiver.class);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                intent.setFlags(0);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            intent.putExtra("CHABOK_NOTIFICATION", true);
            if (handler != null) intent.putExtra("CHABOK_NOTIFICATION_HANDLER", handler.getName());
            // The shared counter gives each notification a new id, so a new notification does not
            // replace an earlier one in the shade.
            int notificationId = ++GcmMessageHandler.notificationCounter;

            if (!intent.hasExtra("notificationId")) {
                intent.putExtra("notificationId", notificationId);
            } else {
                notificationId = intent.getIntExtra("notificationId", notificationId);
            }

            String messageId = notification.getId();
            String trackId = notification.getTrackId();

            String alertText = null;
            CharSequence alertTitle;
            // Extras override the notification's own id, track id and title. For the text, "body"
            // is preferred over "message".
            if (notification.getExtras() != null) {

                Log.i(TAG, "Notification Extras " + notification.getExtras());
                intent.putExtras(notification.getExtras());

                if (notification.getExtras().getString("messageId") != null)
                    messageId = notification.getExtras().getString("messageId");

                if (notification.getExtras().getString("trackId") != null)
                    trackId = notification.getExtras().getString("trackId");

                if (notification.getExtras().getString("title") != null)
                    title = notification.getExtras().getString("title");

                if (notification.getExtras().getString("body") != null)
                    alertText = notification.getExtras().getString("body");
                else if (notification.getExtras().getString("message", null) != null)
                    alertText = notification.getExtras().getString("message");
            }

            // Outside the O+ block channelName is not used as a channel; on older versions
            // NotificationCompat ignores the channel id it ends up as.
            CharSequence channelName = "default";
            if (notification != null && notification.getTopicName() != null) {
                channelName = getTopicDisplayName(notification.getTopicName());
            }

            // With a PushMessage attached, its channel, ids, data and flags are copied into the
            // content intent, so the click handler and buildEventJson read them from the extras.
            // The alert title also comes from the message, even when it is null.
            if (notification.getMessage() != null) {

                channelName = getTopicDisplayName(notification.getMessage().getChannel());

                notification.setTopicName(notification.getMessage().getChannel());

                intent.putExtra("collapse_key", notification.getMessage().getChannel());
                intent.putExtra("messageId", notification.getMessage().getId());
                intent.putExtra("trackId", notification.getMessage().getTrackId());

                if (notification.getMessage().getData() != null)
                    intent.putExtra("data", notification.getMessage().getData().toString());

                intent.putExtra("live", notification.getMessage().isLive());
                intent.putExtra("stateful", notification.getMessage().isStateful());
                intent.putExtra("inapp", notification.getMessage().isInApp());
                intent.putExtra("topicName", notification.getMessage().getChannel());
                intent.putExtra("expireAt", notification.getMessage().getExpireAt());
                intent.putExtra("receivedAt", notification.getMessage().getReceivedAt());

                if (notification.getMessage() instanceof PushMessage) {
                    intent.putExtra("title", notification.getMessage().getAlertTitle());
                    intent.putExtra("body", notification.getMessage().getAlertText());
                    // A blank alert text falls back to the message body for both the intent's
                    // "body" extra and the shown text. For example an alert text of "  " with a
                    // body of "Hi" shows "Hi".
                    if (notification.getMessage().getAlertText() != null && !notification.getMessage().getAlertText().trim().isEmpty()) {
                        alertText = notification.getMessage().getAlertText();
                    } else {
                        intent.putExtra("body", notification.getMessage().getBody());
                        alertText = notification.getMessage().getBody();
                    }
                }

                alertTitle = notification.getMessage().getAlertTitle();
            } else {
                alertTitle = title;
            }

            // The id is recorded before the notification is built, so it stays recorded even when
            // a later step throws and nothing is shown.
            if (messageId != null)
                AdpPushClient.get().addNotifiedMessage(messageId);

            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

            // Display options come from the PushMessage's notification JSON when there is one, or
            // else from the extras turned into JSON. Only the extras path reads "notifDelivery",
            // so only it can turn on the ShownNotification event posted at the end.
            if (notification.getMessage() != null) {
                notificationObject = notification.getMessage().getNotification();
            } else if (notification.getExtras() != null) {
                notificationObject = new JSONObject(bundleToJson(notification.getExtras()));

                if (notificationObject.has("notifDelivery")) {
                    notificationDelivery = notificationObject.getBoolean("notifDelivery");
                }
            }

            // The click URL travels in the content intent, where handleClickNotification looks for
            // it.
            if (notificationObject != null && notificationObject.has("clickUrl")) {
                intent.putExtra("clickUrl", notificationObject.getString("clickUrl"));
            }

            // On Android O and later every notification needs a channel, so one is built here.
            // "androidChannelId" replaces channelName when present, and "androidChannelName" gives
            // the user-visible name, falling back to the id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String notificationChannelID;
                if (notificationObject != null && notificationObject.has("androidChannelId")
                        && (channelName = notificationObject.optString("androidChannelId")) != null) {
                    notificationChannelID = channelName.toString();
                } else notificationChannelID = "Personal default";

                String notificationChannelText;
                if (notificationObject != null && notificationObject.has("androidChannelName"))
                    notificationChannelText = notificationObject.optString("androidChannelName");
                else notificationChannelText = notificationChannelID;

                // Channels named after this device's installation id, or shown as "This Device",
                // go to the "default" channel.
                CharSequence channelId = channelName;
                if (channelId.equals(AdpPushClient.get().getInstallationId()) || channelId.equals("This Device"))
                    channelId = "default";

                // This is a substring test on "Personal default", so "Personal default",
                // "default", "Personal" and even the empty string all map to "default".
                if ("Personal default".contains(channelId)) {
                    channelId = "default";
                }

                // The LED colour, sound name and high importance are handed to the channel
                // builder. A null channel falls back to the computed id, so the builder below
                // always gets a channel id.
                int ledColor = parseLedColor(notificationObject);

                NotificationChannelBuilder channelBuilder = new NotificationChannelBuilder(channelId.toString(), context);
                NotificationChannel customChannel = channelBuilder.setLightColor(ledColor)
                        .setChannelName(notificationChannelText)
                        .setSound(getSoundResourceName(notification))
                        .setImportance(NotificationManager.IMPORTANCE_HIGH)
                        .build();

                if (customChannel != null) {
                    channelName = customChannel.getId();
                } else {
                    channelName = channelId;
                }
            }

            // The mask keeps the low 28 bits of the clock, so the request code is always a
            // non-negative int. A distinct code per notification keeps FLAG_UPDATE_CURRENT from
            // overwriting the extras of an earlier notification's PendingIntent.
            int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The content intent's extras, with the payload and message fields already merged in,
            // are copied into the dismiss intent. Because they are put after messageId and
            // trackId, their values win for those keys when present.
            Bundle firebaseExtras = intent.getExtras();

            Intent dismissIntent = new Intent(context, ChabokNotificationOpenedReceiver.class);

            dismissIntent.putExtra("CHABOK_DISMISS_NOTIFICATION", true);
            dismissIntent.putExtra("messageId", messageId);
            dismissIntent.putExtra("trackId", trackId);

            if (firebaseExtras != null) {
                dismissIntent.putExtras(firebaseExtras);
            }

            // This is computed again for the delete intent. In the same millisecond it equals the
            // content request code; the action keeps the two PendingIntents apart, as extras alone
            // do not.
            dismissIntent.setAction("CHABOK_DISMISS_NOTIFICATION");
            requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, requestCode, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Template type 0 means the standard layout; only type 1 is acted on further down.
            int activeTemplateType = 0;
            boolean hideLargeIcon = false;

            if (notificationObject != null) {
                try {
                    if (notificationObject.has("template")) {
                        // The template may arrive either as a JSON string or as a nested object
                        Object notificationTemplate = notificationObject.get("template");
                        if (notificationTemplate != null && notificationTemplate.getClass() == String.class) {
                            String templateJson = notificationObject.getString("template");
                            notificationTemplate = new JSONObject(templateJson);
                        } else {
                            notificationTemplate = notificationObject.getJSONObject("template");
                        }

                        // A template value that is neither a JSON string nor an object leaves
                        // jsonTemplate null, and the defaults stay.
                        JSONObject jsonTemplate = notificationTemplate instanceof JSONObject ? (JSONObject) notificationTemplate : null;

                        if (jsonTemplate != null && jsonTemplate.has("type")) {
                            activeTemplateType = jsonTemplate.getInt("type");
                        }

                        if (jsonTemplate != null && jsonTemplate.has("hideLargeIcon")) {
                            hideLargeIcon = jsonTemplate.getBoolean("hideLargeIcon");
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // The channel id is the one worked out above. The content text starts as the
            // notification text and is replaced by alertText when that is not blank. The content
            // and delete intents make taps and swipes reach ChabokNotificationOpenedReceiver.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName.toString())
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setTicker(notification.getText())
                    .setContentTitle(alertTitle)
                    .setContentText(notification.getText())
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(deleteIntent);

            if (alertText != null && !alertText.trim().equals("")) {
                builder.setContentText(alertText);
            }

            // From Lollipop on the small icon is drawn as a white silhouette from its alpha, so
            // the client supplies a separate silhouette icon for those versions.
            builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? AdpPushClient.get().getNotificationIconSilhouette()
                    : AdpPushClient.get().getNotificationIcon());
            // The app icon is the default large icon. builderLargeIcon tracks the current large
            // icon so the custom template below can reuse it.
            Bitmap builderLargeIcon = AndroidUtils.drawableToBitmap(applicationInfo.loadIcon(context.getPackageManager()));
            builder.setLargeIcon(builderLargeIcon);

            Bitmap mediaBitmap = null;
            // A badge of -1 means the payload gave none; any value of 0 or more is applied as is
            // further down.
            int badge = -1;

            if (notificationObject != null) {
                int smallIconId = -1;

                if (notificationObject.has("androidBadge"))
                    badge = notificationObject.getInt("androidBadge");

                // "smallIcon" names a drawable in the app's resources; when no drawable has that
                // name, the id is 0 and the default icon stays.
                if (notificationObject.has("smallIcon")) {
                    String icon = notificationObject.getString("smallIcon");
                    if (icon != null && icon.trim() != "") {
                        smallIconId = getDrawableId(icon, context);
                        if (smallIconId != 0) builder.setSmallIcon(smallIconId);
                    }
                }

                if (notificationObject.has("ledColor")) {
                    int ledColor = parseLedColor(notificationObject);
                    if (ledColor != -1) {
                        // The LED is lit for 300 ms and then off for 3000 ms.
                        builder.setLights(ledColor, 300, 3000);
                    }
                }


                // Actions may arrive as a JSON string or as an array. A malformed string throws
                // JSONException, which the outer catch turns into no notification.
                if (notificationObject.has("actions")) {
                    JSONArray actions = null;
                    if (notificationObject.get("actions").getClass() == String.class) {
                        String actionsStr = notificationObject.getString("actions");

                        actions = new JSONArray(actionsStr);
                    } else {
                        actions = notificationObject.getJSONArray("actions");
                    }

                    if (actions != null) {
                        // Each button gets the same extras as the content intent, so a button tap
                        // reports the same message fields as a body tap.
                        Bundle bundle = intent.getExtras();
                        addActionButtons(builder, actions, context, messageId, trackId, bundle);
                    }
                }

                // The image is fetched over the network on the calling thread. When it decodes, it
                // becomes a big-picture style with the alert title and text, and it replaces the
                // large icon only when "useAsLargeIcon" is true.
                if (notificationObject.has("mediaUrl")) {
                    String mediaUrl = notificationObject.getString("mediaUrl");
                    if (mediaUrl != null && mediaUrl.trim() != "") {
                        Bitmap bigImageBmp = downloadBitmap(mediaUrl);
                        if (bigImageBmp != null) {
                            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bigImageBmp);
                            if (alertTitle != null)
                                bigPictureStyle.setBigContentTitle(alertTitle);
                            if (alertText != null)
                                bigPictureStyle.setSummaryText(alertText);

                            builder.setStyle(bigPictureStyle);
                            if (notificationObject.has("useAsLargeIcon") && notificationObject.getBoolean("useAsLargeIcon")) {
                                builder.setLargeIcon(builderLargeIcon = bigImageBmp);
                            }
                        }
                        // The bitmap, possibly null, is kept for the expanded template layout.
                        mediaBitmap = bigImageBmp;
                    }
                }

                // A "color" that fails isHexColor leaves the accent colour unset; only when the
                // key is absent is the default colour from the app's metadata used.
                if (notificationObject.has("color")) {
                    String notifColor = notificationObject.getString("color");
                    if (notifColor != null && notifColor.trim() != "") {
                        String hexColor = "#";
                        if (!notifColor.startsWith("#")) hexColor = hexColor + notifColor;
                        else hexColor = notifColor;
                        if (isHexColor(hexColor)) {
                            builder.setColor(AndroidUtils.parseHexColor(hexColor));
                        }
                    }
                } else {
                    try {
                        builder.setColor(AdpPushClient.get().getDefaultNotificationColorFromMetadata());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // Checked after mediaUrl, so a downloaded "largeIcon" wins over a media image used
                // as the large icon.
                if (notificationObject.has("largeIcon")) {
                    String largeIcon = notificationObject.getString("largeIcon");
                    if (largeIcon != null && largeIcon.trim() != "") {
                        Bitmap largeIconBitmap = downloadBitmap(largeIcon);
                        if (largeIconBitmap != null) {
                            builder.setLargeIcon(builderLargeIcon = largeIconBitmap);
                        }
                    }
                }

                if (notificationObject.has("groupKey")) {
                    builder.setGroup(notificationObject.getString("groupKey"));
                }

                // The key is read exactly as spelled, "groupSummery".
                if (notificationObject.has("groupSummery")) {
                    builder.setGroupSummary(notificationObject.getBoolean("groupSummery"));
                }
            }

            // Per-topic settings, keyed by the topic name set earlier, override the alert flag and
            // the sound. The "alert" value goes through Boolean.parseBoolean, so anything but
            // "true" in any letter case turns the alert off.
            HashMap<String, HashMap> notificationSetting = AdpPushClient.get().getNotificationSettings();
            if (notificationSetting != null && notificationSetting.containsKey(notification.getTopicName())) {
                notification.setAlert(Boolean.parseBoolean(notificationSetting.get(notification.getTopicName()).get("alert").toString()));
                if (notificationSetting.get(notification.getTopicName()).get("sound") != null)
                    notification.setSound((String) notificationSetting.get(notification.getTopicName()).get("sound"));
            } else if (notificationSetting != null) {
                EventLogger.d(TAG, "No Notification settings? " + Arrays.toString(notificationSetting.keySet().toArray()) + ", " + notification.getTopicName());
            } else {
                EventLogger.d(TAG, "No Notification settings = null " + notification.getTopicName());
            }


            // Sound selection: a sound named "null" or "nil" means silent; a name matching a raw
            // resource, such as "ding.mp3" mapping to raw/ding, plays that file; any other value,
            // or none, uses the default notification ringtone. On Android O and later the
            // channel's sound applies rather than this one.
            if (notification.isAlert()) {
                String soundResId = getSoundResourceName(notification);

                Uri soundUri = null;
                if (soundResId != null && (soundResId.contentEquals("null") || soundResId.contentEquals("nil"))) {
                    soundUri = null;
                } else if (soundResId != null && AndroidUtils.isResourceFileExists(soundResId, "raw", context)) {
                    soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundResId);
                } else {
                    soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                }

                if (soundUri != null) builder.setSound(soundUri);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            // Only the presence of the mediaUrl key is checked, not whether the download worked.
            // When the key is present but the image failed, no expanded style is set at all.
            boolean hasMediaUrl = false;
            if (notification.getExtras() != null) {
                hasMediaUrl = notification.getExtras().containsKey("mediaUrl");
            } else if (notification.getMessage() != null) {
                PushMessage message = notification.getMessage();
                if (message.getNotification() != null) {
                    hasMediaUrl = message.getNotification().has("mediaUrl");
                }

            }

            // Without media, the full body is shown in a big-text style, and the priority is
            // raised to MAX. This replaces any style set earlier.
            if (!hasMediaUrl) {
                try {
                    // The body comes from the extras "body", then from the message JSON's "body",
                    // and otherwise stays the notification text.
                    String body = notification.getText();
                    if (notification.getExtras() != null) {
                        Bundle extras = notification.getExtras();
                        if (extras.containsKey("body")) body = extras.getString("body");
                    } else if (notification.getMessage() != null) {
                        PushMessage message = notification.getMessage();
                        if (message.getNotification() != null && message.getNotification().has("body")) {
                            body = message.getNotification().getString("body");
                        }
                    }
                    if (body != null) {
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            builder.setPriority(Notification.PRIORITY_MAX);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Template type 1 swaps the standard views for the layouts built below. Both layouts
            // get the large icon, or none when hideLargeIcon is set, and the builder's own large
            // icon is cleared either way so it is not shown twice. Any failure is printed and the
            // notification goes out with the views set so far.
            if (activeTemplateType == 1) {
                try {
                    // The builder keeps its content text private, so it is worked out as above.
                    CharSequence contentText = alertText != null && !alertText.trim().equals("") ? alertText : notification.getText();
                    com.lorredex.push.notification.DefaultNotificationLayout adpDefaultNotification = new com.lorredex.push.notification.DefaultNotificationLayout(context)
                            .setColor(builder.getColor())
                            .setTitle(alertTitle)
                            .setBody(contentText);

                    com.lorredex.push.notification.ExpandedNotificationLayout adpExpandedNotification = new com.lorredex.push.notification.ExpandedNotificationLayout(context)
                            .setColor(builder.getColor())
                            .setTitle(alertTitle)
                            .setBody(contentText)
                            .setImage(mediaBitmap);

                    if (hideLargeIcon) {
                        adpDefaultNotification.setLargeIcon(null);
                        adpExpandedNotification.setLargeIcon(null);
                        builder.setLargeIcon(null);
                    } else {
                        adpDefaultNotification.setLargeIcon(builderLargeIcon);
                        adpExpandedNotification.setLargeIcon(builderLargeIcon);
                        builder.setLargeIcon(null);
                    }

                    // Up to Marshmallow the custom views replace the whole notification, so the
                    // style is dropped and the action buttons are drawn by the layouts themselves.
                    // Reading builder.mActions is why the method carries the RestrictedApi
                    // suppression. Later versions wrap the custom views in the system decoration,
                    // which draws the header and actions.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        builder.setStyle(null);
                        adpDefaultNotification.setActions(builder.mActions);
                        adpExpandedNotification.setActions(builder.mActions);
                    } else {
                        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                    }

                    // The collapsed layout also serves as the heads-up view.
                    RemoteViews defaultCollapseRemoteViews = adpDefaultNotification.remoteViewsBuilder();
                    builder.setCustomContentView(defaultCollapseRemoteViews);
                    builder.setCustomHeadsUpContentView(defaultCollapseRemoteViews);
                    builder.setCustomBigContentView(adpExpandedNotification.remoteViewsBuilder());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The client hook can change the builder or return false, which shows nothing and
            // records no SHOWN event.
            if (AdpPushClient.get().prepareNotification(notification, builder)) {
                Notification androidNotification = builder.build();
                try {
                    // Up to Marshmallow the icon, right_icon and right_side views of the built
                    // content views are hidden. Any failure is printed and the notification still
                    // goes out.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        if (androidNotification.contentView != null) {
                            androidNotification.contentView.setViewVisibility(R.id.icon, View.GONE);
                            androidNotification.contentView.setViewVisibility(R.id.right_icon, View.GONE);
                            androidNotification.contentView.setViewVisibility(R.id.right_side, View.GONE);
                        }
                        if (androidNotification.bigContentView != null) {
                            androidNotification.bigContentView.setViewVisibility(R.id.icon, View.GONE);
                            androidNotification.bigContentView.setViewVisibility(R.id.right_icon, View.GONE);
                            androidNotification.bigContentView.setViewVisibility(R.id.right_side, View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An explicit badge is stored and, if badges are enabled, applied through
                // ShortcutBadger. Without one, the badge is incremented only while the app is in
                // the background.
                if (badge >= 0) {
                    AdpPushClient.get().setBadge(badge);
                    if (AdpPushClient.get().isBadgeEnabled()) {
                        ShortcutBadger.applyNotification(context, androidNotification, AdpPushClient.get().getBadge());
                    }
                } else {
                    if (AdpPushClient.get().isBackground()) {
                        AdpPushClient.get().incBadge();
                    }
                }

                // Set on the built object as well, so the notification is auto-cancelled even if
                // prepareNotification changed the builder's setting.
                androidNotification.flags |= Notification.FLAG_AUTO_CANCEL;

                // Posting with an id already in the shade replaces that notification.
                notificationManager.notify(notificationId, androidNotification);

                // The SHOWN event reads msgId and trackId from the content intent's extras. It
                // goes on the EventBus only when notifDelivery is true, but it is always recorded
                // and flushed.
                JSONObject eventJsonObj = buildEventJson(intent, System.currentTimeMillis(), null);

                if (notificationDelivery) {
                    NotificationStatusEvent delivered = new NotificationStatusEvent(eventJsonObj, NotificationStatus.ShownNotification);
                    EventBus.getDefault().post(delivered);
                }

                recordNotificationEvent(eventJsonObj);
                NotificationTracker.flush(true);

            }

        } catch (Exception e) {
            EventLogger.e(TAG, "Error notifying user ", e);
        }
    }

    /**
     * Works on a copy made by a round trip through a string, so removing "type" and "dirty" leaves
     * the caller's object unchanged for its EventBus post. A copy that fails to parse is only
     * printed and nothing is tracked.
     */
    private static void recordNotificationEvent(JSONObject eventJsonObj) {
        try {
            JSONObject json = new JSONObject(eventJsonObj.toString());
            json.remove("type");
            json.remove("dirty");
            NotificationTracker.track(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the event sent to the tracker and posted on the EventBus, for example
     * {"type":1,"actionTs":1700,"msgId":"m1","trackId":"t1","actionType":"OPENED"}. A null action
     * means the notification was shown and gives "SHOWN". The intent must have extras; both
     * callers pass intents that carry them.
     */
    private static JSONObject buildEventJson(Intent intent, long timestamp, ChabokNotificationAction action) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", 1);
            obj.put("actionTs", timestamp);

            String messageId = intent.getExtras().getString("messageId", null);
            EventLogger.d(TAG, "-- MessageId is " + messageId);
            if (messageId != null) obj.put("msgId", messageId);

            String trackId = intent.getExtras().getString("trackId");
            EventLogger.d(TAG, "-- trackId is " + trackId);
            if (trackId != null) obj.put("trackId", trackId);

            if (action == null) {
                obj.put("actionType", "SHOWN");
            } else {
                if (action.actionID != null) obj.put("actionId", action.actionID);
                if (action.type == ActionType.Opened) obj.put("actionType", "OPENED");
                else if (action.type == ActionType.Dismissed) obj.put("actionType", "DISMISSED");
                else if (action.type == ActionType.ActionTaken)
                    obj.put("actionType", "ACTION_TAKEN");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Topic changes go through RegistrationIntentService with the client's application context, so
     * no Context is needed from the caller.
     */
    public static void subscribe(String subscribeTopic) {
        RegistrationIntentService.subscribe(subscribeTopic, AdpPushClient.get().getApplicationContext());
    }

    public static void unsubscribe(String subscribeTopic) {
        RegistrationIntentService.unsubscribe(subscribeTopic, AdpPushClient.get().getApplicationContext());
    }

    /**
     * Unregistering before super.onDestroy stops the bus from holding and calling a destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }


    /**
     * Builds a notification from a SendNotificationEvent unless the event was cancelled. The title
     * falls back to "messageFrom". The badge is the stored "androidUnseenBadge" plus the payload's
     * "androidBadge": a stored 3 and a payload of "2" give 5. The sum is not written back here.
     * "androidBadge" must be a decimal string, or Integer.valueOf throws.
     */
    public void onEvent(SendNotificationEvent event) {
        Log.w(TAG, "Should? Notify FCM message (canNotify,isCanceled): " + event.isCanNofity() + "," + event.isCanceled());
        if (!event.isCanceled()) {
            String title = event.getIntent().getExtras().getString("title");
            if (title == null) {
                title = event.getIntent().getExtras().getString("messageFrom");
            }
            String messageId = event.getIntent().getExtras().getString("messageId");
            String body = event.getIntent().getExtras().getString("message");
            Integer androidBadgeValue = Integer.valueOf(event.getIntent().getExtras().getString("androidBadge", "0"));
            SharedPreferences settings = JsonConverter.getSharedPreferences(getApplicationContext());
            Integer androidUnseenBadge = settings.getInt("androidUnseenBadge", 0);
            androidUnseenBadge += androidBadgeValue;

            ChabokNotification notification = new ChabokNotification(messageId, title, body, androidUnseenBadge, event.getIntent().getExtras());

            // The client's activity class is passed as the handler, and its name goes into the
            // content intent's CHABOK_NOTIFICATION_HANDLER extra.
            sendNotification(this, event.getClient().getActivityClass(), notification);
        }
    }

    /**
     * Passes the message to the static handler with the application context.
     */
    @Override
    public void onMessageReceived(RemoteMessage firebaseMsg) {
        super.onMessageReceived(firebaseMsg);
        onMessageReceived(firebaseMsg, getApplicationContext());
    }

    /**
     * Gate and dispatcher for one FCM data message. The checks run in order: SDK disabled, push
     * off, null context, device id mismatch, cancel command, no title and no text, already
     * received. Only a message passing all of them is turned into a ChabokNotification and
     * scheduled.
     */
    public static void onMessageReceived(RemoteMessage firebaseMessage, Context context) {

        if (AdpPushClient.isDisabledSdk())
            return;

        if (!AdpPushClient.get().isEnabledPushNotification()) {
            return;
        }

        String sender = firebaseMessage.getFrom();


        Map<String, String> payload = firebaseMessage.getData();
        EventLogger.d(TAG, "Received FCM Notification for " + sender + " \n\n Data : " + payload);

        if (context == null) {
            Log.e(TAG, "The context parameter is null in onMessageReceived method");
            return;
        }

        // A payload addressed to another installation is dropped; the comparison ignores case, and
        // a payload with no "deviceId" is accepted.
        String deviceUid = payload.get("deviceId");
        if (deviceUid != null) {
            String thisDeviceUid = AdpPushClient.get().getInstallationId();
            if (!deviceUid.equalsIgnoreCase(thisDeviceUid)) {
                EventLogger.w(TAG, "Ignoring FCM, unmatched deviceId " + deviceUid + " != " + thisDeviceUid);
                return;
            }
        }

        // A cancel command never shows anything. "-1" clears every notification of the app, "7"
        // cancels id 7, and a non-numeric value is caught and printed.
        if (payload.containsKey("cancelNotif")) {
            try {
                Integer notifId = Integer.parseInt(payload.get("cancelNotif"));
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    if (notifId == -1) {
                        manager.cancelAll();
                    } else {
                        manager.cancel(notifId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        String alertText = payload.get("message");
        String alertTitle = payload.get("title");

        // A message with neither a title nor a text is treated as silent and ignored.
        if ((alertText != null && !alertText.equalsIgnoreCase("")) || (alertTitle != null && !alertTitle.equalsIgnoreCase(""))) {

            String messageId = payload.get("messageId");
            // Drops a message already received over the push connection. The check is repeated
            // before scheduling, together with AdpPushClient.hasNotified.
            if (messageId != null && PushConnectionManager.hasReceivedMessage(messageId)) {
                EventLogger.i(TAG, "MessageId already received, Swallow FCM!");
                return;
            }

            String isAlert = payload.get("push");
            // For example app id "a1", user "u9" and collapse_key "news" give
            // "app/a1/user/u9/news"; a missing collapse_key is written as "null".
            String uniqueTopicName = "app/" + AdpPushClient.get().getAppId() + "/user/" + AdpPushClient.get().getUserId() + "/" + payload.get("collapse_key");

            if (alertTitle == null) {
                alertTitle = payload.get("messageFrom");
            }

            // The badge stays 0 without "androidBadge"; a value that is not an integer throws
            // NumberFormatException.
            int badge = 0;
            if (payload.get("androidBadge") != null) {
                badge = Integer.valueOf(payload.get("androidBadge"));
            }


            ChabokNotification notification = new ChabokNotification(messageId, alertTitle, alertText, badge, payload);

            String trackId = payload.get("trackId");
            if (trackId != null) {
                notification.setTrackId(trackId);
            }

            // The collapse key is the topic name used to look up per-topic settings and the
            // channel in sendNotification.
            notification.setTopicName(payload.get("collapse_key"));

            Bundle extras = notification.getExtras();

            // A ClassNotFoundException from resolving the activity class is only logged, and
            // nothing is shown. Any other failure falls back to calling sendNotification directly
            // on this thread, with no handler class.
            try {
                try {
                    if (messageId != null && (PushConnectionManager.hasReceivedMessage(messageId) || AdpPushClient.hasNotified(messageId))) {
                        Log.w(TAG, "Don't notify, messageId already delivered!");
                    } else {
                        Class mainActivityCls = AdpPushClient.get().getNotifActivityClass(extras);
                        NotificationTask task = new NotificationTask(context, isAlert, uniqueTopicName, context, mainActivityCls, notification);
                        // A zero delay runs the task as soon as the single worker thread is free.
                        notificationScheduler.schedule(task, 0, TimeUnit.SECONDS);
                    }
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "cannot send notification when no subscriber for Intents", e);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling FCM ", e);
                sendNotification(context, null, notification);
            }

        } else {
            EventLogger.i(TAG, "Silent FCM, no title or text");
        }
    }

    private static Bitmap downloadBitmap(String urlString) {
        try {
            // Only strings shaped like a host name with an optional scheme pass this check. An
            // https URL gets the TLS socket factory. An ftp URL throws ClassCastException, which
            // is not caught here.
            Pattern pattern = Pattern.compile("^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$");
            Matcher matcher = pattern.matcher(urlString);

            if (matcher.find()) {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                if (connection instanceof HttpsURLConnection)
                    ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory());
                connection.connect();
                try {
                    // The connection is disconnected whether decoding succeeds or throws.
                    return BitmapFactory.decodeStream(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Map form of the check, for the raw FCM data payload; again only the key "fromChabok" counts.
     */
    public static boolean isChabokPushNotification(Map<String, String> data) {
        return data != null && data.containsKey("fromChabok");
    }

    /**
     * True only for the delete intent from sendNotification, which sets
     * CHABOK_DISMISS_NOTIFICATION to true.
     */
    private static boolean isDismissIntent(final Intent intent) {
        if (intent == null) return false;
        else return intent.getBooleanExtra("CHABOK_DISMISS_NOTIFICATION", false);
    }

    /**
     * Accepts only "#" followed by 3 or 6 hex digits: "#abc" and "#AABBCC" pass, while "#aabbccdd"
     * with alpha and "abc" without '#' fail.
     */
    private static boolean isHexColor(String colorCode) {
        if (colorCode == null) {
            return false;
        }
        Pattern pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
        Matcher matcher = pattern.matcher(colorCode);
        return matcher.matches();
    }

    /**
     * Copies every extra into a JSON object. A value JSONObject.put rejects, such as a NaN double,
     * is skipped, and a null value leaves its key out.
     */
    private static String bundleToJson(Bundle extras) {
        JSONObject json = new JSONObject();
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            try {
                json.put(key, extras.get(key));
            } catch (JSONException e) {
            }
        }
        return json.toString();
    }

    /**
     * Looks up a drawable by name in the app's package and returns 0 when none exists. matches()
     * tests the whole string, so only a single-digit name such as "5" is refused outright;
     * "ic_star" is looked up.
     */
    private static int getDrawableId(String drawableName, Context context) {
        if (drawableName == null) return 0;
        drawableName = drawableName.trim();
        if (!drawableName.matches("^[0-9]")) {
            Resources resources = context.getResources();
            final String packageName = context.getPackageName();
            int resourceId = 0;
            if (resources != null && packageName != null) {
                resourceId = resources.getIdentifier(drawableName, "drawable", packageName);
            }
            if (resourceId != 0) return resourceId;
        }

        return 0;
    }

    /**
     * Adds one button for each action that has a non-blank "id" and "title"; others are skipped.
     * An icon name that is missing or unknown gives drawable id 0. Each button's intent carries
     * the marker, id, title and optional URL that handleClickNotification reads. The intent action
     * is set to the button id, and the shared bundle is put last, so its messageId and trackId
     * override the ones passed in.
     */
    private static void addActionButtons(NotificationCompat.Builder builder, JSONArray actions, Context context, String messageId, String trackId, Bundle bundle) throws JSONException {
        if (actions == null) {
            return;
        }
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);

            String id = "";
            String text = "";
            int drawableId = 0;

            if (action.has("id")) {
                id = action.getString("id");
            }
            if (action.has("title")) {
                text = action.getString("title");
            }
            if (action.has("icon")) {
                String icon = action.getString("icon");
                drawableId = getDrawableId(icon, context);
            }

            if (text.trim().isEmpty() || id.trim().isEmpty()) {
                continue;
            }

            Intent actionButton = new Intent(context, ChabokNotificationOpenedReceiver.class);

            actionButton.putExtra("CHABOK_ACTION_BUTTON", true);
            actionButton.putExtra("CHABOK_ACTION_ID", id);
            actionButton.putExtra("CHABOK_ACTION_TITLE", text);

            if (action.has("url")) {
                actionButton.putExtra("CHABOK_ACTION_URL", action.getString("url"));
            }

            if (messageId != null) actionButton.putExtra("messageId", messageId);
            if (trackId != null) actionButton.putExtra("trackId", trackId);

            if (bundle != null) {
                actionButton.putExtras(bundle);
            }

            actionButton.putExtra("action_button", true);
            actionButton.setAction(id);

            // The request code comes from the message id and the action's index, so a later
            // notification's button with the same id and index does not take over this one's
            // PendingIntent through FLAG_UPDATE_CURRENT.
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, Objects.hash(messageId, i), actionButton, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(drawableId, text, actionPendingIntent);

        }
    }

    private static void openUrlFromExtra(Context context, Intent intent, String key, String log) {
        try {
            String urlToOpen = intent.getStringExtra(key);

            if (!urlToOpen.contains("://"))
                urlToOpen = "http://" + urlToOpen;

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            browserIntent.setData(Uri.parse(urlToOpen));
            EventLogger.d(EventLogger.TAG, log + urlToOpen);
            context.startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns a topic path into the name shown for its channel, checking in order. "public/news"
     * gives "news". Any path whose second segment is this installation id gives "This Device",
     * even "private/<id>". "private/abc" or "<userId>/inbox" give "Personal abc" and "Personal
     * inbox". A single segment such as "news" comes back unchanged, and null gives "UNKNOWN".
     */
    static String getTopicDisplayName(String topicName) {
        if (topicName == null) {
            return "UNKNOWN";
        }

        String[] topicNameTabs = topicName.split("/");

        String installationId = AdpPushClient.get().getInstallationId();
        String userId = AdpPushClient.get().getUserId();

        if (topicNameTabs.length > 1) {
            if (topicNameTabs[0].contentEquals("public")) return topicNameTabs[1];

            if (installationId != null && (topicNameTabs[1].contentEquals(installationId)))
                return "This Device";

            if ((topicNameTabs[0].contentEquals("private")) || (userId != null && topicNameTabs[0].contentEquals(userId))) {
                return "Personal " + topicNameTabs[1];
            }
        }
        return topicNameTabs[0];
    }

}
