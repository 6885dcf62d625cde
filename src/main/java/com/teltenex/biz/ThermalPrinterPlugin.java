/*
 * Exposes a Capacitor plugin that drives ESC/POS thermal printers over a Bluetooth serial socket
 * or a USB bulk endpoint. Plugin methods resolve an address or USB device, open one link through
 * connectBluetoothInternal or connectUsbDirect, and then build a byte stream (receipt, test page
 * or raw Base64 data) that sendBytesToPrinter writes to whichever link is live. The live plugin is
 * kept in a static field so static helpers can print, reconnect or report connection state without
 * a PluginCall. Static volatile fields hold the print settings pushed from JavaScript by
 * syncPrinterConfig, plus a shared set of printed-ticket keys.
 */
package com.teltenex.biz;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Two permission aliases are declared because Bluetooth access is granted differently by platform
 * level: the legacy pair applies to older releases, while the "bluetooth" alias (CONNECT and SCAN)
 * is the one this class actually requests at runtime on Android 12 and later.
 */
@CapacitorPlugin(
    name = "ThermalPrinter",
    permissions = {
        @Permission(
            alias = "bluetoothLegacy",
            strings = {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            }
        ),
        @Permission(
            alias = "bluetooth",
            strings = {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            }
        )
    }
)
public class ThermalPrinterPlugin extends Plugin {
    // Action string placed on the PendingIntent given to UsbManager.requestPermission; the grant
    // or denial comes back as a broadcast carrying this action.
    private static final String ACTION_USB_PERMISSION = "com.teltenex.biz.USB_PERMISSION";
    // Set in load() and in each successful Bluetooth connect, and cleared in handleOnDestroy; the
    // static entry points read it once into a local so a concurrent clear cannot turn into a null
    // dereference between the check and the use.
    private static volatile ThermalPrinterPlugin sInstance = null;

    // Direct printing client config state
    public static volatile boolean sAutoKotIncoming = true;
    // These settings are public static volatile so other classes in the process can read them
    // without holding the plugin. Volatile makes a value written by syncPrinterConfig on the
    // bridge thread visible to any reader thread. The defaults apply until JavaScript syncs its
    // configuration.
    public static volatile boolean sAutoKotAppend = true;
    public static volatile int sPaperWidth = 58;
    public static volatile int sKotCopies = 1;
    public static volatile String sLastConnectedAddress = null;
    // Keys pushed from JavaScript are merged in here and never replaced wholesale. The wrapper
    // makes single add and contains calls atomic, but iteration still has to hold the set's own
    // lock, as getPrintedKotKeys does.
    public static final Set<String> sPrintedKotKeys = Collections.synchronizedSet(new HashSet<>());

    // Applies the same test as the isConnected plugin method, but through the static instance: a
    // Bluetooth link counts only when the socket reports connected and a stream exists, and a USB
    // link counts when both a connection and an endpoint are held.
    public static boolean isPrinterConnected() {
        ThermalPrinterPlugin instance = sInstance;
        if (instance == null) return false;
        boolean btConnected = instance.currentSocket != null && instance.currentSocket.isConnected() && instance.currentOutputStream != null;
        boolean usbConnected = instance.currentUsbConnection != null && instance.currentUsbEndpoint != null;
        return btConnected || usbConnected;
    }

    // Returns true when a link is open, or when an address has been remembered from an earlier
    // connect or from syncPrinterConfig. A remembered address does not mean the printer is
    // reachable now.
    public static boolean hasConfiguredPrinter() {
        if (isPrinterConnected()) return true;
        return sLastConnectedAddress != null && !sLastConnectedAddress.trim().isEmpty();
    }

    // Either auto-print flag being on is enough to report automatic ticket printing as enabled.
    public static boolean isAutoKotEnabled() {
        return sAutoKotIncoming || sAutoKotAppend;
    }

    /**
     * Sends raw bytes to the printer from outside the plugin.
     */
    public static synchronized void printBytesDirect(byte[] bytes) throws Exception {
        // Fails with an IOException when no plugin has loaded, so callers outside the bridge get
        // an error rather than a silent no-op. The bytes go through the same transport selection
        // as every plugin print method.
        ThermalPrinterPlugin instance = sInstance;
        if (instance == null) {
            throw new IOException("ThermalPrinterPlugin not loaded");
        }
        instance.sendBytesToPrinter(bytes);
    }

    /**
     * Reconnects to the last used Bluetooth printer.
     */
    public static synchronized boolean reconnectPrinterDirect() {
        // Only the remembered address is used, and only for Bluetooth. Any failure in the connect
        // attempt, including a missing permission or Bluetooth being off, collapses into a false
        // return.
        ThermalPrinterPlugin instance = sInstance;
        if (instance == null || sLastConnectedAddress == null || sLastConnectedAddress.isEmpty()) {
            return false;
        }
        try {
            // Re-connect using standard connectBluetoothInternal logic
            instance.connectBluetoothInternal(sLastConnectedAddress);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Registers this instance for the static helpers once the bridge has loaded the plugin.
    @Override
    public void load() {
        super.load();
        sInstance = this;
    }

    // The static reference is cleared before the links are closed, so static callers stop reaching
    // this instance while its sockets and USB handles are being released.
    @Override
    public void handleOnDestroy() {
        sInstance = null;
        disconnectInternal();
        disconnectUsbInternal();
        super.handleOnDestroy();
    }

    // Service UUID that createRfcommSocketToServiceRecord uses to find the serial port service on
    // the printer.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Bluetooth link state. currentSocket and currentOutputStream are set together on connect and
    // cleared together in disconnectInternal; connectedAddress is kept in uppercase form because
    // every caller normalises the address before connecting.
    private BluetoothSocket currentSocket = null;
    private OutputStream currentOutputStream = null;
    private String connectedAddress = null;
    private String connectedName = null;

    // USB Printer Variables
    private UsbDevice currentUsbDevice = null;
    // USB link state, filled only after the interface has been claimed in connectUsbDirect and
    // cleared together in disconnectUsbInternal.
    private UsbDeviceConnection currentUsbConnection = null;
    private UsbEndpoint currentUsbEndpoint = null;
    private UsbInterface currentUsbInterface = null;
    // Set by each successful connect. sendBytesToPrinter uses it to choose USB when both links
    // happen to be open, and printReceipt uses it as the default transport when the call names
    // none.
    private String currentConnectionType = "bluetooth"; // "bluetooth" or "usb"

    // Runs after the "bluetooth" alias request. It re-enters the method that asked for permission
    // so the user does not have to repeat the action; any other method that triggered the request
    // is just resolved without doing its work.
    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        if (hasBluetoothPermission()) {
            String methodName = call.getMethodName();
            if ("getPairedPrinters".equals(methodName)) {
                getPairedPrinters(call);
            } else if ("connect".equals(methodName)) {
                connect(call);
            } else {
                call.resolve();
            }
        } else {
            call.reject("Bluetooth permission was denied. Please allow Nearby Devices permission in App Settings.");
        }
    }

    // Only BLUETOOTH_CONNECT is checked, and only on Android 12 and later. Earlier releases grant
    // the legacy Bluetooth permissions at install time, so no runtime check is needed there.
    private boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    // Checks run in a fixed order: no adapter, then adapter off, then missing permission. The
    // permission request therefore only appears once Bluetooth is actually usable. Every bonded
    // device is returned, not only printers, so the UI must let the user choose.
    @PluginMethod
    public void getPairedPrinters(PluginCall call) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            call.reject("Bluetooth is not supported on this device");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            call.reject("Bluetooth is turned off. Please turn on Bluetooth.");
            return;
        }

