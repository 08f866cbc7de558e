/*
 * Stand-in for the printer vendor's SDK (net.posprinter): a link to one printer. See POSConnect.
 */
package net.posprinter;

public interface IDeviceConnection {
    /** Hears the link's state: POSConnect.CONNECT_SUCCESS, CONNECT_FAIL (with the reason) or CONNECT_INTERRUPT. */
    interface ConnectListener {
        void onStatus(int code, String address, String message);
    }

    void connect(String address, ConnectListener listener);

    /** Writes to the printer; a broken link is reported as CONNECT_INTERRUPT and thrown. */
    void sendData(byte[] data);

    void close();
}
