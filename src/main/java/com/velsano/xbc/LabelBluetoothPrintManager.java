/*
 * Manages one Bluetooth connection to a TSPL label printer and prints batches of text labels
 * described in JSON. connect closes any previous link and reports the outcome through a callback.
 * printLabels checks the connection and parses the payload's "config" and "labels" on the caller's
 * thread, then hands printing to a single background thread. That thread waits out a short warm-up
 * after a fresh connection and sends one print job per label. Connection state lives in instance
 * fields, but the executor is static, so print work from every instance, and any task given to
 * runOnPrintQueue, runs one at a time in submission order.
 */
package com.velsano.xbc;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.TSPLPrinter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelBluetoothPrintManager {
    private static final String TAG = "LabelBtPrintManager";
    /**
     * Minimum time between a successful connect and the first print data.
     */
    private static final long POST_CONNECT_WARMUP_MS = 450L;
    private static final ExecutorService PRINT_EXECUTOR = Executors.newSingleThreadExecutor();

    public interface ConnectCallback {
        void onConnected(String mac, String name);

        void onFailed(String message);
    }

    public interface PrintCallback {
        void onSuccess();

        void onFailed(String message);
    }

    private IDeviceConnection curConnect;
    private String connectedMac;
    private String connectedName;
    /**
     * Volatile because the connection callback and disconnect write it while print tasks read it
     * on the executor thread; 0 means no connection is recorded and disables the warm-up.
     */
    private volatile long lastConnectAtMs = 0L;

    public static void runOnPrintQueue(Runnable task) {
        PRINT_EXECUTOR.execute(task);
    }

    public boolean isConnected() {
        // curConnect exists as soon as connect starts, but connectedMac is set only on
        // CONNECT_SUCCESS, so a pending connection reads as not connected.
        return curConnect != null && connectedMac != null;
    }

    public String getConnectedMac() {
        return connectedMac;
    }

    public String getConnectedName() {
        return connectedName;
    }

    public void connect(String address, ConnectCallback callback) {
        // Any earlier connection is closed before a new device is created; close errors are
        // ignored.
        if (curConnect != null) {
            try {
                curConnect.close();
            } catch (Exception ignored) {
            }
            curConnect = null;
        }
        connectedMac = null;
        connectedName = null;

        Log.d(TAG, "connect label: " + address);
        curConnect = POSConnect.createDevice(POSConnect.DEVICE_TYPE_BLUETOOTH);
        // Only failure reaches callback.onFailed; an interruption just clears the state without
        // notifying the caller, and other codes are ignored.
        curConnect.connect(address, (code, msg, err) -> {
            switch (code) {
                case POSConnect.CONNECT_FAIL: // 连接失败
                    connectedMac = null;
                    connectedName = null;
                    callback.onFailed("连接失败：" + (err == null ? "未知错误" : err));
                    break;
                case POSConnect.CONNECT_INTERRUPT: // 连接中断
                    connectedMac = null;
                    connectedName = null;
                    Log.w(TAG, "connect label interrupted");
                    break;
                case POSConnect.CONNECT_SUCCESS: // 连接成功
                    connectedMac = address;
                    // The name is set to the address too, so callers get the MAC in both
                    // arguments.
                    connectedName = address;
                    // This timestamp starts the warm-up window checked before printing.
                    lastConnectAtMs = System.currentTimeMillis();
                    Log.d(TAG, "connect label success: " + address);
                    callback.onConnected(connectedMac, connectedName);
                    break;
                default:
                    break;
            }
        });
    }

    public void disconnect() {
        if (curConnect != null) {
            try {
                curConnect.close();
            } catch (Exception e) {
                Log.w(TAG, "disconnect: " + e.getMessage());
            }
            curConnect = null;
        }
        connectedMac = null;
        connectedName = null;
        // Resetting to 0 means no warm-up wait until the next successful connect.
        lastConnectAtMs = 0L;
    }

    /** 连接刚建立后稍等片刻再发送打印数据 */
    private void waitForPostConnectWarmup() {
        // Example: a print that starts 100ms after connecting sleeps 350ms, and one that starts at
        // 600ms does not sleep. If the sleep is interrupted, the flag is restored and printing
        // goes ahead early.
        long elapsed = System.currentTimeMillis() - lastConnectAtMs;
        if (lastConnectAtMs > 0 && elapsed < POST_CONNECT_WARMUP_MS) {
            try {
                Thread.sleep(POST_CONNECT_WARMUP_MS - elapsed);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void printLabels(JSONObject payload, PrintCallback callback) {
        if (!isConnected()) {
            callback.onFailed("未连接标签打印机，请先连接");
            return;
        }
        final LabelConfig config;
        final List<List<LabelRow>> labels;
        try {
            // A null payload yields the default config and an empty label list, which ends in the
            // "empty" failure below.
            config = parseConfig(payload == null ? null : payload.optJSONObject("config"));
            labels = parseLabels(payload == null ? null : payload.optJSONArray("labels"));
        } catch (JSONException e) {
            callback.onFailed("标签参数无效：" + e.getMessage());
            return;
        }
        if (labels.isEmpty()) {
            callback.onFailed("标签内容为空");
            return;
        }
        // The callbacks run on the executor thread, not the caller's. An exception stops the
        // remaining labels after earlier ones have already been sent.
        PRINT_EXECUTOR.execute(() -> {
            try {
                waitForPostConnectWarmup();
                for (List<LabelRow> rows : labels) {
                    printOneLabel(config, rows);
                }
                callback.onSuccess();
            } catch (Exception e) {
                Log.e(TAG, "printLabels error", e);
                callback.onFailed("标签打印失败：" + e.getMessage());
            }
        });
    }

    private LabelConfig parseConfig(JSONObject obj) {
        LabelConfig c = new LabelConfig();
        if (obj == null) {
            return c;
        }
        // Each missing key keeps its default; codePage is replaced only by a non-empty string.
        c.widthMm = obj.optDouble("widthMm", c.widthMm);
        c.heightMm = obj.optDouble("heightMm", c.heightMm);
        c.gapMm = obj.optDouble("gapMm", c.gapMm);
        c.density = obj.optInt("density", c.density);
        c.speed = obj.optInt("speed", c.speed);
        c.textX = obj.optInt("textX", c.textX);
        String cp = obj.optString("codePage", c.codePage);
        if (cp != null && !cp.isEmpty()) {
            c.codePage = cp;
        }
        return c;
    }

    private List<List<LabelRow>> parseLabels(JSONArray labelArr) throws JSONException {
        List<List<LabelRow>> list = new ArrayList<>();
        if (labelArr == null) {
            return list;
        }
        // Entries that are not objects, or that have no non-empty "rows", are skipped. A row that
        // is not an object makes getJSONObject throw, which rejects the whole payload.
        for (int i = 0; i < labelArr.length(); i++) {
            JSONObject labelObj = labelArr.optJSONObject(i);
            if (labelObj == null) {
                continue;
            }
            JSONArray rowArr = labelObj.optJSONArray("rows");
            if (rowArr == null || rowArr.length() == 0) {
                continue;
            }
            List<LabelRow> rows = new ArrayList<>();
            for (int r = 0; r < rowArr.length(); r++) {
                JSONObject row = rowArr.getJSONObject(r);
                LabelRow lr = new LabelRow();
                lr.text = row.optString("text", "");
                // An x of -1 (the default) means "use config.textX" when printing.
                lr.x = row.optInt("x", -1);
                lr.y = row.optInt("y", 0);
                lr.w = row.optInt("w", 1);
                lr.h = row.optInt("h", 1);
                // Width and height multipliers below 1 are raised to 1.
                if (lr.w < 1) {
                    lr.w = 1;
                }
                if (lr.h < 1) {
                    lr.h = 1;
                }
                // Rows whose text is blank after trimming are dropped, and a label left with no
                // rows is dropped entirely.
                if (!lr.text.trim().isEmpty()) {
                    rows.add(lr);
                }
            }
            if (!rows.isEmpty()) {
                list.add(rows);
            }
        }
        return list;
    }

    private void printOneLabel(LabelConfig config, List<LabelRow> rows) {
        // A new printer wrapper is made for each label over the shared connection. The chain sets
        // page size, gap, density, speed, origin, direction and code page, then clears the buffer
        // before drawing.
        TSPLPrinter printer = new TSPLPrinter(curConnect);
        printer.sizeMm(config.widthMm, config.heightMm)
                .gapMm(config.gapMm, 0)
                .density(config.density)
                .speed(config.speed)
                .reference(0, 0)
                .direction(0)
                .codePage(config.codePage)
                .cls();
        for (LabelRow row : rows) {
            // A negative row x falls back to the configured left offset, e.g. x = -1 with the
            // default config prints at 8.
            int x = row.x >= 0 ? row.x : config.textX;
            // Every row uses the same font name and rotation 0; w and h are passed as the
            // horizontal and vertical multipliers, and one copy is printed per label.
            printer.text(x, row.y, "TSS24.BF2", 0, row.w, row.h, row.text);
        }
        printer.print(1);
    }

    /**
     * Defaults applied when the payload's config is missing or lacks a key.
     */
    private static class LabelConfig {
        double widthMm = 40;
        double heightMm = 30;
        double gapMm = 2;
        int density = 14;
        int speed = 2;
        int textX = 8;
        String codePage = "936";
    }

    private static class LabelRow {
        String text;
        int x;
        int y;
        int w;
        int h;
    }
}
