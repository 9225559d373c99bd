/*
 * Keeps the app's local SQLite copy of master data, promotions, connection profiles, settings and
 * in-progress documents and payments. Model tables are created on first open from TABLES: each
 * column is typed from its field's Java type, and the listed key columns become a UNIQUE
 * constraint or an autoincrement primary key. SETTINGS, PARAMS, REGISTRATION and NUMBERS are fixed
 * tables. Reads pass SQL tails through list/one/search, which bind arguments as strings and map
 * each row back to a new object by reflection. Writes go through replace, updateBy or
 * ContentValues built from the same field list. Public methods synchronize on the instance, and
 * the paged stock search leaves PAGE_NUM and TOTAL_PAGES set for the caller.
 */
package com.solrinix.genesis_core.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.solrinix.genesis_core.model.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Local SQLite store behind GLOBAL_SESSION.myDB (file genesis.db). Each model class it holds has a
 * table named after the class upper-cased whose columns are the class's public instance fields;
 * rows and objects are mapped by reflection on those fields.
 */
public class LocalDB {

    /** Set by the paged getSTKMasters: requested page (1-based) and ceil(rows / page size). */
    public int TOTAL_PAGES = 0;
    public int PAGE_NUM = 0;

    /** Model class, unique key columns ("#X" = X is an autoincrement id). */
    private static final Object[][] TABLES = {
            {SysTxTp.class, "TxTp"}, {SysUser.class, "USERCODE"}, {SysUserGroup.class, "GroupCode"},
            {SysCompany.class, "CO"}, {SysBranch.class, "CO,Branch"}, {POSTillMaster.class, "TILLNO"},
            {SysSalesRep.class, "RepCode"}, {SYSWH.class, "WH"}, {SysTender.class, "TENDERTYPE"},
            {DEBMaster.class, "Account"}, {StkMaster.class, "StockCode,LinkCode"},
            {PROMO_COMBO_HDR.class, "CO,BRANCH,COMBONO"},
            {PROMO_COMBO_PRICE.class, "COMBONO,VARIANTCODE,STOCKCODE,LINKCODE"},
            {PROMO_VARIANT_PRICE.class, "VARIANTCODE,VARIANTPROMO,FROMQTY,TOQTY"},
            {PROMO_CONTRACT_SUPPLIER.class, "CPRNO,ACCOUNT"}, {STKCprDet.class, "CPRNO,STOCKCODE,LINKCODE,FROMQTY"},
            {POSVIPRewardDet.class, "RewardCode,STOCKCODE,LINKCODE,FROMQTY"},
            {TempPayments.class, "#RecID"}, {TempSerials.class, "CO,BRANCH,TXTP,DOCNO,STOCKCODE,LINKCODE,SERIALNO"},
            {DOCHeader.class, "CO,BRANCH,TXTP,DOCNO"}, {DOCDetails.class, "CO,BRANCH,TXTP,DOCNO,LINENO"},
            {POSVoucher.class, "CO,VOUCHERNO"}, {SysNumbers.class, "CO,BRANCH,TXTP"},
            {ConnectionProfile.class, "#ID", "PROFILES"}
    };

    /**
     * A class-to-fields cache shared by every LocalDB instance. It is only touched inside the
     * static synchronized fields(), because HashMap is not thread-safe.
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    /**
     * Per instance, maps table name to (upper-cased column name to actual column name). Each
     * table's entry is filled on first use and never refreshed.
     */
    private final Map<String, Map<String, String>> columns = new HashMap<>();
    private final SQLiteOpenHelper helper;

