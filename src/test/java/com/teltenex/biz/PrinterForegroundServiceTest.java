package com.teltenex.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.getcapacitor.JSArray;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import orderapi.OrderApiStub.Item;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class PrinterForegroundServiceTest extends AppHarness {

    private boolean running() throws Exception {
        return call("isForegroundServiceRunning", data()).getJSONObject("data").getBoolean("running");
    }

    @Test
    public void pluginStartsAndStopsTheForegroundService() throws Exception {
        assertTrue(call("startForegroundService", data()).getJSONObject("data").getBoolean("started"));
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(PrinterForegroundService.ACTION_START, start.getAction());
        ServiceController<PrinterForegroundService> service =
                Robolectric.buildService(PrinterForegroundService.class, start).create().startCommand(0, 1);
        assertTrue(running());
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW, activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(ongoing.getChannelId()).getImportance());

        call("stopForegroundService", data());
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertFalse(running());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void watcherPrintsOnlyNewTicketsOfEnabledKindsInTheBackground() throws Exception {
        controller.pause();
        Thread.sleep(300);
        assertTrue("no printer configured, no watcher", ThermalPrinterPlugin.sPrintedKotKeys.isEmpty());
        controller.resume();
        idle();

        pairPrinter();
        ByteArrayOutputStream printer = bluetoothPrinter();
        call("connect", data("deviceAddress", PRINTER));
        api.addOrder(1, "A1", "T1").addRound(new Item("Dosa", 2, "")).addRound(new Item("Lassi", 1, "sweet"));
        api.addOrder(2, "A2", "T2").addRound(new Item("Idli", 3, ""));
        ThermalPrinterPlugin.sPrintedKotKeys.add("kot-2-1");
        ThermalPrinterPlugin.sAutoKotAppend = false;

        PrinterForegroundService.printPendingKots();
        assertTrue("nothing prints in the foreground", ThermalPrinterPlugin.sPrintedKotKeys.size() == 1);

        MainActivity.isAppInForeground = false;
        PrinterForegroundService.printPendingKots();
        PrinterForegroundService.printPendingKots();
        await(() -> count(printer, "KOT\n") == 1);
        assertTrue(text(printer).contains("NEW ORDER") && text(printer).contains("2 x Dosa"));
        assertFalse(text(printer).contains("Idli") || text(printer).contains("Lassi"));
        assertTrue(ThermalPrinterPlugin.sPrintedKotKeys.contains("kot-1-1"));
        assertFalse(ThermalPrinterPlugin.sPrintedKotKeys.contains("kot-1-2"));

        // The printer drops; the next round reconnects to it and prints the appended items.
        printerSocket().close();
        ShadowBluetoothDevice.reset();
        ByteArrayOutputStream reconnected = bluetoothPrinter();
        ThermalPrinterPlugin.sAutoKotAppend = true;
        PrinterForegroundService.printPendingKots();
        await(() -> count(reconnected, "ADDED ITEMS") == 1);
        assertTrue(text(reconnected).contains("1 x Lassi"));
        assertTrue(ThermalPrinterPlugin.sPrintedKotKeys.contains("kot-1-2"));
        assertEquals(1, count(printer, "KOT\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unicodeNamesPrintAsRasterImages() throws Exception {
        pairPrinter();
        ByteArrayOutputStream printer = bluetoothPrinter();
        JSArray items = new JSArray();
        items.put(new JSONObject().put("name", "\u092a\u0928\u0940\u0930 \u091f\u093f\u0915\u094d\u0915\u093e").put("qty", 2).put("total", 480));
        int length = call("printReceipt", data("deviceAddress", PRINTER, "businessName", "\u0938\u094d\u0935\u093e\u0926 \u0918\u0930",
                "items", items)).getJSONObject("data").getInt("bytesPrinted");
        await(() -> text(printer).length() == length);
        byte[] out = text(printer).getBytes(StandardCharsets.ISO_8859_1);

        String raster = "\u001dv0\u0000\u0030\u0000";
        int banner = text(printer).indexOf(raster);
        int item = text(printer).indexOf(raster, banner + 1);
        assertTrue(banner > 0 && item > banner);
        assertTrue("the banner has dark dots", darkBytes(out, banner, 0, 48) > 20);
        int rows = (out[item + 6] & 0xFF) + 256 * (out[item + 7] & 0xFF);
        assertTrue("the item row has its name on the left", darkBytes(out, item, 0, 16) > 5);
        assertTrue("and its total on the right", darkBytes(out, item, 40, 48) > 5);
        assertFalse("and no dots between the columns", darkBytes(out, item, 34, 38) > 0);
        assertTrue(rows > 10);
    }

    /** Non-blank bytes within columns [from, to) of every row of the 48-byte-wide raster at start. */
    private static int darkBytes(byte[] out, int start, int from, int to) {
        int rows = (out[start + 6] & 0xFF) + 256 * (out[start + 7] & 0xFF);
        int dark = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = from; x < to; x++) {
                if (out[start + 8 + y * 48 + x] != 0) dark++;
            }
        }
        return dark;
    }
}
