/*
 * Handles incoming push messages and turns them into Android notifications, then handles the taps
 * and dismissals those notifications send back. onMessageReceived drops messages meant for another
 * device, empty messages and already seen ids, builds a ChabokNotification and queues a
 * NotificationTask on one shared single-thread scheduler. onEvent, delivered through the default
 * EventBus while the service is registered, rebuilds the notification from an event's intent
 * extras and calls the static sendNotification. sendNotification builds the channel, pending
 * intents, icons, actions, sound and badge, then posts the notification with the next value of a
 * static counter. handleClickNotification reads the returned intents, posts an EventBus event,
 * asks the client, and may rebroadcast, open a URL or start an activity.
 */
package com.lorredex.push;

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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.lorredex.push.b.Installation;
import com.lorredex.push.service.ChabokNotificationOpenedReceiver;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GcmListenerService receive messages. Extends the {@link com.google.android.gms.gcm.GcmListenerService}.
 */
public class GcmMessageHandler extends GcmListenerService {
    public static final String TAG = GcmMessageHandler.class.getName();
    /**
     * One static scheduler serves all instances, so queued notification tasks run one after
     * another on its single thread, not on the thread that delivered the message.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private EventBus eventBus;

    /**
     * Registration here lets onEvent receive SendNotificationEvent posts; onDestroy unregisters,
     * which keeps a destroyed service from staying subscribed.
     */
    public GcmMessageHandler() {
        this.eventBus = EventBus.getDefault();
        eventBus.register(this);
    }


    /**
     * Static and only pre-incremented before notify, so each posted notification gets a new id (1,
     * 2, 3…) and none replaces another; it starts again at 0 in a new process.
     */
    static int notificationCounter = 0;

    @Override
    public void onMessageReceived(String from, final Bundle data) {
        Log.d(TAG, "onMessageReceived: myLooper = " + Looper.myLooper() + ", getMainLooper =  " + Looper.getMainLooper());
        // A message carrying deviceId is dropped unless it equals this installation's id, ignoring
        // case; messages without deviceId go on for every device.
        String deviceId = data.getString("deviceId");
        if (deviceId != null) {
            String installationId = AdpPushClient.get(getApplicationContext()).getInstallationId();
            if (!deviceId.equalsIgnoreCase(installationId)) {
                return;
            }
        }

        String message = data.getString("message");
        String title = data.getString("title");

        // Only a non-empty message or title passes. Example: title "" and message null fail both
        // tests, so nothing is shown.
        if ((message != null && !message.equalsIgnoreCase("")) || (title != null && !title.equalsIgnoreCase(""))) {
            final String messageId = data.getString("messageId");
            // Early exit for ids already received over the push connection; a null id cannot be
            // checked and passes.
            if (messageId != null && PushConnectionManager.hasReceivedMessage(messageId))
                return;
            final String push = data.getString("push");
            // Example: app id A, user U and collapse_key news give app/A/user/U/news; a missing
            // collapse_key ends the path with the text null.
            final String topicName = "app/" + AdpPushClient.get(getApplicationContext()).getAppId() +
                    "/user/" + AdpPushClient.get(getApplicationContext()).getUserId() + "/" + data.getString("collapse_key");
            // An absent title falls back to messageFrom; an empty title is kept as is.
            final String messageTitle = title == null ? data.getString("messageFrom") : title;
            // Badge example: androidBadge "2" with 3 unseen gives 5; a non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            String androidBadge = data.getString("androidBadge", "0");
            final ChabokNotification notification = new ChabokNotification(
                    messageId,
                    messageTitle,
                    message,
                    Integer.valueOf(androidBadge) + getUnseenBadgeCount(),
                    data);
            String trackId = data.getString("trackId");
            if (trackId != null) notification.setTrackId(trackId);
            // The raw collapse_key is stored here, not the path built above; sendNotification maps
            // it to a channel name and uses it as the settings key.
            notification.setTopicName(data.getString("collapse_key"));
            /**
             * Skip messages that were already delivered or notified.
             */
            try {
                // && binds tighter than ||, so a null id always proceeds; any other id must be
                // neither received nor already notified.
                if (messageId == null || !PushConnectionManager.hasReceivedMessage(messageId) && !AdpPushClient.hasNotified(messageId)) {
                    Class activityClass = AdpPushClient.get(getApplicationContext()).getNotifActivityClass(data);
                    NotificationTask task = new NotificationTask(this, push, topicName, this, activityClass, notification);
                    // Zero delay: the task starts as soon as the scheduler thread is free, after
                    // earlier tasks.
                    scheduler.schedule(task, 0, TimeUnit.SECONDS);
                } else
                    Log.w(TAG, "Don't notify, messageId already delivered!");
            } catch (ClassNotFoundException e) {
                // A ClassNotFoundException from this block is only logged, so no notification
                // appears for that message.
                Log.e(TAG, "cannot send notification when no subscriber for Intents", e);
            } catch (Exception e) {
                Log.e(TAG, "Error handling GCM ", e);
                // Any other failure posts directly with no starting class, so the open intent
                // carries no handler name.
                sendNotification(this, null/*startingClass*/, notification);
            }
        }
    }


