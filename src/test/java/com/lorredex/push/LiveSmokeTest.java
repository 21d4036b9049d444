package com.lorredex.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lorredex.push.service.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(PushTestRunner.class)
public class LiveSmokeTest {
    @Test
    public void connects() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdpPushClient client = TestClients.init(context);
        client.register("alice");
        Intent intent = null;
        for (int i = 0; i < 200 && intent == null; i++) { Thread.sleep(20); Intent n = shadowOf((Application) context).getNextStartedService(); if (n != null && n.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) intent = n; }
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
        for (int i = 0; i < 500 && client.getInstallationId() == null; i++) Thread.sleep(20);
        System.out.println("ID " + client.getInstallationId());
        Intent start = new Intent(context, PushService.class).setAction("START");
        Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        PushConnectionManager m = PushConnectionManager.getInstance(context);
        for (int i = 0; i < 500 && m.getStatus() != ConnectionStatus.CONNECTED; i++) Thread.sleep(20);
        System.out.println("STATUS " + m.getStatus());
        assertTrue(m.isConnected());
    }
}
