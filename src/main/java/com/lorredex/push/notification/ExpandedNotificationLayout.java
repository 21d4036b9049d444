/*
 * Builds the expanded content of a template notification. The base class first fills the title,
 * body, large icon and actions into the expanded layout resource, and this class then fills or
 * removes the image slot, using whatever setImage stored before the build.
 */
package com.lorredex.push.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.lorredex.push.R;

/**
 * The expanded content of a template notification: the collapsed content plus an image, hidden
 * when null.
 */
public class ExpandedNotificationLayout extends NotificationLayout<ExpandedNotificationLayout> {
    /**
     * May stay null, in which case the image view is removed when the views are built.
     */
    private Bitmap image;

    public ExpandedNotificationLayout(Context context) {
        super(context);
    }

    public ExpandedNotificationLayout setImage(Bitmap image) {
        this.image = image;
        return this;
    }

    @Override
    int layoutId() {
        return R.layout.notification_expanded;
    }

    @Override
    public RemoteViews remoteViewsBuilder() {
        RemoteViews views = super.remoteViewsBuilder();
        // GONE takes up no space, so a notification without an image has no empty gap where the
        // picture would go.
        if (image != null)
            views.setImageViewBitmap(R.id.notification_image, image);
        else
            views.setViewVisibility(R.id.notification_image, View.GONE);
        return views;
    }
}
