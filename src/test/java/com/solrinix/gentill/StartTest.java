/*
 * Drives start-up flows end to end in Robolectric: a refused permission, the launcher shortcut,
 * till set-up against the local server, login, a reload result, a wrong password, closing and
 * logging out. Tests move between screens through App helpers, which find the next started
 * activity and build it. Outcomes are read from the "genTill" shared preferences and from
 * GLOBAL_SESSION.myDB. The private login helper runs set-up for till 1 and submits CASHIER's
 * login, so any test that needs a login screen with a sent password starts from it.
 */
package com.solrinix.gentill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.provider.Settings;
import android.util.SparseArray;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.SetupActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Jobs 1-5 and 23: permissions and shortcut, set-up, login, a second start, close and logout. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * This is the app's settings file, opened with mode 0 (private); the tests read the signed-in
     * user fields kept in it.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("genTill", 0);
    }

    @Test
    public void deniedPermissionIsExplainedThenTheAppSettingsOpenAndTheAppExits() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // The splash asks for its permissions with request code 1, and the answers below are sent
        // with the same code.
        assertEquals(1, asked.requestCode);
        String[] perms = asked.requestedPermissions;
        int[] results = new int[perms.length];
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only the last
        // permission is refused.
        results[perms.length - 1] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(1, perms, results);
        String shown = App.dialogText();
        assertTrue(shown, shown.contains("Permission Required!") && shown.contains(perms[perms.length - 1]));
        // The message names only the refused permission, not the first one, which was granted.
        assertFalse(shown.contains(perms[0]));
        App.clickDialog(R.id.core_msg_ok);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's own detail page, so its package URI must match the
        // application id.
        assertEquals("package:com.solrinix.gentill", settings.getDataString());
        assertTrue(splash.isFinishing());

        // A fresh splash whose answers are all zeros, meaning all granted, moves on to set-up
        // instead.
        SplashActivity granted = Robolectric.buildActivity(SplashActivity.class).setup().get();
        granted.onRequestPermissionsResult(1, perms, new int[perms.length]);
        App.next(granted, SetupActivity.class);
    }

    @Test
    public void firstStartPinsALauncherShortcutToTheSplash() throws Exception {
        App.splash();
        Application app = RuntimeEnvironment.getApplication();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(app.getString(R.string.app_name), pinned.get(0).getShortLabel().toString());
        assertEquals(SplashActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        // ICON_CREATED records that the shortcut has been pinned.
        assertTrue(prefs().getBoolean("ICON_CREATED", false));
    }

    @Test
    public void setUpChecksTheTillWithTheServerThenRegistersTheDeviceForLogin() throws Exception {
        SplashActivity splash = App.splash();
        SetupActivity setup = App.next(splash, SetupActivity.class);
        App.fillSetup(setup, "77");
        App.click(setup, R.id.core_btnSave);
        // The server refuses till 77: the error text shows, the screen stays open and no
        // registration row is written.
        App.until(() -> App.text(setup, R.id.core_txtError).contains("Till 77 does not exist on the server"));
        assertFalse(setup.isFinishing());
        assertEquals(0, GLOBAL_SESSION.myDB.getRegistration("genTill").size());

        // Retries with the till field typed as 1, a till the server knows.
        App.type(setup, R.id.core_edtTill, "1");
        App.click(setup, R.id.core_btnSave);
        // Set-up finishes on success; the splash then receives its result and opens login.
        App.until(setup::isFinishing);
        AuthActivity auth = App.returnTo(setup, splash, AuthActivity.class);
        SparseArray<String> reg = GLOBAL_SESSION.myDB.getRegistration("genTill");
        // Registration values 0 to 3 are joined with spaces, so a single assert compares all four.
        assertEquals("C1 01 01 1", reg.get(0) + " " + reg.get(1) + " " + reg.get(2) + " " + reg.get(3));
        // The active profile keeps the local server's address, including its port and a trailing
        // slash.
        assertEquals("http://127.0.0.1:" + App.server.port() + "/", GLOBAL_SESSION.myDB.getActiveProfile().ServerURL);
        assertTrue(App.text(auth, R.id.core_txtInfo).contains("Till: 1"));
    }

    @Test
    public void loginKeepsTheUserAndTillThenOpensTheMainMenu() throws Exception {
        App.menu("CASHIER", "4321");
        SharedPreferences p = prefs();
        // Six stored login values are joined with "|", so a failure shows all of them at once.
        assertEquals("CASHIER|JOHN CASHIER|TILL|1|CASH|02", p.getString("USERCODE", "") + "|" + p.getString("USERNAME", "")
                + "|" + p.getString("USERGROUP", "") + "|" + p.getString("TILLNO", "") + "|" + p.getString("DEFACCOUNT", "")
                + "|" + p.getString("DEFSALESREP", ""));
    }

    @Test
    public void loginAskingForAReloadOpensTheMainMenuOnce() throws Exception {
        SplashActivity splash = App.splash();
        AuthActivity auth = login(splash, "4321");
        App.until(auth::isFinishing);
        // The login's own result intent is handed to the splash by hand with RELOAD set to Y, as
        // if the system had returned it.
        shadowOf(splash).receiveResult(auth.getIntent(), Activity.RESULT_OK, shadowOf(auth).getResultIntent().putExtra("RELOAD", "Y"));
        App.next(splash, MainActivity.class);
        // With RELOAD the splash opens the main menu and does not start login a second time.
        assertFalse(App.started(splash, AuthActivity.class));
    }

    @Test
    public void wrongPasswordIsRefusedWithAMessage() throws Exception {
        AuthActivity auth = login(App.splash(), "wrong");
        // Any non-empty error text counts as the refusal, and the login screen must stay open.
        App.until(() -> !App.text(auth, R.id.core_txtError).isEmpty());
        assertFalse(auth.isFinishing());
    }

    @Test
    public void closeKeepsTheUserSignedInSoTheNextStartOpensTheMenu() throws Exception {
        MainActivity main = App.menu("CASHIER", "4321");
        // Back asks whether to log out; answering No closes the menu but leaves USERCODE in place.
        main.onBackPressed();
        App.clickDialog(R.id.btnNo);
        assertTrue(main.isFinishing());
        assertEquals("CASHIER", prefs().getString("USERCODE", ""));

        // A new splash sees the kept user, goes straight to the menu and finishes itself.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        App.next(again, MainActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void logoutSignsOutAndReturnsToTheLogin() throws Exception {
        MainActivity main = App.menu("CASHIER", "4321");
        // Power asks for a closing method; Yes logs out and clears USERCODE, and the splash that
        // follows leads to login.
        App.click(main, R.id.btnPower);
        assertTrue(App.dialogText().contains("Select Closing Method:"));
        App.clickDialog(R.id.btnYes);
        assertTrue(main.isFinishing());
        assertEquals("", prefs().getString("USERCODE", ""));
        App.next(App.next(main, SplashActivity.class), AuthActivity.class);
    }

    /** A new install set up for till 1, then CASHIER's login sent with the password: the login screen. */
    private static AuthActivity login(SplashActivity splash, String password) {
        // Set-up must finish before login appears, because login is started from the splash when
        // set-up's result comes back.
        SetupActivity setup = App.next(splash, SetupActivity.class);
        App.fillSetup(setup, "1");
        App.click(setup, R.id.core_btnSave);
        App.until(setup::isFinishing);
        AuthActivity auth = App.returnTo(setup, splash, AuthActivity.class);
        App.type(auth, R.id.core_edtUser, "CASHIER");
        App.type(auth, R.id.core_edtPassword, password);
        App.click(auth, R.id.core_btnLogin);
        return auth;
    }
}