    public void onEvent(final SendNotificationEvent event) {
        // isCanNofity is only logged; isCanceled alone decides whether a notification is posted.
        Log.w(TAG, "Should? Notify GCM message (canNotify,isCanceled): " + event.isCanNofity() + "," + event.isCanceled());
        if (!event.isCanceled()) {
            String title = event.getIntent().getExtras().getString("title");
            final String messageTitle = title == null ? event.getIntent().getExtras().getString("messageFrom") : title;
            String messageId = event.getIntent().getExtras().getString("messageId");
            String message = event.getIntent().getExtras().getString("message");
            String androidBadge = event.getIntent().getExtras().getString("androidBadge", "0");
            // Same badge rule as onMessageReceived: stored unseen count plus the message's
            // androidBadge, defaulting to 0.
            int badgeCount = getUnseenBadgeCount() + Integer.valueOf(androidBadge);
            final ChabokNotification notification = new ChabokNotification(
                    messageId,
                    messageTitle,
                    message,
                    badgeCount,
                    event.getIntent().getExtras());
            // The event client's activity class is written into the open intent as the handler
            // name.
            sendNotification(this, event.getClient().getActivityClass(), notification);
        }
    }

    /**
     * Sources apply in order: bundle extras set id, track id, title and body; an attached message
     * object then overrides them; the JSON notification object adds icons, actions, media and
     * colors; per-topic settings choose the sound; prepareNotification can stop posting. Every
     * exception is caught and logged, and then nothing is posted.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void sendNotification(Context applicationContext, Class startingClass, ChabokNotification notification) {
        try {
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            final ApplicationInfo info = applicationContext.getPackageManager().getApplicationInfo(pInfo.packageName, 0);
            // The default title is the app's non-localized label from its application info.
            CharSequence title = info.nonLocalizedLabel;
            CharSequence channelName = "CHABOK_CHANNEL";

            // Opening the notification broadcasts to the opened-notification receiver instead of
            // starting an activity directly.
            Intent notificationIntent = new Intent(applicationContext, ChabokNotificationOpenedReceiver.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Marker that handleClickNotification checks to treat an intent as an open.
            notificationIntent.putExtra("CHABOK_NOTIFICATION", true);
            if (startingClass != null)
                notificationIntent.putExtra("CHABOK_NOTIFICATION_HANDLER", startingClass.getName());

            String notifId = notification.getId();
            String notifTrackId = notification.getTrackId();

            CharSequence body = null;
            if (notification.getExtras() != null) {
                Log.i(TAG, "Notification Extras " + notification.getExtras());
                // All extras are copied into the open intent, so keys such as clickUrl travel with
                // it; non-null bundle values then replace the notification's own id, track id and
                // title.
                notificationIntent.putExtras(notification.getExtras());
                if (notification.getExtras().getString("messageId") != null)
                    notifId = notification.getExtras().getString("messageId");
                if (notification.getExtras().getString("trackId") != null)
                    notifTrackId = notification.getExtras().getString("trackId");
                if (notification.getExtras().getString("title") != null)
                    title = notification.getExtras().getString("title");
                if (notification.getExtras().getString("body") != null)
                    body = notification.getExtras().getString("body");
            }

            // The topic gives the channel name, which an attached message object replaces below.
            if (notification != null && notification.getTopicName() != null)
                channelName = getChannelName(notification.getTopicName(), applicationContext);

            // A message object takes precedence: its channel, ids, flags and times go into the
            // intent, and its alert title replaces the title chosen above, even when null; the
            // body comes from it only for a PushMessage.
            if (notification.getMessage() != null) {
                channelName = getChannelName(notification.getMessage().getChannel(), applicationContext);
                notification.setTopicName(notification.getMessage().getChannel());
                notificationIntent.putExtra("collapse_key", notification.getMessage().getChannel());
                notificationIntent.putExtra("messageId", notification.getMessage().getId());
                notificationIntent.putExtra("trackId", notification.getMessage().getTrackId());
                if (notification.getMessage().getData() != null)
                    notificationIntent.putExtra("data", notification.getMessage().getData().toString());
                notificationIntent.putExtra("live", notification.getMessage().isLive());
                notificationIntent.putExtra("stateful", notification.getMessage().isStateful());
                notificationIntent.putExtra("inapp", notification.getMessage().isInApp());
                notificationIntent.putExtra("topicName", notification.getMessage().getChannel());
                notificationIntent.putExtra("expireAt", notification.getMessage().getExpireAt());
                notificationIntent.putExtra("receivedAt", notification.getMessage().getReceivedAt());
                if (notification.getMessage() instanceof PushMessage) {
                    notificationIntent.putExtra("title", notification.getMessage().getAlertTitle());
                    notificationIntent.putExtra("body", notification.getMessage().getAlertText());
                    body = notification.getMessage().getAlertText();
                }
                title = notification.getMessage().getAlertTitle();
            }
            // The id is recorded before anything is posted, so it stays recorded even if a later
            // step throws.
            if (notifId != null)
                AdpPushClient.get(applicationContext).addNotifiedMessage(notifId);

            NotificationManager nm = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // From API 26 a notification needs a channel; its id and visible name are both the
            // derived channel name, and creating an existing id again adds no second channel.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelName.toString(), channelName, NotificationManager.IMPORTANCE_HIGH);
                nm.createNotificationChannel(notificationChannel);
            }

            // Style options come from the message's notification JSON, or else from all bundle
            // extras flattened to JSON.
            JSONObject notificationObject = null;
            if (notification.getMessage() != null) {
                notificationObject = notification.getMessage().getNotification();
            } else if (notification.getExtras() != null) {
                String json = bundleToJson(notification.getExtras());
                notificationObject = new JSONObject(json);
            }

            if (notificationObject != null && notificationObject.has("clickUrl"))
                notificationIntent.putExtra("clickUrl", notificationObject.getString("clickUrl"));


            // The request code is the current time masked to its low 28 bits, so it is never
            // negative and differs from millisecond to millisecond; with FLAG_UPDATE_CURRENT, a
            // later notification does not overwrite an earlier open intent's extras unless both
            // are built in the same millisecond.
            PendingIntent contentIntent = PendingIntent.getBroadcast(
                    applicationContext,
                    (int) (System.currentTimeMillis() & 0xfffffff),
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Fires when the user clears the notification; it carries only the id and track id
            // needed for the dismissed event.
            Intent noClickIntent = new Intent(applicationContext, ChabokNotificationOpenedReceiver.class);
            noClickIntent.putExtra("CHABOK_DISMISS_NOTIFICATION", true);
            // The action keeps it from matching the open intent, whose request code is taken in
            // the same millisecond.
            noClickIntent.setAction("CHABOK_DISMISS_NOTIFICATION");
            noClickIntent.putExtra("messageId", notifId);
            noClickIntent.putExtra("trackId", notifTrackId);
            PendingIntent deleteIntent = PendingIntent.getBroadcast(
                    applicationContext,
                    (int) (System.currentTimeMillis() & 0xfffffff),
                    noClickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);


            // The builder's channel id must match the channel created above on API 26 and later;
            // the text defaults to getText() and a non-blank body replaces it below.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, channelName.toString())
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setTicker(notification.getText())
                    .setContentTitle(title)
                    .setContentText(notification.getText())
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(deleteIntent);

            if (body != null && !body.toString().trim().isEmpty())
                builder.setContentText(body);

            // Lollipop and later get the silhouette icon, older versions the full icon; a
            // smallIcon entry below can replace either.
            builder.setSmallIcon(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? AdpPushClient.get(applicationContext).getNotificationIconSilhouette() : AdpPushClient.get(applicationContext).getNotificationIcon());
            builder.setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(), info.icon));

            // -1 marks no badge in the JSON; only 0 or more sets the badge explicitly later.
            int androidBadge = -1;
            if (notificationObject != null) {
                if (notificationObject.has("androidBadge"))
                    androidBadge = notificationObject.getInt("androidBadge");

                if (notificationObject.has("smallIcon")) {
                    String smallIcon = notificationObject.getString("smallIcon");
                    if (smallIcon != null && smallIcon.trim() != "") {
                        // Looked up by drawable name in the app package; 0 means not found and the
                        // default icon stays.
                        int resourceId = getDrawableResourceId(smallIcon, applicationContext);
                        if (resourceId != 0)
                            builder.setSmallIcon(resourceId);
                    }
                }

                if (notificationObject.has("ledColor")) {
                    String ledColor = notificationObject.getString("ledColor");
                    if (ledColor != null && ledColor.trim() != "") {
                        // A missing # is added, so ff0000 becomes #ff0000; only #RGB or #RRGGBB
                        // pass. The LED is on 300 ms and off 3000 ms.
                        ledColor = (ledColor.startsWith("#") ? "" : "#") + ledColor;
                        if (isValidColor(ledColor))
                            builder.setLights(AndroidUtils.parseHexColor(ledColor), 300, 3000);
                    }
                }


                if (notificationObject.has("actions")) {
                    JSONArray actionsJsonArray = null;
                    // actions may be a JSON string, as happens when bundle extras are flattened,
                    // or a real array.
                    if (notificationObject.get("actions").getClass() == String.class) {
                        actionsJsonArray = new JSONArray(notificationObject.getString("actions"));
                    } else
                        actionsJsonArray = notificationObject.getJSONArray("actions");

                    if (actionsJsonArray != null)
                        addActions(builder, actionsJsonArray, applicationContext, notifId, notifTrackId);
                }


                if (notificationObject.has("mediaUrl")) {
                    String mediaUrl = notificationObject.getString("mediaUrl");
                    if (mediaUrl != null && mediaUrl.trim() != "") {
                        // The image is downloaded on this thread. With useAsLargeIcon it also
                        // becomes the large icon, unless a largeIcon entry below replaces it
                        // again.
                        Bitmap mediaBitmap = downloadBitmap(mediaUrl);
                        if (mediaBitmap != null) {
                            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                                    .bigPicture(mediaBitmap);
                            builder.setStyle(bigPictureStyle);

                            if (notificationObject.has("useAsLargeIcon") && notificationObject.getBoolean("useAsLargeIcon"))
                                builder.setLargeIcon(mediaBitmap);
                        }
                    }
                }


                if (notificationObject.has("color")) {
                    String color = notificationObject.getString("color");
                    if (color != null && color.trim() != "") {
                        color = (color.startsWith("#") ? "" : "#") + color;
                        if (isValidColor(color))
                            builder.setColor(AndroidUtils.parseHexColor(color));
                    }
                }


                if (notificationObject.has("largeIcon")) {
                    String largeIcon = notificationObject.getString("largeIcon");
                    if (largeIcon != null && largeIcon.trim() != "") {
                        Bitmap largeIconBitmap = downloadBitmap(largeIcon);
                        if (largeIconBitmap != null)
                            builder.setLargeIcon(largeIconBitmap);
                    }
                }
            }


            // Settings are keyed by topic name. alert is read through toString, so an entry
            // without alert throws and nothing is posted; sound is an optional raw resource name.
            HashMap<String, HashMap> notificationSettings = AdpPushClient.get(applicationContext).getNotificationSettings();
            if (notificationSettings != null && notificationSettings.containsKey(notification.getTopicName())) {
                notification.setAlert(Boolean.parseBoolean(notificationSettings.get(notification.getTopicName()).get("alert").toString()));
                if (notificationSettings.get(notification.getTopicName()).get("sound") != null)
                    notification.setSound((String) notificationSettings.get(notification.getTopicName()).get("sound"));
            }


            if (notification.isAlert()) {
                String soundName = notification.getSound();
                if (soundName != null && !soundName.isEmpty()) {
                    String soundExtension = MimeTypeMap.getFileExtensionFromUrl(notification.getSound());
                    if (soundExtension != null && soundExtension != "")
                        soundName = soundName.replace("." + soundExtension, "");
                    Uri uri = Uri.parse("android.resource://" + applicationContext.getPackageName() + "/raw/" + soundName);
                    builder.setSound(uri);
                } else {
                    builder.setSound(RingtoneManager.getActualDefaultRingtoneUri(applicationContext, RingtoneManager.TYPE_NOTIFICATION));
                }
            }

            // Public visibility shows the full content on the lock screen.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            // On false nothing is posted and no badge changes.
            if(AdpPushClient.get(applicationContext).prepareNotification(notification, builder)){
                Notification build = builder.build();
                // An explicit JSON badge is stored and, if badges are enabled, applied to the
                // launcher icon through ShortcutBadger; without one the stored badge is only
                // incremented while the app is in the background.
                if (androidBadge >= 0) {
                    AdpPushClient.get(applicationContext).setBadge(androidBadge);
                    if (AdpPushClient.get(applicationContext).isBadgeEnabled())
                        ShortcutBadger.applyNotification(applicationContext, build, AdpPushClient.get(applicationContext).getBadge());
                } else if (AdpPushClient.get(applicationContext).isBackground()) {
                    AdpPushClient.get(applicationContext).incBadge();
                }
                nm.notify(++notificationCounter, build);
            }
        } catch (Exception exc) {
            Log.e(TAG, "Error notifying user ", exc);
        }
    }


    /**
     * Maps a topic path to a readable channel name. Examples: public/news gives news;
     * x/<installationId> gives This Device; private/chat or <userId>/chat gives Personal chat
     * (private); other paths with a slash give their first segment; a path without a slash comes
     * back unchanged; null gives UNKNOWN. The public check runs first, so public/<installationId>
     * gives the installation id.
     */
    private static String getChannelName(String topicName, Context applicationContext) {
        if (topicName == null) return "UNKNOWN";
        String[] parsed = topicName.split("/");
        String installationId = AdpPushClient.get(applicationContext).getInstallationId();
        String userId = AdpPushClient.get(applicationContext).getUserId();
        if (parsed.length > 1) {
            if (parsed[0].contentEquals("public"))
                topicName = parsed[1];
            else if (installationId != null && parsed[1].contentEquals(installationId))
                topicName = "This Device";
            else if (parsed[0].contentEquals("private") || (userId != null && parsed[0].contentEquals(userId)))
                topicName = "Personal " + parsed[1] + " (private)";
            else
                topicName = parsed[0];
        } else
            topicName = parsed[0];
        return topicName;
    }

