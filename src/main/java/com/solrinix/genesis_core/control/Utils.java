/*
 * Static helpers that many screens call directly: they read loosely typed values out of maps,
 * bundles and JSON, format and parse numbers, text and dates, build message dialogs, look up
 * device state, and copy model records into trolley lines and payment rows. The class keeps two
 * pieces of shared state, the three thread-safe date formats and a lazily built HTTP client. The
 * client is created on first use by http() and reused by every later image load. Every other
 * method works only on its arguments or on the global session, so calls can come in any order.
 */
package com.solrinix.genesis_core.control;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.model.DEBRecureDetl;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.view.BoldDialog;

import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Static helpers shared by the screens: formatting, parsing, dialogs, device look-ups. */
public class Utils {

    /** SimpleDateFormat that may be used from several threads at once. */
    private static class SyncDateFormat extends SimpleDateFormat {
        /**
         * Locale.US keeps the digits ASCII whatever the device locale is. The synchronized
         * overrides are the two methods that DateFormat.format(Date) and parse(String) call, so
         * the shared static instances below can be used from several threads at once.
         */
        SyncDateFormat(String pattern) {
            super(pattern, Locale.US);
        }

        @Override
        public synchronized StringBuffer format(Date d, StringBuffer sb, FieldPosition fp) {
            return super.format(d, sb, fp);
        }

        @Override
        public synchronized Date parse(String s, ParsePosition pp) {
            return super.parse(s, pp);
        }
    }

    /**
     * Shared by every caller, which is why they use SyncDateFormat. APFormat gives a four-digit
     * year followed by a two-digit month, with no separator.
     */
    public static final DateFormat dateFormat = new SyncDateFormat("yyyy/MM/dd");
    public static final DateFormat timeFormat = new SyncDateFormat("HH:mm:ss");
    public static final DateFormat APFormat = new SyncDateFormat("yyyyMM");

    /**
     * Built only inside the synchronized http(), so at most one client is ever created.
     */
    private static OkHttpClient http;

    //region Maps and JSON
    public static String Number_Map_String(SparseArray<String> map, int key) {
        // A null map and a missing key both give "", so callers never need a null check.
        if (map == null) return "";
        String v = map.get(key);
        return v == null ? "" : v;
    }

    public static String Map_String(Map<String, String> map, String key) {
        if (map == null) return "";
        String v = map.get(key);
        return v == null ? "" : v;
    }

    /** Literal key first, then a path split on ':' through nested Maps, Bundles or JSON. */
    public static String Map_String_Any(Map<String, ?> map, String key) {
        // Turning "null" into "" covers a literal key that holds JSONObject.NULL, because
        // String.valueOf of that value is the text "null", and it also covers a stored "null"
        // string.
        Object v = any(map, key);
        String s = v == null ? "" : String.valueOf(v);
        return s.equals("null") ? "" : s;
    }

    public static boolean Map_boolean_Any(Map<String, ?> map, String key) {
        // Anything that is not a Boolean is judged by its text, so "Y", "yes", "1" and "true" all
        // count as true.
        Object v = any(map, key);
        if (v instanceof Boolean) return (Boolean) v;
        return v != null && String2Boolean(String.valueOf(v));
    }

    private static Object any(Map<String, ?> map, String key) {
        if (map == null || key == null) return null;
        // A literal key wins even when its value is null, and then the path is not walked at all.
        if (map.containsKey(key)) return map.get(key);
        Object cur = map;
        // For example, "cust:addr:city" first gets "cust" from the map. If that value is a JSON
        // string it is parsed, then "addr" is read, then "city". A key with no ':' that is not in
        // the map becomes a one-step path and ends with map.get returning null.
        for (String part : key.split(":")) {
            if (cur instanceof Map) cur = ((Map<?, ?>) cur).get(part);
            else if (cur instanceof Bundle) cur = ((Bundle) cur).get(part);
            else if (cur instanceof JSONObject) cur = ((JSONObject) cur).opt(part);
            else if (cur instanceof String) {
                try {
                    // A string is parsed again at every step. Text that is not a JSON object ends
                    // the walk with null rather than throwing.
                    cur = new JSONObject((String) cur).opt(part);
                } catch (Exception e) {
                    return null;
                }
            } else return null;
            // A missing step and an explicit JSON null both stop the walk, so a deeper part of the
            // path is never read from a null.
            if (cur == null || cur == JSONObject.NULL) return null;
        }
        return cur;
    }

