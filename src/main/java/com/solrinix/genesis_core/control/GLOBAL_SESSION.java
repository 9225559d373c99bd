/*
 * Holds app-wide state in static fields that every screen reads. ini rebuilds the store handle,
 * the active profile, the server client, the registration values and the printer and slip settings
 * from local storage, and screens call it at start or after saving. After a login,
 * LoadLocalParameters and LoadSuperParameters fill the maps that CheckUserAccess and
 * CheckUserAccess_Super read, and SignOut empties the user maps again. LoadStockPrice rebuilds
 * PRICEGRID for one item.
 */
package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.PROMO_CONTRACT_SUPPLIER;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.STKCprDet;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TrolleyItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/** Process-wide session: local store, server client, settings and the parameter maps of the signed user. */
public class GLOBAL_SESSION {

    public static LocalDB myDB;
    /**
     * Starts with an empty address; ini replaces it, and mzansi with it, once the active profile's
     * ServerURL differs.
     */
    public static ServerConnection connection = new ServerConnection("");
    public static SaleService mzansi = new SaleService(connection);
    public static ConnectionProfile CurrentProfile = new ConnectionProfile();

    public static SparseArray<String> SETTINGS = new SparseArray<>();
    public static String CUSTOMER_ID = "", ACCOUNT_COMPANY = "", ACCOUNT_BRANCH = "", APP_VERSION = "";
    public static DateFormat dateFormat = Utils.dateFormat;
    /**
     * Volatile and only ever replaced by a whole new list, so a reader on another thread sees
     * either the old grid or the complete new one.
     */
    public static volatile List<PriceGrid> PRICEGRID = new ArrayList<>();
    public static boolean WIZZIT_ACTIVE = false;

    public static String CARD_TERMINAL_ID = "";
    public static boolean CARD_TERMINAL_LIVE = false, ASK_TO_CUT_SLIP = false;
    public static String SLIP_LINE_CHAR = "";
    public static int SLIP_LINE_CHAR_TOTALS;
    public static String PRINTER_DEVICE = "", PRINTER_IP = "", PRINTER_PORT = "", PRINTER_MACID = "";
    public static String PRINTER_PRODUCTID = "", PRINTER_VENDORID = "";
    public static String PRINTER_CPCL_USB_PRODUCTID = "", PRINTER_CPCL_USB_VENDORID = "";
    public static String PRINTER_CPCL_WIFI_ADDRESS = "", PRINTER_CPCL_BT_ADDRESS = "";
    public static String PRINTER_CPCL_PAPER_SIZE = "", PRINTER_CPCL_PAPER_TYPE = "";

    public static SparseArray<String> CO_Param = new SparseArray<>(), BR_Param = new SparseArray<>(),
            SYS_Param = new SparseArray<>(), VIP_Param = new SparseArray<>(),
            USER_Param = new SparseArray<>(), USER_Param_Super = new SparseArray<>(),
            USER_TIL_Param = new SparseArray<>(), USER_TIL_Param_Super = new SparseArray<>(),
            MOD_Access = new SparseArray<>(), MOD_Access_Super = new SparseArray<>(),
            TIL_Access = new SparseArray<>();

    /**
     * The application context is kept so that SignOut and CheckTillSecurity can reach shared
     * preferences without a caller context.
     */
    static Context appContext;
    private static Context dbContext;
    /**
     * The address the current connection was built for; comparing against it avoids recreating the
     * client when ini runs again with the same profile.
     */
    private static String serverURL = "";