        if (!hasBluetoothPermission()) {
            requestPermissionForAlias("bluetooth", call, "permissionCallback");
            return;
        }

        try {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            JSArray printers = new JSArray();

            if (pairedDevices != null) {
                for (BluetoothDevice device : pairedDevices) {
                    JSObject printer = new JSObject();
                    printer.put("name", device.getName() != null ? device.getName() : "Unknown Device");
                    printer.put("address", device.getAddress());
                    printers.put(printer);
                }
            }

            JSObject result = new JSObject();
            result.put("printers", printers);
            call.resolve(result);
        } catch (SecurityException e) {
            call.reject("Bluetooth permission denied: " + e.getMessage());
        } catch (Exception e) {
            call.reject("Failed to list printers: " + e.getMessage());
        }
    }

    // Opens a Bluetooth link to the given address and makes it the only active transport. Both
    // existing links are closed first, so a failed attempt leaves no printer connected at all. The
    // method blocks until the socket connects or fails, and is synchronized with sending and
    // disconnecting so a print cannot write to a half-replaced socket.
    private synchronized boolean connectBluetoothInternal(String address) throws IOException {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            throw new IOException("Bluetooth is disabled");
        }

        disconnectInternal();
        disconnectUsbInternal();

        // getRemoteDevice expects an address that BluetoothAdapter.checkBluetoothAddress accepts;
        // every caller validates and uppercases the address first.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        
        // An ongoing discovery scan competes for the radio and can make RFCOMM connects slow or
        // fail, so any scan is stopped before connecting.
        bluetoothAdapter.cancelDiscovery();

        BluetoothSocket tmpSocket = null;
        try {
            // First attempt: a service-record lookup by the serial UUID. If it throws, the socket
            // is closed before the fallback so the two attempts never hold open sockets at the
            // same time.
            tmpSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            tmpSocket.connect();
        } catch (IOException e1) {
            try { if (tmpSocket != null) tmpSocket.close(); } catch (IOException ignored) {}
            // Fallback insecure method
            try {
                // Fallback that opens RFCOMM channel 1 directly through reflection, skipping the
                // service lookup; some printers only accept this. If this also fails, the thrown
                // IOException carries the fallback's message, with the first attempt's exception
                // attached as the cause.
                Method method = device.getClass().getMethod("createRfcommSocket", int.class);
                tmpSocket = (BluetoothSocket) method.invoke(device, 1);
                if (tmpSocket != null) {
                    tmpSocket.connect();
                }
            } catch (Exception e2) {
                try { if (tmpSocket != null) tmpSocket.close(); } catch (IOException ignored) {}
                throw new IOException("Could not connect via fallback: " + e2.getMessage(), e1);
            }
        }

        // Catches the case where the reflective call returned null and therefore connect() never
        // ran.
        if (tmpSocket == null || !tmpSocket.isConnected()) {
            throw new IOException("Failed to open connection to printer");
        }

        // State is committed only after the socket is connected. sLastConnectedAddress is what
        // reconnectPrinterDirect and hasConfiguredPrinter rely on later.
        currentSocket = tmpSocket;
        currentOutputStream = tmpSocket.getOutputStream();
        connectedAddress = address;
        // Also re-registers this instance, so the static helpers work even if load() ran on a
        // different plugin object.
        sInstance = this;
        sLastConnectedAddress = address;
        try {
            connectedName = device.getName();
        } catch (SecurityException e) {
            connectedName = "Bluetooth Printer";
        }
        currentConnectionType = "bluetooth";

        return true;
    }

    // Accepts the address under deviceAddress, then mac, then address, taking the first non-blank
    // one. Errors are reported through call.reject, never thrown.
    @PluginMethod
    public void connect(PluginCall call) {
        String address = call.getString("deviceAddress");
        if (address == null || address.trim().isEmpty()) {
            address = call.getString("mac");
        }
        if (address == null || address.trim().isEmpty()) {
            address = call.getString("address");
        }
        if (address == null || address.trim().isEmpty()) {
            call.reject("Printer Bluetooth address is required");
            return;
        }

        // Uppercasing is required because checkBluetoothAddress accepts only uppercase hex;
        // "00:11:22:aa:bb:cc" becomes "00:11:22:AA:BB:CC" and passes. Validation runs before the
        // permission check, so a malformed address is rejected without prompting the user.
        address = address.trim().toUpperCase();
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            call.reject("Invalid Bluetooth address format: " + address);
            return;
        }

        // When permission is missing, the call is parked and permissionCallback re-invokes connect
        // once the user answers.
        if (!hasBluetoothPermission()) {
            requestPermissionForAlias("bluetooth", call, "permissionCallback");
            return;
        }

        try {
            connectBluetoothInternal(address);
            JSObject res = new JSObject();
            res.put("success", true);
            res.put("name", connectedName);
            res.put("address", connectedAddress);
            call.resolve(res);
        } catch (SecurityException e) {
            call.reject("Bluetooth permission denied: " + e.getMessage());
        } catch (Exception e) {
            // Clears any Bluetooth fields left half-set by the failed attempt. A SecurityException
            // takes the branch above and skips this cleanup.
            disconnectInternal();
            call.reject("Failed to connect: " + e.getMessage());
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        disconnectInternal();
        disconnectUsbInternal();
        JSObject res = new JSObject();
        res.put("success", true);
        call.resolve(res);
    }

    @PluginMethod
    public void isConnected(PluginCall call) {
        // If both links appear open, USB is reported as the connection type and its product name
        // replaces the Bluetooth name. An address is returned only for Bluetooth.
        boolean btConnected = currentSocket != null && currentSocket.isConnected() && currentOutputStream != null;
        boolean usbConnected = currentUsbConnection != null && currentUsbEndpoint != null;
        boolean connected = btConnected || usbConnected;

        JSObject res = new JSObject();
        res.put("connected", connected);
        res.put("connectionType", usbConnected ? "usb" : (btConnected ? "bluetooth" : null));
        String printerName = usbConnected ? "USB Thermal Printer" : (btConnected ? connectedName : null);
        if (usbConnected && currentUsbDevice != null && currentUsbDevice.getProductName() != null) {
            printerName = currentUsbDevice.getProductName();
        }
        res.put("name", printerName);
        res.put("address", btConnected ? connectedAddress : null);
        call.resolve(res);
    }

    // Lists USB devices that look like printers and reports, for each one, whether permission is
    // already held, so the UI knows whether connectUsb will first trigger a system prompt.
    @PluginMethod
    public void getConnectedUsbPrinters(PluginCall call) {
        try {
            UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                call.reject("USB Manager is not available");
                return;
            }
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            JSArray printers = new JSArray();
            // A device counts as a printer when any interface has the printer class. Failing that,
            // any bulk OUT endpoint qualifies, so non-printer devices with bulk OUT endpoints can
            // also appear in the list.
            for (UsbDevice device : deviceList.values()) {
                boolean isPrinter = false;
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        isPrinter = true;
                        break;
                    }
                }
                if (!isPrinter && device.getInterfaceCount() > 0) {
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        UsbInterface intf = device.getInterface(i);
                        for (int e = 0; e < intf.getEndpointCount(); e++) {
                            UsbEndpoint ep = intf.getEndpoint(e);
                            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                                ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                isPrinter = true;
                                break;
                            }
                        }
                        if (isPrinter) break;
                    }
                }
                if (isPrinter) {
                    JSObject d = new JSObject();
                    d.put("deviceId", device.getDeviceId());
                    d.put("deviceName", device.getDeviceName());
                    d.put("name", device.getProductName() != null ? device.getProductName() : "USB Thermal Printer");
                    d.put("vendorId", device.getVendorId());
                    d.put("productId", device.getProductId());
                    d.put("hasPermission", usbManager.hasPermission(device));
                    printers.put(d);
                }
            }
            JSObject res = new JSObject();
            res.put("printers", printers);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Failed to list USB printers: " + e.getMessage());
        }
    }

    // A deviceId of -1 (the default when the option is absent) asks connectUsbDirect to pick the
    // first printer-like device it finds.
    @PluginMethod
    public void connectUsb(PluginCall call) {
        int reqDeviceId = call.getInt("deviceId", -1);
        try {
            connectUsbDirect(reqDeviceId);
            JSObject res = new JSObject();
            res.put("success", true);
            String printerName = "USB Thermal Printer";
            if (currentUsbDevice != null && currentUsbDevice.getProductName() != null) {
                printerName = currentUsbDevice.getProductName();
            }
            res.put("name", printerName);
            res.put("deviceId", currentUsbDevice != null ? currentUsbDevice.getDeviceId() : reqDeviceId);
            call.resolve(res);
        } catch (Exception e) {
            // Any failure, including the permission-request exception, also closes a USB link that
            // was already open before this call.
            disconnectUsbInternal();
            call.reject("USB connection error: " + e.getMessage());
        }
    }

    @PluginMethod
    public void disconnectUsb(PluginCall call) {
        disconnectUsbInternal();
        JSObject res = new JSObject();
        res.put("success", true);
        call.resolve(res);
    }

    // Sends caller-built ESC/POS bytes unchanged. Only the presence of a stream or USB connection
    // is checked here; sendBytesToPrinter makes the final transport choice.
    @PluginMethod
    public void printRaw(PluginCall call) {
        String base64Data = call.getString("data");
        if (base64Data == null || base64Data.isEmpty()) {
            call.reject("Data is required");
            return;
        }
        if (currentOutputStream == null && currentUsbConnection == null) {
            call.reject("Printer is not connected");
            return;
        }

        try {
            byte[] dataBytes = Base64.decode(base64Data, Base64.DEFAULT);
            sendBytesToPrinter(dataBytes);
            JSObject res = new JSObject();
            res.put("success", true);
            call.resolve(res);
        } catch (IllegalArgumentException e) {
            call.reject("Print failed: " + e.getMessage());
        } catch (Exception e) {
            disconnectInternal();
            disconnectUsbInternal();
            call.reject("Print failed: " + e.getMessage());
        }
    }

    // Starts the printer service with the start action. On Android 8 and later
    // startForegroundService is needed because background starts of ordinary services are
    // restricted there.
    @PluginMethod
    public void startForegroundService(PluginCall call) {
        try {
            Context context = getContext();
            Intent serviceIntent = new Intent(context, PrinterForegroundService.class);
            serviceIntent.setAction("com.teltenex.biz.ACTION_START_PRINTER_SERVICE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            JSObject res = new JSObject();
            res.put("started", true);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Failed to start foreground service: " + e.getMessage());
        }
    }

    // Stopping is done by delivering the stop action through startService, so the service's own
    // handling of that action decides how it shuts down.
    @PluginMethod
    public void stopForegroundService(PluginCall call) {
        try {
            Context context = getContext();
            Intent serviceIntent = new Intent(context, PrinterForegroundService.class);
            serviceIntent.setAction("com.teltenex.biz.ACTION_STOP_PRINTER_SERVICE");
            context.startService(serviceIntent);
            JSObject res = new JSObject();
            res.put("stopped", true);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Failed to stop foreground service: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isForegroundServiceRunning(PluginCall call) {
        JSObject res = new JSObject();
        res.put("running", PrinterForegroundService.isServiceRunning());
        call.resolve(res);
    }

    // Only options actually present in the call are applied; the default value in each getter is
    // used only when the key exists but cannot be read. An empty deviceAddress is ignored, so it
    // cannot wipe the remembered printer.
    @PluginMethod
    public void syncPrinterConfig(PluginCall call) {
        if (call.hasOption("autoKotIncoming")) {
            sAutoKotIncoming = call.getBoolean("autoKotIncoming", true);
        }
        if (call.hasOption("autoKotAppend")) {
            sAutoKotAppend = call.getBoolean("autoKotAppend", true);
        }
        if (call.hasOption("paperWidth")) {
            sPaperWidth = call.getInt("paperWidth", 58);
        }
        if (call.hasOption("kotCopies")) {
            sKotCopies = call.getInt("kotCopies", 1);
        }
        if (call.hasOption("deviceAddress")) {
            String addr = call.getString("deviceAddress");
            if (addr != null && !addr.isEmpty()) {
                sLastConnectedAddress = addr;
            }
        }

        // Deduplication key sync
        JSArray keysArr = call.getArray("printedKeys");
        // Keys are merged into the shared set, never replaced. Entries that cannot be read as
        // strings, and empty ones, are skipped one by one, so a single bad element does not abort
        // the sync.
        if (keysArr != null) {
            for (int i = 0; i < keysArr.length(); i++) {
                try {
                    String k = keysArr.getString(i);
                    if (k != null && !k.isEmpty()) {
                        sPrintedKotKeys.add(k);
                    }
                } catch (Exception ignored) {}
            }
        }

        JSObject res = new JSObject();
        res.put("success", true);
        call.resolve(res);
    }

    @PluginMethod
    public void getPrintedKotKeys(PluginCall call) {
        JSArray arr = new JSArray();
        // Holding the set's lock during iteration is required for a synchronizedSet; without it a
        // concurrent add from syncPrinterConfig could throw ConcurrentModificationException.
        synchronized (sPrintedKotKeys) {
            for (String k : sPrintedKotKeys) {
                arr.put(k);
            }
        }
        JSObject res = new JSObject();
        res.put("keys", arr);
        call.resolve(res);
    }

    // Builds a complete receipt in memory and sends it in a single write. It first makes sure the
    // requested transport is connected, then emits header, order details, item table, totals,
    // optional UPI QR, footer, drawer kick and cut, in that order.
    @PluginMethod
    public void printReceipt(PluginCall call) {
        // With no connectionType option, the transport of the last successful connect is used; a
        // fresh plugin defaults to "bluetooth".
        String connType = call.getString("connectionType", this.currentConnectionType);
        
        // Passing usbDeviceId selects USB even when connectionType says otherwise.
        if ("usb".equalsIgnoreCase(connType) || call.hasOption("usbDeviceId")) {
            int usbId = call.getInt("usbDeviceId", -1);
            // Reconnects only when there is no USB link, or when a specific device id is requested
            // that differs from the connected one; otherwise the existing link is reused.
            if (currentUsbConnection == null || (usbId != -1 && currentUsbDevice != null && currentUsbDevice.getDeviceId() != usbId)) {
                try {
                    connectUsbDirect(usbId);
                } catch (Exception e) {
                    call.reject("USB Printer: " + e.getMessage());
                    return;
                }
            }
        } else {
            // Bluetooth Connection lookup
            String reqAddress = call.getString("deviceAddress");
            if (reqAddress == null || reqAddress.trim().isEmpty()) {
                reqAddress = call.getString("mac");
            }
            if (reqAddress == null || reqAddress.trim().isEmpty()) {
                // The address option is shared with the business address used further down, so it
                // is taken as a printer address only when it is a valid MAC.
                String addr = call.getString("address", "");
                if (addr != null && BluetoothAdapter.checkBluetoothAddress(addr.trim().toUpperCase())) {
                    reqAddress = addr;
                }
            }
            
            if (reqAddress != null && !reqAddress.trim().isEmpty()) {
                reqAddress = reqAddress.trim().toUpperCase();
                if (BluetoothAdapter.checkBluetoothAddress(reqAddress)) {
                    // When no valid address is supplied, nothing is connected here and the receipt
                    // goes to whatever link is already open.
                    if (currentSocket == null || !currentSocket.isConnected() || !reqAddress.equalsIgnoreCase(connectedAddress)) {
                        try {
                            connectBluetoothInternal(reqAddress);
                        } catch (Exception e) {
                            call.reject("Could not connect to printer: " + e.getMessage());
                            return;
                        }
                    }
                }
            }
        }

        // Final guard covering both transports, for example when an invalid address was ignored
        // above and nothing was open before.
        if (currentOutputStream == null && currentUsbConnection == null) {
            call.reject("Printer is not connected. Please connect via Bluetooth or USB cable.");
            return;
        }

        try {
            int width = call.getInt("paperWidth", 58);
            // Only 80 selects the wide layout (48 characters, 576 dots); any other value, such as
            // 76, is laid out as 58 mm with 32 characters.
            int maxChars = width == 80 ? 48 : 32;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // Initialise the printer and select the Latin-1 (WPC1252) code page for the text
            buffer.write(new byte[]{0x1B, 0x40});
            // The code-page selection comes directly after the reset, because ESC @ restores the
            // printer's default code page.
            buffer.write(new byte[]{0x1B, 0x74, 0x10});

            // Print LOGO if logoBase64 is provided
            String logoBase64 = call.getString("logoBase64");
            // A logo that fails to decode, or whose bitmap is null, is skipped silently so the
            // receipt still prints.
            if (logoBase64 != null && !logoBase64.trim().isEmpty()) {
                try {
                    byte[] logoBytes = Base64.decode(logoBase64.trim(), Base64.DEFAULT);
                    Bitmap logoBitmap = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
                    if (logoBitmap != null) {
                        printEscPosBitmap(buffer, logoBitmap, width);
                    }
                } catch (Exception ignored) {}
            }

            // Print Header
            String businessName = call.getString("businessName", "TELTENEX RESTAURANT");
            // Text that hasUnicode flags is drawn as a bitmap by PrinterForegroundService, because
            // encoding it as ISO-8859-1 would replace unmappable characters with '?'.
            if (PrinterForegroundService.hasUnicode(businessName)) {
                Bitmap businessNameBmp = PrinterForegroundService.rasterizeBanner(businessName, width, "large", 1);
                PrinterForegroundService.appendBitmapRaster(buffer, businessNameBmp, width);
            } else {
                setAlign(buffer, 1);
                setBold(buffer, true);
                // GS ! 0x11 selects double width and double height for the business name; the line
                // after it restores normal size so later text is not enlarged.
                buffer.write(new byte[]{0x1D, 0x21, 0x11});
                buffer.write((businessName + "\n").getBytes(StandardCharsets.ISO_8859_1));
                buffer.write(new byte[]{0x1D, 0x21, 0x00});
                setBold(buffer, false);
            }

            // Lookup order for the business address: bizAddress, then businessAddress, then
            // address when that value is not a Bluetooth MAC (the mirror of the rule used to pick
            // the printer address above).
            String bizAddress = call.getString("bizAddress");
            if (bizAddress == null || bizAddress.trim().isEmpty()) {
                bizAddress = call.getString("businessAddress", "");
            }
            if (bizAddress == null || bizAddress.trim().isEmpty()) {
                String addr = call.getString("address", "");
                if (addr != null && !BluetoothAdapter.checkBluetoothAddress(addr.trim().toUpperCase())) {
                    bizAddress = addr;
                }
            }
            if (bizAddress != null && !bizAddress.trim().isEmpty()) {
                if (PrinterForegroundService.hasUnicode(bizAddress)) {
                    Bitmap bizAddressBmp = PrinterForegroundService.rasterizeBanner(bizAddress.trim(), width, "normal", 1);
                    PrinterForegroundService.appendBitmapRaster(buffer, bizAddressBmp, width);
                } else {
                    setAlign(buffer, 1);
                    buffer.write((bizAddress.trim() + "\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            String phone = call.getString("bizPhone", "");
            if (!phone.isEmpty()) {
                setAlign(buffer, 1);
                buffer.write(("Phone: " + phone + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            String fssai = call.getString("fssai", "");
            if (!fssai.isEmpty()) {
                setAlign(buffer, 1);
                buffer.write(("FSSAI: " + fssai + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            String gstin = call.getString("gstin", "");
            if (!gstin.isEmpty()) {
                setAlign(buffer, 1);
                buffer.write(("GSTIN: " + gstin + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }

            buffer.write((repeatChar('-', maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));

            // Meta details
            setAlign(buffer, 0);
            // cleanStr turns the literal strings "null" and "undefined" into empty strings, so
            // fields that JavaScript passed as missing values produce no line at all.
            String billNumber = cleanStr(call.getString("billNumber", ""));
            String financialYear = cleanStr(call.getString("financialYear", ""));
            String orderCode = cleanStr(call.getString("orderCode", ""));
            String date = cleanStr(call.getString("date", ""));
            String table = cleanStr(call.getString("table", ""));
            String orderType = cleanStr(call.getString("orderType", "Online / Delivery"));
            String customerName = cleanStr(call.getString("customerName", ""));
            String contact = cleanStr(call.getString("contact", ""));
            String paymentStatus = cleanStr(call.getString("paymentStatus", "Unpaid"));

            if (!orderCode.isEmpty()) {
                setBold(buffer, true);
                buffer.write((formatTwoColumns("Token No:", orderCode, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
                setBold(buffer, false);
            }
            if (!billNumber.isEmpty()) {
                // A bill number of "42" prints as "#42"; "#42" is left unchanged.
                String billStr = billNumber.startsWith("#") ? billNumber : "#" + billNumber;
                buffer.write((formatTwoColumns("Bill No:", billStr, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
                if (!financialYear.isEmpty()) {
                    // The financial year sits right-aligned on its own line beneath the bill
                    // number, because the left column is empty.
                    buffer.write((formatTwoColumns("", financialYear, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            if (!date.isEmpty()) {
                buffer.write((formatTwoColumns("Date:", date, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            // A Location line replaces the Type line: the order type is printed only when no table
            // is given.
            if (!table.isEmpty()) {
                if (PrinterForegroundService.hasUnicode(table)) {
                    Bitmap tableBmp = PrinterForegroundService.rasterizeBanner("Location: " + table, width, "normal", 0);
                    PrinterForegroundService.appendBitmapRaster(buffer, tableBmp, width);
                } else {
                    buffer.write((formatTwoColumns("Location:", table, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            } else if (!orderType.isEmpty()) {
                buffer.write((formatTwoColumns("Type:", orderType, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            if (!customerName.isEmpty()) {
                if (PrinterForegroundService.hasUnicode(customerName)) {
                    Bitmap nameBmp = PrinterForegroundService.rasterizeBanner("Name: " + customerName, width, "normal", 0);
                    PrinterForegroundService.appendBitmapRaster(buffer, nameBmp, width);
                } else {
                    buffer.write((formatTwoColumns("Name:", customerName, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            if (!contact.isEmpty()) {
                buffer.write((formatTwoColumns("Contact:", contact, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            if (!paymentStatus.isEmpty()) {
                buffer.write((formatTwoColumns("Payment:", paymentStatus, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }

            buffer.write((repeatChar('-', maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));

            // Table Header
            setBold(buffer, true);
            buffer.write((formatThreeColumns("ITEM", "QTY", "TOTAL", maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            setBold(buffer, false);
            buffer.write((repeatChar('-', maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));

            // Line Items
            JSArray items = call.getArray("items", new JSArray());
            // The rupee sign is outside ISO-8859-1, so it is spelled "Rs." in the currency prefix.
            String currency = call.getString("currency", "").replace("\u20b9", "Rs.");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String name = item.optString("name", "Item");
                // Missing item fields fall back to name "Item", quantity 1 and total 0.0;
                // getJSONObject throws for a non-object entry, which aborts the whole receipt
                // through the outer catch.
                int qty = item.optInt("qty", 1);
                double total = item.optDouble("total", 0.0);

                if (PrinterForegroundService.hasUnicode(name)) {
                    Bitmap itemBmp = PrinterForegroundService.rasterizeReceiptItem(name, String.valueOf(qty), total, width, width == 80);
                    PrinterForegroundService.appendBitmapRaster(buffer, itemBmp, width);
                } else {
                    // Locale.ENGLISH keeps the decimal point a dot regardless of the device
                    // locale, so 12.5 always prints as "12.50".
                    String totalStr = String.format(Locale.ENGLISH, "%.2f", total);
                    buffer.write((formatThreeColumns(name, String.valueOf(qty), totalStr, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            buffer.write(("" + repeatChar('-', maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));

            // Calculations
            String sub = call.getString("subtotal", "");
            if (!sub.isEmpty()) {
                buffer.write((formatTwoColumns("Subtotal:", currency + sub, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            String pkg = call.getString("packagingFee", "");
            // Fee, tax and discount lines are suppressed only for the exact strings "", "0" and
            // "0.00"; the comparison is textual, not numeric.
            if (!pkg.isEmpty() && !pkg.equals("0.00") && !pkg.equals("0")) {
                buffer.write((formatTwoColumns("Packaging Fee:", currency + pkg, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            String del = call.getString("deliveryFee", "");
            if (!del.isEmpty() && !del.equals("0.00") && !del.equals("0")) {
                buffer.write((formatTwoColumns("Delivery Fee:", currency + del, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            String gst = call.getString("tax", "");
            String gstLabel = call.getString("taxLabel", "");
            if (!gst.isEmpty() && !gst.equals("0.00") && !gst.equals("0")) {
                buffer.write((formatTwoColumns(gstLabel + ":", currency + gst, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            String disc = call.getString("discount", "");
            if (!disc.isEmpty() && !disc.equals("0.00") && !disc.equals("0")) {
                // The minus goes before the currency prefix, so a discount of "20.00" prints as
                // "-Rs.20.00" when the currency is the rupee sign.
                buffer.write((formatTwoColumns("Discount:", "-" + currency + disc, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }

            buffer.write((repeatChar('-', maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));

            // Grand Total
            setBold(buffer, true);
            String total = call.getString("grandTotal", "0.00");
            buffer.write((formatTwoColumns("GRAND TOTAL", currency + total, maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            setBold(buffer, false);
            buffer.write((repeatChar('-', maxChars) + "\n").getBytes(StandardCharsets.ISO_8859_1));

            // UPI QR Code
            String upi = call.getString("upiString", "");
            if (!upi.isEmpty()) {
                setAlign(buffer, 1);
                buffer.write("\nScan to Pay with UPI\n".getBytes(StandardCharsets.ISO_8859_1));
                writeEscPosQrCode(buffer, upi);
                buffer.write("\n".getBytes(StandardCharsets.ISO_8859_1));
            }

            // Footer
            setAlign(buffer, 1);
            String footer = call.getString("footer", "Thank you for your visit!\nPlease come again.");
            // The trailing blank lines push the last printed text past the cutter before the cut
            // command runs.
            buffer.write((footer + "\n\n\n\n").getBytes(StandardCharsets.ISO_8859_1));

            // Actions
            if (call.getBoolean("openCashDrawer", false)) {
                // ESC p kicks the cash drawer attached to the printer; it is emitted only when
                // openCashDrawer is true.
                buffer.write(new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA});
            }
            if (call.getBoolean("cutPaper", true)) {
                // GS V 66 feeds and cuts the paper; it is sent by default unless cutPaper is
                // false.
                buffer.write(new byte[]{0x1D, 0x56, 0x42, 0x00});
            }

            byte[] bytesToPrint = buffer.toByteArray();
            sendBytesToPrinter(bytesToPrint);

            JSObject res = new JSObject();
            res.put("success", true);
            // Unlike printRaw, a failure here leaves both links open.
            res.put("bytesPrinted", bytesToPrint.length);
            call.resolve(res);
        } catch (Exception ex) {
            call.reject("Failed to format or print receipt: " + ex.getMessage());
        }
    }

    @PluginMethod
    public void testPrint(PluginCall call) {
        // Multi-option binding
        String reqAddress = call.getString("deviceAddress");
        // Uses the same address resolution as printReceipt, and connects over Bluetooth only. A
        // USB printer must already be connected with connectUsb.
        if (reqAddress == null || reqAddress.trim().isEmpty()) {
            reqAddress = call.getString("mac");
        }
        if (reqAddress == null || reqAddress.trim().isEmpty()) {
            String addr = call.getString("address", "");
            if (addr != null && BluetoothAdapter.checkBluetoothAddress(addr.trim().toUpperCase())) {
                reqAddress = addr;
            }
        }
        
        if (reqAddress != null && !reqAddress.trim().isEmpty()) {
            reqAddress = reqAddress.trim().toUpperCase();
            if (BluetoothAdapter.checkBluetoothAddress(reqAddress)) {
                if (currentSocket == null || !currentSocket.isConnected() || !reqAddress.equalsIgnoreCase(connectedAddress)) {
                    try {
                        connectBluetoothInternal(reqAddress);
                    } catch (Exception e) {
                        call.reject("Could not connect to printer: " + e.getMessage());
                        return;
                    }
                }
            }
        }

        // Unlike printRaw and printReceipt, this check also requires the USB endpoint, matching
        // what sendBytesToPrinter needs for the USB branch.
        if (currentOutputStream == null && (currentUsbConnection == null || currentUsbEndpoint == null)) {
            call.reject("Printer is not connected via Bluetooth or USB");
            return;
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            
            buffer.write(new byte[]{0x1B, 0x40});
            
            // Center align
            setAlign(buffer, 1);
            
            // Bold on
            setBold(buffer, true);
            buffer.write("\nTELTENEX THERMAL PRINTER\n".getBytes(StandardCharsets.ISO_8859_1));
            setBold(buffer, false);
            
            // Connection details
            String typeStr = (currentUsbConnection != null && currentUsbEndpoint != null) ? "USB Cable (OTG)" : "Bluetooth (SPP)";
            // When both links are open the page reports USB, matching the transport
            // sendBytesToPrinter prefers when USB is the recorded connection type.
            buffer.write(("Mode: " + typeStr + "\n").getBytes(StandardCharsets.ISO_8859_1));
            buffer.write("ESC/POS Status: Connected\n".getBytes(StandardCharsets.ISO_8859_1));
            buffer.write("".getBytes(StandardCharsets.ISO_8859_1));
            
            // Sample print
            buffer.write("Testing 1 2 3 - Rs. 100.00\n".getBytes(StandardCharsets.ISO_8859_1));
            buffer.write("".getBytes(StandardCharsets.ISO_8859_1));
            buffer.write("Printer test successful!\n\n\n\n".getBytes(StandardCharsets.ISO_8859_1));
            
            buffer.write(new byte[]{0x1D, 0x56, 0x42, 0x00});
            
            sendBytesToPrinter(buffer.toByteArray());
            JSObject res = new JSObject();
            res.put("success", true);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Test print failed: " + e.getMessage());
        }
    }

    // Closes the stream before the socket and ignores close errors, so the fields are always
    // cleared even when the link has already died. sLastConnectedAddress is left untouched, which
    // keeps reconnectPrinterDirect possible.
    private synchronized void disconnectInternal() {
        try { if (currentOutputStream != null) currentOutputStream.close(); } catch (Exception ignored) {}
        try { if (currentSocket != null) currentSocket.close(); } catch (Exception ignored) {}
        currentOutputStream = null;
        currentSocket = null;
        connectedAddress = null;
        connectedName = null;
    }

    // The interface is released before the connection is closed; all four fields are nulled even
    // if either step throws.
    private synchronized void disconnectUsbInternal() {
        try {
            if (currentUsbConnection != null) {
                // currentConnectionType is not reset here, so it keeps naming the last transport
                // that was connected.
                if (currentUsbInterface != null) {
                    currentUsbConnection.releaseInterface(currentUsbInterface);
                }
                currentUsbConnection.close();
            }
        } catch (Exception ignored) {}
        currentUsbConnection = null;
        currentUsbEndpoint = null;
        currentUsbInterface = null;
        currentUsbDevice = null;
    }

    // Selects a USB device, makes sure permission is held, claims the interface that owns the
    // first bulk OUT endpoint and stores it as the active link. Without permission it fires the
    // system prompt and throws, so the caller must retry after the user taps Allow.
    private void connectUsbDirect(int reqDeviceId) throws Exception {
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new Exception("USB service not available on device");
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        UsbDevice matchedDevice = null;
        // An explicit id must match exactly; if that device is no longer attached, the method
        // fails instead of falling back to another device.
        if (reqDeviceId != -1) {
            for (UsbDevice device : deviceList.values()) {
                if (device.getDeviceId() == reqDeviceId) {
                    matchedDevice = device;
                    break;
                }
            }
        } else {
            // Auto-selection uses the same printer test as getConnectedUsbPrinters and keeps the
            // first match. The device map has no defined order, so with two candidates attached
            // either one may be chosen.
            for (UsbDevice device : deviceList.values()) {
                boolean isPrinter = false;
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        isPrinter = true;
                        break;
                    }
                }
                if (!isPrinter && device.getInterfaceCount() > 0) {
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        UsbInterface intf = device.getInterface(i);
                        for (int e = 0; e < intf.getEndpointCount(); e++) {
                            UsbEndpoint ep = intf.getEndpoint(e);
                            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                                ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                isPrinter = true;
                                break;
                            }
                        }
                        if (isPrinter) break;
                    }
                }
                if (isPrinter) {
                    matchedDevice = device;
                    break;
                }
            }
        }
        if (matchedDevice == null) {
            throw new Exception("No USB thermal printer found. Please connect printer via OTG cable.");
        }
        // The permission prompt is asynchronous, so this attempt always ends here. The grant only
        // takes effect on the next call.
        if (!usbManager.hasPermission(matchedDevice)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // FLAG_IMMUTABLE is set from Android 6, where it exists; newer releases require an
            // explicit mutability flag on PendingIntents.
            PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, intent, flags);
            usbManager.requestPermission(matchedDevice, pi);
            throw new Exception("USB permission requested. Please tap 'Allow' on your device screen and try again.");
        }

        UsbInterface printerIntf = null;
        UsbEndpoint bulkOutEndpoint = null;
        // The first bulk OUT endpoint found on any interface is used, even if it belongs to an
        // interface other than the printer-class one that matched above.
        for (int i = 0; i < matchedDevice.getInterfaceCount(); i++) {
            UsbInterface intf = matchedDevice.getInterface(i);
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    printerIntf = intf;
                    bulkOutEndpoint = ep;
                    break;
                }
            }
            if (bulkOutEndpoint != null) break;
        }
        if (printerIntf == null || bulkOutEndpoint == null) {
            throw new Exception("USB device does not support ESC/POS printing (no bulk out endpoint)");
        }
        UsbDeviceConnection conn = usbManager.openDevice(matchedDevice);
        if (conn == null) {
            throw new Exception("Unable to open USB connection to printer");
        }
        // Passing true forces the kernel driver off the interface so the app can take exclusive
        // use of it. On failure the just-opened connection is closed so it does not leak.
        if (!conn.claimInterface(printerIntf, true)) {
            conn.close();
            throw new Exception("Unable to claim USB printer interface");
        }
        // Any previous USB link is closed only after the new one has been opened and claimed, so a
        // failed switch above keeps the old link usable. An open Bluetooth link is not closed.
        disconnectUsbInternal();
        currentUsbDevice = matchedDevice;
        currentUsbConnection = conn;
        currentUsbInterface = printerIntf;
        currentUsbEndpoint = bulkOutEndpoint;
        currentConnectionType = "usb";
    }

    // Writes the whole byte array to the active transport while holding the plugin lock, so two
    // prints cannot interleave their bytes.
    private synchronized void sendBytesToPrinter(byte[] bytes) throws Exception {
        // USB is chosen when its link is complete and either it was the most recent connection or
        // there is no Bluetooth stream; otherwise Bluetooth is used when a stream exists.
        if (currentUsbConnection != null && currentUsbEndpoint != null && ("usb".equalsIgnoreCase(currentConnectionType) || currentOutputStream == null)) {
            // Data is sent in pieces of at most 4096 bytes with a 5000 ms timeout each. For
            // example, 10000 bytes go out as 4096, 4096 and 1808. A negative return from
            // bulkTransfer aborts the remaining pieces.
            int maxBufSize = 4096;
            for (int offset = 0; offset < bytes.length; offset += maxBufSize) {
                int chunkSize = Math.min(maxBufSize, bytes.length - offset);
                byte[] chunk = new byte[chunkSize];
                System.arraycopy(bytes, offset, chunk, 0, chunkSize);
                int transferred = currentUsbConnection.bulkTransfer(currentUsbEndpoint, chunk, chunk.length, 5000);
                if (transferred < 0) {
                    throw new IOException("USB bulk transfer failed with status code: " + transferred);
                }
            }
        } else if (currentOutputStream != null) {
            // The flush pushes buffered bytes onto the socket before the method returns.
            currentOutputStream.write(bytes);
            currentOutputStream.flush();
        } else {
            throw new IOException("Printer is not connected via Bluetooth or USB");
        }
    }

    // Trims the value and maps null, "null" and "undefined" (in any case) to ""; for example "
    // Undefined " becomes "" and " 42 " becomes "42".
    public static String cleanStr(String val) {
        if (val == null) return "";
        String trimmed = val.trim();
        if (trimmed.equalsIgnoreCase("null") || trimmed.equalsIgnoreCase("undefined")) {
            return "";
        }
        return trimmed;
    }

    // Appends a logo as a GS v 0 raster image spanning the full paper width, with the scaled
    // picture centred by zero-byte padding. Any exception is swallowed, so a bad image never stops
    // the receipt.
    private void printEscPosBitmap(ByteArrayOutputStream buffer, Bitmap bitmap, int width) {
        if (bitmap == null) return;
        // 576 and 384 are the full dot widths used for 80 mm and 58 mm paper; the logo itself is
        // capped at 320 or 240 dots and is never scaled up.
        int widthDots = (width == 80) ? 576 : 384;
        int logoWidth = (width == 80) ? 320 : 240; // maximum scaled logo size threshold

        try {
            int origWidth = bitmap.getWidth();
            int origHeight = bitmap.getHeight();
            if (origWidth <= 0 || origHeight <= 0) return;

            // Resize logo width up to logoWidth (320px for 80mm, 240px for 58mm)
            int targetW = Math.min(origWidth, logoWidth);
            // The height keeps the aspect ratio. For example, a 500×200 image on 58 mm gives
            // targetW 240, ratio 0.48 and targetH 96.
            double ratio = (double) targetW / origWidth;
            int targetH = (int) Math.round(origHeight * ratio);

            // Align width to a multiple of 8 dots
            int dataWidth = (targetW / 8) * 8;
            // Raster data is packed eight dots per byte, so the width is rounded down to a
            // multiple of 8; a 100-pixel-wide image is scaled to 96 dots and slightly narrowed.
            // Widths under 8 are raised to 8.
            if (dataWidth < 8) dataWidth = 8;
            if (dataWidth <= 0 || targetH <= 0) return;

            // Scale bitmap
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, dataWidth, targetH, true);

            // Calculate left and right margin paddings to center the logo on the full width
            int fullWidthBytes = widthDots / 8;
            int dataWidthBytes = dataWidth / 8;
            // Continuing the 500×200 example on 58 mm: 48 full bytes, 30 data bytes, so 9 padding
            // bytes on the left and 9 on the right. An odd gap puts the extra byte on the right.
            int leftPadBytes = Math.max(0, (fullWidthBytes - dataWidthBytes) / 2);
            int rightPadBytes = Math.max(0, fullWidthBytes - dataWidthBytes - leftPadBytes);

            // The GS v 0 width (in bytes) and height (in dots) are little-endian 16-bit values; 48
            // bytes × 96 rows gives xL 48, xH 0, yL 96, yH 0.
            int xL = fullWidthBytes % 256;
            int xH = fullWidthBytes / 256;
            int yL = targetH % 256;
            int yH = targetH / 256;

            // Center align with GS v 0 raster data
            setAlign(buffer, 1); // Center align
            // Because each row is padded to the full paper width, the centring comes from the
            // padding bytes; the alignment command above does not move the raster.
            buffer.write(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) xL, (byte) xH, (byte) yL, (byte) yH});

            for (int y = 0; y < targetH; y++) {
                // Write left padding
                for (int p = 0; p < leftPadBytes; p++) {
                    buffer.write(0x00);
                }
                // Write centered data
                for (int xByte = 0; xByte < dataWidthBytes; xByte++) {
                    byte currentByte = 0x00;
                    for (int bit = 0; bit < 8; bit++) {
                        // The most significant bit is the leftmost dot; the px bound always holds
                        // because dataWidth is a whole number of bytes.
                        int px = (xByte * 8) + bit;
                        if (px < dataWidth) {
                            int pixel = scaledBitmap.getPixel(px, y);
                            int a = (pixel >> 24) & 0xFF;
                            int r = (pixel >> 16) & 0xFF;
                            int g = (pixel >> 8) & 0xFF;
                            int b = pixel & 0xFF;
                            // Weighted luminance from 0 to 255. A dot is printed only when the
                            // pixel is fairly opaque (alpha over 100) and darker than 165, so
                            // transparent backgrounds come out white.
                            int luminance = (int) (r * 0.299 + g * 0.587 + b * 0.114);
                            
                            if (a > 100 && luminance < 165) {
                                currentByte |= 1 << (7 - bit);
                            }
                        }
                    }
                    buffer.write(currentByte);
                }
                // Write right padding
                for (int p = 0; p < rightPadBytes; p++) {
                    buffer.write(0x00);
                }
            }
            // A line feed after the raster moves printing below the image before the header text
            // starts.
            buffer.write(0x0A);
        } catch (Exception ignored) {}
    }

    // ESC a n: n is written as a single byte, so only 0, 1 and 2 are meaningful.
    static void setAlign(ByteArrayOutputStream b, int align) {
        b.write(0x1B);
        b.write(0x61);
        b.write(align); // 0 = left, 1 = center, 2 = right
    }

    // ESC E n: toggles emphasised (bold) text until it is turned off again.
    static void setBold(ByteArrayOutputStream b, boolean bold) {
        b.write(0x1B);
        b.write(0x45);
        b.write(bold ? 0x01 : 0x00);
    }

    // A count of zero or less yields an empty string.
    static String repeatChar(char c, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) s.append(c);
        return s.toString();
    }

    // Pads between left and right text so the line fills exactly max characters, for example "Bill
    // No:" (8) and "#42" (3) at max 32 get 21 spaces. When the texts together are too long, a
    // single space separates them and the line exceeds max, so the printer wraps it.
    static String formatTwoColumns(String left, String right, int max) {
        if (left == null) left = "";
        if (right == null) right = "";
        
        // Anything outside the Latin-1 range becomes a space, so the text survives ISO-8859-1
        // encoding without turning into '?' and the padding count matches the printed width.
        left = left.replace("\u20b9", "Rs.").replaceAll("[^\\x00-\\xFF]", " ");
        right = right.replace("\u20b9", "Rs.").replaceAll("[^\\x00-\\xFF]", " ");
        
        // Lengths are counted in Java chars, so the "Rs." substitution is already included when
        // the padding is computed.
        int spaces = max - left.length() - right.length();
        if (spaces < 1) spaces = 1;
        StringBuilder res = new StringBuilder();
        res.append(left);
        for (int i = 0; i < spaces; i++) res.append(' ');
        res.append(right);
        return res.toString();
    }

    // Lays out an item row as a left-aligned name followed by right-aligned quantity and total,
    // each separated by one space. Only the name is truncated; a longer quantity or total gets no
    // padding and lengthens the line.
    private String formatThreeColumns(String col1, String col2, String col3, int max) {
        if (col1 == null) col1 = "";
        if (col2 == null) col2 = "";
        if (col3 == null) col3 = "";
        
        col1 = col1.replace("\u20b9", "Rs.").replaceAll("[^\\x00-\\xFF]", " ");
        col2 = col2.replace("\u20b9", "Rs.").replaceAll("[^\\x00-\\xFF]", " ");
        col3 = col3.replace("\u20b9", "Rs.").replaceAll("[^\\x00-\\xFF]", " ");
        
        int col2w = 4;
        // At 32 characters the columns are 17, 4 and 9 wide (17 + 1 + 4 + 1 + 9 = 32); at 48 they
        // are 30, 4 and 12. Any max other than 48 uses the 9-wide total column.
        int col3w = (max == 48) ? 12 : 9;
        // The 2 covers the single-space gaps after the first and second columns.
        int col1w = max - col2w - col3w - 2;
        
        // truncate name
        if (col1.length() > col1w) {
            // For example, on 58 mm a 26-character name is cut to its first 17 characters with no
            // ellipsis.
            col1 = col1.substring(0, col1w);
        }
        
        StringBuilder res = new StringBuilder();
        res.append(col1);
        int pad1 = col1w - col1.length();
        for (int i = 0; i < pad1; i++) res.append(' ');
        res.append(' '); // Gap 1
        
        // Col 2 (Right-aligned)
        int pad2 = col2w - col2.length();
        // For example, quantity "2" becomes "   2" and total "250.00" becomes "   250.00".
        for (int i = 0; i < pad2; i++) res.append(' ');
        res.append(col2);
        res.append(' '); // Gap 2
        
        // Col 3 (Right-aligned)
        int pad3 = col3w - col3.length();
        for (int i = 0; i < pad3; i++) res.append(' ');
        res.append(col3);
        
        return res.toString();
    }

    // Emits the GS ( k sequence that selects the model, sets the module size and error correction,
    // stores the data and then prints it. The content is encoded as UTF-8, and failures are
    // swallowed so the receipt still prints without the QR code.
    private void writeEscPosQrCode(ByteArrayOutputStream buffer, String content) {
        try {
            byte[] dataBytes = content.getBytes(StandardCharsets.UTF_8);
            // The store command's length counts the three bytes 0x31 0x50 0x30 that follow pL and
            // pH, plus the data. For example, a 20-byte string gives 23.
            int dataLen = dataBytes.length + 3;
            // Split into a little-endian 16-bit value: 303 becomes pL 47 and pH 1.
            byte pL = (byte) (dataLen & 0xFF);
            byte pH = (byte) ((dataLen >> 8) & 0xFF);
            
            // Model 2, module size 6, error correction level M
            buffer.write(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
            buffer.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06});
            buffer.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31});
            
            // Store data in symbol storage area
            buffer.write(new byte[]{0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30});
            buffer.write(dataBytes);
            
            // Print the stored symbol
            buffer.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
        } catch (Exception ignored) {}
    }
}
