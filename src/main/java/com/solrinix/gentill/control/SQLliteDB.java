/*
 * Stores trolley lines, their sub-lines and imported documents in SQLite. Model objects are mapped
 * to columns by reflection using the ITEM, SUB and IMP tables. Every public method first takes the
 * static lock L. It then works through w(), which returns the shared helper's writable database.
 * The private helpers and the PROPS and DEFAULTS caches are reached only from methods that hold
 * the lock. On the write path, values() turns a model into ContentValues, and inserts lay these
 * over the per-table defaults(). On the read path, query() builds a new model object for each row
 * of a rawQuery. Most write methods print failures and swallow them, so callers see either an
 * error status or nothing at all.
 */
package com.solrinix.gentill.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.solrinix.genesis_core.model.TrolleyImports;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.TrolleyItemSubs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The trolley store (temp.db through {@link db}): lines in my_trolley, combo sub-lines in
 * my_trolley_sub and imported documents in my_trolley_imports. All instances share one helper and
 * one lock, so close() is a no-op and every call reopens the database when needed.
 */
public class SQLliteDB {

    /**
     * This single lock serves all instances and threads. It guards replacing the helper, the two
     * HashMap caches and every database call, so trolley operations never interleave.
     */
    private static final Object L = new Object();
    /**
     * This field is static, so every SQLliteDB shares one open helper. owner records the
     * application context the helper was built for.
     */
    private static db helper;
    private static Context owner;

    /** my_trolley column -> TrolleyItem property (bean accessor, or public field FreeItem). */
    private static final String[][] ITEM = {
            {db.COLUMN_RECID, "RecID"}, {db.COLUMN_FreeItem, "FreeItem"}, {db.COLUMN_TileItem, "TileItem"},
            {db.COLUMN_EDITABLE, "Editable"}, {db.COLUMN_ScaleItem, "ScaleItem"}, {db.COLUMN_OLD_PRICE, "OldPrice"},
            {db.COLUMN_OLD_EXCL, "OldExcl"}, {db.COLUMN_OLD_INCL, "OldIncl"}, {db.COLUMN_SplitRemQty, "SplitRemQty"},
            {db.COLUMN_PriceChange, "PriceChange"}, {db.COLUMN_CO, "CO"}, {db.COLUMN_BRANCH, "Branch"},
            {db.COLUMN_CHANGEPRICE, "ChangeSelling"}, {db.COLUMN_FreeStockQty, "FreeStockQty"},
            {db.COLUMN_FreePerQty, "FreePerQty"}, {db.COLUMN_RebAvgAmnt, "RebAvgAmnt"},
            {db.COLUMN_FreeStockCode, "FreeStockCode"}, {db.COLUMN_FreeLinkCode, "FreeLinkCode"},
            {db.COLUMN_FreeDescription01, "FreeDescription01"}, {db.COLUMN_PriceIncl, "Incl"},
            {db.COLUMN_PriceExcl, "Excl"}, {db.COLUMN_PRICE, "Price"}, {db.COLUMN_INCL01, "Incl01"},
            {db.COLUMN_EXCL01, "Excl01"}, {db.COLUMN_PRICE01, "Price01"}, {db.COLUMN_VATRATE, "VATRate"},
            {db.COLUMN_VATCODE, "VATCode"}, {db.COLUMN_MAX, "PromoMaxQuantity"}, {db.COLUMN_CostExcl, "CostExcl"},
            {db.COLUMN_CostIncl, "CostIncl"}, {db.COLUMN_DiscountValue, "LineDiscount"},
            {db.COLUMN_Description1, "Description1"}, {db.COLUMN_Description2, "Description2"},
            {db.COLUMN_StockType, "StockType"}, {db.COLUMN_StockCode, "StockCode"}, {db.COLUMN_Barcode, "Barcode"},
            {db.COLUMN_PriceCode, "PriceCode"}, {db.COLUMN_LinkCode, "LinkCode"}, {db.COLUMN_WH, "WH"},
            {db.COLUMN_PromoType, "PromotionType"}, {db.COLUMN_Promo, "Promotion"},
            {db.COLUMN_PromoCode, "PromotionCode"}, {db.COLUMN_PROMONO, "PromotionNo"}, {db.COLUMN_PackUnit, "Units"},
            {db.COLUMN_PIN, "Pin"}, {db.COLUMN_SALESREP, "SalesRep"}, {db.COLUMN_LINEVAT, "LineVAT"},
            {db.COLUMN_LINETOTALEXCL, "LineTotalExcl"}, {db.COLUMN_LINETOTALINCL, "LineTotalIncl"},
            {db.COLUMN_LINETOTALCOSTEXCL, "LineTotalCostExcl"}, {db.COLUMN_LINETOTALCOSTINCL, "LineTotalCostIncl"},
            {db.COLUMN_PROFIT, "Profit"}, {db.COLUMN_AVGCOSTINCL, "AvgCostIncl"}, {db.COLUMN_AVGCOSTEXCL, "AvgCostExcl"},
            {db.COLUMN_LINETOTAL, "LineTotal"}, {db.COLUMN_QTYDECIMAL, "QtyDecimal"},
            {db.COLUMN_COSTDECIMAL, "CostDecimal"}, {db.COLUMN_SELLDECIMAL, "SellDecimal"}, {db.COLUMN_DEBDeal, "DEBDeal"},
            {db.COLUMN_TrueMiscItem, "TrueMiscItem"}, {db.COLUMN_SQMBOX, "SQMBOX"}, {db.COLUMN_TILESIZE, "TILESIZE"},
            {db.COLUMN_TILEGRADE, "TILEGRADE"}, {db.COLUMN_NOOFBOX, "NOOFBOX"}, {db.COLUMN_CASES, "CASES"},
            {db.COLUMN_PALETTES, "PALETTES"}, {db.COLUMN_WEIGHT, "WEIGHT"}, {db.COLUMN_MiscGP, "MiscGP"},
            {db.COLUMN_FreeQuantity, "FreeQuantity"}, {db.COLUMN_SPLITCODE, "SplitCode"},
            {db.COLUMN_LoyaltyPnts, "LoyaltyPnts"}, {db.COLUMN_SplitUnits, "SplitUnits"},
            {db.COLUMN_SplitPriceExcl, "SplitPriceExcl"}, {db.COLUMN_SplitPriceIncl, "SplitPriceIncl"},
            {db.COLUMN_Variant, "Variant"}, {db.COLUMN_OnHand, "OnHand"}, {db.COLUMN_NegativeQty, "NegativeQty"},
            {db.COLUMN_Quantity, "Quantity"}};

