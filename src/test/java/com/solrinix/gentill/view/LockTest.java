/*
 * Checks the lock screen that opens when CASHIER signs in on till 2. lockedTill signs in, waits
 * for the main menu to start LockActivity, builds it, and waits until it is no longer busy. The
 * tests then send a wrong key and the right key, press exit, or start the screen without its
 * TILLUSER extra. Till 2's status is read straight from the back-office database before and after
 * unlocking.
 */
package com.solrinix.gentill.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 25-26: the lock screen of a locked till (till 2, key 2222). */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private MainActivity main;
    private LockActivity lock;

    private void lockedTill() throws Exception {
        main = App.signIn("CASHIER", "4321", "2");
        // The lock screen is started only after sign-in completes, so the test waits for it before
        // building it.
        App.until(() -> App.started(main, LockActivity.class));
        lock = App.next(main, LockActivity.class);
        App.until(() -> !App.busy(lock));
    }

    @Test
    public void tillKeyUnlocksTheTillAndTheMenuOpensIt() throws Exception {
        int pictures = App.images();
        lockedTill();
        App.type(lock, R.id.edtPassword, "0000");
        App.click(lock, R.id.btnOk);
        App.until(() -> App.dialogText().contains("Invalid Key, Please Try Again!!"));
        assertFalse(lock.isFinishing());
        // A wrong key leaves till 2's status at X.
        assertEquals("X", App.backOfficeValue("SELECT STATUS FROM POSTILLMASTER WHERE TILLNO = '2'"));

        // The right key is sent as a scan rather than typed; it sets the status to O and closes
        // the screen.
        App.scan(lock, "2222");
        App.until(lock::isFinishing);
        assertEquals("O", App.backOfficeValue("SELECT STATUS FROM POSTILLMASTER WHERE TILLNO = '2'"));
        // Handing the lock's result back to the menu makes the menu load the till's title.
        App.result(lock, main);
        App.until(() -> ((TextView) main.findViewById(R.id.txtTitle)).getText().toString().equals("TILL TWO - 2 \nMENU"));
        // Images are counted before sign-in, so only those requested since are checked.
        App.imagesKeepTheLoginOutOfTheURL(pictures);
    }

    @Test
    public void exitSignsOutToTheLogin() throws Exception {
        lockedTill();
        App.click(lock, R.id.btnExit);
        assertTrue(lock.isFinishing());
        // Exit clears USERCODE; the splash that follows then shows the login.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("genTill", 0).getString("USERCODE", ""));
        App.next(App.next(lock, SplashActivity.class), AuthActivity.class);
    }

    /** Started with no till user: the screen makes it from the session and loads without an error. */
    @Test
    public void withoutATillUserTheLockLoads() throws Exception {
        main = App.signIn("CASHIER", "4321", "2");
        App.until(() -> App.started(main, LockActivity.class));
        // Reuses the intent the menu started the lock with, minus TILLUSER, to build the lock
        // screen directly.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        intent.removeExtra("TILLUSER");
        lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        App.until(() -> !App.busy(lock));
        // An empty dialog text means no error dialog was shown while loading.
        assertEquals("", App.dialogText());
    }
}
