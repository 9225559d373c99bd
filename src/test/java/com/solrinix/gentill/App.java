/*
 * Boots the till app under Robolectric and drives it the way a user would. standIns starts the
 * StandInServer and StandInPrinter once per JVM. It also installs an RxJava hook that records
 * every pending task in work, which busy and until use with the main looper to wait for screens to
 * settle. signIn walks splash, set-up, login and main menu: next consumes each started intent, and
 * result feeds each answer back. The remaining helpers find views by id or visible text, read
 * dialogs and lists, and run single till flows.
 */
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.SetupActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gentill.control.SQLliteDB;
import com.solrinix.gentill.view.SelectDebtorActivity;
import com.solrinix.gentill.view.SelectDocumentActivity;
import com.solrinix.gentill.view.TerminalActivity;
import com.talvonor.emv.sdk.indent.ConfigLaunchActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.PaymentAppStandIn;
import standin.StandInPrinter;
import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-ins in stubs/: the back-office server (one fresh
 * seeded database per install) and the receipt printer. Screens are driven through their own views.
 */
public final class App {
    /**
     * Shared by every test in the JVM; it stays null until standIns has run, and standIns checks
     * it to start only once.
     */
    public static StandInServer server;
    public static StandInPrinter printer;
    /**
     * Counts set-ups so each install names a new back-office database: T1, T2 and so on.
     */
    private static final AtomicInteger installs = new AtomicInteger();
    /** RxJava tasks of the screens (background work and its hand-back to the main thread) not yet run to their end. */
    private static final Set<Object> work = ConcurrentHashMap.newKeySet();

    private App() {
    }

    /** Starts the stand-ins once; the built-in printer service and CPCL Wi-Fi find the printer through standin.printer.port. */
    public static synchronized void standIns() throws Exception {
        // A second call returns at once, so the hook, server and printer are set up a single time
        // however many tests call in.
        if (server != null) return;
        // Every task RxJava schedules is wrapped: a token enters work when the task is scheduled
        // and leaves when it has run. A non-empty work therefore means something scheduled is
        // still pending or running.
        RxJavaPlugins.setScheduleHandler(r -> {
            Object task = new Object();
            work.add(task);
            return () -> {
                try {
                    r.run();
                } finally {
                    // Removal sits in finally so a task that throws still leaves work; otherwise
                    // busy would stay true until the 20-second timeout of until.
                    work.remove(task);
                }
            };
        });
        // Port 0 lets the system pick a free port; the chosen one is read back through port().
        server = StandInServer.start(0);
        File jobs = Files.createTempDirectory("printer-jobs").toFile();
        printer = new StandInPrinter(0, jobs);
        // Set after the printer is running, so the property carries its real port before any
        // screen reads it.
        System.setProperty("standin.printer.port", String.valueOf(printer.port()));
    }

    /** Launches the splash of a new install, with the start-up permissions granted as a user would. */
    public static SplashActivity splash() throws Exception {
        standIns();
        // work is static and outlives the previous test's screens; clearing it stops their
        // unfinished tasks from keeping busy true for the new install.
        work.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the splash is built, so its start-up checks find the permissions already
        // given.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INSTALL_SHORTCUT,
                Manifest.permission.CHANGE_WIFI_STATE);
        // setup() takes the splash through create, start and resume, so whatever it starts is
        // recorded on its shadow for next to pick up.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Set-up (server, a fresh database, company 01, branch 01, till 1) and login: returns the main menu. */
    public static MainActivity signIn(String user, String password) throws Exception {
        return signIn(user, password, "1");
    }