    public LocalDB(Context ctx) {
        // Prefers the application context, so the helper does not hold on to a shorter-lived
        // context passed in.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Schema version 1. onCreate runs only when genesis.db does not exist yet, so changes to
        // TABLES or model fields do not alter tables that were already created.
        helper = new SQLiteOpenHelper(app, "genesis.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Each TABLES entry yields one CREATE TABLE. The table name comes from the
                // optional third element, and t[1] is the key spec.
                for (Object[] t : TABLES) db.execSQL(createSql((Class<?>) t[0], tableOf(t), (String) t[1]));
                db.execSQL("CREATE TABLE IF NOT EXISTS SETTINGS (ID INTEGER PRIMARY KEY, VALUE TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS PARAMS (PARAMTYPE TEXT, PARAMID INTEGER, USERCODE TEXT, PARAMVALUE TEXT, UNIQUE(PARAMTYPE, PARAMID, USERCODE))");
                db.execSQL("CREATE TABLE IF NOT EXISTS REGISTRATION (APPID TEXT PRIMARY KEY, CUSTOMER_ID TEXT, CO TEXT, BRANCH TEXT, TILLNO TEXT)");
                // NUMBERS holds the counters used by GenerateLocalDocNo, keyed by a composed name.
                db.execSQL("CREATE TABLE IF NOT EXISTS NUMBERS (NAME TEXT PRIMARY KEY, VALUE INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    // ---------------------------------------------------------------- generic helpers

    private static String tableOf(Object[] t) {
        // The third element overrides the name: ConnectionProfile is stored in PROFILES, while
        // StkMaster falls back to STKMASTER.
        return t.length > 2 ? (String) t[2] : ((Class<?>) t[0]).getSimpleName().toUpperCase(Locale.ROOT);
    }

    private static String table(Class<?> c) {
        // Classes not listed in TABLES still map to their upper-cased simple name, though no table
        // is created for them.
        for (Object[] t : TABLES) if (t[0] == c) return tableOf(t);
        return c.getSimpleName().toUpperCase(Locale.ROOT);
    }

    /**
     * Only public fields count, inherited public ones included. Private fields are neither stored
     * nor loaded.
     */
    private static synchronized List<Field> fields(Class<?> c) {
        List<Field> l = FIELDS.get(c);
        if (l == null) {
            l = new ArrayList<>();
            for (Field f : c.getFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m)) l.add(f);
            }
            FIELDS.put(c, l);
        }
        return l;
    }

    private static String createSql(Class<?> c, String table, String key) {
        // Example: "CO,Branch" gives k ",CO,Branch,", so fields CO and Branch end up in UNIQUE(CO,
        // Branch). "#ID" instead makes ID an INTEGER PRIMARY KEY AUTOINCREMENT with no UNIQUE
        // clause.
        boolean auto = key.startsWith("#");
        String k = "," + key.replace("#", "") + ",";
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
        StringBuilder uk = new StringBuilder();
        for (Field f : fields(c)) {
            Class<?> t = f.getType();
            // Matching is exact and case-sensitive against field names, so a key spelled
            // differently from its field is silently left out of the constraint.
            boolean isKey = k.contains("," + f.getName() + ",");
            // String maps to TEXT, float and double to REAL, and everything else (int, long,
            // boolean) to INTEGER.
            sb.append(f.getName()).append(auto && isKey ? " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    : t == String.class ? " TEXT, " : (t == float.class || t == double.class) ? " REAL, " : " INTEGER, ");
            if (isKey && !auto) uk.append(uk.length() > 0 ? ", " : "").append(f.getName());
        }
        if (uk.length() > 0) sb.append("UNIQUE(").append(uk).append("), ");
        // Drops the trailing ", " left by the last column or the UNIQUE clause before closing the
        // parenthesis.
        return sb.substring(0, sb.length() - 2) + ")";
    }

    private SQLiteDatabase db() {
        // SQLiteOpenHelper keeps the opened database, so repeated calls reuse one connection. The
        // first call triggers onCreate.
        return helper.getWritableDatabase();
    }

    private static String[] args(Object... a) {
        String[] s = new String[a.length];
        // Every argument is bound as text, and nulls become "", so a null filter matches only
        // empty strings, never SQL NULL.
        for (int i = 0; i < a.length; i++) s[i] = a[i] == null ? "" : String.valueOf(a[i]);
        return s;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Fields with no matching column are left at the constructor's value. A NULL text column is
     * read as "". Booleans are true for any nonzero integer.
     */
    private static <T> T row(Cursor c, Class<T> cls) throws Exception {
        T o = cls.getDeclaredConstructor().newInstance();
        for (Field f : fields(cls)) {
            int i = c.getColumnIndex(f.getName());
            if (i < 0) continue;
            Class<?> t = f.getType();
            if (t == String.class) f.set(o, c.isNull(i) ? "" : c.getString(i));
            else if (t == int.class) f.setInt(o, c.getInt(i));
            else if (t == long.class) f.setLong(o, c.getLong(i));
            else if (t == float.class) f.setFloat(o, c.getFloat(i));
            else if (t == double.class) f.setDouble(o, c.getDouble(i));
            else if (t == boolean.class) f.setBoolean(o, c.getInt(i) != 0);
        }
        return o;
    }

    private static void put(ContentValues cv, String k, Object v) {
        // Floats and doubles both fall through to Number and are stored as doubles. Short and Byte
        // are widened to int. Anything else, JSONObject values included, is stored as its string
        // form.
        if (v == null || v == JSONObject.NULL) cv.putNull(k);
        else if (v instanceof Boolean) cv.put(k, (Boolean) v ? 1 : 0);
        else if (v instanceof Integer || v instanceof Short || v instanceof Byte) cv.put(k, ((Number) v).intValue());
        else if (v instanceof Long) cv.put(k, (Long) v);
        else if (v instanceof Number) cv.put(k, ((Number) v).doubleValue());
        else cv.put(k, String.valueOf(v));
    }

    /**
     * skip names one field to leave out, typically the autoincrement id, so SQLite assigns or
     * keeps it.
     */
    private static ContentValues values(Object o, String skip) {
        ContentValues cv = new ContentValues();
        try {
            for (Field f : fields(o.getClass())) {
                if (f.getName().equals(skip)) continue;
                Object v = f.get(o);
                // A null String field is written as "", so rows written from objects never hold
                // NULL in text columns.
                put(cv, f.getName(), v == null && f.getType() == String.class ? "" : v);
            }
        } catch (IllegalAccessException e) {
            // On an access failure the values collected so far are still returned and written.
            e.printStackTrace();
        }
        return cv;
    }

    /** Rows of cls's table; tail is the SQL after FROM (WHERE / ORDER BY / LIMIT). */
    private <T> List<T> list(Class<T> cls, String tail, Object... a) {
        List<T> out = new ArrayList<>();
        // The table name and tail are concatenated as-is. Only the values in a are bound as
        // parameters.
        try (Cursor c = db().rawQuery("SELECT * FROM " + table(cls) + " " + tail, args(a))) {
            while (c.moveToNext()) out.add(row(c, cls));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    private <T> T one(Class<T> cls, String tail, Object... a) {
        // Relies on tail having no LIMIT of its own.
        List<T> l = list(cls, tail + " LIMIT 1", a);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Example: q "ab" with cols A, B gives "WHERE A LIKE ? OR B LIKE ? ORDER BY …" with both bound
     * to "%ab%". An empty or null q gives "%%", which matches every non-null value.
     */
    private <T> List<T> search(Class<T> cls, String q, String order, String... cols) {
        StringBuilder w = new StringBuilder();
        Object[] a = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            w.append(i == 0 ? "WHERE " : " OR ").append(cols[i]).append(" LIKE ?");
            a[i] = "%" + nz(q) + "%";
        }
        return list(cls, w + " ORDER BY " + order, a);
    }

    private void replace(Object o) {
        // CONFLICT_REPLACE deletes any row clashing on the UNIQUE or primary key and inserts a
        // fresh one. The row therefore gets a new rowid, and columns not in the object's fields
        // lose their old values.
        db().insertWithOnConflict(table(o.getClass()), null, values(o, null), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** UPDATE all columns of the row matching the key columns (REAL keys compared with a tolerance). */
    private int updateBy(Object o, String... keys) {
        // Example: keys VARIANTCODE and a float FROMQTY give "VARIANTCODE = ? AND ABS(FROMQTY - ?)
        // < 0.0001". Every column, keys included, is then set from the object.
        StringBuilder w = new StringBuilder();
        Object[] a = new Object[keys.length];
        try {
            for (int i = 0; i < keys.length; i++) {
                Field f = o.getClass().getField(keys[i]);
                boolean real = f.getType() == float.class || f.getType() == double.class;
                w.append(i == 0 ? "" : " AND ").append(real ? "ABS(" + keys[i] + " - ?) < 0.0001" : keys[i] + " = ?");
                a[i] = f.get(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A key name that is not a public field lands here and nothing is updated.
            return 0;
        }
        // Returns the number of rows changed, so 0 means no row had that key.
        return db().update(table(o.getClass()), values(o, null), w.toString(), args(a));
    }

    private Map<String, String> columnsOf(String table) {
        Map<String, String> m = columns.get(table);
        if (m == null) {
            m = new HashMap<>();
            // Column 1 of table_info is the column name. It is stored under its upper-cased form
            // so JSON keys can match in any case.
            try (Cursor c = db().rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (c.moveToNext()) m.put(c.getString(1).toUpperCase(Locale.ROOT), c.getString(1));
            }
            columns.put(table, m);
        }
        return m;
    }

    // ---------------------------------------------------------------- contract (server client, session)

    /** Insert or replace each JSON row; columns are the row's keys that the table has. */
    public synchronized void saveRows(String table, JSONArray rows) {
        if (rows == null) return;
        Map<String, String> cols = columnsOf(table);
        SQLiteDatabase d = db();
        d.beginTransaction();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                if (r == null) continue;
                ContentValues cv = new ContentValues();
                for (Iterator<String> it = r.keys(); it.hasNext(); ) {
                    String k = it.next();
                    String col = cols.get(k.toUpperCase(Locale.ROOT));
                    if (col != null) put(cv, col, r.opt(k));
                }
                // Rows with no matching keys are skipped. A replace rewrites the entire row, so
                // columns missing from the JSON row end up NULL or defaulted.
                if (cv.size() > 0) d.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    public synchronized void clearTable(String table) {
        db().delete(table, null, null);
    }

    /**
     * Keyed by PARAMID. A NULL PARAMVALUE is returned as "".
     */
    public synchronized SparseArray<String> getParams(String paramType, String userCode) {
        SparseArray<String> out = new SparseArray<>();
        try (Cursor c = db().rawQuery("SELECT PARAMID, PARAMVALUE FROM PARAMS WHERE PARAMTYPE = ? AND USERCODE = ?",
                args(paramType, userCode))) {
            while (c.moveToNext()) out.put(c.getInt(0), c.isNull(1) ? "" : c.getString(1));
        }
        return out;
    }

    public synchronized void updateSetting(int id, String value) {
        db().execSQL("INSERT OR REPLACE INTO SETTINGS (ID, VALUE) VALUES (?, ?)", new Object[]{id, nz(value)});
    }

    public synchronized SparseArray<String> getSettings() {
        SparseArray<String> out = new SparseArray<>();
        try (Cursor c = db().rawQuery("SELECT ID, VALUE FROM SETTINGS", null)) {
            while (c.moveToNext()) out.put(c.getInt(0), c.isNull(1) ? "" : c.getString(1));
        }
        return out;
    }

    public synchronized List<ConnectionProfile> getProfiles() {
        return list(ConnectionProfile.class, "ORDER BY ID");
    }

    public synchronized ConnectionProfile getActiveProfile() {
        // With more than one profile marked active, the lowest ID is returned. With none, the
        // result is null.
        return one(ConnectionProfile.class, "WHERE ACTIVE = 1 ORDER BY ID");
    }

    /** Insert when ID < 1 (ID is then set), else update; an ACTIVE profile makes the others inactive. */
    public synchronized void saveProfile(ConnectionProfile p) {
        SQLiteDatabase d = db();
        // This runs before the insert, so a new profile (ID 0) matches "ID <> 0" and every
        // existing profile is deactivated.
        if (p.ACTIVE) d.execSQL("UPDATE PROFILES SET ACTIVE = 0 WHERE ID <> ?", new Object[]{p.ID});
        // insert returns -1 on failure, which is then stored in ID.
        if (p.ID < 1) p.ID = (int) d.insert("PROFILES", null, values(p, "ID"));
        else d.update("PROFILES", values(p, "ID"), "ID = ?", args(p.ID));
    }

    public synchronized void deleteProfile(int id) {
        db().delete("PROFILES", "ID = ?", args(id));
    }

    /** Keys 0 CUSTOMER_ID, 1 CO, 2 BRANCH, 3 TILLNO; empty when the app is not registered. */
    public synchronized SparseArray<String> getRegistration(String appId) {
        SparseArray<String> out = new SparseArray<>();
        try (Cursor c = db().rawQuery("SELECT CUSTOMER_ID, CO, BRANCH, TILLNO FROM REGISTRATION WHERE APPID = ?", args(appId))) {
            // APPID is the primary key, so there is at most one row. When there is none the array
            // stays empty.
            if (c.moveToFirst()) for (int i = 0; i < 4; i++) out.put(i, c.isNull(i) ? "" : c.getString(i));
        }
        return out;
    }

    public synchronized void saveRegistration(String appId, String customerId, String co, String branch, String tillNo) {
        // Null arguments are stored as "".
        db().execSQL("INSERT OR REPLACE INTO REGISTRATION (APPID, CUSTOMER_ID, CO, BRANCH, TILLNO) VALUES (?, ?, ?, ?, ?)",
                args(appId, customerId, co, branch, tillNo));
    }

    // ---------------------------------------------------------------- master data

    public synchronized SysTxTp getTXTp(String txtp, String system) {
        // Only the TxTp column is matched.
        return one(SysTxTp.class, "WHERE TxTp = ?", txtp);
    }

    /** "" matches every transaction type. */
    public synchronized List<SysTxTp> getTXTPs(String txtp, String system) {
        return nz(txtp).isEmpty() ? list(SysTxTp.class, "ORDER BY TxTp") : list(SysTxTp.class, "WHERE TxTp = ? ORDER BY TxTp", txtp);
    }

    public synchronized SysUser getUser(String userCode) {
        return one(SysUser.class, "WHERE USERCODE = ?", userCode);
    }

    public synchronized void updateUser(SysUser user) {
        if (user != null) replace(user);
    }

    public synchronized SysUserGroup getUserGroup(String groupCode) {
        return one(SysUserGroup.class, "WHERE GroupCode = ?", groupCode);
    }

    public synchronized SysBranch getSysBranch(String co, String branch) {
        return one(SysBranch.class, "WHERE CO = ? AND Branch = ?", co, branch);
    }

    public synchronized SysCompany getSysCompany(String co) {
        return one(SysCompany.class, "WHERE CO = ?", co);
    }

    public synchronized POSTillMaster getPOSTILL(String co, String branch, String tillNo) {
        // Only the TILLNO column is matched.
        return one(POSTillMaster.class, "WHERE TILLNO = ?", tillNo);
    }

    public synchronized DEBMaster getDEBMaster(String co, String branch, String account) {
        return one(DEBMaster.class, "WHERE Account = ?", account);
    }

    public synchronized void updateDEBMaster(DEBMaster debtor) {
        if (debtor != null) replace(debtor);
    }

    public synchronized SysSalesRep getSalesReps(String repCode) {
        return one(SysSalesRep.class, "WHERE RepCode = ?", repCode);
    }

    /** filter "" = all reps; order "DESC" or ascending by RepCode. */
    public synchronized List<SysSalesRep> getSalesReps(String filter, String order) {
        // Any order other than "DESC", null included, sorts ascending.
        String ord = "ORDER BY RepCode " + ("DESC".equalsIgnoreCase(order) ? "DESC" : "ASC");
        return nz(filter).isEmpty() ? list(SysSalesRep.class, ord) : list(SysSalesRep.class, "WHERE RepCode = ? " + ord, filter);
    }

    public synchronized SYSWH getWH(String wh) {
        return one(SYSWH.class, "WHERE WH = ?", wh);
    }

    public synchronized List<SYSWH> getWHs() {
        return list(SYSWH.class, "ORDER BY WH");
    }

    /** Never null: an unknown code gives a tender whose type and description are the code. */
    public synchronized SysTender getSysTender(String tenderType) {
        // The fallback object is not stored.
        SysTender t = one(SysTender.class, "WHERE TENDERTYPE = ?", tenderType);
        if (t == null) {
            t = new SysTender();
            t.TENDERTYPE = nz(tenderType);
            t.TENDERDESC = nz(tenderType);
        }
        return t;
    }

    public synchronized List<SysTender> getSysTenders() {
        return list(SysTender.class, "ORDER BY DisplaySeq");
    }

    // ---------------------------------------------------------------- stock

    /** Exact code/barcode matches win; otherwise a LIKE search on the codes and description. */
    public synchronized List<StkMaster> getSTKMasters(String word, String co, String branch) {
        // An exact hit, such as a scanned barcode, returns just those items. When the word is
        // empty or nothing matches exactly, the broader LIKE search over five columns runs
        // instead.
        String w = nz(word);
        List<StkMaster> l = new ArrayList<>();
        if (!w.isEmpty())
            l = list(StkMaster.class, "WHERE StockCode = ? OR LinkCode = ? OR Barcode = ? OR AltBarcode = ? ORDER BY StockCode, LinkCode", w, w, w, w);
        return l.isEmpty() ? search(StkMaster.class, w, "StockCode, LinkCode", "StockCode", "LinkCode", "Barcode", "AltBarcode", "Description1") : l;
    }

    /** One page (1-based) of the search; "" matches everything. Sets PAGE_NUM and TOTAL_PAGES. */
    public synchronized List<StkMaster> getSTKMasters(String word, String co, String branch, int page, int pageSize) {
        // Example: 23 matches with pageSize 10 give TOTAL_PAGES 3, and page 3 reads OFFSET 20. A
        // page below 1 is read as page 1 but stored as given in PAGE_NUM. pageSize 0 gives
        // TOTAL_PAGES 0 and an empty list.
        String w = "%" + nz(word) + "%";
        String where = "WHERE StockCode LIKE ? OR LinkCode LIKE ? OR Barcode LIKE ? OR AltBarcode LIKE ? OR Description1 LIKE ?";
        int count = 0;
        // The count uses the same WHERE and arguments as the page query, so the page total matches
        // what is paged. The table name is written out and must stay equal to
        // table(StkMaster.class).
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM STKMASTER " + where, args(w, w, w, w, w))) {
            if (c.moveToFirst()) count = c.getInt(0);
        }
        PAGE_NUM = page;
        TOTAL_PAGES = pageSize > 0 ? (count + pageSize - 1) / pageSize : 0;
        return list(StkMaster.class, where + " ORDER BY StockCode, LinkCode LIMIT ? OFFSET ?",
                w, w, w, w, w, pageSize, (Math.max(page, 1) - 1) * pageSize);
    }

    // ---------------------------------------------------------------- temp payments

    public synchronized List<TempPayments> getTempPayment(String co, String branch, String txtp, String docNo) {
        return list(TempPayments.class, "WHERE CO = ? AND BRANCH = ? AND TXTP = ? AND DOCNO = ? ORDER BY LINENO, RecID",
                co, branch, txtp, docNo);
    }

    public synchronized TempPayments getTempPayment(String txtp, String payCode, String docNo, String tillNo, String co, String branch) {
        return one(TempPayments.class, "WHERE TXTP = ? AND PAYCODE = ? AND DOCNO = ? AND TILLNO = ? AND CO = ? AND BRANCH = ? ORDER BY RecID",
                txtp, payCode, docNo, tillNo, co, branch);
    }

    public synchronized List<TempPayments> getTempPayments(String txtp, String payCode, String docNo, String co, String branch) {
        return list(TempPayments.class, "WHERE TXTP = ? AND PAYCODE = ? AND DOCNO = ? AND CO = ? AND BRANCH = ? ORDER BY LINENO, RecID",
                txtp, payCode, docNo, co, branch);
    }

    public synchronized TempPayments getVoucherPayment(String voucherNo, String txtp, String payCode, String docNo, String co) {
        return one(TempPayments.class, "WHERE VOUCHERNO = ? AND TXTP = ? AND PAYCODE = ? AND DOCNO = ? AND CO = ? ORDER BY RecID",
                voucherNo, txtp, payCode, docNo, co);
    }

    /** Inserts when RecID < 1 (RecID is then set), otherwise updates that row. */
    public synchronized boolean updateTempPayment(TempPayments p) {
        if (p.RecID < 1) {
            // RecID is left out so the AUTOINCREMENT column assigns it. A failed insert returns
            // -1, which leaves RecID unchanged and returns false.
            long id = db().insert("TEMPPAYMENTS", null, values(p, "RecID"));
            if (id > 0) p.RecID = (int) id;
            return id > 0;
        }
        // An update that matches no row returns false and leaves the object's RecID as it was.
        return db().update("TEMPPAYMENTS", values(p, "RecID"), "RecID = ?", args(p.RecID)) > 0;
    }

    public synchronized void deleteTempPayment(int recId) {
        db().delete("TEMPPAYMENTS", "RecID = ?", args(recId));
    }

    public synchronized void clearTempPayments(String txtp, String docNo, String co, String branch, String tillNo) {
        // Removes every payment of the document on that till, whatever its PAYCODE.
        db().delete("TEMPPAYMENTS", "TXTP = ? AND DOCNO = ? AND CO = ? AND BRANCH = ? AND TILLNO = ?",
                args(txtp, docNo, co, branch, tillNo));
    }

    public synchronized void clearTempPayments(String payCode, String txtp, String docNo, String co, String branch, String tillNo) {
        db().delete("TEMPPAYMENTS", "PAYCODE = ? AND TXTP = ? AND DOCNO = ? AND CO = ? AND BRANCH = ? AND TILLNO = ?",
                args(payCode, txtp, docNo, co, branch, tillNo));
    }

    // ---------------------------------------------------------------- document numbers

    /** Next number of the (CO, BRANCH, TXTP) series in SYSNUMBERS (Number = next to issue); "" without a series. */
    private String nextNumber(String co, String branch, String txtp) {
        // Reads the series, then writes Number + 1. Example: Number 105 returns "105" and stores
        // 106. Callers are synchronized, so two calls on the same LocalDB cannot get the same
        // number.
        SysNumbers n = one(SysNumbers.class, "WHERE CO = ? AND BRANCH = ? AND TXTP = ?", co, branch, txtp);
        // Without a matching SYSNUMBERS row nothing is written and "" is returned.
        if (n == null) return "";
        db().execSQL("UPDATE SYSNUMBERS SET Number = ? WHERE CO = ? AND BRANCH = ? AND TXTP = ?",
                new Object[]{n.Number + 1, nz(co), nz(branch), nz(txtp)});
        return String.valueOf(n.Number);
    }

    public synchronized String GenerateDocNo(String co, String branch, String txtp, String system) {
        return nextNumber(co, branch, txtp);
    }

    public synchronized String GenerateDocNo(String co, String branch, String txtp, String tillNo, String groupCode, float cash) {
        return nextNumber(co, branch, txtp);
    }

    /** Local working number: a negative temporary (-1, -2, ...) per series, replaced when the document is numbered. */
    public synchronized SysNumbers GenerateLocalDocNo(String system, String txtp, String co, String branch) {
        // Each system/txtp/co/branch combination has its own counter. Nulls become "", so a null
        // part and an empty part share a counter.
        String key = "LOCAL:" + nz(system) + ":" + nz(txtp) + ":" + nz(co) + ":" + nz(branch);
        // The first call stores and returns -1, and each later call one less: -2, -3 and so on.
        long v = -1;
        try (Cursor c = db().rawQuery("SELECT VALUE FROM NUMBERS WHERE NAME = ?", args(key))) {
            if (c.moveToFirst()) v = c.getLong(0) - 1;
        }
        db().execSQL("INSERT OR REPLACE INTO NUMBERS (NAME, VALUE) VALUES (?, ?)", new Object[]{key, v});
        SysNumbers n = new SysNumbers();
        n.CO = nz(co);
        n.BRANCH = nz(branch);
        n.TXTP = nz(txtp);
        // The long counter is cast to int, since Number is an int field.
        n.Number = (int) v;
        return n;
    }

    // ---------------------------------------------------------------- local documents

    public synchronized DOCHeader getDOCHeader_DOCNO(String co, String branch, String docNo, String txtp) {
        return one(DOCHeader.class, "WHERE CO = ? AND BRANCH = ? AND DOCNO = ? AND TXTP = ?", co, branch, docNo, txtp);
    }

    public synchronized void updateDOCHeader(DOCHeader doc) {
        if (doc != null) replace(doc);
    }

    public synchronized List<DOCDetails> getDOCDetails(String co, String branch, String txtp, String docNo) {
        return list(DOCDetails.class, "WHERE CO = ? AND BRANCH = ? AND TXTP = ? AND DOCNO = ? ORDER BY LINENO", co, branch, txtp, docNo);
    }

    public synchronized List<TempSerials> getDOCSerials(String co, String branch, String txtp, String docNo) {
        // Ordering by rowid returns serials in insertion order. A replace gives a row a new rowid
        // and moves it to the end.
        return list(TempSerials.class, "WHERE CO = ? AND BRANCH = ? AND TXTP = ? AND DOCNO = ? ORDER BY rowid", co, branch, txtp, docNo);
    }

    /** Vouchers created by the document (POSVoucher.DOCTXTP / DOCNO). */
    public synchronized List<POSVoucher> getPOSVouchers(String co, String branch, String txtp, String docNo) {
        // Matches on CO and the creating document's DOCTXTP/DOCNO.
        return list(POSVoucher.class, "WHERE CO = ? AND DOCTXTP = ? AND DOCNO = ? ORDER BY rowid", co, txtp, docNo);
    }

    // ---------------------------------------------------------------- promotions

    public synchronized List<PROMO_COMBO_HDR> getPROMO_COMBO_HDR() {
        return list(PROMO_COMBO_HDR.class, "ORDER BY COMBONO");
    }

    public synchronized List<PROMO_COMBO_PRICE> getPROMO_COMBO_PRICE(String comboNo) {
        return list(PROMO_COMBO_PRICE.class, "WHERE COMBONO = ? ORDER BY rowid", comboNo);
    }

    /** The component a line satisfies: by VARIANTCODE when the row has one, else by STOCKCODE + LINKCODE. */
    public synchronized PROMO_COMBO_PRICE getPROMO_COMBO_PRICE(String comboNo, String variant, String stock, String link) {
        // IFNULL makes NULL and "" equivalent. A row with VARIANTCODE "V1" matches only variant
        // "V1", while a row with no variant matches on stock and link code.
        return one(PROMO_COMBO_PRICE.class, "WHERE COMBONO = ? AND ((IFNULL(VARIANTCODE, '') <> '' AND VARIANTCODE = ?)"
                + " OR (IFNULL(VARIANTCODE, '') = '' AND STOCKCODE = ? AND LINKCODE = ?)) ORDER BY rowid", comboNo, variant, stock, link);
    }

    public synchronized PROMO_COMBO_PRICE getPROMO_COMBO_PRICE(String comboNo, String stock, String link) {
        return one(PROMO_COMBO_PRICE.class, "WHERE COMBONO = ? AND STOCKCODE = ? AND LINKCODE = ? ORDER BY rowid", comboNo, stock, link);
    }

    public synchronized PROMO_COMBO_PRICE getPROMO_COMBO_PRICE(String comboNo, String variant) {
        return one(PROMO_COMBO_PRICE.class, "WHERE COMBONO = ? AND VARIANTCODE = ? ORDER BY rowid", comboNo, variant);
    }

    public synchronized void updatePROMO_COMBO_PRICE(PROMO_COMBO_PRICE p) {
        // These four columns identify the row, and each must exist as a public field of
        // PROMO_COMBO_PRICE or nothing is updated.
        if (p != null) updateBy(p, "COMBONO", "VARIANTCODE", "STOCKCODE", "LINKCODE");
    }

    public synchronized List<PROMO_VARIANT_PRICE> getPROMO_VARIANT_PRICE(String variantCode) {
        return list(PROMO_VARIANT_PRICE.class, "WHERE VARIANTCODE = ? ORDER BY FROMQTY, TOQTY", variantCode);
    }

    public synchronized void updatePROMO_VARIANT_PRICE(PROMO_VARIANT_PRICE p) {
        // If FROMQTY or TOQTY are REAL fields, they are compared with the 0.0001 tolerance.
        if (p != null) updateBy(p, "VARIANTCODE", "VARIANTPROMO", "FROMQTY", "TOQTY");
    }

    public synchronized List<POSVIPRewardDet> getVIPRewards(String stock, String link) {
        return list(POSVIPRewardDet.class, "WHERE STOCKCODE = ? AND LINKCODE = ? ORDER BY FROMQTY", stock, link);
    }

    public synchronized List<PROMO_VARIANT_PRICE> getPROMO_VARIANT_PRICE_SEARCH(String q) {
        // Searches variant code and promo code, ordered by variant code then lowest FROMQTY.
        return search(PROMO_VARIANT_PRICE.class, q, "VARIANTCODE, FROMQTY", "VARIANTCODE", "VARIANTPROMO");
    }

    public synchronized List<PROMO_COMBO_PRICE> getPROMO_COMBO_PRICE_SEARCH(String q) {
        return search(PROMO_COMBO_PRICE.class, q, "COMBONO, rowid", "COMBONO", "VARIANTCODE", "STOCKCODE", "LINKCODE", "DESCRIPTION");
    }

    public synchronized List<PROMO_CONTRACT_SUPPLIER> getPROMO_CONTRACT_SUPPLIERS_SEARCH(String q) {
        return search(PROMO_CONTRACT_SUPPLIER.class, q, "CPRNO, ACCOUNT", "CPRNO", "ACCOUNT");
    }

    public synchronized List<POSVIPRewardDet> getVIPRewards_SEARCH(String q) {
        return search(POSVIPRewardDet.class, q, "STOCKCODE, LINKCODE, FROMQTY", "RewardCode", "STOCKCODE", "LINKCODE", "DESCRIPTION1");
    }

    public synchronized List<STKCprDet> getPROMO_CONTRACT_PRICE_SEARCH(String q) {
        return search(STKCprDet.class, q, "CPRNO, STOCKCODE, LINKCODE, FROMQTY", "CPRNO", "STOCKCODE", "LINKCODE", "DESCRIPTION1");
    }
}