    /** Rebuilds the session from local storage only (no network, never throws). */
    public static void ini(Context ctx, String appId) {
        try {
            // A null ctx keeps the previous appContext, so ini can be rerun without a context
            // after a first call.
            if (ctx != null) appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            APP_VERSION = Utils.getMyVersion(appContext);
            // The store is reopened only when there is none yet or the context has changed.
            if (myDB == null || dbContext != appContext) {
                myDB = new LocalDB(appContext);
                dbContext = appContext;
            }

            ConnectionProfile p = myDB.getActiveProfile();
            CurrentProfile = p != null ? p : new ConnectionProfile();
            // For example, two calls with the same active profile keep one ServerConnection, while
            // switching to another address builds a new client and a new SaleService on it.
            if (!CurrentProfile.ServerURL.equals(serverURL)) {
                serverURL = CurrentProfile.ServerURL;
                connection = new ServerConnection(serverURL);
                mzansi = new SaleService(connection);
            }

            // Registration keys 0, 1 and 2 give customer, company and branch; the till at key 3 is
            // not held in the session.
            SparseArray<String> reg = myDB.getRegistration(appId);
            CUSTOMER_ID = Utils.Number_Map_String(reg, 0);
            ACCOUNT_COMPANY = Utils.Number_Map_String(reg, 1);
            ACCOUNT_BRANCH = Utils.Number_Map_String(reg, 2);

            SparseArray<String> s = myDB.getSettings();
            SETTINGS = s != null ? s : new SparseArray<>();
            PRINTER_DEVICE = Utils.Number_Map_String(SETTINGS, 20);
            PRINTER_IP = Utils.Number_Map_String(SETTINGS, 21);
            PRINTER_PORT = Utils.Number_Map_String(SETTINGS, 22);
            PRINTER_MACID = Utils.Number_Map_String(SETTINGS, 23);
            PRINTER_PRODUCTID = Utils.Number_Map_String(SETTINGS, 24);
            PRINTER_VENDORID = Utils.Number_Map_String(SETTINGS, 25);
            String ch = Utils.Number_Map_String(SETTINGS, 26);
            // Defaults apply when nothing is set: "-" for the line character, and 40 for the width
            // when key 27 is missing or not above 0.
            SLIP_LINE_CHAR = ch.isEmpty() ? "-" : ch;
            int tot = Utils.String2Int(Utils.Number_Map_String(SETTINGS, 27));
            SLIP_LINE_CHAR_TOTALS = tot > 0 ? tot : 40;
            ASK_TO_CUT_SLIP = Utils.Number_Map_String(SETTINGS, 28).equalsIgnoreCase("Y");
            PRINTER_CPCL_USB_PRODUCTID = Utils.Number_Map_String(SETTINGS, 30);
            PRINTER_CPCL_USB_VENDORID = Utils.Number_Map_String(SETTINGS, 31);
            PRINTER_CPCL_WIFI_ADDRESS = Utils.Number_Map_String(SETTINGS, 32);
            PRINTER_CPCL_BT_ADDRESS = Utils.Number_Map_String(SETTINGS, 33);
            PRINTER_CPCL_PAPER_SIZE = Utils.Number_Map_String(SETTINGS, 34);
            PRINTER_CPCL_PAPER_TYPE = Utils.Number_Map_String(SETTINGS, 35);
            CARD_TERMINAL_LIVE = Utils.Number_Map_String(SETTINGS, 60).equalsIgnoreCase("Y");
            CARD_TERMINAL_ID = Utils.Number_Map_String(SETTINGS, 61);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static SparseArray<String> params(String type, String user) {
        // A missing store or a null result both give an empty map, so callers always receive a
        // map.
        SparseArray<String> m = myDB == null ? null : myDB.getParams(type, user == null ? "" : user);
        return m != null ? m : new SparseArray<>();
    }

    /** Fills the parameter maps of this user from the local store. Always {0:"0"} unless the store fails. */
    public static SparseArray<String> LoadLocalParameters(Context ctx, String appId, String module, String userCode, String appVersion) {
        SparseArray<String> r = new SparseArray<>();
        try {
            // ini runs only when no store exists yet; the supervisor maps are left untouched here.
            if (myDB == null) ini(ctx, appId);
            CO_Param = params("CO", "");
            BR_Param = params("BR", "");
            SYS_Param = params("SYS", "");
            VIP_Param = params("VIP", "");
            TIL_Access = params("TIL", "");
            // Only the user-specific maps use userCode; CO, BR, SYS, VIP and TIL are shared and
            // read with an empty user.
            USER_Param = params("USER", userCode);
            USER_TIL_Param = params("USER_TIL", userCode);
            MOD_Access = params("MOD", userCode);
            r.put(0, "0");
            r.put(1, "Done");
        } catch (Exception e) {
            e.printStackTrace();
            r.put(0, "E-0006");
            r.put(1, String.valueOf(e.getMessage()));
        }
        return r;
    }

    /** Loads the supervisor's maps (USER_Param_Super, USER_TIL_Param_Super, MOD_Access_Super) once verified. */
    public static void LoadSuperParameters(Context ctx, String appId, String module, String superUserCode) {
        USER_Param_Super = params("USER", superUserCode);
        USER_TIL_Param_Super = params("USER_TIL", superUserCode);
        MOD_Access_Super = params("MOD", superUserCode);
    }

    private static SparseArray<String> access(SparseArray<String> map, int modId, boolean superUser) {
        SparseArray<String> r = new SparseArray<>();
        // Only Y grants access. In the user's own map, S asks for a supervisor, while in the
        // supervisor's map S falls through to no access. Any other value, including a missing
        // entry, gives status 1.
        String v = Utils.Number_Map_String(map, modId).trim();
        if (v.equalsIgnoreCase("Y")) {
            r.put(0, "0");
            r.put(1, "You Have Access");
        } else if (v.equalsIgnoreCase("S") && !superUser) {
            r.put(0, "S");
            r.put(1, "Supervisor Access Required");
        } else {
            r.put(0, "1");
            r.put(1, "No Access To Function [" + modId + "]");
        }
        return r;
    }

    public static SparseArray<String> CheckUserAccess(int modId) {
        return access(MOD_Access, modId, false);
    }

    public static SparseArray<String> CheckUserAccess_Super(String module, int modId) {
        return access(MOD_Access_Super, modId, true);
    }

    /** A till bound to a device (login TILLMAC) may be opened only from that device. */
    public static SparseArray<String> CheckTillSecurity(String deviceMac, POSTillMaster till) {
        SparseArray<String> r = new SparseArray<>();
        String tillMac = "";
        // Without a stored TILLMAC, or before any ini call, every device passes the check.
        if (appContext != null) {
            SharedPreferences sp = appContext.getSharedPreferences(LOCAL_SESSION.prefsName(appContext), Context.MODE_PRIVATE);
            tillMac = sp.getString("TILLMAC", "");
        }
        if (till == null) {
            r.put(0, "1");
            r.put(1, "Till Not Found");
        } else if (tillMac == null || tillMac.isEmpty() || tillMac.equalsIgnoreCase(deviceMac)) {
            r.put(0, "0");
            r.put(1, "Done");
        } else {
            r.put(0, "1");
            r.put(1, "Till <b>" + till.TILLNO + "</b> is not registered to this device [" + deviceMac + "]");
        }
        return r;
    }

    /**
     * Rebuilds PRICEGRID for the item from the local store: the default (stock master) price and the
     * contract prices of the debtor. Also refreshes the item's on-hand from the stock master.
     */
    public static void LoadStockPrice(Context ctx, String appId, String module, String userCode, String appVersion, TrolleyItem item, DEBMaster debtor) {
        List<PriceGrid> grid = new ArrayList<>();
        if (item == null || myDB == null) {
            PRICEGRID = grid;
            return;
        }
        LOCAL_SESSION s = new LOCAL_SESSION(ctx, appId);
        // The starting prices prefer Incl01 and Excl01 when they are non-zero, and a matching
        // stock master row below replaces both.
        float incl = item.getIncl01() != 0 ? item.getIncl01() : item.getIncl();
        float excl = item.getExcl01() != 0 ? item.getExcl01() : item.getExcl();
        for (StkMaster m : myDB.getSTKMasters(item.getStockCode(), s.CO, s.BRANCH)) {
            // Both stock and link code must match; the first matching row wins and also refreshes
            // the item's on-hand.
            if (m.StockCode.equalsIgnoreCase(item.getStockCode()) && m.LinkCode.equalsIgnoreCase(item.getLinkCode())) {
                incl = m.Incl;
                excl = m.Excl;
                item.setOnHand(m.OnHand);
                break;
            }
        }
        PriceGrid def = new PriceGrid();
        def.Prty = "1";
        def.Code = "DEFAULT";
        def.Description = "Default Price";
        def.PriceIncl = incl;
        def.PriceExcl = excl;
        // The default row covers quantities up to 999999 and has priority 1, against 2 for the
        // contract rows.
        def.ToQty = 999999;
        grid.add(def);

        if (debtor != null && !debtor.Account.isEmpty()) {
            List<String> contracts = new ArrayList<>();
            // Collects the contract numbers held by the debtor's account, compared without case;
            // an empty account skips contracts entirely.
            for (PROMO_CONTRACT_SUPPLIER c : myDB.getPROMO_CONTRACT_SUPPLIERS_SEARCH(""))
                if (c.ACCOUNT.equalsIgnoreCase(debtor.Account)) contracts.add(c.CPRNO);
            if (!contracts.isEmpty()) {
                for (STKCprDet d : myDB.getPROMO_CONTRACT_PRICE_SEARCH(item.getStockCode())) {
                    // A contract row is kept only when its contract belongs to the debtor and its
                    // stock and link codes both match the item.
                    if (!contracts.contains(d.CPRNO) || !d.STOCKCODE.equalsIgnoreCase(item.getStockCode())
                            || !d.LINKCODE.equalsIgnoreCase(item.getLinkCode())) continue;
                    PriceGrid g = new PriceGrid();
                    g.Prty = "2";
                    g.Code = "CONT";
                    g.PromoNo = d.CPRNO;
                    g.Description = d.DESCRIPTION1.isEmpty() ? "Contract Price" : d.DESCRIPTION1;
                    g.FromQty = d.FROMQTY;
                    g.ToQty = d.TOQTY;
                    g.PriceIncl = d.PRICEINCL;
                    g.PriceExcl = d.PRICEEXCL;
                    g.Scale_Contract = "N";
                    grid.add(g);
                }
            }
        }
        // Assigned only once the list is complete, in line with the volatile field.
        PRICEGRID = grid;
    }

    /** Clears the login prefs so Utils.isSigned is false afterwards. */
    public static void SignOut(String appId) {
        if (appContext == null) return;
        SharedPreferences.Editor ed = appContext.getSharedPreferences(LOCAL_SESSION.prefsName(appContext), Context.MODE_PRIVATE).edit();
        for (String k : new String[]{"USERCODE", "USERNAME", "USERGROUP", "USERSUPER", "TILLNO", "TILLMAC", "TILLPORTNO",
                "TILLATTACHSCALE", "DEFACCOUNT", "PRICECODE", "DEFSALESREP", "DEFWH", "SALESREP", "ACCOUNT", "CURRENT_DOCNO", "CURRENT_TXTP", "CO", "BRANCH"})
            ed.remove(k);
        // commit writes synchronously, so the prefs are cleared before the caller rebuilds the
        // session or restarts.
        ed.commit();
        USER_Param = new SparseArray<>();
        USER_TIL_Param = new SparseArray<>();
        // With MOD_Access empty, CheckUserAccess gives status 1 for every function until the
        // parameters are loaded again; the supervisor maps are not cleared here.
        MOD_Access = new SparseArray<>();
    }
}
