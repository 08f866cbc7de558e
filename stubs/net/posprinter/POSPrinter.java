/*
 * Stand-in for the printer vendor's SDK (net.posprinter): builds ESC/POS receipt commands and
 * sends them over the connection. See POSConnect.
 */
package net.posprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;

public class POSPrinter {
    private static final Charset CHARSET = Charset.forName("GBK");
    private final IDeviceConnection connection;

    public POSPrinter(IDeviceConnection connection) {
        this.connection = connection;
    }

    private POSPrinter send(byte... data) {
        connection.sendData(data);
        return this;
    }

    /** ESC @ */
    public POSPrinter initializePrinter() {
        return send((byte) 0x1B, (byte) 0x40);
    }

    public POSPrinter printString(String text) {
        return send(text.getBytes(CHARSET));
    }

    /** ESC d n: prints what is buffered and feeds n lines. */
    public POSPrinter feedLine(int lines) {
        return send((byte) 0x1B, (byte) 0x64, (byte) lines);
    }

    /** GS V 1: partial cut. */
    public POSPrinter cutPaper() {
        return send((byte) 0x1D, (byte) 0x56, (byte) 0x01);
    }

    /**
     * GS v 0: the bitmap scaled to width dots, one bit a dot, set where the pixel is dark.
     */
    public POSPrinter printBitmap(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) bytesPerRow;
        data[5] = (byte) (bytesPerRow >> 8);
        data[6] = (byte) height;
        data[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = scaled.getPixel(x, y);
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return send(data);
    }
}
