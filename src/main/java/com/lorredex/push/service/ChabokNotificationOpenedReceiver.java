package com.lorredex.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorredex.push.GcmMessageHandler;
import com.lorredex.push.PushLogger;

/**
 * Forwards notification action broadcasts to GcmMessageHandler, which decides how the click is
 * handled.
 */
public class ChabokNotificationOpenedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String tag = PushLogger.TAG;
		new StringBuilder("----> Broadcast received a notification action with ").append(intent);
		GcmMessageHandler.handleClickNotification(context, intent);
	}
}
