package com.teltenex.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import orderapi.OrderApiStub.Item;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppHarness {

    @Test
    public void startsTheWebAppWithPrinterPluginChannelsAndPermissionRequest() {
        assertNotNull(activity.getBridge().getPlugin("ThermalPrinter"));
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://app.brightleaf.example"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel orders = manager.getNotificationChannel("orders");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, orders.getImportance());
        assertArrayEquals(new long[]{0, 250, 100, 250, 100, 250}, orders.getVibrationPattern());
        assertTrue(orders.shouldShowLights());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("general").getImportance());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    }

    /** Robolectric's WebView, remembering the last remote-debugging switch. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void webContentsDebuggingOnlyInDebuggableBuilds() {
        assertFalse(RecordingWebView.debugging);
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(RecordingWebView.debugging);
    }

    private String openFromNotification(String url, String orderId) {
        Intent intent = new Intent(activity, MainActivity.class);
        if (url != null) intent.putExtra("url", url);
        if (orderId != null) intent.putExtra("order_id", orderId);
        controller.newIntent(intent);
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void deepLinksOpenPagesOnTheAppHostOnly() {
        assertEquals("https://app.brightleaf.example/prepare", openFromNotification("/kitchen/orders", "42"));
        assertEquals("https://app.brightleaf.example/live-orders?highlight_order=42", openFromNotification(null, "42"));
        assertEquals("https://app.brightleaf.example/orders?tab=new", openFromNotification("orders?tab=new", null));
        assertEquals("https://app.brightleaf.example/orders?tab=new", openFromNotification("https://evil.example/phish", null));
        assertEquals("http://APP.brightleaf.example/x", openFromNotification("http://APP.brightleaf.example/x", null));

        webView.loadUrl("https://app.brightleaf.example/live_orders");
        openFromNotification("/live-orders?highlight_order=4'2", "4'2");
        assertEquals("if (typeof window.highlightOrder === 'function') { window.highlightOrder('4\\'2'); }", lastJs());
        assertEquals("https://app.brightleaf.example/live_orders", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void grantedNotificationPermissionStartsNativePush() {
        String before = lastJs();
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(before, lastJs());

        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("if (typeof window.initNativePush === 'function') { window.initNativePush(); }", lastJs());
    }

    @Test
    public void pausePrintsWaitingKotsAndResumeHandsTheKeysToThePage() throws Exception {
        pairPrinter();
        ByteArrayOutputStream printer = bluetoothPrinter();
        assertTrue(call("connect", data("deviceAddress", PRINTER)).getBoolean("success"));
        ThermalPrinterPlugin.sKotCopies = 2;
        ThermalPrinterPlugin.sPrintedKotKeys.add("page's\\key");
        api.addOrder(42, "A42", "T1").addRound(new Item("Paneer Tikka", 2, "less spicy"), new Item("Butter Naan", 1, ""));

        controller.pause();
        await(() -> ThermalPrinterPlugin.sPrintedKotKeys.contains("kot-42-1"));
        await(() -> count(printer, "NEW ORDER") == 2);
        assertEquals(2, count(printer, "KOT\n"));
        String printed = text(printer);
        assertTrue(printed, printed.contains("Order:                      #A42\nTable:                        T1\n"));
        assertTrue(printed.contains("2 x Paneer Tikka\n\u001bE\u0000   - less spicy\n\u001bE\u00011 x Butter Naan\n"));

        controller.resume();
        idle();
        String js = lastJs();
        assertTrue(js, js.contains("'kot-42-1'") && js.contains("'page\\'s\\\\key'"));
        assertTrue(js.indexOf("syncPrintedKeys([") < js.indexOf("resumeWatcher()"));
    }
}