    /** Same on another till; the back office runs its statements once the device is registered, before the login. */
    public static MainActivity signIn(String user, String password, String till, String... backOfficeSql) throws Exception {
        // Each step consumes the intent the previous screen started, so the order splash, set-up,
        // login, main menu is fixed.
        SplashActivity splash = splash();
        SetupActivity setup = next(splash, SetupActivity.class);
        fillSetup(setup, till);
        click(setup, R.id.core_btnSave);
        // Waiting for set-up to finish comes before the back-office statements, which read the
        // database name from GLOBAL_SESSION.CurrentProfile.
        until(setup::isFinishing);
        for (String sql : backOfficeSql) backOffice(sql);
        // The set-up result goes back to the splash, which then starts the login screen.
        AuthActivity auth = returnTo(setup, splash, AuthActivity.class);
        type(auth, R.id.core_edtUser, user);
        type(auth, R.id.core_edtPassword, password);
        click(auth, R.id.core_btnLogin);
        until(auth::isFinishing);
        // The same hand-back from login to splash yields the main menu.
        return returnTo(auth, splash, MainActivity.class);
    }

    /** signIn, then the payment-app stand-in answers the card-terminal set-up and the till has loaded ("… MENU"). */
    public static MainActivity menu(String user, String password) throws Exception {
        MainActivity main = signIn(user, password);
        // Polled, since the card-terminal set-up may be started only some time after sign-in
        // returns.
        until(() -> started(main, ConfigLaunchActivity.class));
        // The assertion fails when PaymentAppStandIn reports that it did not answer the screen.
        assertTrue(PaymentAppStandIn.answerNext(next(main, ConfigLaunchActivity.class)));
        until(() -> ((TextView) main.findViewById(R.id.txtTitle)).getText().toString().contains("MENU"));
        return main;
    }

    /** Runs one statement on this install's back-office database (as the back office would): the reply object. */
    public static JSONObject backOffice(String sql, Object... params) throws Exception {
        // Needs a completed set-up, because db_name comes from GLOBAL_SESSION.CurrentProfile;
        // params are sent as a JSON array in the order given.
        JSONObject body = new JSONObject().put("db_name", GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME).put("sql", sql)
                .put("params", new JSONArray(Arrays.asList(params)));
        // Posts straight to the server's /sql endpoint on loopback, bypassing the app.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/sql").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException for an HTTP error status, so such a reply fails the
        // test before any body is read.
        try (InputStream in = c.getInputStream()) {
            JSONObject r = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Any code other than "0" fails the test, with the server's message as the failure
            // text.
            assertEquals(r.optString("message"), "0", r.optString("code"));
            return r;
        }
    }

    /** How many pictures the screens have asked the server for so far. */
    public static int images() throws Exception {
        standIns();
        return server.images.size();
    }

    /** Waits for a picture asked for after the first {@code before}; each since then sent the database login as a header, not in its URL. */
    public static void imagesKeepTheLoginOutOfTheURL(int before) {
        // For example, with before 3 and five pictures recorded, entries 3 and 4 are checked.
        until(() -> server.images.size() > before);
        // The copy fixes the range being checked while the server keeps recording. Each entry must
        // end with " sa", the database user fillSetup types, and must carry neither db_user nor
        // db_pwd.
        List<String> asked = new ArrayList<>(server.images);
        for (String r : asked.subList(before, asked.size()))
            assertTrue(r, r.endsWith(" sa") && !r.contains("db_user") && !r.contains("db_pwd"));
    }

    /** First column of the first row the back-office query returns ("" when none). */
    public static String backOfficeValue(String sql, Object... params) throws Exception {
        JSONArray rows = backOffice(sql, params).getJSONArray("rows");
        // The row's first key is taken as the column, which is unambiguous when the query selects
        // one column.
        return rows.length() == 0 ? "" : rows.getJSONObject(0).optString(rows.getJSONObject(0).keys().next());
    }

    /** True when the screen {@code from} started last (plain or for a result) is a {@code cls}; nothing is taken. */
    public static boolean started(Activity from, Class<?> cls) {
        // Idles first so a start posted to the main thread is recorded before the peek.
        idle();
        // Peeking leaves the intent in place, so a later next can still build that screen.
        ShadowActivity.IntentForResult r = shadowOf(from).peekNextStartedActivityForResult();
        return r != null && r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(cls.getName());
    }

