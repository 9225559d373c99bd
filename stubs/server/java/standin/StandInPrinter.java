// Stand-in for the receipt printer (test side).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the receipt printer (network ESC/POS printer, and the built-in printer service,
 * cash drawer and customer display, which pass their bytes here). Listens on 127.0.0.1; one TCP
 * connection = one job. Each job is saved in the folder as job-NNNN.bin (raw bytes) and
 * job-NNNN.txt (readable rendering). Jobs that select the customer display (ESC = 2) are saved as
 * display-NNNN.* and kept apart from the print jobs.
 * Run alone: java standin.StandInPrinter [port (default 9100, 0 = free)] [folder (default printer-jobs)]
 */
public class StandInPrinter implements Closeable {
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private final ServerSocket server;
    private final File folder;
    private final List<byte[]> jobs = new ArrayList<>();
    private final List<byte[]> display = new ArrayList<>();
    private int count;

    public StandInPrinter(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::acceptLoop, "standin-printer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Print jobs (raw bytes) in the order they completed. */
    public synchronized List<byte[]> jobs() {
        return new ArrayList<>(jobs);
    }

    /** The last print job rendered as text, "" when none. */
    public synchronized String lastJobText() {
        return jobs.isEmpty() ? "" : render(jobs.get(jobs.size() - 1));
    }

    /** The two lines last sent to the customer display, joined by "\n"; "" when none. */
    public synchronized String displayText() {
        return display.isEmpty() ? "" : render(display.get(display.size() - 1)).trim();
    }

    /** Waits until at least n print jobs have arrived; true when they did within millis. */
    public synchronized boolean waitForJobs(int n, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (jobs.size() < n) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> receive(s), "standin-printer-job");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receive(Socket s) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (Socket c = s; InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        } catch (IOException ignored) {
            // a reset connection still ends the job
        }
        byte[] job = buf.toByteArray();
        boolean isDisplay = job.length > 2 && job[0] == 27 && job[1] == '=' && job[2] == 2;
        try {
            int no;
            synchronized (this) {
                no = ++count;
            }
            String name = String.format("%s-%04d", isDisplay ? "display" : "job", no);
            Files.write(new File(folder, name + ".bin").toPath(), job);
            Files.write(new File(folder, name + ".txt").toPath(), render(job).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("stand-in printer: " + e);
        }
        synchronized (this) {
            (isDisplay ? display : jobs).add(job);
            notifyAll();
        }
    }

    /** Readable form of an ESC/POS job: text kept, commands shown as [TAGS] or dropped. */
    public static String render(byte[] d) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < d.length) {
            int c = d[i] & 0xFF;
            if (c == 27 && i + 1 < d.length) {
                char cmd = (char) d[i + 1];
                int arg = i + 2 < d.length ? d[i + 2] & 0xFF : 0;
                switch (cmd) {
                    case '@': i += 2; break;
                    case 'p': sb.append("[DRAWER ").append(arg).append("]\n"); i += 5; break;
                    case 'd': for (int k = 0; k < arg; k++) sb.append('\n'); i += 3; break;
                    case '!': case 'a': case 'E': case '=': case '-': case 'M': case 'G': case 't': i += 3; break;
                    default: sb.append("[ESC ").append(cmd).append(']'); i += 2;
                }
            } else if (c == 29 && i + 1 < d.length) {
                char cmd = (char) d[i + 1];
                if (cmd == 'k' && i + 3 < d.length && (d[i + 2] & 0xFF) >= 65) {
                    int n = d[i + 3] & 0xFF;
                    int from = Math.min(i + 4, d.length), to = Math.min(i + 4 + n, d.length);
                    sb.append("[BARCODE ").append(new String(d, from, to - from, CP1252)).append(']');
                    i = to;
                } else if (cmd == 'v' && i + 7 < d.length) {
                    int w = (d[i + 4] & 0xFF) | (d[i + 5] & 0xFF) << 8, h = (d[i + 6] & 0xFF) | (d[i + 7] & 0xFF) << 8;
                    sb.append("[IMAGE ").append(w * 8).append('x').append(h).append(']');
                    i += 8 + w * h;
                } else if (cmd == 'V') {
                    sb.append("[CUT]\n");
                    i += (i + 2 < d.length && (d[i + 2] & 0xFF) >= 65) ? 4 : 3;
                } else {
                    i += 3;
                }
            } else {
                if (c == '\n' || c == '\r' || c >= 32) {
                    if (c != '\r') sb.append(new String(d, i, 1, CP1252));
                }
                i++;
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File folder = new File(args.length > 1 ? args[1] : "printer-jobs");
        StandInPrinter p = new StandInPrinter(port, folder);
        System.out.println("Stand-in printer on 127.0.0.1:" + p.port() + ", jobs in " + folder.getAbsolutePath());
        Thread.currentThread().join();
    }
}