    /** my_trolley_sub column -> TrolleyItemSubs field. */
    private static final String[][] SUB = {
            {db.COLUMN_TrolleyID, "Item_RecID"}, {db.COLUMN_SUBTYPE, "SUBTYPE"}, {db.COLUMN_COMBONO, "COMBONO"},
            {db.COLUMN_VATRATE, "VATRATE"}, {db.COLUMN_VATCODE, "VATCODE"}, {db.COLUMN_CostExcl, "COSTEXCL"},
            {db.COLUMN_CostIncl, "COSTINCL"}, {db.COLUMN_Description1, "DESCRIPTION1"},
            {db.COLUMN_Description2, "DESCRIPTION2"}, {db.COLUMN_StockType, "STOCKTYPE"},
            {db.COLUMN_StockCode, "STOCKCODE"}, {db.COLUMN_Barcode, "BARCODE"}, {db.COLUMN_PriceCode, "PRICECODE"},
            {db.COLUMN_LinkCode, "LINKCODE"}, {db.COLUMN_PromoCode, "PROMOCODE"}, {db.COLUMN_PROMONO, "PROMONO"},
            {db.COLUMN_STATUS, "STATUS"}, {db.COLUMN_PackUnit, "UNITS"}, {db.COLUMN_SQMBOX, "SQMBOX"},
            {db.COLUMN_TILESIZE, "TILESIZE"}, {db.COLUMN_TILEGRADE, "TILEGRADE"}, {db.COLUMN_NOOFBOX, "NOOFBOX"},
            {db.COLUMN_CASES, "CASES"}, {db.COLUMN_PALETTES, "PALETTES"}, {db.COLUMN_WEIGHT, "WEIGHT"},
            {db.COLUMN_PriceIncl, "INCL"}, {db.COLUMN_PriceExcl, "EXCL"}, {db.COLUMN_SPLITCODE, "SPLITCODE"},
            {db.COLUMN_Variant, "VARIANTCODE"}, {db.COLUMN_Quantity, "QUANTITY"}};

