/*
 * Turns each back-office request into one parameterised SQL statement, posts it as JSON over HTTP
 * and maps the returned rows onto model classes by field name. Every call goes through send, with
 * rows, exec, all and first on top of it. The public methods build WHERE clauses and argument
 * lists with the helpers in, like and page, and some copy the rows into the local store through
 * store or cached. Each public method calls begin first, so ErrorMessage holds only the latest
 * call's failure, and catches every exception, returning null, an empty list or a status array
 * instead of throwing. Status arrays carry the code at key 0, the message at key 1 and any JSON
 * payload at keys 2 and 3, while paged searches leave PAGE_NUM and TOTAL_PAGES describing the page
 * they returned.
 */
package com.solrinix.genesis_core.control;

import android.util.SparseArray;

import com.solrinix.genesis_core.model.DEBBalance;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DEBPREAUTH;
import com.solrinix.genesis_core.model.DEBRecureDetl;
import com.solrinix.genesis_core.model.DEBRecureHdr;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.STKAltBarcodes;
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysTender;
import com.solrinix.genesis_core.model.SysUser;
import com.solrinix.genesis_core.model.SysUserGroup;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TempSerials;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.VIPMembers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the back-office server (the class behind GLOBAL_SESSION.connection). Every call sends
 * parameterised SQL to POST ServerURL + "sql" and maps the JSON rows to model objects by field name.
 * Calls are synchronous (callers run them on io threads). ErrorMessage is cleared at the start of
 * each call and holds the failure text afterwards; the paged searches set PAGE_NUM / TOTAL_PAGES.
 */
public class ServerConnection {

    /** Progress text while LoadParameters runs (MyAppActivity::publishStatus fits). */
    public interface StatusListener {
        /**
         * Called on the thread running LoadParameters, once before each table and again before the
         * number and parameter loads; passing a null listener skips every call.
         */
        void onStatus(String message);
    }

    /**
     * Content type of every request body, since send always posts a JSON object.
     */
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * One client is shared by every instance so its connection pool is reused; the 60-second read
     * timeout has to cover the slowest statement, such as a full table download, because each call
     * blocks its thread.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
    /**
     * Newest first, with time and then document number breaking ties, so paged document lists keep
     * a stable order from one page to the next.
     */
    private static final String DOC_ORDER = " ORDER BY TRANDATE DESC, TRANTIME DESC, DOCNO DESC";

    /**
     * Kept ending in '/' by the constructor so that ServerURL + "sql" and ServerURL + "IMAGE/..."
     * form valid paths; volatile so a value set on another thread is seen by the next call.
     */
    public volatile String ServerURL;
    /**
     * Shared by every call; begin and fail lock on it, and it holds only the text of the latest
     * failure, so a caller reads it straight after the call it belongs to.
     */
    public final StringBuilder ErrorMessage = new StringBuilder();
    /**
     * 1-based page returned by the last paged call; 0 after an unpaged call.
     */
    public volatile int PAGE_NUM = 0;
    /**
     * Page count for the last paged query, e.g. 45 rows at 20 a page gives 3; 0 after an unpaged
     * call.
     */
    public volatile int TOTAL_PAGES = 0;

    public ServerConnection(String serverURL) {
        // null becomes "" and surrounding spaces are dropped.
        String u = serverURL == null ? "" : serverURL.trim();
        // The slash is added only when missing and the address is not empty: host:8080 becomes
        // host:8080/, while "" stays "".
        ServerURL = u.isEmpty() || u.endsWith("/") ? u : u + "/";
    }

    // ------------------------------------------------------------------------------ transport

    /** One statement on the server; the reply object ({"code":"0","rows"|"count"}), or an exception. */
    JSONObject send(String sql, Object... params) throws Exception {
        // Database coordinates come from the session's current profile; with none set, a new
        // ConnectionProfile supplies its own field values.
        ConnectionProfile p = GLOBAL_SESSION.CurrentProfile != null ? GLOBAL_SESSION.CurrentProfile : new ConnectionProfile();
        JSONObject body = new JSONObject();
        // The database coordinates travel in every body, so each request stands alone and the
        // active profile can change between calls.
        body.put("db_host", p.Primary_DB_HOST);
        body.put("db_port", p.Primary_DB_PORT);
        body.put("db_name", p.Primary_DB_NAME);
        body.put("db_user", p.Primary_DB_USER);
        body.put("db_pwd", p.Primary_DB_PWD);
        // The statement keeps its ? placeholders; the values travel separately in params.
        body.put("sql", sql);
        JSONArray a = new JSONArray();
        // Each argument fills the next ? in order, so callers must list arguments exactly in the
        // order the placeholders appear.
        for (Object v : params) {
            // Floats are widened through their decimal string, so 0.1f is sent as 0.1 rather than
            // the 0.10000000149011612 a plain cast to double would give.
            if (v instanceof Float) v = Double.valueOf(v.toString());
            // null becomes JSONObject.NULL so the array keeps one entry per placeholder and the
            // server gets an explicit JSON null.
            a.put(v == null ? JSONObject.NULL : v);
        }
        body.put("params", a);
        // execute() below blocks the calling thread until the reply arrives or a timeout fires.
        Request req = new Request.Builder().url(ServerURL + "sql").post(RequestBody.create(body.toString(), JSON_TYPE)).build();
        // try-with-resources closes the response and frees its connection even when a check below
        // throws.
        try (Response r = HTTP.newCall(req).execute()) {
            // Non-2xx replies become an IOException such as "Server Error [HTTP 500]", which the
            // public methods record through fail.
            if (!r.isSuccessful()) throw new IOException("Server Error [HTTP " + r.code() + "]");
            // A missing body is read as {}, which then fails the code check because optString
            // returns "".
            JSONObject o = new JSONObject(r.body() == null ? "{}" : r.body().string());
            // Any code other than the string "0", a missing one included, is a failure; the
            // exception text is "code : message".
            if (!"0".equals(o.optString("code"))) throw new IOException(o.optString("code") + " : " + o.optString("message"));
            // The whole reply is returned; rows reads its rows array and exec its count.
            return o;
        }
    }

    JSONArray rows(String sql, Object... params) throws Exception {
        // Replies without a rows array, such as those to an UPDATE, give an empty array, so
        // callers test length() without null checks.
        JSONArray a = send(sql, params).optJSONArray("rows");
        return a == null ? new JSONArray() : a;
    }

    int exec(String sql, Object... params) throws Exception {
        // Rows affected as reported under count; 0 when the key is missing, which
        // update_POSTILL_Status reads as no match.
        return send(sql, params).optInt("count");
    }

    <T> List<T> all(Class<T> c, String sql, Object... params) throws Exception {
        // Every row is converted, in the order the SQL's ORDER BY gives.
        return JSONObjectConvert.JSON2List(rows(sql, params), c);
    }

    <T> T first(Class<T> c, String sql, Object... params) throws Exception {
        JSONArray a = rows(sql, params);
        // Only the first row is converted and the rest ignored, so callers add ORDER BY when
        // several may match, e.g. RecID DESC to get the newest.
        return a.length() == 0 ? null : JSONObjectConvert.JSON2Object(a.getJSONObject(0), c);
    }

