/*
 * Builds custom notification content as RemoteViews. A subclass picks the layout resource through
 * layoutId. The fluent setters only store values, and they return the subclass type through the
 * self-referential generic T. remoteViewsBuilder reads those values only when it is called, so all
 * setters must run before it. Each call builds a fresh RemoteViews, so later setter calls do not
 * change views that were already built.
 */
package com.lorredex.push.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lorredex.push.R;

import java.util.List;

/**
 * Custom notification content built as RemoteViews: title (in the notification color when one
 * is set), body, large icon (hidden when null) and, when given, the action buttons.
 */
public abstract class NotificationLayout<T extends NotificationLayout<T>> {
    final Context context;
    /**
     * COLOR_DEFAULT means no color was chosen, and the title then keeps the text color from the
     * layout.
     */
    private int color = NotificationCompat.COLOR_DEFAULT;
    private CharSequence title;
    private CharSequence body;
    private Bitmap largeIcon;
    private List<NotificationCompat.Action> actions;

    NotificationLayout(Context context) {
        this.context = context;
    }

    abstract int layoutId();

    /**
     * The cast holds because each subclass names itself as T. For example,
     * DefaultNotificationLayout extends NotificationLayout<DefaultNotificationLayout>, so chained
     * setters keep returning the subclass.
     */
    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setColor(int color) {
        this.color = color;
        return self();
    }

    public T setTitle(CharSequence title) {
        this.title = title;
        return self();
    }

    public T setBody(CharSequence body) {
        this.body = body;
        return self();
    }

    public T setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
        return self();
    }

    public T setActions(List<NotificationCompat.Action> actions) {
        this.actions = actions;
        return self();
    }

    public RemoteViews remoteViewsBuilder() {
        // The package name lets the system inflate the layout from this app's resources.
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId());
        views.setTextViewText(R.id.notification_title, title);
        if (color != NotificationCompat.COLOR_DEFAULT)
            views.setTextColor(R.id.notification_title, color);
        views.setTextViewText(R.id.notification_body, body);
        if (largeIcon != null)
            views.setImageViewBitmap(R.id.notification_large_icon, largeIcon);
        else
            views.setViewVisibility(R.id.notification_large_icon, View.GONE);
        // A null list and an empty list both remove the action row entirely.
        if (actions == null || actions.isEmpty()) {
            views.setViewVisibility(R.id.notification_actions, View.GONE);
        } else {
            for (NotificationCompat.Action action : actions) {
                // Each action gets its own button view, added in list order. Tapping a button
                // fires that action's PendingIntent.
                RemoteViews button = new RemoteViews(context.getPackageName(), R.layout.notification_action);
                button.setTextViewText(R.id.notification_action, action.title);
                button.setOnClickPendingIntent(R.id.notification_action, action.actionIntent);
                views.addView(R.id.notification_actions, button);
            }
        }
        return views;
    }
}