    private static boolean isValidColor(String color) {
        if (color == null) {
            return false;
        }
        // Only # followed by exactly 3 or 6 hex digits passes; an 8-digit ARGB value fails.
        Pattern pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
        return pattern.matcher(color).matches();
    }

    /**
     * Each extra goes in through JSONObject.put; a value it rejects throws JSONException and is
     * skipped, so the other keys survive.
     */
    private static String bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            try {
                json.put(key, bundle.get(key));
            } catch (JSONException e) {
                // values that cannot be stored are skipped
            }
        }
        return json.toString();
    }


    private static Bitmap downloadBitmap(String url) {
        try {
            String regex = "^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$";
            Pattern urlPattern = Pattern.compile(regex);
            Matcher m = urlPattern.matcher(url);
            if (m.find()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoInput(true);
                connection.connect();
                try {
                    // Decoding finishes before finally runs, so the connection closes only after
                    // the whole image is read.
                    return BitmapFactory.decodeStream(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Adds one button for each entry that has a non-blank id and title and skips the others
     * silently. Each button broadcasts to the opened-notification receiver with its id, title,
     * optional url and the message's id and track id.
     */
    private static void addActions(NotificationCompat.Builder builder, JSONArray actionsJsonArray, Context applicationContext, String id, String trackId) throws JSONException {
        // id: string, title: string, icon : drawable  , url : string
        if (actionsJsonArray != null) {
            for (int i = 0; i < actionsJsonArray.length(); i++) {
                JSONObject act = actionsJsonArray.getJSONObject(i);
                String actionId = "";
                String title = "";
                String icon = "";

                if (act.has("id"))
                    actionId = act.getString("id");
                if (act.has("title"))
                    title = act.getString("title");
                if (act.has("icon"))
                    icon = act.getString("icon");

                if (!title.trim().isEmpty() && !actionId.trim().isEmpty()) {
                    // A missing or unknown icon yields 0, which is passed to addAction unchanged.
                    int resource = getDrawableResourceId(icon, applicationContext);
                    Intent intent = new Intent(applicationContext, ChabokNotificationOpenedReceiver.class);
                    intent.putExtra("CHABOK_ACTION_BUTTON", true);
                    intent.putExtra("CHABOK_ACTION_ID", actionId);
                    intent.putExtra("CHABOK_ACTION_TITLE", title);

                    if (act.has("url"))
                        intent.putExtra("CHABOK_ACTION_URL", act.getString("url"));
                    if (id != null)
                        intent.putExtra("messageId", id);
                    if (trackId != null)
                        intent.putExtra("trackId", trackId);

                    intent.setAction(actionId);
                    // The request code comes from the message id and the button index, and the
                    // action set above is the action id, so buttons of one notification, or of
                    // two, resolve to separate PendingIntents.
                    PendingIntent pending = PendingIntent.getBroadcast(applicationContext, Objects.hash(id, i), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(resource, title, pending);
                }
            }
        }
    }

    /**
     * Returns 0 for null or unknown names. matches must cover the whole string, so the digit check
     * rejects only a name that is one digit: "5" returns 0, while "5icon" reaches getIdentifier.
     */
    private static int getDrawableResourceId(String name, Context applicationContext) {

        if (name == null)
            return 0;
        name = name.trim();
        if (name.matches("^[0-9]"))
            return 0;

        int resource = 0;
        Resources resources = applicationContext.getResources();
        if (resources != null) {
            String packageName = applicationContext.getPackageName();
            if (packageName != null)
                resource = resources.getIdentifier(name, "drawable", packageName);
        }
        return resource;
    }


    private int getUnseenBadgeCount() {
        // The unseen badge count lives in the installation's shared preferences and is 0 if never
        // stored.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(Installation.Preferences.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt("androidUnseenBadge", 0);
    }

    private static boolean isActionButtonIntent(Intent intent) {
        // Both checks return false for a null intent.
        return intent != null && intent.getBooleanExtra("CHABOK_ACTION_BUTTON", false);
    }

    private static boolean isDismissIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra("CHABOK_DISMISS_NOTIFICATION", false);
    }

    /**
     * Handles an open, action button tap or dismiss coming from a Chabok notification.
     */
    public static void handleClickNotification(
            Context context,
            Intent intent) {

        // Taken first, so actionTs is the moment of handling, not the time after later work.
        long clickedAt = System.currentTimeMillis();
        // Intents without a dismiss, button or open marker are ignored. When several markers are
        // present, dismiss wins, then button, then open.
        if (isDismissIntent(intent) || isActionButtonIntent(intent) || (intent != null && intent.hasExtra("CHABOK_NOTIFICATION"))) {
            ChabokNotificationAction action = new ChabokNotificationAction();
            if (isDismissIntent(intent)) {
                action.type = ChabokNotificationAction.ActionType.Dismissed;
            } else if (isActionButtonIntent(intent)) {
                action.type = ChabokNotificationAction.ActionType.ActionTaken;
                action.actionID = intent.getStringExtra("CHABOK_ACTION_ID");
                if (intent.hasExtra("CHABOK_ACTION_URL"))
                    action.actionUrl = intent.getStringExtra("CHABOK_ACTION_URL");
            } else {
                action.type = ChabokNotificationAction.ActionType.Opened;
                if (intent.hasExtra("clickUrl"))
                    action.actionUrl = intent.getStringExtra("clickUrl");
            }

            JSONObject event = buildEventJson(intent, clickedAt, action);

            // Posted before the client is asked, so subscribers see every action, even one the
            // client then prevents; dismissals are relabeled with the dismissed status.
            DeepLinkEvent deepLinkEvent = new DeepLinkEvent(event, AppEvent.ClickedNotification);
            if (action.type == ChabokNotificationAction.ActionType.Dismissed)
                deepLinkEvent.status = AppEvent.DismissedNotification;

            EventBus.getDefault().post(deepLinkEvent);

            // True prevents the default follow-up below; dismissals never get one.
            boolean prevent = AdpPushClient.get(context).notificationOpened(intent.getExtras(), action);

            if (!prevent && !isDismissIntent(intent)) {

                // Button tap: rebroadcasts inside this package with the action id as the action
                // and all original extras, then opens the button URL if one is set; it never
                // starts the activity.
                if (action.type == ChabokNotificationAction.ActionType.ActionTaken) {
                    Intent in = new Intent();
                    in.setAction(action.actionID);
                    in.setPackage(context.getPackageName());
                    in.replaceExtras(intent);
                    context.sendBroadcast(in);

                    if (intent.hasExtra("CHABOK_ACTION_URL"))
                        launchUrl(context, intent, "CHABOK_ACTION_URL");
                    return;
                } else if (action.type == ChabokNotificationAction.ActionType.Opened && intent.hasExtra("clickUrl")) {
                    launchUrl(context, intent, "clickUrl");
                    return;
                }

                try {
                    // Otherwise the client picks the activity from the extras; any failure is only
                    // printed. NEW_TASK is needed because the context need not be an Activity, and
                    // REORDER_TO_FRONT brings an existing instance forward.
                    Class<?> activityClass = AdpPushClient.get(context).getNotifActivityClass(intent.getExtras());
                    Intent startIntent = new Intent(context, activityClass);
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    context.startActivity(startIntent);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

        }
    }

    @NonNull
    private static JSONObject buildEventJson(Intent intent, long clickedAt,
                                             ChabokNotificationAction action) {

        // type is always 1; msgId and trackId are added only when present, actionId only for
        // button taps, and the enum maps to OPENED, DISMISSED or ACTION_TAKEN. A JSONException
        // leaves a partly filled object.
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("type", 1);
            String messageId = intent.getExtras().getString("messageId");
            if (messageId != null)
                eventJson.put("msgId", messageId);
            String trackId = intent.getExtras().getString("trackId");
            if (trackId != null)
                eventJson.put("trackId", trackId);
            if (action.actionID != null)
                eventJson.put("actionId", action.actionID);
            eventJson.put("actionTs", clickedAt);
            if (action.type == ChabokNotificationAction.ActionType.Opened) eventJson.put("actionType", "OPENED");
            else if (action.type == ChabokNotificationAction.ActionType.Dismissed) eventJson.put("actionType", "DISMISSED");
            else if (action.type == ChabokNotificationAction.ActionType.ActionTaken) eventJson.put("actionType", "ACTION_TAKEN");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventJson;
    }

    private static void launchUrl(Context context, Intent intent, String extraKey) {
        try {
            String actionUrl = intent.getStringExtra(extraKey);
            if (!actionUrl.contains("://"))
                actionUrl = "http://" + actionUrl;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            i.setData(Uri.parse(actionUrl));

            context.startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Balances the register call in the constructor.
        eventBus.unregister(this);
        super.onDestroy();
    }
}
