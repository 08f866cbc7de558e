/*
 * Drives the app's Bluetooth bridge methods through App's request, send and answer helpers, with
 * Robolectric's shadow adapter and shadow RFCOMM socket in place of real hardware. start must run
 * first in each test, since it fills the app and adapter fields that connect, printed and found
 * read. Scans go through the permission request and the discovery broadcasts, and connections are
 * kept per category, receipt or label. Receipt prints are checked as ESC/POS bytes and label
 * prints as TSPL text in GBK, and print calls use send rather than request so the bytes can be
 * drained while the print is still being written.
 */
package com.velsano.xbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // decodes images for real, so bad image data is refused
public class BluetoothTest {
    /**
     * Granted by start(true) before App is built, so the bridge finds them already held and asks
     * for nothing.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String MAC = "00:11:22:33:44:55";

    private App app;
    private BluetoothAdapter adapter;

    /**
     * Builds a fresh App and records its adapter; permissions are granted first so they are in
     * place before any call arrives. The adapter is enabled and only MAC gets a name, so scans
     * report "Receipt58" for it and an empty name for any other device.
     */
    private App start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        app = new App();
        adapter = app.activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(MAC)).setName("Receipt58");
        return app;
    }

    /**
     * Connects MAC under the given category, passing the single JSON object inside a one-element
     * array as the bridge expects.
     */
    private JSONObject connect(String category) throws Exception {
        return app.request("btConnect", "[{\"mac\":\"" + MAC + "\",\"category\":\"" + category + "\"}]");
    }

    /** What the printer gets next: count bytes written to its RFCOMM socket, read for 5 s at most. */
    private byte[] printed(int count) throws Exception {
        InputStream sink = shadowOf(adapter.getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Only bytes already available are read, so the loop never blocks on the sink; 250 rounds
        // of 20 ms bound the wait near 5 s, and if the bytes do not arrive in time a short array
        // comes back, so the assertions fail instead of hanging.
        for (int i = 0; i < 250 && got.size() < count; i++) {
            while (sink.available() > 0 && got.size() < count) {
                got.write(sink.read());
            }
            // The writer waits for room in the pipe until the reader wakes it.
            synchronized (sink) {
                sink.notifyAll();
            }
            Thread.sleep(20);
        }
        return got.toByteArray();
    }

    /**
     * Sends the broadcast that discovery would send, with the RSSI as a short because that is the
     * type EXTRA_RSSI carries.
     */
    private void found(String mac, short rssi) {
        app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac))
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    @Test
    public void scanAsksForPermissionsThenReportsTheDevices() throws Exception {
        // Without permissions the first scan must ask for them; App.idle lets the request reach
        // the activity so its code, 2001, can be read.
        start(false);
        String denied = app.send("btScan", "[]");
        App.idle();
        assertEquals(2001, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        // Denying answers the waiting scan with status 4.
        app.answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(4, app.answer(denied).getInt("status"));

        String id = app.send("btScan", "[]");
        // After granting, the pending scan goes on, so the ACTION_FOUND broadcasts below reach it.
        app.answerPermissions(PackageManager.PERMISSION_GRANTED);
        found(MAC, (short) -40);
        // The repeated MAC yields one entry in the answer, and of the two readings it shows -40.
        found(MAC, (short) -41);
        found("66:77:88:99:AA:BB", (short) -70);
        // Discovery finishing is what ends the scan and sends its answer.
        app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("{\"status\":0,\"data\":{\"devices\":[{\"name\":\"Receipt58\",\"mac\":\"" + MAC
                + "\",\"rssi\":-40},{\"name\":\"\",\"mac\":\"66:77:88:99:AA:BB\",\"rssi\":-70}]}}",
                app.answer(id).toString());

        // With the adapter off the scan fails with status 4 even though the permissions are held.
        shadowOf(adapter).setEnabled(false);
        assertEquals(4, app.request("btScan", "[]").getInt("status"));
    }

    @Test
    public void connectStatusAndDisconnect() throws Exception {
        start(true);
        // A connect argument without a mac is rejected with status 3.
        assertEquals(3, app.request("btConnect", "[{}]").getInt("status"));
        // uuid is taken in place of mac, and with no category the connection is filed as receipt.
        assertEquals("{\"mac\":\"" + MAC + "\",\"name\":\"Receipt58\",\"category\":\"receipt\"}",
                app.request("btConnect", "[{\"uuid\":\"" + MAC + "\"}]").getJSONObject("data").toString());
        // The label answer carries the MAC as its name, while the receipt answer above carried the
        // device name.
        assertEquals("{\"mac\":\"" + MAC + "\",\"name\":\"" + MAC + "\",\"category\":\"label\"}",
                connect("label").getJSONObject("data").toString());

        // btStatus has one object per category, and its top-level fields repeat the receipt entry,
        // as the loop below checks.
        JSONObject status = app.request("btStatus", "[]").getJSONObject("data");
        assertTrue(status.getJSONObject("label").getBoolean("connected"));
        JSONObject receipt = status.getJSONObject("receipt");
        assertEquals("{\"connected\":true,\"mac\":\"" + MAC + "\",\"name\":\"Receipt58\"}", receipt.toString());
        for (String key : new String[]{"connected", "mac", "name"}) {
            assertEquals(receipt.get(key), status.get(key));
        }

        // Disconnecting one category leaves the other connected, so the top-level connected stays
        // true.
        assertEquals("{\"connected\":false}",
                app.request("btDisconnect", "[{\"category\":\"label\"}]").getJSONObject("data").toString());
        status = app.request("btStatus", "[]").getJSONObject("data");
        assertEquals(false, status.getJSONObject("label").getBoolean("connected"));
        assertEquals(true, status.getBoolean("connected"));
        app.request("btDisconnect", "[]");
        assertEquals(false, app.request("btStatus", "[]").getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void receiptPrintsWriteEscPos() throws Exception {
        start(true);
        // NO_WRAP keeps the Base64 on one line so it can sit inside a JSON string.
        String image = Base64.encodeToString(App.png(), Base64.NO_WRAP);
        // Nothing is connected yet, so both print calls fail with status 4.
        assertEquals(4, app.request("btPrint", "[{\"image\":\"" + image + "\"}]").getInt("status"));
        assertEquals(4, app.request("btTestPrint", "[]").getInt("status"));
        connect("receipt");
        // A missing image is status 3; data that is valid Base64 but no image is status 4, which
        // relies on the native graphics mode set above.
        assertEquals(3, app.request("btPrint", "[{}]").getInt("status"));
        assertEquals(4, app.request("btPrint", "[{\"image\":\"bm90IGFuIGltYWdl\"}]").getInt("status"));

        String id = app.send("btPrint", "[{\"image\":\"" + image + "\"}]");
        // Initialise, then a raster image 384 dots (48 bytes) wide, feed and cut.
        byte[] header = printed(10);
        assertArrayEquals(new byte[]{0x1B, '@', 0x1D, 'v', '0', 0, 48, 0}, Arrays.copyOf(header, 8));
        // The height is little-endian and each byte is masked to stay unsigned; for header bytes
        // 100 and 0 this waits for 48 × 100 + 6 = 4806 bytes, the raster rows plus six trailing
        // command bytes.
        byte[] raster = printed(48 * ((header[8] & 0xFF) + 256 * (header[9] & 0xFF)) + 6);
        // The trailing six bytes are ESC d 3, feeding three lines, and GS V 1, the cut.
        assertArrayEquals(new byte[]{0x1B, 'd', 3, 0x1D, 'V', 1}, Arrays.copyOfRange(raster, raster.length - 6, raster.length));
        assertEquals("{\"printed\":true}", app.answer(id).getJSONObject("data").toString());

        id = app.send("btTestPrint", "[]");
        // The test print text is GBK, and its first 20 bytes must hold the test title.
        assertTrue(new String(printed(20), "GBK").contains("打印测试"));
        assertEquals(0, app.answer(id).getInt("status"));
    }

    @Test
    public void labelPrintsWriteTspl() throws Exception {
        start(true);
        // Three rows: the single-space row must produce no TEXT line, the row without x and y is
        // placed at 8,0 with scale 1, and x 20, y 40, w 2 give TEXT 20,40 with horizontal scale 2.
        String labels = "[{\"labels\":[{\"rows\":[{\"text\":\"品名\"},{\"text\":\" \"},{\"text\":\"5元\",\"x\":20,\"y\":40,\"w\":2}]}]}]";
        assertEquals(4, app.request("btLabelPrint", labels).getInt("status"));
        connect("label");
        // A label whose rows are all blank has nothing to print and fails with status 4.
        assertEquals(4, app.request("btLabelPrint", "[{\"labels\":[{\"rows\":[{\"text\":\" \"}]}]}]").getInt("status"));

        String id = app.send("btLabelPrint", labels);
        String expected = "SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDENSITY 14\r\nSPEED 2\r\nREFERENCE 0,0\r\nDIRECTION 0\r\n"
                + "CODEPAGE 936\r\nCLS\r\nTEXT 8,0,\"TSS24.BF2\",0,1,1,\"品名\"\r\n"
                + "TEXT 20,40,\"TSS24.BF2\",0,2,1,\"5元\"\r\nPRINT 1\r\n";
        // The byte count is taken in GBK, where each of these Chinese characters is two bytes, so
        // it is larger than expected.length().
        assertEquals(expected, new String(printed(expected.getBytes("GBK").length), "GBK"));
        assertEquals(0, app.answer(id).getInt("status"));

        // Label test print is not offered: it answers status 3 with a pointer to btLabelPrint.
        JSONObject test = app.request("btLabelTestPrint", "[]");
        assertEquals(3, test.getInt("status"));
        assertEquals("请使用 btLabelPrint 并传入测试 payload", test.getString("error"));
    }
}
