package com.solrinix.genesis_core.control;

/**
 * ESC/POS command builders. Text commands come back as Strings (appended to a slip StringBuilder),
 * the others as bytes. Every parameter byte stays below 0x80, so the slip survives any of the
 * encodings the callers use (UTF-8 getBytes, windows-1252).
 */
public class PrinterCommands {
    static final char ESC = 27, GS = 29;

    public static String chr(int c) {
        return String.valueOf((char) c);
    }

    /** ESC @ : initialise the printer. */
    public static String RESET() {
        return "" + ESC + '@';
    }

    /** ESC ! n : print mode (1 font B, 8 emphasised, 16 double height, 32 double width). */
    public static String MASTER_SELECT(int n) {
        return "" + ESC + '!' + (char) (n & 0x7F);
    }

    /** GS B n : reverse (white on black) printing on/off. */
    public static String BACKGROUND_MODE(int n) {
        return "" + GS + 'B' + (char) (n & 1);
    }

    /** ESC a n : justification 0 left, 1 centre, 2 right. */
    public static String V_ALIGN(int n) {
        return "" + ESC + 'a' + (char) (n & 3);
    }

    public static String CARRIAGE_RETURN() {
        return "\r";
    }

    /** GS V 66 0 : feed to the cutter and cut. */
    public static String CUT_PAPER() {
        return "" + GS + 'V' + 'B' + (char) 0;
    }

    /** ESC p 0 t1 t2 : drawer kick on pin 2, 50 ms on, 240 ms off. */
    public static String OPEN_CASHDRAWER() {
        return "" + ESC + 'p' + (char) 0 + (char) 25 + (char) 120;
    }

    public static byte[] boldOn() {
        return new byte[]{ESC, 'E', 1};
    }

    public static byte[] boldOff() {
        return new byte[]{ESC, 'E', 0};
    }

    /** ESC d n : print and feed n lines. */
    public static byte[] nextLine(int n) {
        return new byte[]{ESC, 'd', (byte) Math.max(0, Math.min(n, 127))};
    }

    /**
     * GS h / GS w / GS H then GS k m n data. symbology: 0 UPC-A, 1 UPC-E, 2 EAN13, 3 EAN8,
     * 4 CODE39, 5 ITF, 6 CODABAR, 7 CODE93, 8 CODE128. textPos: 0 none, 1 above, 2 below, 3 both.
     */
    public static byte[] getPrintBarCode(String data, int symbology, int height, int width, int textPos) {
        int m = Math.max(0, Math.min(symbology, 8));
        String payload = data == null ? "" : data;
        if (m == 8 && !payload.startsWith("{")) {
            payload = "{B" + payload;
        }
        byte[] d = payload.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        int n = Math.min(d.length, 127);
        byte[] out = new byte[13 + n];
        out[0] = GS; out[1] = 'h'; out[2] = (byte) Math.max(1, Math.min(height, 127));
        out[3] = GS; out[4] = 'w'; out[5] = (byte) Math.max(2, Math.min(width, 6));
        out[6] = GS; out[7] = 'H'; out[8] = (byte) (textPos & 3);
        out[9] = GS; out[10] = 'k'; out[11] = (byte) (65 + m); out[12] = (byte) n;
        System.arraycopy(d, 0, out, 13, n);
        return out;
    }

    /** CODE128, 80 dots high, module width 2, text below. */
    public static byte[] PrintBarcode(String data) {
        return getPrintBarCode(data, 8, 80, 2, 2);
    }
}
