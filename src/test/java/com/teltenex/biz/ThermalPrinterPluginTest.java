package com.teltenex.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class ThermalPrinterPluginTest extends AppHarness {

    private static String error(JSONObject result) throws Exception {
        return result.getJSONObject("error").getString("message");
    }

    private static UsbDevice usbDevice(String path, int interfaceClass, int endpointAddress, String product) {
        UsbEndpoint endpoint = new UsbEndpoint(endpointAddress, 2, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{endpoint});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        return new UsbDevice.Builder(path, 0x0416, 0x5011, 0, 0, 0, "Maker", product, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "S1";
                    }
                });
    }

    private ByteArrayOutputStream connectUsbPrinter() throws Exception {
        UsbDevice printer = usbDevice("/dev/bus/usb/001/002", 7, 0x01, "POS-80");
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);
        assertTrue(call("connectUsb", data("deviceId", printer.getDeviceId())).getBoolean("success"));
        Field field = ThermalPrinterPlugin.class.getDeclaredField("currentUsbConnection");
        field.setAccessible(true);
        UsbDeviceConnection connection = (UsbDeviceConnection) field.get(activity.getBridge().getPlugin("ThermalPrinter").getInstance());
        return drain(shadowOf(connection).getOutgoingDataStream());
    }

    @Test
    public void pairedPrintersAreListedAfterBluetoothAndPermissionChecks() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        assertEquals("Bluetooth is turned off. Please turn on Bluetooth.", error(call("getPairedPrinters", data())));

        shadowOf(adapter).setEnabled(true);
        call("getPairedPrinters", data());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(request.requestedPermissions[0].startsWith("android.permission.BLUETOOTH_"));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(lastJs().contains("Bluetooth permission was denied. Please allow Nearby Devices permission in App Settings."));

        BluetoothDevice second = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        pairPrinter();
        bonded.addAll(adapter.getBondedDevices());
        bonded.add(second);
        shadowOf(adapter).setBondedDevices(bonded);
        JSONArray printers = call("getPairedPrinters", data()).getJSONObject("data").getJSONArray("printers");
        assertEquals(2, printers.length());
        String listed = printers.toString();
        assertTrue(listed.contains("{\"name\":\"KP-58\",\"address\":\"00:11:22:33:44:55\"}"));
        assertTrue(listed.contains("{\"name\":\"Unknown Device\",\"address\":\"AA:BB:CC:DD:EE:FF\"}"));
    }

    @Test
    public void connectsOverBluetoothByAnyAddressKeyAndDisconnects() throws Exception {
        pairPrinter();
        assertEquals("Printer Bluetooth address is required", error(call("connect", data("deviceAddress", " "))));
        assertEquals("Invalid Bluetooth address format: 00:11:22", error(call("connect", data("mac", "00:11:22"))));
        for (String key : new String[]{"deviceAddress", "mac", "address"}) {
            ShadowBluetoothDevice.reset();
            JSONObject connected = call("connect", data(key, PRINTER.toLowerCase())).getJSONObject("data");
            assertEquals(PRINTER, connected.getString("address"));
            JSONObject state = call("isConnected", data()).getJSONObject("data");
            assertTrue(state.getBoolean("connected"));
            assertEquals("bluetooth", state.getString("connectionType"));
            assertEquals("KP-58", state.getString("name"));
            assertEquals(PRINTER, state.getString("address"));
            call("disconnect", data());
            assertFalse(call("isConnected", data()).getJSONObject("data").getBoolean("connected"));
        }
    }

    @Test
    public void usbPrintersAreListedAskedForPermissionAndConnected() throws Exception {
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbDevice printerClass = usbDevice("/dev/bus/usb/001/002", 7, 0x81, "POS-80");
        UsbDevice bulkOnly = usbDevice("/dev/bus/usb/001/003", 255, 0x02, null);
        UsbDevice keyboard = usbDevice("/dev/bus/usb/001/004", 3, 0x83, "Keyboard");
        shadowOf(usb).addOrUpdateUsbDevice(printerClass, true);
        shadowOf(usb).addOrUpdateUsbDevice(bulkOnly, false);
        shadowOf(usb).addOrUpdateUsbDevice(keyboard, true);

        String listed = call("getConnectedUsbPrinters", data()).getJSONObject("data").getJSONArray("printers").toString();
        assertTrue(listed, listed.contains("001\\/002\",\"name\":\"POS-80\",\"vendorId\":1046,\"productId\":20497,\"hasPermission\":true"));
        assertTrue(listed, listed.contains("001\\/003\",\"name\":\"USB Thermal Printer\",\"vendorId\":1046,\"productId\":20497,\"hasPermission\":false"));
        assertFalse(listed.contains("Keyboard"));

        // Robolectric gives every UsbDevice id 0, so the other devices leave before connecting by id.
        shadowOf(usb).removeUsbDevice(printerClass);
        shadowOf(usb).removeUsbDevice(keyboard);
        assertEquals("USB connection error: USB permission requested. Please tap 'Allow' on your device screen and try again.",
                error(call("connectUsb", data("deviceId", bulkOnly.getDeviceId()))));
        shadowOf(usb).addOrUpdateUsbDevice(bulkOnly, true);
        assertTrue(call("connectUsb", data("deviceId", bulkOnly.getDeviceId())).getJSONObject("data").getBoolean("success"));
        assertEquals("usb", call("isConnected", data()).getJSONObject("data").getString("connectionType"));
        call("disconnectUsb", data());
        assertFalse(call("isConnected", data()).getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void printRawSendsTheDecodedBytes() throws Exception {
        assertEquals("Data is required", error(call("printRaw", data("data", ""))));
        String raw = Base64.encodeToString(new byte[]{0x1B, 0x40, 'H', 'i', '\n'}, Base64.NO_WRAP);
        assertEquals("Printer is not connected", error(call("printRaw", data("data", raw))));
        pairPrinter();
        ByteArrayOutputStream printer = bluetoothPrinter();
        call("connect", data("deviceAddress", PRINTER));
        assertTrue(call("printRaw", data("data", raw)).getJSONObject("data").getBoolean("success"));
        await(() -> text(printer).length() == 5);
        assertEquals("\u001b@Hi\n", text(printer));
    }

    private JSObject receipt(int paperWidth, String key, Object value) throws Exception {
        JSONArray items = new JSArray();
        items.put(new JSONObject().put("name", "Paneer Tikka").put("qty", 2).put("total", 480));
        items.put(new JSONObject().put("name", "Masala Chai").put("qty", 1).put("total", 40.5));
        JSObject receipt = data("paperWidth", paperWidth, "businessName", "Spice Route", "bizAddress", "12 MG Road",
                "bizPhone", "98450 12345", "fssai", "10020042001234", "gstin", "29ABCDE1234F1Z5",
                "orderCode", "A42", "billNumber", "1043", "financialYear", "2026-27", "date", "16 Dec \u2022 7pm",
                "table", "T4", "customerName", "Asha", "contact", "98765", "paymentStatus", "Paid",
                "items", items, "currency", "\u20b9", "subtotal", "520.50", "packagingFee", "10.00",
                "deliveryFee", "0", "tax", "26.03", "taxLabel", "GST 5%", "discount", "20.00",
                "grandTotal", "536.53", "upiString", "upi://pay?pa=spice@upi&am=536.53",
                "footer", "Thank you!", "openCashDrawer", true);
        receipt.put(key, value);
        return receipt;
    }

    @Test
    public void receiptIsLaidOutInColumnsWithQrDrawerAndCut() throws Exception {
        pairPrinter();
        ByteArrayOutputStream printer = bluetoothPrinter();
        JSONObject printed = call("printReceipt", receipt(58, "deviceAddress", PRINTER)).getJSONObject("data");
        await(() -> text(printer).length() == printed.optInt("bytesPrinted"));
        String out = text(printer);
        assertTrue(out.startsWith("\u001b@\u001bt\u0010"));
        String[] expected = {
            "\u001d!\u0011Spice Route\n\u001d!\u0000", "12 MG Road\n", "Phone: 98450 12345\n",
            "FSSAI: 10020042001234\n", "GSTIN: 29ABCDE1234F1Z5\n",
            "Token No:                    A42\n", "Bill No:                   #1043\n", "                         2026-27\n",
            "Date:               16 Dec   7pm\n", "Location:                     T4\n", "Name:                       Asha\n",
            "ITEM               QTY     TOTAL\n",
            "Paneer Tikka         2    480.00\n", "Masala Chai          1     40.50\n",
            "Subtotal:              Rs.520.50\n", "Packaging Fee:          Rs.10.00\n",
            "GST 5%:                 Rs.26.03\n", "Discount:              -Rs.20.00\n",
            "GRAND TOTAL            Rs.536.53\n",
            "\u001d(k\u0004\u00001A2\u0000\u001d(k\u0003\u00001C\u0006\u001d(k\u0003\u00001E1\u001d(k#\u00001P0upi://pay?pa=spice@upi&am=536.53\u001d(k\u0003\u00001Q0",
            "Thank you!\n\n\n\n\u001bp\u0000\u0019\u00fa\u001dVB\u0000"};
        for (String part : expected) assertTrue(part, out.contains(part));
        assertFalse(out.contains("Delivery Fee"));

        ByteArrayOutputStream usbPrinter = connectUsbPrinter();
        JSONObject wide = call("printReceipt", receipt(80, "connectionType", "usb")).getJSONObject("data");
        await(() -> text(usbPrinter).length() == wide.optInt("bytesPrinted"));
        assertTrue(text(usbPrinter).contains("Paneer Tikka                      2       480.00\n"));
        assertTrue(text(usbPrinter).contains("GRAND TOTAL                            Rs.536.53\n"));
    }

    @Test
    public void testPageReachesThePrinter() throws Exception {
        assertEquals("Printer is not connected via Bluetooth or USB", error(call("testPrint", data())));
        pairPrinter();
        ByteArrayOutputStream printer = bluetoothPrinter();
        assertTrue(call("testPrint", data("mac", PRINTER)).getJSONObject("data").getBoolean("success"));
        await(() -> text(printer).endsWith("\u001dVB\u0000"));
        assertTrue(text(printer).startsWith("\u001b@\u001ba\u0001\u001bE\u0001\nTELTENEX THERMAL PRINTER\n"));
        assertTrue(text(printer).contains("Mode: Bluetooth (SPP)\n"));
    }

    @Test
    public void printerConfigAndKeysFromThePageAreKept() throws Exception {
        call("syncPrinterConfig", data("autoKotIncoming", false, "autoKotAppend", true, "paperWidth", 80,
                "kotCopies", 3, "deviceAddress", PRINTER, "printedKeys", new JSArray().put("kot-1-1").put("")));
        call("syncPrinterConfig", data("printedKeys", new JSArray().put("kot-2-1")));
        assertFalse(ThermalPrinterPlugin.sAutoKotIncoming);
        assertTrue(ThermalPrinterPlugin.sAutoKotAppend);
        assertEquals(80, ThermalPrinterPlugin.sPaperWidth);
        assertEquals(3, ThermalPrinterPlugin.sKotCopies);
        assertEquals(PRINTER, ThermalPrinterPlugin.sLastConnectedAddress);
        JSONArray keys = call("getPrintedKotKeys", data()).getJSONObject("data").getJSONArray("keys");
        assertEquals(2, keys.length());
        assertTrue(keys.toString().contains("kot-1-1") && keys.toString().contains("kot-2-1"));
    }
}
