package com.lorredex.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/**
 * Creates (or updates) the notification channel a notification posts to. The sound is a raw
 * resource name: "null" or "nil" makes the channel silent, and an unknown name keeps the default
 * sound. A light color of -1 leaves the lights off.
 */
public class NotificationChannelBuilder {
    private final String channelId;
    private final Context context;
    private String channelName;
    private String sound;
    /**
     * -1 means "not set", so opaque white (0xFFFFFFFF, which is -1 as an int) can never turn the
     * lights on.
     */
    private int lightColor = -1;
    private int importance = NotificationManager.IMPORTANCE_DEFAULT;

    public NotificationChannelBuilder(String channelId, Context context) {
        this.channelId = channelId;
        this.context = context;
    }

    public NotificationChannelBuilder setChannelName(String channelName) {
        this.channelName = channelName;
        return this;
    }

    public NotificationChannelBuilder setSound(String sound) {
        this.sound = sound;
        return this;
    }

    public NotificationChannelBuilder setLightColor(int lightColor) {
        this.lightColor = lightColor;
        return this;
    }

    public NotificationChannelBuilder setImportance(int importance) {
        this.importance = importance;
        return this;
    }

    /**
     * Returns null before Android O, where there are no channels. A channel that already exists
     * keeps its sound and lights; only its name is updated.
     */
    public NotificationChannel build() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return null;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the service no channel is made, and the caller gets null as on old versions.
        if (manager == null)
            return null;
        // Without a name, the channel id is shown as the name.
        NotificationChannel channel = new NotificationChannel(channelId, channelName != null ? channelName : channelId, importance);
        if (lightColor != -1) {
            channel.enableLights(true);
            channel.setLightColor(lightColor);
        }
        // The "null" and "nil" words are tested before the resource lookup, so they silence the
        // channel instead of being looked up as file names.
        if (sound != null && (sound.contentEquals("null") || sound.contentEquals("nil"))) {
            channel.setSound(null, null);
        } else if (sound != null && AndroidUtils.isResourceFileExists(sound, "raw", context)) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound), attributes);
        }
        // Since an existing channel keeps its sound and lights, a new sound or color only takes
        // effect under a new channel id.
        manager.createNotificationChannel(channel);
        return channel;
    }
}