    /** my_trolley_imports column -> TrolleyImports field. */
    private static final String[][] IMP = {
            {db.COLUMN_TXTP, "TxTp"}, {db.COLUMN_DOCTXTP, "DocTxTp"}, {db.COLUMN_DOCNO, "DocNo"},
            {db.COLUMN_ACCOUNT, "Account"}, {db.COLUMN_TILLNO, "TillNo"}};

    /** An open line: editable, not a combo, scale or PIN line. */
    private static final String OPEN = "IFNULL(" + db.COLUMN_EDITABLE + ", '') <> 'N' AND IFNULL(" + db.COLUMN_PromoType
            + ", '') <> 'COMBO'";
    /**
     * This is the merge key. Stock, link, barcode, split code and PIN must all match, and the five
     * '?' are bound in exactly that order by openLineId and getTrolleyItemEditable. Scale lines
     * ('Y') are left out. The PIN is wrapped in IFNULL so that a NULL column matches the "" that
     * args() makes of a null pin.
     */
    private static final String OPEN_ITEM = OPEN + " AND " + db.COLUMN_ScaleItem + " <> 'Y' AND " + db.COLUMN_StockCode
            + " = ? AND " + db.COLUMN_LinkCode + " = ? AND " + db.COLUMN_Barcode + " = ? AND " + db.COLUMN_SPLITCODE
            + " = ? AND IFNULL(" + db.COLUMN_PIN + ", '') = ?";
    private static final String BY_ID = db.COLUMN_RECID + " = ?";
    /**
     * NULL and every value except 'N' count as editable.
     */
    private static final String EDITABLE_Y = "IFNULL(" + db.COLUMN_EDITABLE + ", '') <> 'N'";
    /**
     * This string starts with a space so it can follow a WHERE clause or stand alone. Callers
     * append " ASC", " DESC" or " LIMIT 1" after it.
     */
    private static final String ORDER_ID = " ORDER BY " + db.COLUMN_RECID;

    /**
     * This cache holds one Prop list per model class, built on first use. It means field and
     * method lookup happens once per class, not once per row.
     */
    private static final Map<Class<?>, List<Prop>> PROPS = new HashMap<>();
    /**
     * Defaults are read once per table name from the live schema and never refreshed while the
     * class is loaded.
     */
    private static final Map<String, ContentValues> DEFAULTS = new HashMap<>();

    /** One mapped column: a public field or a get/set pair of the model class. */
    private static final class Prop {
        final String col;
        Field f;
        Method get, set;
        Class<?> type;

        /**
         * A public field is tried first. getField sees only public fields, which is why FreeItem
         * is found this way. Otherwise the public methods are scanned for "get"+name with no
         * parameters and "set"+name with one. The type comes from the field, the getter's return
         * type or the setter's parameter, in that order. If none of these exist, the type defaults
         * to String, read() yields null and write() does nothing. Example: "CASES" on TrolleyItem
         * has no public field, so getCASES/setCASES are used and the type is float.
         */
        Prop(Class<?> c, String col, String name) {
            this.col = col;
            try {
                f = c.getField(name);
                type = f.getType();
            } catch (NoSuchFieldException e) {
                for (Method m : c.getMethods()) {
                    if (m.getName().equals("get" + name) && m.getParameterCount() == 0) get = m;
                    if (m.getName().equals("set" + name) && m.getParameterCount() == 1) set = m;
                }
                type = get != null ? get.getReturnType() : set != null ? set.getParameterTypes()[0] : String.class;
            }
        }

        Object read(Object o) throws Exception {
            // Primitive values come back boxed (Float, Integer) through reflection. The instanceof
            // chain in values() relies on this.
            return f != null ? f.get(o) : get != null ? get.invoke(o) : null;
        }

