/*
 * Drives a Bluetooth receipt printer through scanning, connecting and printing. scanDevices runs
 * discovery through a one-shot broadcast receiver and reports the deduplicated devices only when
 * discovery ends. connect opens a POSConnect Bluetooth link and records the printer's MAC and name
 * once the link reports success. The print methods send ESC/POS jobs over that link. curConnect,
 * connectedMac and connectedName are shared state: connect and disconnect reset them, and print
 * refuses to run until a CONNECT_SUCCESS callback has set connectedMac.
 */
package com.velsano.xbc;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.POSPrinter;

/**
 * 小票蓝牙打印机：扫描、连接与 ESC/POS 打印；标签打印机见 LabelBluetoothPrintManager
 */
public class BluetoothPrintManager {
    private static final String TAG = "BtPrintManager";
    /** 58mm 纸宽的点数 */
    private static final int PAPER_WIDTH_DOTS = 384;

    /**
     * One discovered device; name may be null when the device reports none, and rssi is
     * Short.MIN_VALUE when the broadcast carries no signal strength.
     */
    public static class BtDevice {
        public final String name;
        public final String mac;
        public final int rssi;

        BtDevice(String name, String mac, int rssi) {
            this.name = name;
            this.mac = mac;
            this.rssi = rssi;
        }
    }

    public interface ScanCallback {
        void onDevicesFound(List<BtDevice> devices);

        void onScanFinished();

        void onScanError(String error);
    }

    public interface ConnectCallback {
        void onConnected(String mac, String name);

        void onFailed(String message);
    }

    public interface PrintCallback {
        void onSuccess();

        void onFailed(String message);
    }

    /**
     * Used for the Bluetooth system service, permission checks and registering the scan receiver.
     */
    private final Context context;
    /**
     * Set by connect before the link succeeds, so isConnected also requires connectedMac, which
     * only CONNECT_SUCCESS sets.
     */
    private IDeviceConnection curConnect;
    private String connectedMac;
    private String connectedName;

    public BluetoothPrintManager(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the system offers no Bluetooth service; scanDevices reports that case as
     * an error.
     */
    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /** The permissions that XbcBridge requests for btScan on this Android version are granted. */
    public boolean hasBluetoothPermission() {
        // From Android 12 (S), scanning and connecting need their own runtime permissions; before
        // that, discovery results need fine location only.
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Discovers nearby devices; each one is reported once when discovery ends. */
    public void scanDevices(ScanCallback callback) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            callback.onScanError("设备不支持蓝牙");
            return;
        }
        if (!adapter.isEnabled()) {
            callback.onScanError("蓝牙未开启，请先打开蓝牙");
            return;
        }
        // Keyed by MAC address, so a device that is reported several times during discovery is
        // kept once, in first-seen order.
        Map<String, BtDevice> found = new LinkedHashMap<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Any other action must be ACTION_DISCOVERY_FINISHED, the only other action in the
                // filter.
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && !found.containsKey(device.getAddress())) {
                        found.put(device.getAddress(), new BtDevice(device.getName(), device.getAddress(),
                                intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)));
                    }
                } else {
                    // Unregistering here makes the receiver single-use: results are delivered
                    // once, at the end of discovery, never one by one.
                    context.unregisterReceiver(this);
                    callback.onDevicesFound(new ArrayList<>(found.values()));
                    callback.onScanFinished();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        // When discovery cannot start, no finished broadcast will arrive, so the receiver is
        // removed here rather than left registered.
        if (!adapter.startDiscovery()) {
            context.unregisterReceiver(receiver);
            callback.onScanError("蓝牙扫描启动失败");
        }
    }

    public boolean isConnected() {
        // True only after a CONNECT_SUCCESS callback; between connect and that callback,
        // curConnect is set but connectedMac is still null.
        return curConnect != null && connectedMac != null;
    }

    public String getConnectedMac() {
        return connectedMac;
    }

    public String getConnectedName() {
        return connectedName;
    }

    public void connect(String mac, ConnectCallback callback) {
        // An earlier link is closed first, so a reconnect never runs two connections.
        disconnect();
        Log.d(TAG, "connect receipt: " + mac);
        // A fresh device object is made for each connect; the disconnect call above has already
        // closed and dropped the previous one.
        curConnect = POSConnect.createDevice(POSConnect.DEVICE_TYPE_BLUETOOTH);
        // The callback reports by code; any code other than the three handled here is ignored.
        curConnect.connect(mac, (code, msg, err) -> {
            switch (code) {
                case POSConnect.CONNECT_FAIL:
                    connectedMac = null;
                    connectedName = null;
                    callback.onFailed("连接失败：" + (err == null ? "未知错误" : err));
                    break;
                // Clears mac and name so isConnected turns false, but the ConnectCallback is not
                // called for this code.
                case POSConnect.CONNECT_INTERRUPT:
                    connectedMac = null;
                    connectedName = null;
                    Log.w(TAG, "connect receipt interrupted");
                    break;
                case POSConnect.CONNECT_SUCCESS:
                    connectedMac = mac;
                    // The name comes from the adapter's record for this MAC and may be null if the
                    // system knows no name for it.
                    connectedName = getAdapter().getRemoteDevice(mac).getName();
                    callback.onConnected(connectedMac, connectedName);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Works when nothing is connected: it closes an existing link if there is one and always
     * clears mac and name.
     */
    public void disconnect() {
        if (curConnect != null) {
            curConnect.close();
            curConnect = null;
        }
        connectedMac = null;
        connectedName = null;
    }

    /** Prints a base64 image as a raster scaled to the paper's width, then feeds and cuts. */
    public void printBase64Image(String base64, PrintCallback callback) {
        Bitmap bitmap;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and
            // decodeByteArray returns null for bytes that are not an image; both end in the same
            // failure below.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            callback.onFailed("图片数据无效");
            return;
        }
        // A separate local is needed because bitmap is assigned in two branches, and the lambda
        // can only capture an effectively final variable.
        Bitmap image = bitmap;
        // With PAPER_WIDTH_DOTS at 384, an 800-pixel-wide image, for example, is printed 384 dots
        // across.
        print(callback, printer -> printer.printBitmap(image, PAPER_WIDTH_DOTS));
    }

    public void printTestPage(PrintCallback callback) {
        // Prints whatever connect recorded, so an unnamed printer shows as "null".
        print(callback, printer -> printer.printString("打印测试\n")
                .printString("打印机: " + connectedName + "\n")
                .printString("MAC: " + connectedMac + "\n"));
    }

    /** Runs a job on the connected printer between initialising it and a feed and cut. */
    private void print(PrintCallback callback, Consumer<POSPrinter> job) {
        if (!isConnected()) {
            callback.onFailed("未连接小票打印机，请先连接");
            return;
        }
        try {
            // initializePrinter resets the printer's formatting before every job, so styles from
            // an earlier job do not carry over.
            POSPrinter printer = new POSPrinter(curConnect).initializePrinter();
            job.accept(printer);
            // Every job ends with three fed lines and a cut, whatever the job printed.
            printer.feedLine(3).cutPaper();
            // Reached once the printer calls return without an exception; it does not confirm that
            // the paper came out.
            callback.onSuccess();
        } catch (Exception e) {
            Log.e(TAG, "print error", e);
            callback.onFailed("打印失败：" + e.getMessage());
        }
    }
}
