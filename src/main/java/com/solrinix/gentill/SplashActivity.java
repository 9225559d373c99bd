/*
 * Decides where the app goes at launch: it initialises the global session, creates a home-screen
 * shortcut when the session says none exists yet, checks runtime permissions, then sends the user
 * to setup, login or the main screen. Setup and login are both started through one result
 * launcher. Its callback reads a "Status" extra and either reopens login, repeats the registration
 * check, finishes, shows an error, or stores the returned login data and checks the user again.
 * The curActivity and session fields are shared by every path and rebuilt on create, resume and
 * each result, so later checks read freshly stored preferences.
 */
package com.solrinix.gentill;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.SetupActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;

public class SplashActivity extends MyAppActivity {
    /**
     * MODULE and APPID go as extras to every screen this activity starts, and APPID also keys both
     * session objects.
     */
    private final String MODULE="TIL";
    private final String APPID="genTill";
    /**
     * Set in onCreate and onResume; the result callback, dialogs and DBini all go through it.
     */
    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;
    /**
     * Registered as a field initializer, so it exists before the activity starts, as the result
     * API requires. One launcher serves both SetupActivity and AuthActivity, so the callback tells
     * outcomes apart only by the Status extra.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Rebuilt first so the checks below see any preferences the returned screen
                    // wrote.
                    session=new LOCAL_SESSION(curActivity,APPID);
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Bundle bb = data.getExtras();
                            // Empty defaults mean a missing Bundle or key falls through the switch
                            // without matching any case.
                            String Status="",Message="",RELOAD="";
                            if (bb!=null) {
                                RELOAD = bb.containsKey("RELOAD")?bb.getString("RELOAD"):"";
                                Status = bb.containsKey("Status")?bb.getString("Status"):"";
                                Message = bb.containsKey("Message")?bb.getString("Message"):"";
                                // "MSG" wins over "Message" when both are present; for example
                                // Message "a" and MSG "b" leave Message as "b".
                                Message = bb.containsKey("MSG")?bb.getString("MSG"):Message;

                            }
                            // Trimming and upper-casing let " xx " match "XX". An empty or unknown
                            // status matches nothing, and the splash stays on screen.
                            switch (Status.trim().toUpperCase()){
                                // Reopens login through the same launcher, so the user keeps
                                // returning to it until another status comes back.
                                case "Z":
                                    Intent AutActivity= new Intent(curActivity, AuthActivity.class);
                                    AutActivity.putExtra("MODULE", MODULE);
                                    AutActivity.putExtra("APPID", APPID);
                                    launchActivity.launch(AutActivity);
                                    break;
                                case "77":

                                    break;
                                // Repeats the registered check that Refresh makes, without the
                                // permission step.
                                case "XX":
                                    DBini();
                                    if(Utils.is_registerd(APPID)) CheckUser();
                                    else try {
                                        Intent app_setting_activity= new Intent(SplashActivity.this, SetupActivity.class);
                                        app_setting_activity.putExtra("MODULE", MODULE);
                                        app_setting_activity.putExtra("APPID", APPID);
                                        launchActivity.launch(app_setting_activity);

                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                        Toast.makeText(SplashActivity.this, "Button OK: "+ee.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                case "X":curActivity.finish();
                                    break;
                                // Shows the message in an error dialog and closes the splash when
                                // the dialog is dismissed; with no message it closes at once.
                                case "1":
                                    if (!Message.isEmpty()) {
                                        msgDialog = Utils.MessageDialog(curActivity, "Error:[E-0004]",  Message, 1);
                                        msgDialog.setOnDismissListener( dialog -> curActivity.finish());
                                        msgDialog.show();
                                    }else curActivity.finish();
                                    break;
                                case "0":
                                    // A non-empty RELOAD re-initialises the session before the
                                    // login data is applied; ApplyLogin runs the one user check.
                                    if (!RELOAD.isEmpty())DBini();
                                    ApplyLogin(bb); // start main activity
                                    break;
                            }
                        }
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // DBini passes curActivity to GLOBAL_SESSION.ini, so this assignment must come before
            // the DBini call below.
            curActivity = this;
            session=new LOCAL_SESSION(this,APPID);
            DBini();
            // The flag is written to the preferences named after app_name, and commit writes it
            // synchronously, so a later session can see the shortcut was already added.
            if (!session.ICON_CREATED){
                Utils.addShortcut(this, SplashActivity.class, this.getResources().getString(R.string.app_name), R.mipmap.ic_launcher);
                SharedPreferences.Editor ed = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
                ed.putBoolean("ICON_CREATED",true);
                ed.commit();
            }
            // From API 23 permissions are granted at runtime. Refresh runs here only when
            // workPermissions returns true; otherwise the flow continues only if
            // onRequestPermissionsResult sees request code 1 with every permission granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Utils.workPermissions(this, new String[]{
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.INSTALL_SHORTCUT,
                        Manifest.permission.CHANGE_WIFI_STATE
                })
                )Refresh();
            } else Refresh();
        } catch (Exception e) {
            // Any failure during start-up leaves the splash showing, with only a toast of the
            // message.
            e.printStackTrace();
            Toast.makeText(this, "Splash Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        curActivity = this;
        // The session is rebuilt each time the splash returns to the foreground, so values changed
        // by other screens are read again.
        session=new LOCAL_SESSION(this,APPID);
        DBini();
    }
    /**
     * A registered app goes straight to the user check. Otherwise setup is started through the
     * launcher, so its result comes back to the callback above.
     */
    private void Refresh() {
        DBini();
        if(Utils.is_registerd(APPID)) CheckUser();
        else try {
            Intent app_setting_activity= new Intent(this, SetupActivity.class);
            app_setting_activity.putExtra("MODULE", MODULE);
            app_setting_activity.putExtra("APPID", APPID);
            launchActivity.launch(app_setting_activity);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(SplashActivity.this, "Button OK: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Finishing after MainActivity starts keeps Back from returning to the splash. Login goes
     * through the launcher so its Status is handled by the callback.
     */
    void CheckUser(){
        if (Utils.isSigned(session,MODULE)) {
            Intent activity= new Intent(SplashActivity.this, MainActivity.class);
            activity.putExtra("MODULE",MODULE);
            activity.putExtra("APPID",APPID);
            startActivity(activity);
            finish();
        } else {
            Intent login= new Intent(SplashActivity.this, AuthActivity.class);
            login.putExtra("MODULE",MODULE);
            login.putExtra("APPID",APPID);
            launchActivity.launch(login);
        }
    }
    /**
     * A null bundle does nothing. The login fields are stored only when user code, name and group
     * are all non-empty. The other fields are stored even when empty, overwriting earlier values.
     */
    void ApplyLogin(Bundle bb){
        if (bb!=null){
            String usercode = bb.containsKey("USERCODE")?bb.getString("USERCODE"):"";
            String username = bb.containsKey("USERNAME")?bb.getString("USERNAME"):"";
            String usergroup = bb.containsKey("USERGROUP")?bb.getString("USERGROUP"):"";
            String usersuper = bb.containsKey("USERSUPER")?bb.getString("USERSUPER"):"";
            String company = bb.containsKey("CO")?bb.getString("CO"):"";
            String branch = bb.containsKey("BRANCH")?bb.getString("BRANCH"):"";
            String tillno = bb.containsKey("TILLNO")?bb.getString("TILLNO"):"";
            String tillmac = bb.containsKey("TILLMAC")?bb.getString("TILLMAC"):"";
            String tillportno = bb.containsKey("TILLPORTNO")?bb.getString("TILLPORTNO"):"";
            String tillattachscale = bb.containsKey("TILLATTACHSCALE")?bb.getString("TILLATTACHSCALE"):"";
            String defaccount = bb.containsKey("DEFACCOUNT")?bb.getString("DEFACCOUNT"):"";
            String pricecode = bb.containsKey("PRICECODE")?bb.getString("PRICECODE"):"";
            String defaultsalesrepcode = bb.containsKey("DEFSALESREP")?bb.getString("DEFSALESREP"):"";
            if (!usercode.isEmpty() && !username.isEmpty() && !usergroup.isEmpty()){
                SharedPreferences.Editor ed = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
                ed.putString("USERCODE", usercode);
                ed.putString("USERNAME", username);
                ed.putString("USERGROUP", usergroup);
                ed.putString("USERSUPER", usersuper);
                ed.putString("TILLNO", tillno);
                ed.putString("TILLMAC", tillmac);
                ed.putString("TILLPORTNO", tillportno);
                ed.putString("TILLATTACHSCALE", tillattachscale);
                ed.putString("DEFACCOUNT", defaccount);
                ed.putString("PRICECODE", pricecode);
                ed.putString("CO", company);
                ed.putString("BRANCH", branch);
                ed.putString("DEFSALESREP", defaultsalesrepcode);
                ed.commit();
                // Rebuilt after commit so isSigned in CheckUser reads the values just written.
                session=new LOCAL_SESSION(this,APPID);
            }
            // Runs whether or not anything was stored, so incomplete login data ends up at the
            // login screen again unless a user is already signed in.
            CheckUser();
        }
    }
    @Override
    public void onRequestPermissionsResult(int RC, String pp[], int[] RESULTS) {
        super.onRequestPermissionsResult(RC, pp, RESULTS);
        // Only request code 1 is handled; results for any other code are ignored.
        switch (RC) {
            case 1:
                try {
                    StringBuilder sb = new StringBuilder();
                    boolean denied;
                    // index numbers only the denied permissions. For example, results granted,
                    // denied, denied for p0, p1, p2 give "1 - <b>p1</b><br>2 - <b>p2</b><br>".
                    for (int i = 0, index = 0; i < RESULTS.length; i++) {
                        if (RESULTS[i] != PackageManager.PERMISSION_GRANTED) {
                            index++;
                            sb.append(index).append(" - <b>")
                                    .append(pp[i])
                                    .append("</b>")
                                    .append("<br>");
                        }
                    }
                    // An empty builder counts as all granted, which includes an empty result
                    // array.
                    denied = sb.length() != 0;
                    if (!denied) Refresh();
                    else ErrorDialog("<h2><font color='#ff0000'>Permission Required!</font></h2><br/>" + sb, new DialogListenerCallback() {
                        @Override
                        public void onClose() {
                            // After the dialog closes, this app's system settings page opens so
                            // the user can grant permissions by hand, and the splash finishes.
                            final Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(i);
                            curActivity.finish();
                        }
                        @Override
                        public void onError(Throwable th) { }
                    });
                } catch (Exception e) {
                    // A failure while building the report is shown in an error dialog, and Refresh
                    // is not called.
                    ErrorDialog(e.getMessage());
                }
        }
    }
    /**
     * Shared set-up step called before every routing decision; it depends on curActivity being
     * set.
     */
    void DBini(){
        GLOBAL_SESSION.ini(curActivity,APPID);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
