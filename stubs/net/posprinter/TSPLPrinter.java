/*
 * Stand-in for the printer vendor's SDK (net.posprinter): builds TSPL label commands and sends
 * each one over the connection. See POSConnect.
 */
package net.posprinter;

import java.math.BigDecimal;
import java.nio.charset.Charset;

public class TSPLPrinter {
    private final IDeviceConnection connection;
    private Charset charset = Charset.forName("GBK");

    public TSPLPrinter(IDeviceConnection connection) {
        this.connection = connection;
    }

    private TSPLPrinter send(String command) {
        connection.sendData((command + "\r\n").getBytes(charset));
        return this;
    }

    private static String mm(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() + " mm";
    }

    public TSPLPrinter sizeMm(double width, double height) {
        return send("SIZE " + mm(width) + "," + mm(height));
    }

    public TSPLPrinter gapMm(double gap, double offset) {
        return send("GAP " + mm(gap) + "," + mm(offset));
    }

    public TSPLPrinter density(int density) {
        return send("DENSITY " + density);
    }

    public TSPLPrinter speed(int speed) {
        return send("SPEED " + speed);
    }

    public TSPLPrinter reference(int x, int y) {
        return send("REFERENCE " + x + "," + y);
    }

    public TSPLPrinter direction(int direction) {
        return send("DIRECTION " + direction);
    }

    /** Later text is encoded in this code page, e.g. 936 (GBK) or UTF-8. */
    public TSPLPrinter codePage(String codePage) {
        send("CODEPAGE " + codePage);
        charset = Charset.forName(Charset.isSupported(codePage) ? codePage : "cp" + codePage);
        return this;
    }

    public TSPLPrinter cls() {
        return send("CLS");
    }

    public TSPLPrinter text(int x, int y, String font, int rotation, int xMultiplier, int yMultiplier, String content) {
        // TSPL writes a double quote inside a string as \["].
        return send("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMultiplier + ","
                + yMultiplier + ",\"" + content.replace("\"", "\\[\"]") + "\"");
    }

    public TSPLPrinter print(int copies) {
        return send("PRINT " + copies);
    }
}
