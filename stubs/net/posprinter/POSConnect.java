/*
 * Stand-in for the printer vendor's SDK (net.posprinter), which no registry serves: only the
 * members that this app calls, written from those callers. A device connection opens a Bluetooth
 * serial (RFCOMM) socket to the printer and writes the commands that TSPLPrinter (labels) and
 * POSPrinter (ESC/POS receipts) build.
 */
package net.posprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class POSConnect {
    public static final int DEVICE_TYPE_BLUETOOTH = 2;
    /** Codes handed to IDeviceConnection.ConnectListener. */
    public static final int CONNECT_SUCCESS = 0;
    public static final int CONNECT_FAIL = -1;
    public static final int CONNECT_INTERRUPT = 4;
    /** The Serial Port Profile, which Bluetooth printers speak. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static IDeviceConnection createDevice(int deviceType) {
        if (deviceType != DEVICE_TYPE_BLUETOOTH) {
            throw new IllegalArgumentException("Unsupported device type: " + deviceType);
        }
        return new BluetoothConnection();
    }

    private static class BluetoothConnection implements IDeviceConnection {
        private BluetoothSocket socket;
        private OutputStream out;
        private String address;
        private ConnectListener listener;

        @Override
        public void connect(String address, ConnectListener listener) {
            this.address = address;
            this.listener = listener;
            // Connecting blocks, so it runs off the caller's thread; the listener hears from that thread.
            new Thread(() -> {
                try {
                    BluetoothAdapter adapter =
                            ((BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    BluetoothSocket s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                    adapter.cancelDiscovery();
                    s.connect();
                    synchronized (this) {
                        socket = s;
                        out = s.getOutputStream();
                    }
                    listener.onStatus(CONNECT_SUCCESS, address, null);
                } catch (Exception e) {
                    listener.onStatus(CONNECT_FAIL, address, e.getMessage());
                }
            }, "POSConnect-" + address).start();
        }

        @Override
        public synchronized void sendData(byte[] data) {
            if (out == null) {
                throw new IllegalStateException("printer not connected");
            }
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
                listener.onStatus(CONNECT_INTERRUPT, address, e.getMessage());
                throw new IllegalStateException("printer link lost: " + e.getMessage(), e);
            }
        }

        @Override
        public synchronized void close() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            socket = null;
            out = null;
        }
    }
}