    /** Issues the next number of the (CO, BRANCH, TXTP) series (SYSNUMBERS.Number = next to issue); "" without a series. */
    String nextNumber(String co, String branch, String txtp) throws Exception {
        // The increment and the read are one statement: FINAL TABLE yields the row after the
        // UPDATE, so with Number at 1001 the counter becomes 1002 and Number - 1 issues 1001.
        JSONArray a = rows("SELECT Number - 1 AS Number FROM FINAL TABLE (UPDATE SYSNUMBERS SET Number = Number + 1"
                + " WHERE CO = ? AND BRANCH = ? AND TXTP = ?)", co, branch, txtp);
        // No series row means nothing updated and no row returned, giving "" so callers can report
        // the missing series, as ParkDocument does.
        return a.length() == 0 ? "" : String.valueOf(a.getJSONObject(0).optLong("Number"));
    }

    /** Keeps the server series ahead of a number issued elsewhere (the till's local series). */
    void claimNumber(String co, String branch, String txtp, String docNo) throws Exception {
        // Only plain numbers of one to nine digits are claimed, so Integer.parseInt cannot
        // overflow; "1005" sets Number to 1006 when it was 1005 or lower, and a series already
        // past 1005 is left alone.
        if (docNo.matches("\\d{1,9}"))
            exec("UPDATE SYSNUMBERS SET Number = ? WHERE CO = ? AND BRANCH = ? AND TXTP = ? AND Number <= ?",
                    Integer.parseInt(docNo) + 1, co, branch, txtp, Integer.parseInt(docNo));
    }

    // ------------------------------------------------------------------------------ helpers

    private void begin() {
        synchronized (ErrorMessage) {
            // Clears the previous call's failure text; every public method calls begin before
            // anything else.
            ErrorMessage.setLength(0);
        }
    }