        void write(Object o, Object v) throws Exception {
            // Field.set and Method.invoke unbox the boxed value that query() built from the
            // property type. A box of the wrong type would throw, and query's catch would stop the
            // read.
            if (f != null) f.set(o, v);
            else if (set != null) set.invoke(o, v);
        }
    }

    public SQLliteDB(Context ctx) {
        // The application context is preferred so the shared helper does not hold on to a
        // short-lived Activity.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        synchronized (L) {
            // Contexts are compared by reference. A different application context closes the old
            // helper, which closes the database for every instance, and builds a new one.
            if (helper == null || owner != app) {
                if (helper != null) helper.close();
                helper = new db(app);
                owner = app;
            }
        }
    }

    /** Harmless: the helper is shared by every instance and reopens on the next call. */
    public void close() {
    }

    // ---------------------------------------------------------------- helpers

    private static SQLiteDatabase w() {
        // SQLiteOpenHelper keeps the opened database and reopens it if it was closed, so fetching
        // it for each statement does not reopen the file each time. This call throws if the
        // database cannot be opened.
        return helper.getWritableDatabase();
    }

    private static String[] args(Object... a) {
        String[] s = new String[a.length];
        // rawQuery and update take text bindings only, so null becomes "" and anything else
        // becomes String.valueOf. For example, args(7, null, "A") gives {"7", "", "A"}. SQLite's
        // numeric affinity lets "7" compare equal to an INTEGER column holding 7.
        for (int i = 0; i < a.length; i++) s[i] = a[i] == null ? "" : String.valueOf(a[i]);
        return s;
    }

    private static List<Prop> props(Class<?> c) {
        List<Prop> l = PROPS.get(c);
        if (l == null) {
            l = new ArrayList<>();
            // Any class other than TrolleyItem or TrolleyItemSubs gets the IMP mapping. A new
            // model class must be added here, or it will be mapped as an import.
            for (String[] m : c == TrolleyItem.class ? ITEM : c == TrolleyItemSubs.class ? SUB : IMP)
                l.add(new Prop(c, m[0], m[1]));
            PROPS.put(c, l);
        }
        return l;
    }

    /** Zero / "" for every NOT NULL column of the table (the schema has no DEFAULTs). */
    private static ContentValues defaults(String table) {
        ContentValues d = DEFAULTS.get(table);
        if (d == null) {
            d = new ContentValues();
            try (Cursor c = w().rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (c.moveToNext()) {
                    if (c.getInt(3) == 0 || c.getInt(5) == 1) continue;
                    // The declared type decides the filler. VARCHAR(20) or TEXT gets "", while
                    // INTEGER, REAL, an untyped column ("") or anything else gets 0.
                    String type = c.getString(2).toUpperCase();
                    if (type.contains("CHAR") || type.contains("TEXT")) d.put(c.getString(1), "");
                    else d.put(c.getString(1), 0);
                }
            }
            DEFAULTS.put(table, d);
        }
        return d;
    }

    private static ContentValues values(Object o) throws Exception {
        ContentValues cv = new ContentValues();
        for (Prop p : props(o.getClass())) {
            // RecID is never written. Inserts therefore let SQLite assign it, and updates cannot
            // move a row to another id.
            if (p.col.equals(db.COLUMN_RECID)) continue;
            Object v = p.read(o);
            // A null value becomes "" for String properties and the text "0" for others. With the
            // models shown, only String fields can be null.
            if (v == null) cv.put(p.col, p.type == String.class ? "" : "0");
            else if (v instanceof Float) cv.put(p.col, (Float) v);
            else if (v instanceof Double) cv.put(p.col, (Double) v);
            else if (v instanceof Integer) cv.put(p.col, (Integer) v);
            else if (v instanceof Long) cv.put(p.col, (Long) v);
            else if (v instanceof Boolean) cv.put(p.col, (Boolean) v ? 1 : 0);
            else cv.put(p.col, String.valueOf(v));
        }
        return cv;
    }

    private static long insert(String table, Object o) throws Exception {
        // The cached defaults are copied so that putAll does not change them. The mapped values
        // override the defaults, which then fill only NOT NULL columns the model does not map.
        // insertOrThrow throws on a constraint failure instead of returning -1.
        ContentValues cv = new ContentValues(defaults(table));
        cv.putAll(values(o));
        return w().insertOrThrow(table, null, cv);
    }

    /** Rows of the table; tail is the SQL after FROM (WHERE / ORDER BY / LIMIT). */
    private static <T> List<T> query(Class<T> cls, String table, String tail, Object... a) {
        List<T> out = new ArrayList<>();
        // tail is appended as raw SQL, and only values go through '?', so tail must be built from
        // constants. SELECT * lets getColumnIndex find whatever columns the table has.
        try (Cursor c = w().rawQuery("SELECT * FROM " + table + " " + tail, args(a))) {
            while (c.moveToNext()) {
                // This needs an accessible no-argument constructor, which all the model classes
                // have implicitly.
                T o = cls.getDeclaredConstructor().newInstance();
                for (Prop p : props(cls)) {
                    int i = c.getColumnIndex(p.col);
                    // A mapped column that is missing from the result is skipped, and the model
                    // keeps its initial value.
                    if (i < 0) continue;
                    Class<?> t = p.type;
                    // The getter is chosen by property type. String reads NULL as "", while
                    // getInt, getLong, getDouble and getFloat read NULL as 0. Any type that is not
                    // String, int, long, double or boolean falls through to getFloat, and float is
                    // such a type.
                    p.write(o, t == String.class ? (c.isNull(i) ? "" : c.getString(i)) : t == int.class ? (Object) c.getInt(i)
                            : t == long.class ? (Object) c.getLong(i) : t == double.class ? (Object) c.getDouble(i)
                            : t == boolean.class ? (Object) (c.getInt(i) != 0) : (Object) c.getFloat(i));
                }
                out.add(o);
            }
        } catch (Exception e) {
            // Any SQL, reflection or constructor failure ends the loop. The rows built so far are
            // returned, so a caller can get a partial list but never an exception.
            e.printStackTrace();
        }
        return out;
    }

    private static List<TrolleyItem> items(String tail, Object... a) {
        return query(TrolleyItem.class, db.TABLE_Trolley, tail, a);
    }

    private static float sum(String where, Object... a) {
        try (Cursor c = w().rawQuery("SELECT SUM(" + db.COLUMN_Quantity + ") FROM " + db.TABLE_Trolley + " WHERE " + where, args(a))) {
            // SUM over no rows is NULL, which becomes 0. No exception is caught here, so SQL
            // errors propagate to the caller.
            return c.moveToFirst() && !c.isNull(0) ? c.getFloat(0) : 0f;
        }
    }

    /** RecID of the open line a new item merges into, or 0 (scale, PIN and combo items never merge). */
    private static int openLineId(TrolleyItem item) {
        // These checks ignore case. A pin such as "1234", a ScaleItem of "y" or a PromotionType of
        // "combo" returns 0, which means "insert a new line".
        if ("Y".equalsIgnoreCase(item.getScaleItem()) || !(item.getPin() == null || item.getPin().isEmpty())
                || "COMBO".equalsIgnoreCase(item.getPromotionType())) return 0;
        // Arguments are bound in the order of OPEN_ITEM's placeholders. With ORDER BY RecID and
        // LIMIT 1, the oldest line is picked when several open lines match.
        List<TrolleyItem> l = items("WHERE " + OPEN_ITEM + ORDER_ID + " LIMIT 1", item.getStockCode(), item.getLinkCode(),
                item.getBarcode(), item.getSplitCode(), item.getPin());
        return l.isEmpty() ? 0 : l.get(0).getRecID();
    }

    private static void updateById(TrolleyItem item) throws Exception {
        // Every mapped column except RecID is overwritten. If no row has that RecID, nothing
        // changes and nothing is reported.
        w().update(db.TABLE_Trolley, values(item), BY_ID, args(item.getRecID()));
    }

    private static SparseArray<String> status(String code, String msg) {
        SparseArray<String> s = new SparseArray<>();
        s.put(0, code);
        // Key 0 is the code ("0" for success, "E-0001" on failure). Key 1 is the RecID or the
        // exception message, and a message-less exception gives "".
        s.put(1, msg == null ? "" : msg);
        return s;
    }

    // ---------------------------------------------------------------- clear

    public void clearTrolley() {
        synchronized (L) {
            // This deletes lines only. Sub-lines and imports are in separate tables and are
            // cleared by their own methods.
            w().delete(db.TABLE_Trolley, null, null);
        }
    }

    public void clearTrolleySub() {
        synchronized (L) {
            w().delete(db.TABLE_Trolley_Sub, null, null);
        }
    }

    public void clearTrolleyImports() {
        synchronized (L) {
            w().delete(db.TABLE_TrolleyImports, null, null);
        }
    }

    // ---------------------------------------------------------------- trolley lines: read

    /** All lines by RecID ("DESC" or ascending); withQtyOnly leaves out lines whose quantity is 0. */
    public List<TrolleyItem> getTrolleyItems(String order, boolean withQtyOnly) {
        synchronized (L) {
            // For example, order "desc" with withQtyOnly gives "WHERE Quantity <> 0 ORDER BY RecID
            // DESC", with the column names taken from db. A null or any other order sorts
            // ascending.
            return items((withQtyOnly ? "WHERE " + db.COLUMN_Quantity + " <> 0" : "") + ORDER_ID
                    + ("DESC".equalsIgnoreCase(order) ? " DESC" : " ASC"));
        }
    }

    /** The open line of an item (null when none); splitCode and pin 0 / "" select plain lines. */
    public TrolleyItem getTrolleyItemEditable(String stock, String link, String barcode, int splitCode, String pin) {
        synchronized (L) {
            // This runs the same lookup as openLineId, but without its scale, PIN or combo
            // short-cut. splitCode 0 and pin "" match lines stored with split code 0 and an empty
            // or NULL PIN.
            List<TrolleyItem> l = items("WHERE " + OPEN_ITEM + ORDER_ID + " LIMIT 1", stock, link, barcode, splitCode, pin);
            return l.isEmpty() ? null : l.get(0);
        }
    }

    public TrolleyItem getTrolleyItem_ID(int recId) {
        synchronized (L) {
            // Returns null when no row has that id.
            List<TrolleyItem> l = items("WHERE " + BY_ID, recId);
            return l.isEmpty() ? null : l.get(0);
        }
    }

    /** Open (editable, non-combo) lines, oldest first. */
    public List<TrolleyItem> getNormalItems() {
        synchronized (L) {
            // OPEN tests only the editable flag and the combo type, so scale and PIN lines are
            // included here, unlike in the merge lookup.
            return items("WHERE " + OPEN + ORDER_ID);
        }
    }

    public List<TrolleyItem> getNormalItems(String stock, String link) {
        synchronized (L) {
            // Null stock or link codes are bound as "" and so match lines that hold empty strings.
            return items("WHERE " + OPEN + " AND " + db.COLUMN_StockCode + " = ? AND " + db.COLUMN_LinkCode + " = ?" + ORDER_ID, stock, link);
        }
    }

    public List<TrolleyItem> getVariantTrolleyItems(String variant) {
        synchronized (L) {
            // Only null returns empty early. "" is queried and matches lines with an empty
            // variant.
            if (variant == null) return new ArrayList<>();
            return items("WHERE " + db.COLUMN_Variant + " = ?" + ORDER_ID, variant);
        }
    }

    /** Lines of the variant whose editable flag is the given one ("Y" = open lines). */
    public List<TrolleyItem> getVariantTrolleyItems(String variant, String editable) {
        synchronized (L) {
            if (variant == null) return new ArrayList<>();
            // For example, editable "N" gives "Variant = ? AND EDITABLE = ?" bound to {variant,
            // "N"}, with the column names taken from db. A null editable binds "" and matches only
            // empty flags.
            return items("WHERE " + db.COLUMN_Variant + " = ? AND " + editableFilter(editable) + ORDER_ID, variantArgs(variant, editable));
        }
    }

    public int getVariantTrolleyItems_Quantity(String variant, String editable) {
        synchronized (L) {
            if (variant == null) return 0;
            // The float sum is truncated toward zero, so a total of 2.5 becomes 2.
            return (int) sum(db.COLUMN_Variant + " = ? AND " + editableFilter(editable), variantArgs(variant, editable));
        }
    }

    private static String editableFilter(String editable) {
        // editableFilter and variantArgs must change together: the "Y" filter has no placeholder,
        // while the other form adds one, which variantArgs fills.
        return "Y".equalsIgnoreCase(editable) ? EDITABLE_Y : db.COLUMN_EDITABLE + " = ?";
    }

    private static Object[] variantArgs(String variant, String editable) {
        return "Y".equalsIgnoreCase(editable) ? new Object[]{variant} : new Object[]{variant, editable};
    }

    /** Combo lines already applied for the combo (each combo line has quantity 1). */
    public float getComboQuantity(String comboNo) {
        synchronized (L) {
            // The combo type is matched literally, in upper case, in SQL. A null combo number
            // binds as "".
            return sum(db.COLUMN_PromoType + " = 'COMBO' AND " + db.COLUMN_PROMONO + " = ?", comboNo);
        }
    }

    /**
     * Quantity of the item on the other lines: same stock and link code, leaving out the item's own
     * row, or for an unsaved item the open line it will be merged into.
     */
    public float svp_Sum_Item_Quantity(TrolleyItem item) {
        synchronized (L) {
            int self = item.getRecID() > 0 ? item.getRecID() : openLineId(item);
            return sum(db.COLUMN_StockCode + " = ? AND " + db.COLUMN_LinkCode + " = ? AND " + db.COLUMN_RECID + " <> ?",
                    item.getStockCode(), item.getLinkCode(), self);
        }
    }

    /** Quantity of all lines of the item's variant (the item's own line included). */
    public float svp_Sum_Variant_Quantity(TrolleyItem item, String saleMode) {
        synchronized (L) {
            if (item.getVariant() == null || item.getVariant().isEmpty()) return 0f;
            // This counts every line with the variant, whether editable or combo or not.
            return sum(db.COLUMN_Variant + " = ?", item.getVariant());
        }
    }

    // ---------------------------------------------------------------- trolley lines: write

    /** Always inserts (the item's RecID is ignored). Key 0 "0" and key 1 the new RecID, or an error. */
    public SparseArray<String> createTrolleyItem(TrolleyItem item) {
        synchronized (L) {
            try {
                // The row id is returned as text in the status. The caller's RecID is left
                // unchanged.
                return status("0", String.valueOf(insert(db.TABLE_Trolley, item)));
            } catch (Exception e) {
                e.printStackTrace();
                return status("E-0001", e.getMessage());
            }
        }
    }

    /**
     * Writes the item into the open line of the same item (stock, link and barcode), replacing its
     * quantity (callers add the open line's quantity first); inserts when there is no open line or
     * the item is a scale, PIN or combo line. Key 0 "0" and key 1 the line's RecID, or an error.
     */
    public SparseArray<String> updateTrolleyItem(TrolleyItem item, boolean allColumns, boolean merge) {
        synchronized (L) {
            try {
                // The merge decision happens here: a positive id means an existing open line with
                // the same key.
                int id = openLineId(item);
                if (id > 0) {
                    item.setRecID(id);
                    updateById(item);
                } else {
                    id = (int) insert(db.TABLE_Trolley, item);
                    // The long row id is narrowed to int and stored on the caller's item.
                    item.setRecID(id);
                }
                return status("0", String.valueOf(id));
            } catch (Exception e) {
                e.printStackTrace();
                return status("E-0001", e.getMessage());
            }
        }
    }

    /** Updates the row item.getRecID() with every mapped column. */
    public void updateTrolleyItem_ID(TrolleyItem item) {
        synchronized (L) {
            try {
                // A RecID of 0 or an id with no row updates nothing, without any error.
                updateById(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateTrolleyItem_ID(TrolleyItem item, boolean allColumns, boolean merge) {
        // Delegates with the same behaviour. The lock is taken inside.
        updateTrolleyItem_ID(item);
    }

    /** Writes the item as a new line, leaving row ignoreRecId (the line it was cut from) untouched. */
    public void updateTrolleyItem_IgnoreID(TrolleyItem item, int ignoreRecId, boolean allColumns, boolean merge) {
        synchronized (L) {
            try {
                // The new row id is neither returned nor stored on the item, which keeps its old
                // RecID.
                insert(db.TABLE_Trolley, item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Saves an edited trolley line by RecID; an item without RecID goes through updateTrolleyItem. */
    public void updateTrolleyItem_Editable(TrolleyItem item) {
        synchronized (L) {
            // Java monitors are re-entrant, so calling the locked methods while already holding L
            // does not deadlock.
            if (item.getRecID() > 0) updateTrolleyItem_ID(item);
            else updateTrolleyItem(item, true, true);
        }
    }

    /** Deletes the line and its sub-lines; returns the number of lines deleted. */
    public int deleteTrolley(int recId) {
        synchronized (L) {
            SQLiteDatabase d = w();
            // Both deletes share one transaction. If either throws, setTransactionSuccessful is
            // skipped, endTransaction rolls both back and the exception reaches the caller.
            d.beginTransaction();
            try {
                // Sub-lines are removed by their parent id before the parent row itself.
                d.delete(db.TABLE_Trolley_Sub, db.COLUMN_TrolleyID + " = ?", args(recId));
                int n = d.delete(db.TABLE_Trolley, BY_ID, args(recId));
                d.setTransactionSuccessful();
                // This is 0 when no line has that RecID. Any sub-lines with that parent id are
                // still deleted.
                return n;
            } finally {
                d.endTransaction();
            }
        }
    }

    // ---------------------------------------------------------------- sub-lines and imports

    public List<TrolleyItemSubs> getTrolleyItemSubs(int trolleyRecId) {
        synchronized (L) {
            return query(TrolleyItemSubs.class, db.TABLE_Trolley_Sub, "WHERE " + db.COLUMN_TrolleyID + " = ?" + ORDER_ID, trolleyRecId);
        }
    }

    public TrolleyItemSubs getTrolleyItemSub(int trolleyRecId, String variant) {
        synchronized (L) {
            // A null variant binds as "". The oldest matching sub-line by RecID is returned, or
            // null if none match.
            List<TrolleyItemSubs> l = query(TrolleyItemSubs.class, db.TABLE_Trolley_Sub, "WHERE " + db.COLUMN_TrolleyID + " = ? AND "
                    + db.COLUMN_Variant + " = ?" + ORDER_ID + " LIMIT 1", trolleyRecId, variant);
            return l.isEmpty() ? null : l.get(0);
        }
    }

    /** Inserts a sub-line (two claimed lines of one item become two rows). */
    public void updateTrolleyItemSub(TrolleyItemSubs sub) {
        synchronized (L) {
            try {
                // This always inserts, so saving the same sub-line twice leaves two rows. Failures
                // are only printed.
                insert(db.TABLE_Trolley_Sub, sub);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<TrolleyImports> getTrolleyImports() {
        synchronized (L) {
            // There is no WHERE, so the tail is just the ORDER BY clause and every import row is
            // returned.
            return query(TrolleyImports.class, db.TABLE_TrolleyImports, ORDER_ID);
        }
    }

    /** Upsert on (TXTP, DOCTXTP, DOCNO). */
    public void updateTrolleyImport(TrolleyImports imp) {
        synchronized (L) {
            try {
                String key = db.COLUMN_TXTP + " = ? AND " + db.COLUMN_DOCTXTP + " = ? AND " + db.COLUMN_DOCNO + " = ?";
                // The row is updated first, and inserted only when no row matched the key. For
                // example, saving the same TxTp, DocTxTp and DocNo again rewrites Account and
                // TillNo in place instead of adding a row.
                if (w().update(db.TABLE_TrolleyImports, values(imp), key, args(imp.TxTp, imp.DocTxTp, imp.DocNo)) == 0)
                    insert(db.TABLE_TrolleyImports, imp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