    /**
     * True while the screen shows its status overlay or background work is still running: a screen may start several
     * loads at once (a list and its filter spinner), and the overlay goes with the first that ends.
     */
    public static boolean busy(Activity a) {
        // Idling first lets finished background work hand its result to the main thread and remove
        // the overlay before the check.
        idle();
        // The overlay counts as shown whenever its view is in the tree; work covers loads that
        // have not yet reached the screen.
        return a.findViewById(R.id.core_txtStatus) != null || !work.isEmpty();
    }

    public static void fillSetup(Activity setup, String till) {
        type(setup, R.id.core_edtServer, "http://127.0.0.1:" + server.port() + "/");
        type(setup, R.id.core_edtDBHost, "127.0.0.1");
        type(setup, R.id.core_edtDBPort, "1433");
        // incrementAndGet gives every set-up in the JVM a different database name.
        type(setup, R.id.core_edtDBName, "T" + installs.incrementAndGet());
        // The user sa is what imagesKeepTheLoginOutOfTheURL expects at the end of each picture
        // request.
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
        // A start made for a result is taken first, otherwise the next plain start; either way it
        // is removed from the shadow.
        Intent intent = forResult != null ? s.getNextStartedActivityForResult().intent : s.getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        // A wrong screen fails here rather than at a later view lookup.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is built from the started intent itself, so its extras reach it as they would
        // in the app.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished screen's result to the screen that launched it, then builds what that one starts. */
    public static <T extends Activity> T returnTo(Activity child, Activity parent, Class<T> then) {
        result(child, parent);
        return next(parent, then);
    }

    public static void result(Activity child, Activity parent) {
        ShadowActivity c = shadowOf(child);
        // The child's own intent tells the parent which request the result answers; the code and
        // data are whatever the child set before finishing.
        shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
        // Idling lets the parent's result handling, and any screen it starts, run before the
        // caller looks.
        idle();
    }

    public static void idle() {
        // Runs everything queued on the main looper so far, because Robolectric's test looper does
        // not run posted messages by itself.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screens' background work (RxJava io threads, the server, printing) finish. */
    public static void until(BooleanSupplier done) {
        // Polls every 20 ms for up to 20 seconds, idling before each check so work handed back to
        // the main thread can land between checks.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            // The deadline is checked only after a false result, so a condition that first holds
            // on the last pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // The failure names the missing view by its resource name rather than its number.
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        // Idling after the click runs whatever the click posted to the main thread.
        idle();
    }

    /**
     * Sets text only; unlike search, no key or Enter event reaches the screen.
     */
    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** A hardware scanner reads a code: its keys and Enter reach the screen in one burst. */
    public static void scan(Activity a, String code) {
        long t = SystemClock.uptimeMillis();
        // The virtual keyboard map turns each character into its key presses, with shift for
        // capitals. All events share time t and no repeats, so they arrive as one burst, as from a
        // scanner.
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray()))
            a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(e, t, 0));
        // Enter down and up at the same time end the code, as a scanner's suffix would.
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        idle();
    }

    /** Clicks a view of the dialog shown last. */
    public static void clickDialog(int id) {
        // Uses the latest dialog even when it is no longer showing, unlike dialogText and showing.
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
        // Searches the whole window, so matching text anywhere on the screen counts, not only in a
        // list.
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) return false;
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // Climbs from the matched text to the nearest ancestor with a click listener; if none has
        // one, it clicks the top view reached.
        v.performClick();
        return true;
    }

    private static View find(View v, String text) {
        // A view that is not visible hides its whole subtree, so hidden rows never match.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matches by substring and takes the first hit in depth-first order, so "1001" would also
        // match a row showing "10010".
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
        // A dismissed dialog counts as none.
        if (d == null || !d.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Each visible text view, buttons and fields included, adds one line in tree order.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Prints a screen's view tree: class, id and text of each visible view. */
    public static String tree(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // getResourceEntryName throws for ids not defined in resources, such as generated
            // ones; those views are listed without an id.
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append('\n');
        // Each level of children is indented two more spaces.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(tree(((ViewGroup) v).getChildAt(i), indent + "  "));
        return sb.toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A value the app keeps in its "genTill" preferences ("" when none). */
    public static String pref(String key) {
        // Mode 0 is private mode; a missing key reads as "".
        return RuntimeEnvironment.getApplication().getSharedPreferences("genTill", 0).getString(key, "");
    }

    /** The dialog shown last (null when none). */
    public static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** True when the dialog shown last is showing and holds the view {@code id}. */
    public static boolean showing(int id) {
        Dialog d = dialog();
        return d != null && d.isShowing() && d.findViewById(id) != null;
    }

    /** Types the text in the field and presses Enter; waits for the screen's background work. */
    public static void search(Activity a, int field, String text) {
        TextView f = a.findViewById(field);
        f.setText(text);
        // Only Enter down is sent, and it goes straight to the field rather than through the
        // screen.
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Waits until the overlay is gone and no scheduled work is left.
        until(() -> !busy(a));
    }

    /** Clicks the list's page button labelled {@code label}. */
    public static void page(Activity a, String label) {
        ViewGroup pager = a.findViewById(R.id.pagePager);
        View b = null;
        // Takes the child whose text equals the label exactly; when several match, the last one
        // wins.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TextView) pager.getChildAt(i)).getText().toString().equals(label)) b = pager.getChildAt(i);
        assertNotNull("no page button " + label, b);
        b.performClick();
        until(() -> !busy(a));
    }

    /** Rows of the screen's list (lstEvents); 0 while it is hidden. */
    public static int rows(Activity a) {
        idle();
        RecyclerView l = a.findViewById(R.id.lstEvents);
        // A hidden list counts as empty even if its adapter still holds items.
        return l.getVisibility() != View.VISIBLE || l.getAdapter() == null ? 0 : l.getAdapter().getItemCount();
    }

    /** The text of every row of the list, as each row shows it. */
    @SuppressWarnings("unchecked")
    public static String list(Activity a) {
        RecyclerView l = a.findViewById(R.id.lstEvents);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) l.getAdapter();
        StringBuilder sb = new StringBuilder();
        // rows is evaluated on every pass, which idles the main looper before each row.
        for (int i = 0; i < rows(a); i++) {
            // Each row is bound into a fresh holder built off screen, so rows scrolled out of view
            // are included too.
            RecyclerView.ViewHolder h = ad.createViewHolder(l, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            sb.append(tree(h.itemView, ""));
        }
        return sb.toString();
    }

    /**
     * Admin menu -> printer set-up: the type at {@code position} of the type list (0 NET: the printer stand-in's
     * address), Save; waits until the test page is printed and the printer saved.
     */
    public static void printerSetUp(MainActivity main, int position) throws InterruptedException {
        // Counted before Save so the wait below requires one more job than before, the test page.
        int before = printer.jobs().size();
        click(main, R.id.btnAdmin);
        clickDialog(R.id.btnPrinterSettings);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spPrinterTypes)).setSelection(position);
        // Idling lets the spinner's selection handler update the dialog before the address fields
        // are typed.
        idle();
        typeDialog(R.id.edtPrinterIP, "127.0.0.1");
        typeDialog(R.id.edtPrinterPort, String.valueOf(printer.port()));
        clickDialog(R.id.button);
        // The save confirmation is a message dialog whose OK must be clicked before the flow goes
        // on.
        until(() -> dialogText().contains("Printer Settings are saved!!"));
        clickDialog(R.id.core_msg_ok);
        assertTrue(printer.waitForJobs(before + 1, 5000));
    }

    // ---------------------------------------------------------------------- the till screen

    /** Main menu -> Cash Sale, with the loyalty card typed or ("") the no-card button; {@link #till} gives the screen. */
    public static void cashSale(MainActivity main, String card) {
        click(main, R.id.btnNewCashSale);
        // The loyalty-card dialog is recognised by its clear button.
        until(() -> showing(R.id.buttonClear));
        if (card.isEmpty()) {
            clickDialog(R.id.buttonClear);
        } else {
            typeDialog(R.id.txtUser, card);
            clickDialog(R.id.button);
        }
    }

    /** Main menu -> account sale or return: the debtor picked in the list, the account form (with the invoice, if given) proceeded. */
    public static void accountSale(MainActivity main, int button, String account, String invoice) {
        click(main, button);
        // Polled, since the debtor list may be started only after the click's own work.
        until(() -> started(main, SelectDebtorActivity.class));
        SelectDebtorActivity d = next(main, SelectDebtorActivity.class);
        // The list must finish loading before a row can be found in it.
        until(() -> !busy(d));
        clickRow(d, account);
        // The picked debtor goes back to the main menu, which then shows the account form with
        // btnProceed.
        result(d, main);
        until(() -> showing(R.id.btnProceed));
        // null skips the invoice field.
        if (invoice != null) typeDialog(R.id.edtInv, invoice);
        clickDialog(R.id.btnProceed);
    }

    /** The till screen the menu started, once its document is open. */
    public static TerminalActivity till(MainActivity main) {
        // A document counts as open once CURRENT_DOCNO is stored in the preferences and nothing is
        // busy.
        return till(main, t -> !busy(t) && !pref("CURRENT_DOCNO").isEmpty());
    }

    /** The till screen the menu started, once {@code ready} holds for it. */
    public static TerminalActivity till(MainActivity main, Predicate<TerminalActivity> ready) {
        until(() -> started(main, TerminalActivity.class));
        // next consumes the start, so a second call needs a new start of the till screen.
        TerminalActivity t = next(main, TerminalActivity.class);
        until(() -> ready.test(t));
        return t;
    }

    /** Confirms the quantity dialog, with the quantity typed (null: as offered), and waits for the trolley. */
    public static void qty(TerminalActivity t, String qty) {
        until(() -> showing(R.id.txtQty));
        // The dialog is kept so the wait below watches this one close, not whichever dialog shows
        // next.
        Dialog d = dialog();
        if (qty != null) ((TextView) d.findViewById(R.id.txtQty)).setText(qty);
        d.findViewById(R.id.button).performClick();
        until(() -> !d.isShowing() && !busy(t));
    }

    /** Rings up an item: the code typed in the stock field with Enter, the quantity confirmed; waits for the new total. */
    public static void add(TerminalActivity t, String code, String qty) {
        // The old total is read first; an item that leaves the total unchanged makes the final
        // wait time out after 20 seconds.
        String before = total(t);
        search(t, R.id.edtStockcode, code);
        qty(t, qty);
        until(() -> !total(t).equals(before));
    }

    public static String total(TerminalActivity t) {
        return text(t, R.id.txtTotal);
    }

    /** The trolley's lines, newest first, as the till lists them. */
    public static List<TrolleyItem> lines(Activity a) {
        // Read from the app's local database rather than the screen, so lines scrolled out of view
        // are included.
        return new SQLliteDB(a).getTrolleyItems("DESC", false);
    }

    /** Opens the till's menu (the Menu button beside the total: trolley rows carry edit buttons of the same id). */
    public static void tillMenu(TerminalActivity t) {
        ((View) t.findViewById(R.id.txtTotal).getParent()).findViewById(R.id.btnEdit).performClick();
        // Waits for the menu's work to finish before any of its buttons is clicked.
        until(() -> !busy(t));
    }

    /** Opens the till's menu and clicks one of its buttons. */
    public static void tillMenu(TerminalActivity t, int button) {
        tillMenu(t);
        clickDialog(button);
    }

    /** Till menu -> Import -> one source: the document list once loaded. */
    public static SelectDocumentActivity imports(TerminalActivity t, int source) {
        tillMenu(t, R.id.btnImport);
        clickDialog(source);
        // No wait is needed first, because next idles and then takes the start the import click
        // made.
        SelectDocumentActivity s = next(t, SelectDocumentActivity.class);
        until(() -> !busy(s));
        return s;
    }

    /** Done, then Park or Pay in the end-of-sale dialog. */
    public static void done(TerminalActivity t, int button) {
        click(t, R.id.btnDone);
        // The end-of-sale dialog comes only after the till's work, so the wait precedes the button
        // click.
        until(() -> !busy(t));
        clickDialog(button);
    }
}
