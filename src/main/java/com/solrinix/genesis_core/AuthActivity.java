/*
 * Signs a user in to a till. onCreate reads APPID and MODULE from the extras, makes sure the
 * session is initialised, and shows the device's company, branch and till from the registration.
 * Login checks the two fields, calls the server client's Login on an IO thread and handles the
 * reply on the main thread. On success it builds the result Intent from the user's JSON record,
 * lets the device registration override the till keys, and finishes. On a refusal or an error it
 * stays on screen and shows the message.
 */
package com.solrinix.genesis_core;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;

import org.json.JSONObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * User login: code and password are checked against the back-office server's users. Returns
 * Status "0" with the user's and till's fields, or "X" on back. A refused login stays on screen.
 */
public class AuthActivity extends MyAppActivity {
    /**
     * Keys copied from the user's JSON record into the result extras; a key missing from the
     * record becomes an empty string through optString.
     */
    private static final String[] FIELDS = {"USERCODE", "USERNAME", "USERGROUP", "USERSUPER", "CO", "BRANCH", "TILLNO",
            "TILLMAC", "TILLPORTNO", "TILLATTACHSCALE", "DEFACCOUNT", "PRICECODE", "DEFSALESREP"};
    private String APPID = "genTill", MODULE = "TIL";
    private EditText edtUser, edtPassword;
    private TextView txtError;
    private SparseArray<String> registration = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_auth);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            APPID = b.getString("APPID", APPID);
            MODULE = b.getString("MODULE", MODULE);
        }
        // An empty SETTINGS map is taken as an uninitialised session, so ini loads the store and
        // the server client before the registration and connection are read below.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) GLOBAL_SESSION.ini(this, APPID);
        // Read once here; reg() keys 1, 2 and 3 hold company, branch and till, the order in which
        // SetupActivity saves them.
        registration = GLOBAL_SESSION.myDB.getRegistration(APPID);

        edtUser = findViewById(R.id.core_edtUser);
        edtPassword = findViewById(R.id.core_edtPassword);
        txtError = findViewById(R.id.core_txtError);
        ((TextView) findViewById(R.id.core_txtInfo)).setText(Html.fromHtml("Company: <b>" + reg(1) + "</b> &nbsp; Branch: <b>"
                + reg(2) + "</b> &nbsp; Till: <b>" + reg(3) + "</b><br/>Server: " + GLOBAL_SESSION.connection.ServerURL));
        findViewById(R.id.core_btnLogin).setOnClickListener(v -> Login());
        findViewById(R.id.core_btnExit).setOnClickListener(v -> finishWith("X"));
        edtPassword.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL covers the Enter key of a hardware keyboard, which reports no IME action.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                Login();
                return true;
            }
            return false;
        });
    }

    private String reg(int key) {
        return Utils.Number_Map_String(registration, key);
    }

    private void Login() {
        String code = edtUser.getText().toString().trim();
        // The code is trimmed but the password is sent as typed, so spaces in it count.
        String pwd = edtPassword.getText().toString();
        if (code.isEmpty()) {
            txtError.setText("Please enter your user code");
            edtUser.requestFocus();
            return;
        }
        if (pwd.isEmpty()) {
            txtError.setText("Please enter your password");
            edtPassword.requestFocus();
            return;
        }
        txtError.setText("");
        StatusView(true, "Signing in...");
        Observable.fromCallable(() -> GLOBAL_SESSION.connection.Login(APPID, MODULE, code, pwd))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    StatusView(false, "");
                    // The reply map holds the status at key 0, the message at key 1 and, on
                    // success, the user's JSON record at key 2. Any status other than "0" is a
                    // refusal, and the password is cleared for a retry.
                    if (!"0".equals(r.get(0))) {
                        txtError.setText(Html.fromHtml(Utils.Number_Map_String(r, 1)));
                        edtPassword.setText("");
                        edtPassword.requestFocus();
                        return;
                    }
                    JSONObject u = new JSONObject(Utils.Number_Map_String(r, 2));
                    // The start screen stores the fields below; the default warehouse goes to the session's prefs here
                    getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit().putString("DEFWH", u.optString("DEFWH")).apply();
                    Intent res = new Intent();
                    for (String k : FIELDS) res.putExtra(k, u.optString(k));
                    // The device's own till (its registration) takes precedence over the user's record.
                    String[] tillKeys = {"CO", "BRANCH", "TILLNO"};
                    // Registration keys 1 to 3 map to CO, BRANCH and TILLNO. For example, a
                    // registration with company A1 and an empty branch replaces only CO and leaves
                    // the user's BRANCH.
                    for (int i = 0; i < 3; i++) if (!reg(i + 1).isEmpty()) res.putExtra(tillKeys[i], reg(i + 1));
                    res.putExtra("Status", "0");
                    res.putExtra("MSG", Utils.Number_Map_String(r, 1));
                    setResult(RESULT_OK, res);
                    finish();
                }, e -> {
                    StatusView(false, "");
                    // String.valueOf shows "null" rather than throwing when the exception has no
                    // message.
                    txtError.setText(String.valueOf(e.getMessage()));
                });
    }

    private void finishWith(String status) {
        setResult(RESULT_OK, new Intent().putExtra("Status", status));
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWith("X");
    }
}
