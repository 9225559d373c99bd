// Stand-in for the terminal's built-in printer / cash box / customer display service.
package devices;

import android.content.Context;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the terminal's built-in printer / cash box / customer display service ("SUNMI",
 * "HK716"). Every request is passed on as bytes, one TCP connection per request, to the stand-in
 * printer on 127.0.0.1 at the port in system property standin.printer.port (default 9100).
 * Requests run in order on one worker thread; the callback is called on that thread.
 */
public class BuiltInPrinterService {
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static BuiltInPrinterService instance;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "builtin-printer");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean ready = true;

    private BuiltInPrinterService() {
    }

    public static synchronized BuiltInPrinterService bind(Context ctx) {
        if (instance == null) {
            instance = new BuiltInPrinterService();
        }
        return instance;
    }

    /** False after the last request could not reach the printer. */
    public boolean isReady() {
        return ready;
    }

    public void sendRAWData(byte[] data, PrinterCallback cb) {
        send(data, cb);
    }

    /** ESC p 0 25 120: drawer kick through the printer's drawer port. */
    public void openDrawer(PrinterCallback cb) {
        send(new byte[]{27, 'p', 0, 25, 120}, cb);
    }

    /**
     * Two-line customer display wired through the printer: ESC = 2 selects the display, FF clears
     * it, each line is cut to 20 characters, ESC = 1 hands back to the printer.
     */
    public void sendLCDDoubleString(String top, String bottom, PrinterCallback cb) {
        String text = "\u001B=\u0002\f" + cut(top) + "\r\n" + cut(bottom) + "\u001B=\u0001";
        send(text.getBytes(CP1252), cb);
    }

    private static String cut(String s) {
        s = s == null ? "" : s;
        return s.length() > 20 ? s.substring(0, 20) : s;
    }

    private void send(byte[] data, PrinterCallback cb) {
        worker.execute(() -> {
            int code = 0;
            String msg = "OK";
            int port = Integer.getInteger("standin.printer.port", 9100);
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 3000);
                OutputStream out = s.getOutputStream();
                out.write(data == null ? new byte[0] : data);
                out.flush();
            } catch (Exception e) {
                code = -1;
                msg = "Printer not responding [127.0.0.1:" + port + "]: " + e.getMessage();
            }
            ready = code == 0;
            if (cb != null) {
                cb.onResult(code, msg);
            }
        });
    }
}
