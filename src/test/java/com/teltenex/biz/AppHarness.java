package com.teltenex.biz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import orderapi.OrderApiStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does (MainActivity in the real bridge) against the order API stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String PRINTER = "00:11:22:33:44:55";
    protected OrderApiStub api;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    private int callbackId;

    @Before
    public void startApp() throws Exception {
        api = new OrderApiStub();
        System.setProperty("teltenex.api.base", api.start(0));
        ThermalPrinterPlugin.sPrintedKotKeys.clear();
        ThermalPrinterPlugin.sAutoKotIncoming = true;
        ThermalPrinterPlugin.sAutoKotAppend = true;
        ThermalPrinterPlugin.sPaperWidth = 58;
        ThermalPrinterPlugin.sKotCopies = 1;
        ThermalPrinterPlugin.sLastConnectedAddress = null;
        MainActivity.isAppInForeground = true;
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        idle();
    }

    @After
    public void stopApp() {
        PrinterForegroundService.stopBackgroundWatcher();
        api.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    JSONObject call(String method, JSObject data) throws Exception {
        return call("ThermalPrinter", method, data);
    }

    /** Calls a plugin method as the bridge does and returns what it sent back to the page. */
    JSONObject call(String pluginId, String method, JSObject data) throws Exception {
        Bridge bridge = activity.getBridge();
        Field handler = Bridge.class.getDeclaredField("msgHandler");
        handler.setAccessible(true);
        PluginCall call = new PluginCall((MessageHandler) handler.get(bridge), pluginId,
                String.valueOf(++callbackId), method, data);
        bridge.getPlugin(pluginId).invoke(method, call);
        idle();
        String js = lastJs();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    static JSObject data(Object... keyValues) throws Exception {
        JSObject o = new JSObject();
        for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    /** A bonded printer with Bluetooth on and the Nearby Devices permission granted. */
    static BluetoothDevice pairPrinter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(PRINTER);
        shadowOf(device).setName("KP-58");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Robolectric's RFCOMM socket to the printer (one socket per connection). */
    static BluetoothSocket printerSocket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** What reaches the printer over its RFCOMM socket. */
    static ByteArrayOutputStream bluetoothPrinter() throws IOException {
        return drain(shadowOf(printerSocket()).getOutputStreamSink());
    }

    /** Reads a device's pipe as it fills, since a pipe holds only 1 KB. */
    static ByteArrayOutputStream drain(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    synchronized (out) {
                        out.write(buf, 0, n);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return out;
    }

    static String text(ByteArrayOutputStream out) {
        synchronized (out) {
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    static int count(ByteArrayOutputStream printer, String part) {
        return text(printer).split(part, -1).length - 1;
    }
}