    /**
     * Records e's message, or e.toString() when the message is null (as with many
     * NullPointerExceptions), appending to what the current call already recorded.
     */
    private void fail(Exception e) {
        // The stack trace goes only to the error log; callers see just ErrorMessage.
        e.printStackTrace();
        synchronized (ErrorMessage) {
            ErrorMessage.append(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Records the exception and returns a status array carrying the whole ErrorMessage text as its
     * message.
     */
    private SparseArray<String> failed(String code, Exception e) {
        fail(e);
        return status(code, ErrorMessage.toString());
    }

    /**
     * Layout of every SparseArray return: key 0 the code ("0" on success), key 1 the message;
     * callers add payload at keys 2 and 3.
     */
    static SparseArray<String> status(String code, String message) {
        SparseArray<String> s = new SparseArray<>();
        s.put(0, code);
        s.put(1, message);
        return s;
    }

    /**
     * Maps null to "" so SQL arguments and string operations never receive null.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Session company, "" when unset; every company-scoped query binds this value.
     */
    private static String co() {
        return nz(GLOBAL_SESSION.ACCOUNT_COMPANY);
    }

    /**
     * Session branch, "" when unset.
     */
    private static String br() {
        return nz(GLOBAL_SESSION.ACCOUNT_BRANCH);
    }

    /**
     * Contains pattern for UPPER(col) LIKE ?: " ab " becomes "%AB%", and an empty query becomes
     * "%%", which matches every non-null value.
     */
    private static String like(String q) {
        return "%" + nz(q).trim().toUpperCase(Locale.ROOT) + "%";
    }

    /** "col IN (?, ?)" (values appended to args); "1 = 1" for an empty list. */
    private static String in(String col, String[] values, List<Object> args, boolean not) {
        // A tautology keeps the caller's AND chain valid; for IN and NOT IN alike an empty list
        // filters nothing.
        if (values == null || values.length == 0) return "1 = 1";
        StringBuilder b = new StringBuilder(col).append(not ? " NOT IN (" : " IN (");
        // One placeholder per value, added to args in the same order: {"POSCSR", "POSINV"} gives
        // "TXTP IN (?, ?)" with both values appended, and null entries are bound as "".
        for (int i = 0; i < values.length; i++) {
            b.append(i == 0 ? "?" : ", ?");
            args.add(nz(values[i]));
        }
        return b.append(')').toString();
    }

    /** Writes rows into the local store (replacing the table first when full). */
    private static void store(String table, JSONArray rows, boolean full) {
        LocalDB db = GLOBAL_SESSION.myDB;
        // Without a local database the rows are simply not kept; callers still get their results.
        if (db == null) return;
        // A full load empties the table first so rows deleted on the server also disappear
        // locally; partial loads only pass their rows to saveRows.
        if (full) db.clearTable(table);
        db.saveRows(table, rows);
    }

    /** First row as a model, cached locally in table. */
    private <T> T cached(Class<T> c, String table, String sql, Object... params) throws Exception {
        JSONArray a = rows(sql, params);
        // Nothing found leaves the local table untouched and returns null.
        if (a.length() == 0) return null;
        // Every matching row is cached, though only the first is returned.
        store(table, a, false);
        return JSONObjectConvert.JSON2Object(a.getJSONObject(0), c);
    }

    /** SELECT select + from + order, one page of pageSize rows when paged (sets PAGE_NUM / TOTAL_PAGES). */
    private <T> List<T> page(Class<T> c, String select, String from, String order, List<Object> args,
                             int page, int pageSize, boolean paged) throws Exception {
        // Unpaged, or a pageSize of zero or less (which would divide by zero in the page count),
        // fetches everything and resets the page state to 0.
        if (!paged || pageSize <= 0) {
            List<T> l = all(c, select + from + order, args.toArray());
            PAGE_NUM = 0;
            TOTAL_PAGES = 0;
            return l;
        }
        // Pages are 1-based; 0 or a negative page is treated as page 1.
        int pg = Math.max(page, 1);
        // The count uses the same FROM and WHERE and the same arguments, before the page arguments
        // are added.
        JSONArray cnt = rows("SELECT COUNT(*) AS CNT " + from, args.toArray());
        int count = cnt.length() == 0 ? 0 : cnt.getJSONObject(0).optInt("CNT");
        // Copy, so the caller's list keeps only the filter arguments.
        List<Object> a = new ArrayList<>(args);
        // OFFSET and FETCH values go last because their placeholders end the statement: page 3 at
        // 20 a page skips 40 rows and takes 20.
        a.add((pg - 1) * pageSize);
        a.add(pageSize);
        List<T> l = all(c, select + from + order + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", a.toArray());
        PAGE_NUM = pg;
        // Ceiling division: 41 rows at 20 a page gives (41 + 19) / 20 = 3, and no rows gives 0.
        TOTAL_PAGES = (count + pageSize - 1) / pageSize;
        return l;
    }

    private static String enc(String s) {
        try {
            // Percent-encodes one path or query segment (spaces become '+', '/' becomes %2F) so a
            // code holding such characters stays a single segment.
            return URLEncoder.encode(nz(s), "UTF-8");
        } catch (Exception e) {
            // UTF-8 is a charset every Java runtime must support, so the raw-text fallback is not
            // expected to run.
            return nz(s);
        }
    }

    // ------------------------------------------------------------------------------ login

    /**
     * Checks a user's password. [0] "0" and [2] a JSON object with USERCODE, USERNAME, USERGROUP, USERSUPER,
     * CO, BRANCH, TILLNO, TILLMAC, TILLPORTNO, TILLATTACHSCALE, DEFACCOUNT, PRICECODE, DEFSALESREP;
     * "E-0004" for a wrong user or password, another code when the server cannot be reached.
     */
    public SparseArray<String> Login(String appId, String module, String userCode, String password) {
        begin();
        try {
            // The user code is upper-cased on both sides, so "abc" and "ABC" match; the password
            // must match exactly and only users with STATUS 'A' qualify.
            JSONArray a = rows("SELECT A.USERCODE, A.USERNAME, A.USERGROUP, A.USERSUPER, A.CO, A.BRANCH, A.TILLNO, A.TILLMAC,"
                    + " A.TILLPORTNO, A.TILLATTACHSCALE, A.PRICECODE, U.DEFACCOUNT, U.DEFSALESREP, U.DEFWH FROM SYSUSERAUTH A"
                    + " LEFT JOIN SYSUSER U ON U.USERCODE = A.USERCODE"
                    + " WHERE UPPER(A.USERCODE) = ? AND A.PASSWORD = ? AND A.STATUS = 'A'",
                    nz(userCode).trim().toUpperCase(Locale.ROOT), nz(password));
            // A wrong user and a wrong password both give no row, so they get the same message.
            if (a.length() == 0) return status("E-0004", "Invalid User Code or Password!!");
            JSONObject u = a.getJSONObject(0);
            // The LEFT JOIN leaves these null when SYSUSER has no row for the user; they become ""
            // so readers of the JSON always get strings.
            for (String k : new String[]{"DEFACCOUNT", "DEFSALESREP", "DEFWH"}) if (u.isNull(k)) u.put(k, "");
            SparseArray<String> s = status("0", "Welcome " + u.optString("USERNAME"));
            // Key 2 carries the whole row, so every selected column can be read by name.
            s.put(2, u.toString());
            return s;
        } catch (Exception e) {
            // Transport, server and JSON failures give E-0006 with the recorded text, kept apart
            // from the credential code E-0004.
            return failed("E-0006", e);
        }
    }

    // ------------------------------------------------------------------------------ start-up and master data

    /** Full download of parameters and master data into the local store, then refreshes GLOBAL_SESSION's maps. */
    public void LoadParameters(String appId, String module, String userCode, String version, StatusListener listener) {
        begin();
        try {
            // Label for the listener, then table name; each table is downloaded and replaced
            // whole, in this order.
            String[][] tables = {{"Transaction Types", "SYSTXTP"}, {"Tenders", "SYSTENDER"}, {"Users", "SYSUSER"},
                    {"User Groups", "SYSUSERGROUP"}, {"Company", "SYSCOMPANY"}, {"Branches", "SYSBRANCH"},
                    {"Tills", "POSTILLMASTER"}, {"Sales Reps", "SYSSALESREP"}, {"Warehouses", "SYSWH"}, {"Debtors", "DEBMASTER"}};
            for (String[] t : tables) {
                if (listener != null) listener.onStatus("Loading " + t[0] + "...");
                // No WHERE clause, so every row of the table is downloaded; a failure ends the
                // loop, leaving tables already loaded refreshed and later ones as before.
                store(t[1], rows("SELECT * FROM " + t[1]), true);
            }
            if (listener != null) listener.onStatus("Loading Numbers...");
            // Only the session branch's series are merged in rather than replacing the table, so
            // series stored for other branches stay.
            store("SYSNUMBERS", rows("SELECT * FROM SYSNUMBERS WHERE CO = ? AND BRANCH = ?", co(), br()), false);
            if (listener != null) listener.onStatus("Loading Parameters...");
            // The module both names the USER_<module> parameter type and filters the module rows
            // below; null becomes "".
            String m = nz(module);
            // Eight sources become one result of PARAMTYPE, PARAMID, USERCODE and PARAMVALUE, each
            // tagged with its source; the CASTs in the first SELECT fix the column types for the
            // whole UNION. Arguments follow the placeholders: company; company, branch; company;
            // company, branch; the USER_ tag; the module twice. Group access rows are repeated for
            // every user in the group through SYSUSERAUTH.
            store("PARAMS", rows("SELECT CAST('CO' AS VARCHAR(20)) AS PARAMTYPE, PARAMID, CAST('' AS VARCHAR(50)) AS USERCODE, PARAMVALUE"
                    + " FROM SYSCOPARAM WHERE CO = ?"
                    + " UNION ALL SELECT 'BR', PARAMID, '', PARAMVALUE FROM SYSBRPARAM WHERE CO = ? AND BRANCH = ?"
                    + " UNION ALL SELECT 'SYS', PARAMID, '', PARAMVALUE FROM SYSPARAM"
                    + " UNION ALL SELECT 'VIP', PARAMID, '', PARAMVALUE FROM VIPPARAM WHERE CO = ?"
                    + " UNION ALL SELECT 'TIL', PARAMID, '', PARAMVALUE FROM SYSTILACCESS WHERE CO = ? AND BRANCH = ?"
                    + " UNION ALL SELECT 'USER', PARAMID, USERCODE, PARAMVALUE FROM SYSUSERPARAM WHERE MODULE = 'SYS'"
                    + " UNION ALL SELECT CAST(? AS VARCHAR(20)), PARAMID, USERCODE, PARAMVALUE FROM SYSUSERPARAM WHERE MODULE = ?"
                    + " UNION ALL SELECT 'MOD', A.PARAMID, U.USERCODE, A.PARAMVALUE FROM SYSGROUPACCESS A"
                    + " JOIN SYSUSERAUTH U ON U.USERGROUP = A.GroupCode WHERE A.MODULE = ?",
                    co(), co(), br(), co(), co(), br(), "USER_" + m, m, m), true);
            // Reached only when every download above succeeded.
            GLOBAL_SESSION.LoadLocalParameters(null, appId, module, userCode, version);
        } catch (Exception e) {
            // With no return value, callers learn of a failure only through ErrorMessage.
            fail(e);
        }
    }

    public SysUserGroup GetUSERGROUP(String appId, String module, String userCode, String version, String groupCode) {
        begin();
        try {
            // One group by GroupCode, cached in SYSUSERGROUP; null both when absent and on
            // failure, told apart only by ErrorMessage.
            return cached(SysUserGroup.class, "SYSUSERGROUP", "SELECT * FROM SYSUSERGROUP WHERE GroupCode = ?", nz(groupCode));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    public SysUser GetUSER(String appId, String module, String userCode, String version, String code) {
        begin();
        try {
            // One user by USERCODE, cached in SYSUSER; null when absent or on failure.
            return cached(SysUser.class, "SYSUSER", "SELECT * FROM SYSUSER WHERE USERCODE = ?", nz(code));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    public SysBranch GetBranch(String appId, String module, String userCode, String version, String branch) {
        begin();
        try {
            // The branch is looked up inside the session's company, not a company passed in.
            return cached(SysBranch.class, "SYSBRANCH", "SELECT * FROM SYSBRANCH WHERE CO = ? AND Branch = ?", co(), nz(branch));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    public SysCompany GetCompany(String appId, String module, String userCode, String version, String company) {
        begin();
        try {
            // Unlike GetBranch, the company comes from the argument rather than the session.
            return cached(SysCompany.class, "SYSCOMPANY", "SELECT * FROM SYSCOMPANY WHERE CO = ?", nz(company));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    /** All reps (stored locally, replacing the table when not paged). */
    public List<SysSalesRep> GetSaleReps(String appId, String module, String userCode, String version, int page, int pageSize, boolean paged) {
        begin();
        try {
            // No filter, so the argument list starts empty; page handles both the paged and the
            // full form.
            List<SysSalesRep> l = page(SysSalesRep.class, "SELECT * ", "FROM SYSSALESREP", " ORDER BY RepCode",
                    new ArrayList<>(), page, pageSize, paged);
            // Only an unpaged call replaces the local table; each page is merged, so pages fetched
            // earlier stay stored.
            store("SYSSALESREP", JSONObjectConvert.List2JSON(l), !paged);
            return l;
        } catch (Exception e) {
            fail(e);
            return new ArrayList<>();
        }
    }

    /** All warehouses (stored locally, replacing the table when not paged). */
    public List<SYSWH> GetWHes(String appId, String module, String userCode, String version, int page, int pageSize, boolean paged) {
        begin();
        try {
            List<SYSWH> l = page(SYSWH.class, "SELECT * ", "FROM SYSWH", " ORDER BY WH", new ArrayList<>(), page, pageSize, paged);
            // Same rule as the reps: a full load replaces SYSWH, pages are merged.
            store("SYSWH", JSONObjectConvert.List2JSON(l), !paged);
            return l;
        } catch (Exception e) {
            fail(e);
            return new ArrayList<>();
        }
    }

    /** Copies the branch's number series of the given systems (TXTP prefixes POS, DEB, GLG...) into the local store. */
    public SparseArray<String> UpdateSysNumber(String appId, String module, String userCode, String version, String co, String branch, String[] systems) {
        begin();
        try {
            // Binds the co and branch arguments rather than the session's, so another branch's
            // series can be fetched.
            List<Object> args = new ArrayList<>(Arrays.asList(nz(co), nz(branch)));
            StringBuilder w = new StringBuilder();
            for (String s : systems == null ? new String[0] : systems) {
                // Each system becomes a prefix test joined by OR: {"POS", "DEB"} gives "TXTP LIKE
                // ? OR TXTP LIKE ?" bound to "POS%" and "DEB%".
                w.append(w.length() == 0 ? "" : " OR ").append("TXTP LIKE ?");
                args.add(nz(s) + "%");
            }
            // The parentheses keep the ORs inside the CO and BRANCH filter; with no systems every
            // series of the branch is fetched.
            JSONArray a = rows("SELECT * FROM SYSNUMBERS WHERE CO = ? AND BRANCH = ?" + (w.length() > 0 ? " AND (" + w + ")" : ""),
                    args.toArray());
            // Merged rather than replaced, so series of other branches stay stored.
            store("SYSNUMBERS", a, false);
            return status("0", a.length() + " Number Series Updated");
        } catch (Exception e) {
            return failed("E-0006", e);
        }
    }

    /** All tenders by DisplaySeq (also stored locally). */
    public List<SysTender> GetSysTenders(String appId, String module, String userCode) {
        begin();
        try {
            JSONArray a = rows("SELECT * FROM SYSTENDER ORDER BY DisplaySeq");
            // The local table is replaced with the full list and the same rows are converted, so
            // caller and store see the same set.
            store("SYSTENDER", a, true);
            return JSONObjectConvert.JSON2List(a, SysTender.class);
        } catch (Exception e) {
            fail(e);
            return new ArrayList<>();
        }
    }

    // ------------------------------------------------------------------------------ till

    public POSTillMaster GetPOSTill(String appId, String module, String userCode, String version, String tillNo) {
        begin();
        try {
            // One till by TILLNO, cached in POSTILLMASTER; null when absent or on failure.
            return cached(POSTillMaster.class, "POSTILLMASTER", "SELECT * FROM POSTILLMASTER WHERE TILLNO = ?", nz(tillNo));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    public POSTillMaster GetPOSTill_ByKey(String appId, String module, String version, String userCode, String key) {
        begin();
        try {
            // Looks the till up by its unlock key rather than its number, and does not cache it;
            // version and userCode come in the opposite order to GetPOSTill.
            return first(POSTillMaster.class, "SELECT * FROM POSTILLMASTER WHERE UNLOCKKEY = ?", nz(key));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    /** Sets the till's STATUS when the key is the till's UNLOCKKEY ("E-0004" otherwise); the local copy follows. */
    public SparseArray<String> update_POSTILL_Status(String appId, String module, String userCode, POSTillMaster till,
                                                     String newStatus, String key, String reason, String tillUser) {
        begin();
        try {
            // A missing till gives 707 before any server call.
            if (till == null) return status("707", "Till Not Found!!");
            // The key check and the update are one statement: a wrong key matches no row, so
            // nothing changes.
            int n = exec("UPDATE POSTILLMASTER SET STATUS = ? WHERE TILLNO = ? AND UNLOCKKEY = ?", nz(newStatus), till.TILLNO, nz(key));
            if (n == 0) return status("E-0004", "Invalid Key, Please Try Again!!");
            // Re-reads the till so the local copy gets the new STATUS along with every other
            // column as the server now holds it.
            store("POSTILLMASTER", rows("SELECT * FROM POSTILLMASTER WHERE TILLNO = ?", till.TILLNO), false);
            // e.g. reason "Unlocked", till 3 and user "SUP" give "Unlocked : Till 3 [SUP]".
            return status("0", nz(reason) + " : Till " + till.TILLNO + " [" + nz(tillUser) + "]");
        } catch (Exception e) {
            return failed("E-0006", e);
        }
    }

    // ------------------------------------------------------------------------------ stock

    /** Stock master into the local store (types filter the StockType column). */
    public SparseArray<String> DownloadStock(String appId, String module, String version, String userCode, String[] stockTypes,
                                             String filter, int page, int pageSize, boolean paged) {
        begin();
        try {
            List<Object> args = new ArrayList<>();
            // No stock types means every type, since in returns "1 = 1".
            String where = " WHERE " + in("StockType", stockTypes, args, false);
            // A blank filter skips the text search; otherwise the code or the first description
            // must contain it, ignoring case.
            if (!nz(filter).isEmpty()) {
                where += " AND (UPPER(StockCode) LIKE ? OR UPPER(Description1) LIKE ?)";
                args.add(like(filter));
                args.add(like(filter));
            }
            // StockCode then LinkCode, the pair that identifies an item, gives a total order so
            // pages do not overlap.
            List<StkMaster> l = page(StkMaster.class, "SELECT * ", "FROM STKMASTER" + where, " ORDER BY StockCode, LinkCode",
                    args, page, pageSize, paged);
            // A full download replaces STKMASTER; pages are merged one after another.
            store("STKMASTER", JSONObjectConvert.List2JSON(l), !paged);
            // The count is of this call's rows only, which for a paged call is one page.
            return status("0", l.size() + " Stock Items Downloaded");
        } catch (Exception e) {
            return failed("E-0006", e);
        }
    }

    public StkMaster SearchStkMaster(String appId, String module, String version, String userCode, String stockCode, String linkCode) {
        begin();
        try {
            // Exact match on both codes; the row is not cached.
            return first(StkMaster.class, "SELECT * FROM STKMASTER WHERE StockCode = ? AND LinkCode = ?", nz(stockCode), nz(linkCode));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    public SparseArray<String> GetStockDetails(String appId, String module, String wh, String priceCode, boolean allStores,
                                               TrolleyItem item, String version, String userCode) {
        // Takes the stock and link codes from the trolley line.
        return stockDetails(wh, allStores, item.getStockCode(), item.getLinkCode());
    }

    public SparseArray<String> GetStockDetails(String appId, String module, String wh, String priceCode, boolean allStores,
                                               StkMaster item, String version, String userCode) {
        // Takes the stock and link codes straight from the master record.
        return stockDetails(wh, allStores, item.StockCode, item.LinkCode);
    }

    /** [2] alternative barcodes (STKAltBarcodes rows), [3] on-hand per warehouse (STKBalance rows; own WH unless allStores). */
    private SparseArray<String> stockDetails(String wh, boolean allStores, String stock, String link) {
        begin();
        try {
            // Both arrays go back as JSON text, so an item without barcodes or balances gives
            // "[]".
            JSONArray codes = rows("SELECT * FROM STKALTBARCODES WHERE STOCKCODE = ? AND LINKCODE = ? ORDER BY BARCODE", nz(stock), nz(link));
            // With allStores every warehouse's balance is listed by WH; otherwise only rows for
            // the given warehouse.
            JSONArray bal = allStores
                    ? rows("SELECT * FROM STKBALANCE WHERE STOCKCODE = ? AND LINKCODE = ? ORDER BY WH", nz(stock), nz(link))
                    : rows("SELECT * FROM STKBALANCE WHERE STOCKCODE = ? AND LINKCODE = ? AND WH = ?", nz(stock), nz(link), nz(wh));
            SparseArray<String> s = status("0", "Done");
            s.put(2, codes.toString());
            s.put(3, bal.toString());
            return s;
        } catch (Exception e) {
            return failed("E-0006", e);
        }
    }

    /** Image URLs of the item's pictures (STKIMAGE), served by ServerURL + "IMAGE/...". */
    public List<String> GetStockImages_URL(String appId, String module, String userCode, String stockCode, String linkCode, int size) {
        begin();
        // Built outside the try so a failure returns an empty list rather than null.
        List<String> urls = new ArrayList<>();
        try {
            JSONArray a = rows("SELECT IMAGENO FROM STKIMAGE WHERE STOCKCODE = ? AND LINKCODE = ? ORDER BY IMAGENO", nz(stockCode), nz(linkCode));
            // Same profile choice as send, so the image URLs name the database the queries use.
            ConnectionProfile p = GLOBAL_SESSION.CurrentProfile != null ? GLOBAL_SESSION.CurrentProfile : new ConnectionProfile();
            // The path is IMAGE/<APPID>/<customer>/<co>/<branch>/STK/<stock>/<link>/, each segment
            // encoded so '/' or spaces in a code cannot split it.
            String base = ServerURL + "IMAGE/" + nz(appId).toUpperCase(Locale.ROOT) + "/" + enc(GLOBAL_SESSION.CUSTOMER_ID) + "/"
                    + enc(co()) + "/" + enc(br()) + "/STK/" + enc(stockCode) + "/" + enc(linkCode) + "/";
            // the database login goes as headers (Utils.DisplayImage), not in the URL
            String q = "?h=" + size + "&db_host=" + enc(p.Primary_DB_HOST) + "&db_port=" + enc(p.Primary_DB_PORT) + "&db_name="
                    + enc(p.Primary_DB_NAME);
            // One URL per IMAGENO in ascending order: image 2 gives base + "2" + the query with
            // size as h.
            for (int i = 0; i < a.length(); i++) urls.add(base + a.getJSONObject(i).optInt("IMAGENO") + q);
        } catch (Exception e) {
            fail(e);
        }
        return urls;
    }

    /** Runs the caller's own SQL: {"CODE","MESSAGE","RESULT":[rows]}. */
    public JSONObject GetSQLResult(String appId, String module, String userCode, String version, String sql) {
        begin();
        // Filled in place; on failure RESULT is absent and CODE and MESSAGE describe the error.
        JSONObject o = new JSONObject();
        try {
            // The text is sent as given, with no parameters.
            JSONArray a = rows(sql);
            o.put("CODE", "0");
            o.put("MESSAGE", "");
            o.put("RESULT", a);
        } catch (Exception e) {
            fail(e);
            // put declares JSONException, hence the inner try; if it fires the error object may be
            // left partly filled.
            try {
                o.put("CODE", "E-0006");
                o.put("MESSAGE", ErrorMessage.toString());
            } catch (Exception ignored) {
            }
        }
        return o;
    }

    // ------------------------------------------------------------------------------ debtors, loyalty, credit

    public DEBMaster GetDebtor(String appId, String module, String userCode, String version, String account) {
        begin();
        try {
            // One debtor by Account, cached in DEBMASTER; null when absent or on failure.
            return cached(DEBMaster.class, "DEBMASTER", "SELECT * FROM DEBMASTER WHERE Account = ?", nz(account));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    /** filter: a DEBMaster column name (Account, Name, Contact...) or anything else for all of them; LIKE on query. */
    public List<DEBMaster> SearchDebtors(String appId, String module, String userCode, String version, String filter, String query,
                                        String salesRep, boolean flag, int page, int pageSize, boolean paged) {
        begin();
        try {
            // By default the query is matched against six text columns.
            List<String> cols = new ArrayList<>(Arrays.asList("Account", "Name", "Contact", "Telephone", "CellPhone", "Email"));
            try {
                // A filter naming a public String field of DEBMaster narrows the search to that
                // one column; a field of another type, or no such field (including a blank
                // filter), keeps all six.
                if (DEBMaster.class.getField(nz(filter).trim()).getType() == String.class) cols = Arrays.asList(filter.trim());
            } catch (NoSuchFieldException ignored) {
            }
            List<Object> args = new ArrayList<>();
            StringBuilder w = new StringBuilder();
            for (String c : cols) {
                // One LIKE per column, joined by OR inside parentheses, each with its own copy of
                // the pattern: filter "Name" and query "smi" give "(UPPER(Name) LIKE ?)" bound to
                // "%SMI%".
                w.append(w.length() == 0 ? "" : " OR ").append("UPPER(").append(c).append(") LIKE ?");
                args.add(like(query));
            }
            // Ordered by Account so pages stay stable.
            return page(DEBMaster.class, "SELECT * ", "FROM DEBMASTER WHERE (" + w + ")", " ORDER BY Account", args, page, pageSize, paged);
        } catch (Exception e) {
            fail(e);
            return new ArrayList<>();
        }
    }

    /** Ageing of an existing debtor (zeros when it has no balance row); null for an unknown account. */
    public DEBBalance GetDEBBalance(String appId, String module, String userCode, String account, String period) {
        begin();
        try {
            // Starting from DEBMASTER means an unknown account gives no row, hence null, while a
            // known one without a DEBBALANCE row gets every bucket as 0 through COALESCE.
            return first(DEBBalance.class, "SELECT D.Account, COALESCE(B.DCurr, 0) AS DCurr, COALESCE(B.D030, 0) AS D030,"
                    + " COALESCE(B.D060, 0) AS D060, COALESCE(B.D090, 0) AS D090, COALESCE(B.D120, 0) AS D120,"
                    + " COALESCE(B.D150, 0) AS D150, COALESCE(B.D180, 0) AS D180, COALESCE(B.DOver, 0) AS DOver"
                    + " FROM DEBMASTER D LEFT JOIN DEBBALANCE B ON B.Account = D.Account WHERE D.Account = ?", nz(account));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    /** The latest pre-authorisation of the account for the type, date and status (arguments 1-3 are APPID, MODULE, USERCODE). */
    public DEBPREAUTH GetDEBPreAuth(String appId, String module, String userCode, String account, String txtp, String tranDate, String status) {
        begin();
        try {
            // Several rows can match, and RecID DESC with first returns the newest.
            return first(DEBPREAUTH.class, "SELECT * FROM DEBPREAUTH WHERE ACCOUNT = ? AND TXTP = ? AND TRANDATE = ? AND STATUS = ?"
                    + " ORDER BY RecID DESC", nz(account), nz(txtp), nz(tranDate), nz(status));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    /**
     * Creates (or renews the OTP of) the open pre-authorisation of the account for the type and date; the open-to-buy is
     * the debtor's credit limit less its balance. brParam13 is BR_Param 13 (where the OTP is to be sent).
     */
    public SparseArray<String> sendDEB_OTP(String appId, String module, String userCode, String account, String txtp,
                                           String tranDate, String tillNo, String brParam13) {
        begin();
        try {
            // Six digits with leading zeros, from 000000 to 999999: 4821 becomes "004821".
            String otp = String.format(Locale.ROOT, "%06d", new Random().nextInt(1000000));
            // An open ('O') pre-authorisation for the same account, type and date just gets the
            // new OTP and keeps its amounts.
            int n = exec("UPDATE DEBPREAUTH SET OTP = ? WHERE ACCOUNT = ? AND TXTP = ? AND TRANDATE = ? AND STATUS = 'O'",
                    otp, nz(account), nz(txtp), nz(tranDate));
            // None open, so one is created from the debtor record.
            if (n == 0) {
                DEBMaster d = first(DEBMaster.class, "SELECT * FROM DEBMASTER WHERE Account = ?", nz(account));
                // An unknown account stops before any insert.
                if (d == null) return status("E-0004", "Debtor [" + nz(account) + "] Not Found!!");
                // AUTHNO is "PA" plus the current milliseconds modulo 100000000; open-to-buy is
                // credit limit less balance, e.g. 5000 - 1200 = 3800, with nothing used yet.
                exec("INSERT INTO DEBPREAUTH (CO, BRANCH, TILLNO, ACCOUNT, TXTP, TRANDATE, STATUS, AUTHNO, OTP, OPENTOBUY, TOTALUSED)"
                                + " VALUES (?, ?, ?, ?, ?, ?, 'O', ?, ?, ?, 0)", co(), br(), nz(tillNo), d.Account, nz(txtp), nz(tranDate),
                        "PA" + System.currentTimeMillis() % 100000000L, otp, d.CreditLimit - d.Balance);
            }
            // The destination is added to the message only when brParam13 is not empty.
            return status("0", "OTP Sent" + (nz(brParam13).isEmpty() ? "" : " To " + brParam13));
        } catch (Exception e) {
            return failed("E-0006", e);
        }
    }

    /** Member by card number (or VIP number). */
    public VIPMembers GetVIPMemberCode(String appId, String module, String cardNo, String userCode, String version, String branchCategory) {
        begin();
        try {
            // One value is tried as both card number and VIP number; if each matches a different
            // member, the first row returned wins.
            return first(VIPMembers.class, "SELECT * FROM VIPMEMBERS WHERE VIPCardNo = ? OR VIPNo = ?", nz(cardNo), nz(cardNo));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    /**
     * Refreshes the local promotion tables: combos, variant prices, the debtor's contract suppliers and prices, and the
     * VIP rewards (members only). Working columns come back reset. [0] "0" even when there are none.
     */
    public SparseArray<String> GetAllPromotions(String appId, String module, String version, String userCode, String date,
                                                String sessionAccount, String isVip, String vipNo, String txtp, String account) {
        begin();
        try {
            // An explicit account wins over the session's account.
            String acc = nz(account).isEmpty() ? nz(sessionAccount) : account;
            // Each table is replaced in turn; a failure part-way leaves earlier tables refreshed
            // and later ones unchanged.
            store("PROMO_COMBO_HDR", rows("SELECT * FROM PROMO_COMBO_HDR WHERE CO = ? AND BRANCH = ?", co(), br()), true);
            store("PROMO_COMBO_PRICE", rows("SELECT * FROM PROMO_COMBO_PRICE ORDER BY RecID"), true);
            store("PROMO_VARIANT_PRICE", rows("SELECT * FROM PROMO_VARIANT_PRICE ORDER BY RecID"), true);
            store("PROMO_CONTRACT_SUPPLIER", rows("SELECT * FROM PROMO_CONTRACT_SUPPLIER WHERE ACCOUNT = ?", acc), true);
            // Only the price lines of contracts the account is linked to.
            store("STKCPRDET", rows("SELECT D.* FROM STKCPRDET D JOIN PROMO_CONTRACT_SUPPLIER S ON S.CPRNO = D.CPRNO WHERE S.ACCOUNT = ?", acc), true);
            // Non-members store an empty array, which clears rewards left by a previous member.
            store("POSVIPREWARDDET", "Y".equalsIgnoreCase(isVip) ? rows("SELECT * FROM POSVIPREWARDDET") : new JSONArray(), true);
            return status("0", "Promotions Updated");
        } catch (Exception e) {
            return failed("E-0006", e);
        }
    }

    // ------------------------------------------------------------------------------ numbers and vouchers

    /** Next number of the branch's txtp series ("" on failure). */
    public String GENERATE_NUMBER(String appId, String module, String userCode, String version, String system, String txtp) {
        begin();
        try {
            // The series key is the session company, the session branch and txtp.
            return nextNumber(co(), br(), nz(txtp));
        } catch (Exception e) {
            fail(e);
            return "";
        }
    }

    public POSVoucher GetPOSVoucher(String appId, String module, String userCode, String voucherNo) {
        begin();
        try {
            // not found: an empty voucher, which the caller refuses as not found on the database
            POSVoucher v = first(POSVoucher.class, "SELECT * FROM POSVOUCHER WHERE VOUCHERNO = ?", nz(voucherNo));
            return v == null ? new POSVoucher() : v;
        } catch (Exception e) {
            fail(e);
            // null only on failure, so callers can tell a lookup error (null) from a missing
            // voucher (an empty object).
            return null;
        }
    }

    // ------------------------------------------------------------------------------ documents

    public DOCHeader SearchInvoice(String appId, String module, String userCode, String version, String[] txtps, String docNo) {
        begin();
        try {
            // CO, BRANCH and DOCNO arguments come first because in appends the TXTP values after
            // them, matching the placeholder order.
            List<Object> args = new ArrayList<>(Arrays.asList(co(), br(), nz(docNo).trim()));
            return first(DOCHeader.class, "SELECT * FROM DOCHEADER WHERE CO = ? AND BRANCH = ? AND DOCNO = ? AND "
                    + in("TXTP", txtps, args, false), args.toArray());
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    /** Documents of the types whose STATUS is not in statuses (e.g. {"9"} = not closed), matching query. */
    public List<DOCHeader> SearchInvoices(String appId, String module, String userCode, String version, String[] txtps, String query,
                                          String[] statuses, String extra, int page, int pageSize, boolean paged) {
        // STATUS NOT IN statuses, with no cash-up filter.
        return docs("DOCHEADER", txtps, query, statuses, true, null, page, pageSize, paged);
    }

    public List<DOCHeader> SearchOrders(String appId, String module, String userCode, String version, String[] txtps, String query,
                                        String[] statuses, String extra, int page, int pageSize, boolean paged) {
        // Same query as SearchInvoices; only the document types passed in set orders apart from
        // invoices.
        return docs("DOCHEADER", txtps, query, statuses, true, null, page, pageSize, paged);
    }

    /** Parked documents (open ones; statuses excluded as in SearchInvoices). */
    public List<DOCHeader> SearchParkSales(String appId, String module, String userCode, String version, String[] txtps, String query,
                                           String[] statuses, int page, int pageSize, boolean paged) {
        // An empty array becomes {"9"}, so parked lists leave out status 9 unless the caller names
        // other exclusions.
        return docs("PARKHEADER", txtps, query, statuses.length == 0 ? new String[]{"9"} : statuses, true, null, page, pageSize, paged);
    }

    /** Documents of the cash-up whose STATUS is one of statuses. */
    public List<DOCHeader> SearchInvoicesByCashup(String appId, String module, String userCode, String cashupNo, String[] txtps,
                                                  String query, String[] statuses, int page, int pageSize, boolean paged) {
        // Here the statuses are included rather than excluded, and only the given cash-up's
        // documents are listed.
        return docs("DOCHEADER", txtps, query, statuses, false, cashupNo, page, pageSize, paged);
    }

    public List<DOCHeader> SearchParkSalesByCashup(String appId, String module, String userCode, String cashupNo, String[] txtps,
                                                   String query, String[] statuses, int page, int pageSize, boolean paged) {
        // Parked documents of one cash-up, statuses included as in SearchInvoicesByCashup.
        return docs("PARKHEADER", txtps, query, statuses, false, cashupNo, page, pageSize, paged);
    }

    private List<DOCHeader> docs(String table, String[] txtps, String query, String[] statuses, boolean exclude, String cashup,
                                 int page, int pageSize, boolean paged) {
        begin();
        try {
            // CO and BRANCH first; in then appends the types and statuses in the order their
            // placeholders are written.
            List<Object> args = new ArrayList<>(Arrays.asList(co(), br()));
            StringBuilder from = new StringBuilder("FROM " + table + " WHERE CO = ? AND BRANCH = ? AND ")
                    .append(in("TXTP", txtps, args, false)).append(" AND ").append(in("STATUS", statuses, args, exclude));
            // null means no cash-up filter; otherwise the number is converted with
            // Utils.String2Int before binding.
            if (cashup != null) {
                from.append(" AND CASHUPNUMBER = ?");
                args.add(Utils.String2Int(cashup));
            }
            if (!nz(query).trim().isEmpty()) {
                from.append(" AND (UPPER(DOCNO) LIKE ? OR UPPER(ACCOUNT) LIKE ? OR UPPER(NAME) LIKE ? OR UPPER(REFERENCE) LIKE ?)");
                // Four LIKE placeholders, so four copies of the pattern.
                for (int i = 0; i < 4; i++) args.add(like(query));
            }
            // DOC_ORDER lists newest first and keeps pages stable.
            return page(DOCHeader.class, "SELECT * ", from.toString(), DOC_ORDER, args, page, pageSize, paged);
        } catch (Exception e) {
            fail(e);
            return new ArrayList<>();
        }
    }

    public List<DEBRecureHdr> SearchRecureInvoice(String appId, String module, String userCode, String version, String query,
                                                  String[] statuses, int page, int pageSize, boolean paged) {
        begin();
        try {
            List<Object> args = new ArrayList<>();
            // Three copies of the pattern for the three LIKE tests; there is no company or branch
            // filter here.
            for (int i = 0; i < 3; i++) args.add(like(query));
            // Ordered by DocNo so pages stay stable.
            return page(DEBRecureHdr.class, "SELECT * ", "FROM DEBRECUREHDR WHERE UPPER(DocNo) LIKE ? OR UPPER(Account) LIKE ?"
                    + " OR UPPER(Name) LIKE ?", " ORDER BY DocNo", args, page, pageSize, paged);
        } catch (Exception e) {
            fail(e);
            return new ArrayList<>();
        }
    }

    /** Header by type and number; falls back to the number alone (returns import invoices as "POSCSR"). */
    public DOCHeader GetDocHeader(String appId, String module, String userCode, String version, String txtp, String docNo) {
        begin();
        try {
            // First an exact match on type and number.
            DOCHeader h = first(DOCHeader.class, "SELECT * FROM DOCHEADER WHERE CO = ? AND BRANCH = ? AND TXTP = ? AND DOCNO = ?",
                    co(), br(), nz(txtp), nz(docNo));
            // The fallback ignores the type and, through DOC_ORDER, takes the newest document with
            // that number, so a number shared by several types gives the latest.
            return h != null ? h : first(DOCHeader.class, "SELECT * FROM DOCHEADER WHERE CO = ? AND BRANCH = ? AND DOCNO = ?"
                    + DOC_ORDER, co(), br(), nz(docNo));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    /** Lines by type and number; then by number alone; then the parked document's lines. */
    public List<DOCDetails> GetDocumentDetails(String appId, String module, String userCode, String version, String txtp, String docNo) {
        begin();
        try {
            // Shared by the first and third queries, which bind the same four arguments.
            String where = " WHERE CO = ? AND BRANCH = ? AND TXTP = ? AND DOCNO = ? ORDER BY LINENO";
            List<DOCDetails> l = all(DOCDetails.class, "SELECT * FROM DOCDETAILS" + where, co(), br(), nz(txtp), nz(docNo));
            // Second try: lines filed under the highest TXTP found for that number, so lines of
            // two types are never mixed.
            if (l.isEmpty()) l = all(DOCDetails.class, "SELECT * FROM DOCDETAILS WHERE CO = ? AND BRANCH = ? AND DOCNO = ?"
                    + " AND TXTP = (SELECT MAX(TXTP) FROM DOCDETAILS WHERE CO = ? AND BRANCH = ? AND DOCNO = ?) ORDER BY LINENO",
                    co(), br(), nz(docNo), co(), br(), nz(docNo));
            // Third try: the parked copy under the original type and number.
            if (l.isEmpty()) l = all(DOCDetails.class, "SELECT * FROM PARKDETAILS" + where, co(), br(), nz(txtp), nz(docNo));
            // Empty when none of the three tries finds lines.
            return l;
        } catch (Exception e) {
            fail(e);
            return new ArrayList<>();
        }
    }

    /** The document's line of the stock or link code (null when the document has none). */
    public DOCDetails GetDocumentDetail(String appId, String module, String userCode, String version, String docNo, String txtp, String code) {
        begin();
        try {
            // The code may be either a stock code or a link code.
            String sql = "SELECT * FROM DOCDETAILS WHERE CO = ? AND BRANCH = ? AND DOCNO = ? AND (STOCKCODE = ? OR LINKCODE = ?)";
            // With the given type first; the lowest LINENO wins.
            DOCDetails d = first(DOCDetails.class, sql + " AND TXTP = ? ORDER BY LINENO", co(), br(), nz(docNo), nz(code), nz(code), nz(txtp));
            // Then under any type.
            return d != null ? d : first(DOCDetails.class, sql + " ORDER BY LINENO", co(), br(), nz(docNo), nz(code), nz(code));
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    public List<DOCDetails> GetParkSaleDetails(String appId, String module, String userCode, String version, String txtp, String docNo) {
        begin();
        try {
            // Parked lines by exact type and number, in line order.
            return all(DOCDetails.class, "SELECT * FROM PARKDETAILS WHERE CO = ? AND BRANCH = ? AND TXTP = ? AND DOCNO = ? ORDER BY LINENO",
                    co(), br(), nz(txtp), nz(docNo));
        } catch (Exception e) {
            fail(e);
            return new ArrayList<>();
        }
    }

    public List<DEBRecureDetl> GetRecureLines(String appId, String module, String userCode, String version, String docNo) {
        begin();
        try {
            // Keyed by DocNo alone, with no company or branch filter.
            return all(DEBRecureDetl.class, "SELECT * FROM DEBRECUREDETL WHERE DocNo = ? ORDER BY StockCode, LinkCode", nz(docNo));
        } catch (Exception e) {
            fail(e);
            return new ArrayList<>();
        }
    }

    /**
     * Parks a sale: numbers it from the branch's POSPRK series when DOCNO is empty, stores header (PARKHEADER), lines
     * (PARKDETAILS), payments and serials on the server. [2] the parked header as JSON, [3] its lines as a JSON array.
     */
    public SparseArray<String> ParkDocument(String appId, String module, DOCHeader doc, List<TrolleyItem> items, List<TempPayments> payments,
                                            List<TempSerials> serials, String version, String userCode) {
        begin();
        try {
            // A new park takes its number from the POSPRK series of the document's own company and
            // branch; an existing number is kept, so parking again overwrites.
            if (nz(doc.DOCNO).isEmpty()) doc.DOCNO = nextNumber(doc.CO, doc.BRANCH, "POSPRK");
            // Still empty after nextNumber means the branch has no POSPRK series; nothing has been
            // written yet.
            if (doc.DOCNO.isEmpty()) return status("E-0005", "No POSPRK Number Series For Branch " + doc.BRANCH);
            // Audit fields are filled before the lines copy key fields from the header.
            stamp(doc, version, userCode);
            List<DOCDetails> lines = lines(doc, items);
            // The header's line count matches the lines written below.
            doc.DETAILLINES = lines.size();
            // One key for both deletes; lines are removed before their header.
            Object[] key = {doc.CO, doc.BRANCH, doc.TXTP, doc.DOCNO};
            // Deleting first makes a repeat park replace the earlier header and lines instead of
            // adding duplicates.
            exec("DELETE FROM PARKDETAILS WHERE CO = ? AND BRANCH = ? AND TXTP = ? AND DOCNO = ?", key);
            exec("DELETE FROM PARKHEADER WHERE CO = ? AND BRANCH = ? AND TXTP = ? AND DOCNO = ?", key);
            // Every DOCHeader field is written, DETAILLINES and the stamped fields included.
            insert("PARKHEADER", doc, null);
            for (DOCDetails d : lines) insert("PARKDETAILS", d, null);
            // Each payment takes the document number; RecID is skipped so the server assigns it.
            for (TempPayments p : payments == null ? new ArrayList<TempPayments>() : payments) {
                p.DOCNO = doc.DOCNO;
                insert("TEMPPAYMENTS", p, "RecID");
            }
            for (TempSerials t : serials == null ? new ArrayList<TempSerials>() : serials) {
                // Each serial takes the document number.
                t.DOCNO = doc.DOCNO;
                insert("TEMPSERIALS", t, null);
            }
            // The <b> tags around the number are part of the message text.
            SparseArray<String> s = status("0", "Document Parked : <b>" + doc.DOCNO + "</b>");
            // The returned JSON shows the header and lines as written, with the assigned DOCNO and
            // line numbers.
            s.put(2, JSONObjectConvert.Object2JSON(doc).toString());
            s.put(3, JSONObjectConvert.List2JSON(lines).toString());
            return s;
        } catch (Exception e) {
            // Statements already run are not undone here; a retry relies on the deletes above to
            // replace the header and lines.
            return failed("E-0006", e);
        }
    }

    // ------------------------------------------------------------------------------ shared with SaleService

    /** Fills the audit fields the caller left empty. */
    static void stamp(DOCHeader doc, String version, String userCode) {
        // One instant for both date and time, so they agree.
        Date now = new Date();
        if (nz(doc.TRANDATE).isEmpty()) doc.TRANDATE = Utils.dateFormat.format(now);
        if (nz(doc.TRANTIME).isEmpty()) doc.TRANTIME = Utils.timeFormat.format(now);
        if (nz(doc.DTOUSER).isEmpty()) doc.DTOUSER = nz(userCode);
        // DTO date and time default to the transaction's own, which may be caller-supplied values
        // rather than now.
        if (nz(doc.DTODATE).isEmpty()) doc.DTODATE = doc.TRANDATE;
        if (nz(doc.DTOTIME).isEmpty()) doc.DTOTIME = doc.TRANTIME;
        if (nz(doc.VERSION).isEmpty()) doc.VERSION = nz(version);
    }

    /** Trolley lines as document lines (DOCDetails fields filled from the same-named TrolleyItem getters), numbered from 1. */
    static List<DOCDetails> lines(DOCHeader doc, List<TrolleyItem> items) throws Exception {
        List<DOCDetails> out = new ArrayList<>();
        // No items gives no lines.
        if (items == null) return out;
        for (TrolleyItem t : items) {
            // Getter values first become a JSON object keyed by property name, then map onto
            // DOCDetails fields of the same name.
            DOCDetails d = JSONObjectConvert.JSON2Object(getters(t), DOCDetails.class);
            // Key fields are taken from the header, whatever the trolley item held.
            d.CO = doc.CO;
            d.BRANCH = doc.BRANCH;
            d.TXTP = doc.TXTP;
            d.DOCNO = doc.DOCNO;
            // Numbered 1, 2, 3... in list order.
            d.LINENO = out.size() + 1;
            out.add(d);
        }
        return out;
    }

    /** The bean's getX() values and public fields as a JSON object keyed by property name. */
    private static JSONObject getters(Object bean) throws Exception {
        JSONObject o = new JSONObject();
        for (java.lang.reflect.Method m : bean.getClass().getMethods()) {
            // Public zero-argument getters named get plus a name, leaving out Object's getClass:
            // getStockCode() becomes key "StockCode".
            if (m.getParameterCount() == 0 && m.getName().startsWith("get") && m.getName().length() > 3 && m.getDeclaringClass() != Object.class) {
                Object v = m.invoke(bean);
                // Floats are widened through their decimal string, as in send.
                if (v instanceof Float) v = Double.valueOf(v.toString());
                // null values are left out, so the key is absent rather than null.
                if (v != null) o.put(m.getName().substring(3), v);
            }
        }
        // Public instance fields come after the getters, and put replaces a getter key of the same
        // name.
        for (java.lang.reflect.Field f : bean.getClass().getFields())
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.get(bean) != null) o.put(f.getName(), f.get(bean));
        return o;
    }

    /** INSERT of every field of the model (skip = an identity column left to the server). */
    void insert(String table, Object model, String skip) throws Exception {
        JSONObject o = JSONObjectConvert.Object2JSON(model);
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        // Column order follows the JSON key order, and each key adds one column name and one
        // placeholder, so the two lists stay aligned.
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            // skip may be null, which matches no key.
            if (k.equals(skip)) continue;
            cols.append(cols.length() == 0 ? "" : ", ").append(k);
            marks.append(marks.length() == 0 ? "?" : ", ?");
            // JSON nulls are written as "" rather than SQL NULL.
            args.add(o.isNull(k) ? "" : o.get(k));
        }
        // Column names come from the model's field names, so they must match the table's columns.
        exec("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", args.toArray());
    }
}
