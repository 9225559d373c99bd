package com.solrinix.gentill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-5: permissions and shortcut, set-up, login, and a second start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void newInstallWalksSetupAndLoginToTheMainMenuThenStartsSignedIn() throws Exception {
        MainActivity main = App.signIn("CASHIER", "4321");
        assertTrue(main.getSharedPreferences("genTill", 0).getBoolean("ICON_CREATED", false));
        assertEquals("CASHIER", main.getSharedPreferences("genTill", 0).getString("USERCODE", ""));

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        App.next(again, MainActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefusedWithAMessage() throws Exception {
        SplashActivity splash = App.splash();
        com.solrinix.genesis_core.SetupActivity setup = App.next(splash, com.solrinix.genesis_core.SetupActivity.class);
        App.fillSetup(setup, "1");
        App.click(setup, R.id.core_btnSave);
        App.until(setup::isFinishing);
        AuthActivity auth = App.returnTo(setup, splash, AuthActivity.class);
        App.type(auth, R.id.core_edtUser, "CASHIER");
        App.type(auth, R.id.core_edtPassword, "wrong");
        App.click(auth, R.id.core_btnLogin);
        App.until(() -> !((android.widget.TextView) auth.findViewById(R.id.core_txtError)).getText().toString().isEmpty());
        assertFalse(auth.isFinishing());
    }
}