    public static String JSON_String(JSONObject o, String key) {
        // The isNull check returns "" for a JSON null before optString is reached.
        if (o == null || key == null || !o.has(key) || o.isNull(key)) return "";
        return o.optString(key, "");
    }

    public static int JSON_Int(JSONObject o, String key) {
        // The value is read as a double and then cast, so 12.9 or "12.9" gives 12. A missing key
        // or text that is not a number gives the fallback 0.
        return o == null ? 0 : (int) o.optDouble(key, 0);
    }

    public static float JSON_Float(JSONObject o, String key) {
        return o == null ? 0 : (float) o.optDouble(key, 0);
    }

    public static JSONObject JSON_JSONObject(JSONObject o, String key) {
        // The result is never null: a missing key or a value that is not an object gives a new
        // empty JSONObject.
        JSONObject r = o == null ? null : o.optJSONObject(key);
        return r == null ? new JSONObject() : r;
    }
    //endregion

    //region Numbers and strings
    public static float sg_RoundTo(float value, int decimals) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return value;
        // Going through Float.toString rounds the decimal the user sees, not the binary value. For
        // example, 2.675f becomes "2.675" and then 2.68 with HALF_UP. A negative decimals argument
        // is used as its absolute value.
        return new BigDecimal(Float.toString(value)).setScale(Math.abs(decimals), RoundingMode.HALF_UP).floatValue();
    }

    public static String formatDecimal(float v) {
        return formatDecimal(v, 2);
    }

    public static String formatDecimal(float v, int decimals) {
        // NaN and infinities print as "0". A negative decimals argument is clamped to 0, and
        // 1.005f gives "1.01".
        if (Float.isNaN(v) || Float.isInfinite(v)) return "0";
        return new BigDecimal(Float.toString(v)).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).toPlainString();
    }

    public static String formatWeight(float v) {
        if (Float.isNaN(v) || Float.isInfinite(v)) return "0";
        // Rounds to three places and then drops trailing zeros: 1.2500 gives "1.25", and 100.000
        // strips to 1E+2, which toPlainString prints as "100". Values below 0.0005 round to zero
        // and print as "0".
        BigDecimal b = new BigDecimal(Float.toString(v)).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
        return b.signum() == 0 ? "0" : b.toPlainString();
    }

    public static float String2Float(String s) {
        try {
            // Null, blank and unparseable text all give 0. Surrounding spaces are trimmed before
            // parsing.
            return s == null || s.trim().isEmpty() ? 0 : Float.parseFloat(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int String2Int(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            // Null and decimal text fall back to String2Float followed by truncation: "12.7" gives
            // 12, "-3.9" gives -3, and null gives 0.
            return (int) String2Float(s);
        }
    }

    public static boolean String2Boolean(String s) {
        if (s == null) return false;
        String t = s.trim();
        // Only these four spellings count as true. Any other text, including "N" and "", is false.
        return t.equalsIgnoreCase("Y") || t.equalsIgnoreCase("YES") || t.equals("1") || t.equalsIgnoreCase("true");
    }

    public static boolean isNumber(String s) {
        try {
            // A null argument throws at trim and returns false. Exponent forms such as "1e5" count
            // as numbers.
            Double.parseDouble(s.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String CharReplicate(String ch, int n) {
        StringBuilder sb = new StringBuilder();
        // A null ch or an n of zero or less gives "".
        for (int i = 0; i < n && ch != null; i++) sb.append(ch);
        return sb.toString();
    }

    /** Right-justifies s in width columns (pad repeated, s kept whole when longer). */
    public static String FullSizeString(String s, String pad, int width) {
        s = s == null ? "" : s;
        // The pad is repeated width minus length times, so a pad of more than one character
        // overshoots the width. For example, "ab" with pad "xy" and width 5 gives three copies and
        // eight characters in all.
        return CharReplicate(pad, width - s.length()) + s;
    }

    /** Left-justifies s in width columns. */
    public static String FullSizeString_END(String s, String pad, int width) {
        s = s == null ? "" : s;
        return s + CharReplicate(pad, width - s.length());
    }

    public static String FullSizeString_CENTER(String s, String pad, int width) {
        s = s == null ? "" : s;
        int fill = width - s.length();
        // When s is already as wide as width or wider, it is returned unchanged.
        if (fill <= 0) return s;
        // An odd fill puts the extra pad on the right: "ab" in width 5 gives one pad on the left
        // and two on the right.
        return CharReplicate(pad, fill / 2) + s + CharReplicate(pad, fill - fill / 2);
    }

    public static String AddChar_String(String s, char c, int len) {
        // Pads with c up to len but never shortens a longer s.
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < len) sb.append(c);
        return sb.toString();
    }

    public static String RightStr(String s, int n) {
        if (s == null) return "";
        // For example, "abcdef" with n 3 gives "def". A negative n takes substring(length) and so
        // gives "".
        return n >= s.length() ? s : s.substring(s.length() - Math.max(n, 0));
    }

    public static String Cp1252String(byte[] b) {
        // Each byte is decoded with the windows-1252 single-byte charset, and a null array gives
        // "".
        return b == null ? "" : new String(b, Charset.forName("windows-1252"));
    }

    /** Spinner entries read "CODE - Description" (or just "CODE"): returns CODE. */
    public static String StripCode(String item) {
        if (item == null) return "";
        int i = item.indexOf(" - ");
        // For example, "A01 - Apples" gives "A01". Text with no " - " separator is returned
        // trimmed.
        return (i >= 0 ? item.substring(0, i) : item).trim();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        String h = html == null ? "" : html;
        // From API 24 the mode flag is passed explicitly. Older releases only offer the deprecated
        // one-argument form.
        return Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(h, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(h);
    }

    public static String GenerateRandomNumbersKeys(int n) {
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        // Each character is an independent decimal digit, so leading zeros can occur. An n of zero
        // or less gives "".
        for (int i = 0; i < n; i++) sb.append(r.nextInt(10));
        return sb.toString();
    }

    /** Sunmi printBarCode symbology: 2 EAN13, 3 EAN8, 4 CODE39, 8 CODE128. */
    public static int getSumniBarcodeSymbology(String data) {
        if (data == null) return 4;
        // Digit counts are checked first because all-digit text also matches the broader character
        // set below. Empty text matches that set and gives 4, while lowercase letters fall through
        // to 8.
        if (data.matches("\\d{13}")) return 2;
        if (data.matches("\\d{8}")) return 3;
        if (data.matches("[0-9A-Z \\-.$/+%]*")) return 4;
        return 8;
    }
    //endregion

    //region Dates
    /** Parses value with pattern; null when it cannot be parsed. */
    public static Date String2Date(String pattern, String value) {
        try {
            // A new SimpleDateFormat is built on every call instead of using the shared ones, so
            // any pattern can be used. A null value, a bad pattern or unparseable text gives null.
            // Text left over after a valid date is ignored by parse(String).
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    private static long dayNumber(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Adding the zone and daylight offsets counts whole days in local time, so two times on
        // the same local day share a day number whatever their hours.
        return (c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 86400000L;
    }

    /** Calendar days from b to a: positive when a is later. */
    public static int daysBetween_sign(Date a, Date b) {
        if (a == null || b == null) return 0;
        // For example, 23:00 on one day against 01:00 on the next gives -1, even though only two
        // hours separate them. Either date being null gives 0.
        return (int) (dayNumber(a) - dayNumber(b));
    }
    //endregion

    //region Dialogs, keyboard, images
    public static Dialog MessageDialog(Context ctx, String title, String htmlMsg, int type) {
        // Type 1 gets the alert icon and every other type gets the info icon.
        return MessageDialog(ctx, title, htmlMsg, type, type == 1 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
    }

    /** An unshown message dialog; type 1 = error style. */
    public static Dialog MessageDialog(Context ctx, String title, String htmlMsg, int type, int iconRes) {
        // The dialog is returned without being shown, so the caller must call show().
        BoldDialog d = new BoldDialog(ctx, Gravity.CENTER);
        d.setContentView(R.layout.core_message_dialog);
        TextView t = d.findViewById(R.id.core_msg_title);
        TextView m = d.findViewById(R.id.core_msg_text);
        ImageView icon = d.findViewById(R.id.core_msg_icon);
        t.setText(fromHtml(title));
        // Type 1 takes the error colour for the title, and every other type shares a single second
        // colour.
        t.setTextColor(type == 1 ? Color.parseColor("#C62828") : Color.parseColor("#1B5E20"));
        m.setText(fromHtml(htmlMsg));
        icon.setImageResource(iconRes);
        // The OK button only dismisses the dialog. Callers that need to react must add their own
        // listener.
        d.findViewById(R.id.core_msg_ok).setOnClickListener(v -> d.dismiss());
        return d;
    }

    public static void showKeyboard(Activity a) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = a.getCurrentFocus();
        // Without a focused view or an input manager, the window's soft input mode is set to
        // always visible instead.
        if (imm != null && v != null) imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        else a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public static void showKeyboardFrom(Context ctx, View v) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because showSoftInput acts on the view that has focus.
        v.requestFocus();
        if (imm != null) imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    static synchronized OkHttpClient http() {
        // Sets a 10-second connect timeout and a 20-second read timeout. Because the method is
        // synchronized, two first calls cannot build two clients.
        if (http == null)
            http = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
        return http;
    }

    /**
     * Loads the image at url into target in the background; failures leave the view as it is. The
     * server's own image URLs get the database login as request headers, never in the URL.
     */
    public static void DisplayImage(Context ctx, String url, ImageView target) {
        // The "http" prefix accepts https too. Other schemes and null arguments return at once.
        if (target == null || url == null || !url.startsWith("http")) return;
        Request req;
        try {
            Request.Builder b = new Request.Builder().url(url);
            ConnectionProfile p = GLOBAL_SESSION.CurrentProfile;
            String server = GLOBAL_SESSION.connection != null ? GLOBAL_SESSION.connection.ServerURL : "";
            // The empty-server check is needed because every URL starts with "", so without it the
            // headers would go to any host.
            if (p != null && !server.isEmpty() && url.startsWith(server))
                b.header("db_user", p.Primary_DB_USER).header("db_pwd", p.Primary_DB_PWD);
            req = b.build();
        } catch (Exception e) {
            // A malformed URL makes Request.Builder.url throw, and then nothing is loaded.
            return;
        }
        http().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The callback runs on an OkHttp background thread. Try-with-resources closes the
                // response on every path.
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) return;
                    byte[] bytes = r.body().bytes();
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // Decoding happens on the background thread, but the view is only touched on
                    // the main thread through the posted runnable. Bytes that do not decode to a
                    // bitmap are dropped.
                    if (bmp != null) new Handler(Looper.getMainLooper()).post(() -> target.setImageBitmap(bmp));
                } catch (Exception ignored) {
                }
            }
        });
    }
    //endregion

    //region Device and app state
    public static boolean isNetworkConnected(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service, no active network, or any exception all count as
            // offline.
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static String getMyVersion(Context ctx) {
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            if (v != null && !v.isEmpty()) return v;
        } catch (Exception ignored) {
        }
        // Used when the package lookup fails or gives an empty name.
        return com.solrinix.gentill.BuildConfig.VERSION_NAME;
    }

    /** Stable device id (Android hides the real MAC): Settings.Secure.ANDROID_ID in upper case. */
    public static String getMAC_Address(Context ctx) {
        try {
            String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null id or any failure gives "" rather than null.
            return id == null ? "" : id.toUpperCase(Locale.US);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isTablet(Context ctx) {
        // The large and xlarge size buckets both count as tablets.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The bonded device with this address, or null. */
    public static BluetoothDevice getBT_Device(Context ctx, String address) {
        try {
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            // The address format is checked first, so a malformed address returns null without
            // scanning bonded devices. Any exception, such as a missing permission, also gives
            // null.
            if (ad == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) return null;
            for (BluetoothDevice d : ad.getBondedDevices())
                if (d.getAddress().equalsIgnoreCase(address)) return d;
        } catch (Exception ignored) {
        }
        return null;
    }

    /** The attached USB device with these ids (as stored by String.valueOf), or null. */
    public static UsbDevice getUSB_Device(Context ctx, String productId, String vendorId) {
        try {
            UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (um == null) return null;
            // The ids are compared as decimal text, so a stored value in hexadecimal form never
            // matches.
            for (UsbDevice d : um.getDeviceList().values())
                if (String.valueOf(d.getProductId()).equals(productId) && String.valueOf(d.getVendorId()).equals(vendorId))
                    return d;
        } catch (Exception ignored) {
        }
        return null;
    }

    /** True when the local store holds a registration for appId. */
    public static boolean is_registerd(String appId) {
        try {
            // A missing local store and any exception both count as not registered.
            return GLOBAL_SESSION.myDB != null && GLOBAL_SESSION.myDB.getRegistration(appId).size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSigned(LOCAL_SESSION s, String module) {
        // A null session counts as not signed in. Otherwise a non-empty USERCODE is required.
        return s != null && !s.USERCODE.isEmpty();
    }

    public static void addShortcut(Context ctx, Class<?> target, String label, int iconRes) {
        try {
            Intent i = new Intent(ctx, target).setAction(Intent.ACTION_MAIN);
            // The shortcut id is always the package name plus ".main", so repeated calls refer to
            // the same shortcut.
            ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(ctx, ctx.getPackageName() + ".main")
                    .setShortLabel(label).setIcon(IconCompat.createWithResource(ctx, iconRes)).setIntent(i).build();
            // On launchers that cannot pin shortcuts, nothing happens and no error is reported.
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(ctx))
                ShortcutManagerCompat.requestPinShortcut(ctx, info, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** True when all are granted; otherwise requests the missing ones with request code 1. */
    public static boolean workPermissions(Activity a, String[] perms) {
        List<String> missing = new ArrayList<>();
        for (String p : perms)
            if (ContextCompat.checkSelfPermission(a, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        if (missing.isEmpty()) return true;
        // The user's answer comes back later through the activity's onRequestPermissionsResult
        // with code 1, so false means "not granted yet", not "denied".
        ActivityCompat.requestPermissions(a, missing.toArray(new String[0]), 1);
        return false;
    }
    //endregion

    //region Model mapping
    private static float vatRate(float incl, float excl) {
        // Incl 115 and Excl 100 give (1.15 - 1) * 100, about 14.999998 in float, and rounding to 0
        // places gives 15. A zero Excl or an Incl no higher than Excl gives a rate of 0.
        return excl > 0 && incl > excl ? sg_RoundTo((incl / excl - 1) * 100, 0) : 0;
    }

    private static float exclOf(float incl, float rate) {
        // Incl 115 at rate 15 gives 115 / 1.15 = 100.00. A rate of 0 or less returns incl
        // unchanged.
        return rate > 0 ? sg_RoundTo(incl / (1 + rate / 100), 2) : incl;
    }

    /** A trolley line from a stock master at qty; price is Excl for VAT mode "E", else Incl. */
    public static TrolleyItem GetTrolleyItem(StkMaster s, String priceCode, String vatInd, String txtp, float qty) {
        TrolleyItem t = new TrolleyItem();
        t.setStockCode(s.StockCode);
        t.setLinkCode(s.LinkCode);
        t.setBarcode(s.Barcode);
        t.setDescription1(s.Description1);
        t.setScaleItem(s.ScaleItem);
        t.setStockType(s.StockType);
        t.setTileItem(s.TileItem);
        t.setSQMBOX(s.SQMBOX);
        t.setVariant(s.Variant);
        t.setNegativeQty(s.NegativeQty);
        t.setUnits(s.Units);
        t.setOnHand(s.OnHand);
        // A SellDecimal of zero or less falls back to two places.
        t.setSellDecimal(s.SellDecimal > 0 ? s.SellDecimal : 2);
        t.setCostDecimal(2);
        // Scale items use three quantity decimals for weights, and everything else uses two.
        t.setQtyDecimal(s.ScaleItem.equalsIgnoreCase("Y") ? 3 : 2);
        t.setVATRate(vatRate(s.Incl, s.Excl));
        t.setIncl(s.Incl);
        t.setExcl(s.Excl);
        // The 01 and Old price fields start out equal to the stock master's current Incl and Excl.
        t.setIncl01(s.Incl);
        t.setExcl01(s.Excl);
        t.setOldIncl(s.Incl);
        t.setOldExcl(s.Excl);
        // Only VAT mode "E" in any case uses Excl. A null or any other mode uses Incl.
        t.setPrice(vatInd != null && vatInd.equalsIgnoreCase("E") ? s.Excl : s.Incl);
        t.setPrice01(t.getPrice());
        t.setOldPrice(t.getPrice());
        t.setAvgCostIncl(s.AvgCostIncl);
        // Cost excl is derived from the VAT rate of the selling prices: AvgCostIncl 57.50 at rate
        // 15 gives 50.00.
        t.setAvgCostExcl(exclOf(s.AvgCostIncl, t.getVATRate()));
        t.setCostIncl(s.AvgCostIncl);
        t.setCostExcl(t.getAvgCostExcl());
        t.setPriceCode(priceCode == null ? "" : priceCode);
        t.setQuantity(qty);
        t.setEditable("Y");
        t.setPromotion("N");
        t.setChangeSelling("N");
        return t;
    }

    /** A trolley line from a document line (PRICE is VAT inclusive). */
    public static TrolleyItem GetTrolleyItem(DOCDetails d) {
        TrolleyItem t = new TrolleyItem();
        t.setStockCode(d.STOCKCODE);
        t.setLinkCode(d.LINKCODE);
        t.setBarcode(d.BARCODE);
        t.setDescription1(d.DESCRIPTION1);
        t.setQuantity(d.QUANTITY);
        t.setWEIGHT(d.WEIGHT);
        t.setVATRate(d.VATRATE);
        t.setIncl(d.PRICE);
        // For example, PRICE 230 at VATRATE 15 gives Excl 200.00.
        t.setExcl(exclOf(d.PRICE, d.VATRATE));
        t.setIncl01(t.getIncl());
        t.setExcl01(t.getExcl());
        t.setOldIncl(t.getIncl());
        t.setOldExcl(t.getExcl());
        // The price is always the VAT-inclusive PRICE here, whatever VAT mode is in use.
        t.setPrice(d.PRICE);
        t.setUnits(1);
        t.setSellDecimal(2);
        t.setCostDecimal(2);
        t.setQtyDecimal(2);
        t.setEditable("Y");
        t.setPromotion("N");
        return t;
    }

    /** A trolley line from a recurring-invoice line. */
    public static TrolleyItem GetTrolleyItem(DEBRecureDetl d) {
        TrolleyItem t = new TrolleyItem();
        t.setStockCode(d.StockCode);
        t.setLinkCode(d.LinkCode);
        t.setDescription1(d.Description1);
        t.setQuantity(d.Quantity);
        // The rate is derived from the line's own Incl and Excl pair, as for stock masters.
        t.setVATRate(vatRate(d.Incl, d.Excl));
        t.setIncl(d.Incl);
        t.setExcl(d.Excl);
        t.setIncl01(d.Incl);
        t.setExcl01(d.Excl);
        t.setOldIncl(d.Incl);
        t.setOldExcl(d.Excl);
        t.setPrice(d.Incl);
        t.setUnits(1);
        t.setSellDecimal(2);
        t.setCostDecimal(2);
        t.setQtyDecimal(2);
        t.setEditable("Y");
        t.setPromotion("N");
        return t;
    }

    /** A voucher as a temp-payment row (the caller sets CO, BRANCH, DOCNO, TILLNO, TXTP, PAYCODE, LINENO). */
    public static TempPayments GetPayment(POSVoucher v) {
        TempPayments p = new TempPayments();
        p.AMOUNT = v.AMOUNT;
        // The same amount fills both AMOUNT and VOUCHAMOUNT, and the voucher's branch also becomes
        // SOURCEBRANCH.
        p.VOUCHAMOUNT = v.AMOUNT;
        p.VOUCHERNO = v.VOUCHERNO;
        p.VOUCHEREXPDATE = v.VOUCHEREXPDATE;
        p.VOUCHERBRANCH = v.VOUCHERBRANCH;
        p.VOUCHNAME = v.NAME;
        p.ACCOUNT = v.ACCOUNT;
        p.SOURCEBRANCH = v.VOUCHERBRANCH;
        p.STATUS = v.STATUS;
        // The transaction date is today in yyyy/MM/dd form from the shared thread-safe dateFormat.
        p.TRANDATE = dateFormat.format(new Date());
        return p;
    }
    //endregion
}
