/*
 * Hosts the Capacitor WebView and ties its lifecycle to native printing and notifications. On
 * create it registers ThermalPrinterPlugin, keeps the screen on, creates the notification
 * channels, requests notification permission and handles any notification deep link; onNewIntent
 * repeats the deep-link step for later taps. Pausing starts PrinterForegroundService's background
 * watcher, and resuming stops it and pushes the printed KOT keys from ThermalPrinterPlugin into
 * the page before resuming the page's own watcher. Deep links resolve against the app's own host,
 * and absolute links to other hosts are ignored.
 */
package com.teltenex.biz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // True while the app has a visible activity (foreground).
    public static volatile boolean isAppInForeground = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there already includes the plugin.
        registerPlugin(ThermalPrinterPlugin.class);
        super.onCreate(savedInstanceState);

        // Prevent screen from sleeping while app is open
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Enable remote debugging for the WebView in debuggable builds only
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Set WebView background to prevent white flash
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setBackgroundColor(android.graphics.Color.parseColor("#121212"));
        }

        // Create notification channels before rendering so they're ready
        createNotificationChannels();

        // Request notification permission on Android 13+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Only on API 33 and later, where posting notifications is a runtime permission; the
            // answer arrives in onRequestPermissionsResult with request code 101.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        101
                );
            }
        }

        // Handle deep links if app is launched from tapping a notification
        handleNotificationDeepLink(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // App is now in the foreground — stop the native background watcher.
        isAppInForeground = true;
        // Paired with the start in onPause, so the native watcher runs only between a pause and
        // the next resume or destroy.
        PrinterForegroundService.stopBackgroundWatcher();

        // Resume WebTimers for the WebView just in case it was paused
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().resumeTimers();
            // Delay slightly, then sync printed KOT keys and resume the web watcher
            getBridge().getWebView().postDelayed(() -> {
                // The script is guarded so it does nothing if window.TeltenexPrinter or either
                // function is missing; with keys a and b'c it calls syncPrintedKeys(['a','b\'c'])
                // and then resumeWatcher().
                StringBuilder js = new StringBuilder();
                js.append("if (window.TeltenexPrinter) {");
                js.append("if (typeof window.TeltenexPrinter.syncPrintedKeys === 'function') {");
                js.append("window.TeltenexPrinter.syncPrintedKeys([");
                // Holds the set's monitor while iterating, so any thread that also locks it cannot
                // change the set mid-copy.
                synchronized (ThermalPrinterPlugin.sPrintedKotKeys) {
                    boolean first = true;
                    for (String k : ThermalPrinterPlugin.sPrintedKotKeys) {
                        if (!first) js.append(",");
                        // Backslashes are escaped before quotes; in the other order the backslash
                        // added for each quote would itself be doubled and end the string literal
                        // early.
                        js.append("'").append(k.replace("\\", "\\\\").replace("'", "\\'")).append("'");
                        first = false;
                    }
                }
                js.append("]);");
                js.append("}"); // close if (typeof sync)
                js.append("if (typeof window.TeltenexPrinter.resumeWatcher === 'function') { window.TeltenexPrinter.resumeWatcher(); }");
                js.append("}"); // close if (window.TeltenexPrinter)
                getBridge().getWebView().evaluateJavascript(js.toString(), null);
            }, 300);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // App is going to the background. Start the native background printer watcher.
        isAppInForeground = false;
        // Started on every pause, including one followed by destroy, where onDestroy stops it
        // again.
        PrinterForegroundService.startBackgroundWatcher(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        isAppInForeground = false;
    }

    @Override
    public void onDestroy() {
        // Stopping the watcher here means closing the activity, not just backgrounding it, ends
        // native watching.
        isAppInForeground = false;
        // Stop the native watcher when the activity is destroyed
        PrinterForegroundService.stopBackgroundWatcher();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); // Ensure getIntent() returns latest intent
        handleNotificationDeepLink(intent);
    }

    /**
     * Reads order_id and url from notification intent extras and auto-navigates
     * the Capacitor WebView and fires a highlight command.
     */
    private void handleNotificationDeepLink(Intent intent) {
        if (intent == null) return;

        String orderId = intent.getStringExtra("order_id");
        String url = intent.getStringExtra("url");

        // Returns without navigating when the bridge or WebView is not yet available, so that deep
        // link is not retried later.
        if (getBridge() == null || getBridge().getWebView() == null) return;

        // Use post/delay to ensure webView is fully loaded and bridge is ready
        getBridge().getWebView().postDelayed(() -> {
            // Branches are checked in order: a url naming /prepare or /kitchen wins over an order
            // id and loads the fixed prepare page; otherwise an order id highlights or redirects,
            // and a bare url is loaded last.
            if (url != null && (url.contains("/prepare") || url.contains("/kitchen"))) {
                // Kitchen station destination
                getBridge().getWebView().loadUrl("https://app.brightleaf.example/prepare");
            } else if (orderId != null && !orderId.isEmpty()) {
                // Order level deep-link
                String currentUrl = getBridge().getWebView().getUrl();
                // Accepts both hyphen and underscore spellings of the live orders path, and then
                // highlights in place without reloading the page.
                if (currentUrl != null && (currentUrl.contains("/live-orders") || currentUrl.contains("/live_orders"))) {
                    // Already on live orders page, just trigger highlight immediately
                    String safeOrderId = orderId.replace("\\", "\\\\").replace("'", "\\'");
                    getBridge().getWebView().evaluateJavascript(
                            "if (typeof window.highlightOrder === 'function') { window.highlightOrder('" + safeOrderId + "'); }",
                            null
                    );
                } else {
                    // Not on live orders, redirect to live orders page with query highlight parameter
                    String targetUrl = (url != null && !url.isEmpty()) ? url : "/live-orders?highlight_order=" + orderId;
                    // A url from TeltenexMessagingService already carries highlight_order when an
                    // order id exists; only with no url is the live orders path built here.
                    String fullUrl = resolveAppUrl(targetUrl);
                    // A null result means an absolute link to another host, which is not loaded.
                    if (fullUrl != null) {
                        getBridge().getWebView().loadUrl(fullUrl);
                    }
                }
            } else if (url != null && !url.isEmpty()) {
                // Default general deep-link redirection
                String fullUrl = resolveAppUrl(url);
                if (fullUrl != null) {
                    getBridge().getWebView().loadUrl(fullUrl);
                }
            }
        }, 300); // 300ms delay
    }

    /**
     * Turns a deep-link target into a full URL on the app's own host.
     * Absolute URLs pointing to any other host are not loaded (returns null).
     */
    private String resolveAppUrl(String target) {
        // Any target starting with http counts as absolute, so a relative path such as httpdocs is
        // parsed as a URL, has no http or https scheme and is rejected.
        if (target.startsWith("http")) {
            Uri uri = Uri.parse(target);
            String scheme = uri.getScheme();
            // Both scheme and host must match, each compared case-insensitively.
            if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && "app.brightleaf.example".equalsIgnoreCase(uri.getHost())) {
                return target;
            }
            return null;
        }
        // Relative targets get a leading slash if missing before the app host is prefixed, so
        // live-orders and /live-orders resolve to the same page.
        return "https://app.brightleaf.example" + (target.startsWith("/") ? target : "/" + target);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because the request asks for a single permission.
        if (requestCode == 101 && grantResults.length > 0) {
            if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Permission was granted — call initNativePush in the WebView
                if (getBridge() != null && getBridge().getWebView() != null) {
                    // Posted to the WebView so the script runs on its thread after this callback
                    // returns.
                    getBridge().getWebView().post(() -> {
                        getBridge().getWebView().evaluateJavascript(
                                "if (typeof window.initNativePush === 'function') { window.initNativePush(); }",
                                null
                        );
                    });
                }
            }
        }
    }

    private void createNotificationChannels() {
        // Channels exist only on Android 8.0 and later; older versions post without them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationManager manager =
                    getSystemService(android.app.NotificationManager.class);
            if (manager == null) return;

            // Channel 1: Orders — high importance, vibration and lights
            android.app.NotificationChannel ordersChannel = new android.app.NotificationChannel(
                    "orders",
                    "Order Alerts",
                    android.app.NotificationManager.IMPORTANCE_HIGH
            );
            // Runs on every create; for an existing id Android updates only name and description,
            // so settings fixed earlier by this method or TeltenexMessagingService stay in effect.
            ordersChannel.setDescription("New order notifications, waiter calls, and payment alerts");
            ordersChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds, starting with a zero
            // delay, giving three 250 ms pulses.
            ordersChannel.setVibrationPattern(new long[]{0, 250, 100, 250, 100, 250});
            ordersChannel.enableLights(true);
            ordersChannel.setLightColor(android.graphics.Color.parseColor("#EAB308"));
            ordersChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            ordersChannel.setShowBadge(true);
            manager.createNotificationChannel(ordersChannel);

            // Channel 2: General — default importance
            android.app.NotificationChannel generalChannel = new android.app.NotificationChannel(
                    "general",
                    "General",
                    android.app.NotificationManager.IMPORTANCE_DEFAULT
            );
            // Only this method registers the general channel; TeltenexMessagingService posts to
            // orders.
            generalChannel.setDescription("General app notifications");
            manager.createNotificationChannel(generalChannel);
        }
    }
}
