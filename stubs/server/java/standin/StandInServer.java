/*
 * Stand-in for the back-office server. Answers the client's protocol over an embedded H2 database:
 *   POST /sql     {"db_name":..,"sql":..,"params":[..]} -> {"code":"0","rows":[..]} | {"code":"0","count":n}
 *                 | {"code":"E-SQL","message":..}; one H2 database per db_name, created from schema.sql + seed.sql.
 *   GET  /IMAGE/… -> a generated PNG placeholder (size from ?h=); other GETs -> {"code":"0"} (reachability).
 * Run alone: java standin.StandInServer [port] [dataDir]   (no dataDir = in-memory databases)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StandInServer {
    private static final String H2_OPTS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dataDir;
    private final String memPrefix = "standin" + Long.toHexString(System.nanoTime());
    private final Map<String, Connection> dbs = new HashMap<>();
    /** Each /IMAGE request as it came: the URI, a space, then the db_user header it carried. */
    public final List<String> images = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/sql", this::handleSql);
        http.createContext("/IMAGE/", this::handleImage);
        http.createContext("/", ex -> reply(ex, 200, "application/json", bytes("{\"code\":\"0\",\"message\":\"Stand-in server\"}")));
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with in-memory databases. */
    public static StandInServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Same, with one H2 file database per db_name under dataDir (null = in-memory). */
    public static StandInServer start(int port, Path dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StandInServer s = new StandInServer(port, dataDir);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (dbs) {
            for (Connection c : dbs.values()) {
                try {
                    c.close();
                } catch (SQLException ignored) {
                }
            }
            dbs.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer s = start(port, args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + s.port() + "/");
    }

    // ---------------------------------------------------------------------------------------- /sql

    private void handleSql(HttpExchange ex) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) throw new IllegalArgumentException("POST required");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object parsed = Json.parse(body);
            if (!(parsed instanceof Map)) throw new IllegalArgumentException("JSON object expected");
            Map<?, ?> req = (Map<?, ?>) parsed;
            Object sql = req.get("sql");
            if (sql == null || sql.toString().trim().isEmpty()) throw new IllegalArgumentException("sql missing");
            Object params = req.get("params");
            List<?> plist = params instanceof List ? (List<?>) params : Collections.emptyList();
            Connection c = database(req.get("db_name") == null ? "" : req.get("db_name").toString());
            synchronized (c) {
                try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                    for (int k = 0; k < plist.size(); k++) bind(ps, k + 1, plist.get(k));
                    if (ps.execute()) {
                        out.put("code", "0");
                        out.put("rows", rows(ps.getResultSet()));
                    } else {
                        out.put("code", "0");
                        out.put("count", ps.getUpdateCount());
                    }
                }
            }
        } catch (Exception e) {
            out.clear();
            out.put("code", e instanceof SQLException ? "E-SQL" : "E-REQ");
            out.put("message", String.valueOf(e.getMessage()));
        }
        reply(ex, 200, "application/json; charset=utf-8", bytes(Json.write(out)));
    }

    private static void bind(PreparedStatement ps, int idx, Object v) throws SQLException {
        if (v == null) ps.setNull(idx, Types.VARCHAR);
        else if (v instanceof Long) ps.setLong(idx, (Long) v);
        else if (v instanceof Double) ps.setDouble(idx, (Double) v);
        else if (v instanceof Boolean) ps.setBoolean(idx, (Boolean) v);
        else ps.setString(idx, v.toString());
    }

    private static List<Object> rows(ResultSet rs) throws SQLException {
        List<Object> list = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int k = 1; k <= n; k++) {
                Object v = rs.getObject(k);
                if (v != null && !(v instanceof Number) && !(v instanceof Boolean)) v = v.toString();
                row.put(md.getColumnLabel(k), v);
            }
            list.add(row);
        }
        return list;
    }

    /** One H2 database per db_name (letters, digits, underscore), created from schema.sql + seed.sql on first use. */
    private Connection database(String dbName) throws SQLException, IOException {
        String name = dbName.replaceAll("[^A-Za-z0-9_]", "");
        if (name.isEmpty()) name = "BACKOFFICE";
        synchronized (dbs) {
            Connection c = dbs.get(name);
            if (c != null) return c;
            String url = dataDir == null ? "jdbc:h2:mem:" + memPrefix + "_" + name
                    : "jdbc:h2:file:" + dataDir.toAbsolutePath().resolve(name);
            c = DriverManager.getConnection(url + H2_OPTS, "sa", "");
            boolean fresh;
            try (ResultSet rs = c.getMetaData().getTables(null, null, "SYSCOMPANY", null)) {
                fresh = !rs.next();
            }
            if (fresh) {
                runScript(c, "schema.sql");
                runScript(c, "seed.sql");
            }
            dbs.put(name, c);
            return c;
        }
    }

    /** SQL files: -Dstandin.sql=<dir>, else stubs/server/sql (working dir = project root), else the class path root. */
    private static void runScript(Connection c, String file) throws SQLException, IOException {
        Path p = Paths.get(System.getProperty("standin.sql", "stubs/server/sql"), file);
        String text;
        if (Files.exists(p)) {
            text = Files.readString(p, StandardCharsets.UTF_8);
        } else {
            try (InputStream in = StandInServer.class.getResourceAsStream("/" + file)) {
                if (in == null) throw new IOException("SQL script not found: " + p.toAbsolutePath());
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        try (Reader r = new StringReader(text)) {
            org.h2.tools.RunScript.execute(c, r);
        }
    }

    // -------------------------------------------------------------------------------------- /IMAGE

    /** A placeholder picture: colour from the path, square of side ?h= (default 300, 16..1000). */
    private void handleImage(HttpExchange ex) throws IOException {
        images.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("db_user"));
        int h = 300;
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                if (kv.startsWith("h=")) {
                    try {
                        h = Integer.parseInt(kv.substring(2));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        h = Math.max(16, Math.min(1000, h));
        int hash = ex.getRequestURI().getPath().hashCode();
        BufferedImage img = new BufferedImage(h, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x404040 | (hash & 0xBFBFBF)));
        g.fillRect(0, 0, h, h);
        g.setColor(Color.WHITE);
        g.drawRect(h / 10, h / 10, h - h / 5, h - h / 5);
        g.drawLine(h / 10, h / 10, h - h / 10, h - h / 10);
        g.drawLine(h / 10, h - h / 10, h - h / 10, h / 10);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        reply(ex, 200, "image/png", bo.toByteArray());
    }

    // ------------------------------------------------------------------------------------- helpers

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
