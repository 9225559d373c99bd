package com.solrinix.gentill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.SetupActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.talvonor.emv.sdk.indent.ConfigLaunchActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.PaymentAppStandIn;
import standin.StandInPrinter;
import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-ins in stubs/: the back-office server (one fresh
 * seeded database per install) and the receipt printer. Screens are driven through their own views.
 */
public final class App {
    public static StandInServer server;
    public static StandInPrinter printer;
    private static final AtomicInteger installs = new AtomicInteger();

    private App() {
    }

    /** Starts the stand-ins once; the built-in printer service and CPCL Wi-Fi find the printer through standin.printer.port. */
    public static synchronized void standIns() throws Exception {
        if (server != null) return;
        server = StandInServer.start(0);
        File jobs = Files.createTempDirectory("printer-jobs").toFile();
        printer = new StandInPrinter(0, jobs);
        System.setProperty("standin.printer.port", String.valueOf(printer.port()));
    }

    /** Launches the splash of a new install, with the start-up permissions granted as a user would. */
    public static SplashActivity splash() throws Exception {
        standIns();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INSTALL_SHORTCUT,
                Manifest.permission.CHANGE_WIFI_STATE);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Set-up (server, a fresh database, company 01, branch 01, till 1) and login: returns the main menu. */
    public static MainActivity signIn(String user, String password) throws Exception {
        return signIn(user, password, "1");
    }

    /** Same on another till; the back office runs its statements once the device is registered, before the login. */
    public static MainActivity signIn(String user, String password, String till, String... backOfficeSql) throws Exception {
        SplashActivity splash = splash();
        SetupActivity setup = next(splash, SetupActivity.class);
        fillSetup(setup, till);
        click(setup, R.id.core_btnSave);
        until(setup::isFinishing);
        for (String sql : backOfficeSql) backOffice(sql);
        AuthActivity auth = returnTo(setup, splash, AuthActivity.class);
        type(auth, R.id.core_edtUser, user);
        type(auth, R.id.core_edtPassword, password);
        click(auth, R.id.core_btnLogin);
        until(auth::isFinishing);
        return returnTo(auth, splash, MainActivity.class);
    }

    /** signIn, then the payment-app stand-in answers the card-terminal set-up and the till has loaded ("… MENU"). */
    public static MainActivity menu(String user, String password) throws Exception {
        MainActivity main = signIn(user, password);
        until(() -> started(main, ConfigLaunchActivity.class));
        assertTrue(PaymentAppStandIn.answerNext(next(main, ConfigLaunchActivity.class)));
        until(() -> ((TextView) main.findViewById(R.id.txtTitle)).getText().toString().contains("MENU"));
        return main;
    }

    /** Runs one statement on this install's back-office database (as the back office would): the reply object. */
    public static JSONObject backOffice(String sql, Object... params) throws Exception {
        JSONObject body = new JSONObject().put("db_name", GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME).put("sql", sql)
                .put("params", new JSONArray(Arrays.asList(params)));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/sql").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            JSONObject r = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(r.optString("message"), "0", r.optString("code"));
            return r;
        }
    }

    /** First column of the first row the back-office query returns ("" when none). */
    public static String backOfficeValue(String sql, Object... params) throws Exception {
        JSONArray rows = backOffice(sql, params).getJSONArray("rows");
        return rows.length() == 0 ? "" : rows.getJSONObject(0).optString(rows.getJSONObject(0).keys().next());
    }

    /** True when the screen {@code from} started last (plain or for a result) is a {@code cls}; nothing is taken. */
    public static boolean started(Activity from, Class<?> cls) {
        idle();
        ShadowActivity.IntentForResult r = shadowOf(from).peekNextStartedActivityForResult();
        return r != null && r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(cls.getName());
    }

    /** True while the screen shows its status overlay (background work running). */
    public static boolean busy(Activity a) {
        idle();
        return a.findViewById(R.id.core_txtStatus) != null;
    }

    public static void fillSetup(Activity setup, String till) {
        type(setup, R.id.core_edtServer, "http://127.0.0.1:" + server.port() + "/");
        type(setup, R.id.core_edtDBHost, "127.0.0.1");
        type(setup, R.id.core_edtDBPort, "1433");
        type(setup, R.id.core_edtDBName, "T" + installs.incrementAndGet());
        type(setup, R.id.core_edtDBUser, "sa");
        type(setup, R.id.core_edtDBPwd, "pw");
        type(setup, R.id.core_edtCustomer, "C1");
        type(setup, R.id.core_edtCompany, "01");
        type(setup, R.id.core_edtBranch, "01");
        type(setup, R.id.core_edtTill, till);
    }

    /** Builds the screen that {@code from} started last (plain or for a result). */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        idle();
        ShadowActivity s = shadowOf(from);
        ShadowActivity.IntentForResult forResult = s.peekNextStartedActivityForResult();
        Intent intent = forResult != null ? s.getNextStartedActivityForResult().intent : s.getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished screen's result to the screen that launched it, then builds what that one starts. */
    public static <T extends Activity> T returnTo(Activity child, Activity parent, Class<T> then) {
        result(child, parent);
        return next(parent, then);
    }

    public static void result(Activity child, Activity parent) {
        ShadowActivity c = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screens' background work (RxJava io threads, the server, printing) finish. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** A hardware scanner reads a code: its keys and Enter reach the screen in one burst. */
    public static void scan(Activity a, String code) {
        long t = SystemClock.uptimeMillis();
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray()))
            a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(e, t, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        idle();
    }

    /** Clicks a view of the dialog shown last. */
    public static void clickDialog(int id) {
        View v = ShadowDialog.getLatestDialog().findViewById(id);
        assertNotNull("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + " in the dialog", v);
        v.performClick();
        idle();
    }

    public static void typeDialog(int id, String text) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    /** Clicks the list row (the nearest clickable parent) of the visible text that contains {@code text}. */
    public static void clickRow(Activity a, String text) {
        idle();
        assertTrue("no row showing " + text, clickRowIfShown(a, text));
        idle();
    }

    /** Same without waiting: clicks only when the row shows now (a list that is still reloading may hide it). */
    public static boolean clickRowIfShown(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) return false;
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        return true;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The text of the dialog shown last, or "" when none is showing. */
    public static String dialogText() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Prints a screen's view tree: class, id and text of each visible view. */
    public static String tree(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(tree(((ViewGroup) v).getChildAt(i), indent + "  "));
        return sb.toString();
    }
}
