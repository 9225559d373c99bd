/*
 * Runs the till's start-up under Robolectric from a plain main method and prints the view tree of
 * the first screen it reaches; under native graphics it also saves that screen as a PNG. main sets
 * the graphics mode before JUnit runs the single test, so the property is already in place when
 * the Robolectric runner starts. run starts the local back-office server and printer through
 * App.standIns. It then reads app.user to choose between stopping at set-up and a full sign-in,
 * waits until the status text is gone, and dumps the screen. The process exits with 0 on success
 * and 1 otherwise.
 */
package com.solrinix.gentill;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solrinix.genesis_core.SetupActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program: SplashActivity under Robolectric (its host here), with the back-office server and
 * receipt printer stand-ins from stubs/ running on 127.0.0.1. Prints the first screen's view tree and,
 * where the machine's native graphics allow (x86_64), saves a picture of it in target/screenshots/.
 * <pre>mvn -q test-compile exec:java@run-app [-Dapp.user=ADMIN -Dapp.password=1234]</pre>
 * Without app.user it stops at the first screen of a new install (set-up); with it, it walks set-up and
 * login and shows the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    public static void main(String[] args) {
        String arch = System.getProperty("os.arch", "");
        // Both names Java may report for an x86-64 host turn native graphics on; on any other
        // architecture the property stays unset, and run then skips the picture.
        if (arch.equals("amd64") || arch.equals("x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result r = JUnitCore.runClasses(RunApp.class);
        // JUnitCore.runClasses prints nothing by itself, so each failure's stack trace is written
        // out here before the exit code is chosen.
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // This must come first: the two ports printed next belong to the servers it starts.
        App.standIns();
        System.out.println("Back-office server stand-in: http://127.0.0.1:" + App.server.port() + "/ (set-up screen: back-office server address)");
        System.out.println("Receipt printer stand-in: 127.0.0.1:" + App.printer.port() + " (printer set-up: NET, this IP and port)");
        String user = System.getProperty("app.user", "");
        Activity screen;
        // With app.user empty, its default, the splash is driven only until SetupActivity starts.
        if (user.isEmpty()) screen = App.next(App.splash(), SetupActivity.class);
        else screen = App.signIn(user, System.getProperty("app.password", ""));
        // The screen is copied into an effectively final local so the lambda below can capture it.
        Activity shown = screen;
        // Waits while core_txtStatus is shown; a screen without that view counts as ready at once.
        App.until(() -> {
            View busy = shown.findViewById(R.id.core_txtStatus);
            return busy == null || !busy.isShown();
        });
        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.print(App.tree(decor, ""));
        // This checks the property main set, so a run started without main prints only the tree.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            File out = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png");
            out.getParentFile().mkdirs();
            // The bitmap takes the decor view's laid-out size, and drawing the view into a Canvas
            // over it fills in the picture.
            Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(b));
            try (FileOutputStream f = new FileOutputStream(out)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
            System.out.println("Picture: " + out.getAbsolutePath());
        }
    }
}
