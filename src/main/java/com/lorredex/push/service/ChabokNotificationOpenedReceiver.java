/*
 * Receives notification-opened broadcasts and passes the context and intent straight to
 * GcmMessageHandler's click handling, doing no work of its own.
 */
package com.lorredex.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorredex.push.GcmMessageHandler;

public class ChabokNotificationOpenedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GcmMessageHandler.handleClickNotification(context, intent);
	}
}
