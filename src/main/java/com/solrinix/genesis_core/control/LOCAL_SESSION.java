/*
 * Snapshots the signed-in user's session fields from the app's private SharedPreferences when
 * constructed. Each string defaults to "" when absent. VATINDICATOR defaults to "I" and
 * ICON_CREATED to false. Later changes to the prefs are not seen until a new instance is built.
 */
package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed user's session, read fresh from the app's prefs file (named by string app_name). */
public class LOCAL_SESSION {
    /**
     * Initial values stay in place when reading the prefs throws partway, because assignment stops
     * at the failing key.
     */
    public String USERCODE = "", USERNAME = "", USERGROUP = "", CO = "", BRANCH = "", TILLNO = "";
    public String DEFSALESREP = "", SALESREP = "", ACCOUNT = "", CURRENT_DOCNO = "", CURRENT_TXTP = "";
    public String ACCOUNT_PRICECODE = "", DEFWH = "", VATINDICATOR = "I";
    public boolean ICON_CREATED = false;

    /**
     * The prefs file name comes from the app_name string resource, so anything writing the session
     * must use the same name.
     */
    static String prefsName(Context ctx) {
        return ctx.getString(com.solrinix.genesis_core.R.string.app_name);
    }

    public LOCAL_SESSION(Context ctx, String appId) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(prefsName(ctx), Context.MODE_PRIVATE);
            USERCODE = get(sp, "USERCODE");
            USERNAME = get(sp, "USERNAME");
            USERGROUP = get(sp, "USERGROUP");
            CO = get(sp, "CO");
            BRANCH = get(sp, "BRANCH");
            TILLNO = get(sp, "TILLNO");
            DEFSALESREP = get(sp, "DEFSALESREP");
            SALESREP = get(sp, "SALESREP");
            ACCOUNT = get(sp, "ACCOUNT");
            CURRENT_DOCNO = get(sp, "CURRENT_DOCNO");
            CURRENT_TXTP = get(sp, "CURRENT_TXTP");
            // This field is read from the prefs key "PRICECODE", not from a key named after the
            // field.
            ACCOUNT_PRICECODE = get(sp, "PRICECODE");
            DEFWH = get(sp, "DEFWH");
            String vat = get(sp, "VATINDICATOR");
            // A missing or empty stored value falls back to "I".
            VATINDICATOR = vat.isEmpty() ? "I" : vat;
            ICON_CREATED = sp.getBoolean("ICON_CREATED", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String get(SharedPreferences sp, String key) {
        String v = sp.getString(key, "");
        // Turns a null from getString into "" so every session string is non-null.
        return v == null ? "" : v;
    }
}
