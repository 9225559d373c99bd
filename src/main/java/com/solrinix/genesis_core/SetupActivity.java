/*
 * Registers the device. onCreate prefills the form from the active profile and from the stored
 * registration, where keys 0 to 3 are customer, company, branch and till. Save builds a new active
 * profile from the form, points the session at it, and asks the server on an IO thread for the
 * company, branch and till in turn, stopping at the first that fails. Only when all three are
 * found are the profile and registration stored and the session rebuilt. Any failure puts the
 * previous profile and company back into the session and stays on screen.
 */
package com.solrinix.genesis_core;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.TextView;

import com.solrinix.genesis_core.control.ConnectionProfile;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.ServerConnection;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * First-run set-up of this device: the back-office server and database profile, and the company,
 * branch and till it works for. The server must answer and know the company, branch and till
 * before anything is saved. Returns Status "XX" when saved, "X" on exit.
 */
public class SetupActivity extends MyAppActivity {
    private String APPID = "genTill", MODULE = "TIL";
    private EditText edtServer, edtHost, edtPort, edtDB, edtUser, edtPwd, edtCustomer, edtCompany, edtBranch, edtTill;
    private TextView txtError;
    /**
     * The active profile at start, or an empty one; Save copies its ID, name and company name so
     * that an existing profile keeps them.
     */
    private ConnectionProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_setup);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            APPID = b.getString("APPID", APPID);
            MODULE = b.getString("MODULE", MODULE);
        }
        // Only a missing store triggers ini here; the form reads nothing else from the session
        // before the store.
        if (GLOBAL_SESSION.myDB == null) GLOBAL_SESSION.ini(this, APPID);

        edtServer = findViewById(R.id.core_edtServer);
        edtHost = findViewById(R.id.core_edtDBHost);
        edtPort = findViewById(R.id.core_edtDBPort);
        edtDB = findViewById(R.id.core_edtDBName);
        edtUser = findViewById(R.id.core_edtDBUser);
        edtPwd = findViewById(R.id.core_edtDBPwd);
        edtCustomer = findViewById(R.id.core_edtCustomer);
        edtCompany = findViewById(R.id.core_edtCompany);
        edtBranch = findViewById(R.id.core_edtBranch);
        edtTill = findViewById(R.id.core_edtTill);
        txtError = findViewById(R.id.core_txtError);
        ((TextView) findViewById(R.id.core_txtInfo)).setText("Connect this device to the back-office server and choose its company, branch and till.");

        profile = GLOBAL_SESSION.myDB.getActiveProfile();
        if (profile == null) profile = new ConnectionProfile();
        edtServer.setText(profile.ServerURL);
        edtHost.setText(profile.Primary_DB_HOST);
        edtPort.setText(profile.Primary_DB_PORT);
        edtDB.setText(profile.Primary_DB_NAME);
        edtUser.setText(profile.Primary_DB_USER);
        edtPwd.setText(profile.Primary_DB_PWD);
        SparseArray<String> reg = GLOBAL_SESSION.myDB.getRegistration(APPID);
        edtCustomer.setText(Utils.Number_Map_String(reg, 0));
        edtCompany.setText(Utils.Number_Map_String(reg, 1));
        edtBranch.setText(Utils.Number_Map_String(reg, 2));
        edtTill.setText(Utils.Number_Map_String(reg, 3));

        findViewById(R.id.core_btnSave).setOnClickListener(v -> Save());
        findViewById(R.id.core_btnExit).setOnClickListener(v -> finishWith("X", ""));
    }

    private static String text(EditText e) {
        return e.getText().toString().trim();
    }

    private void Save() {
        String server = text(edtServer), customer = text(edtCustomer);
        // Company, branch and till are upper-cased before the check and before being stored, so
        // "br1" is looked up and saved as "BR1".
        String co = text(edtCompany).toUpperCase(), branch = text(edtBranch).toUpperCase(), till = text(edtTill).toUpperCase();
        if (server.isEmpty() || customer.isEmpty() || co.isEmpty() || branch.isEmpty() || till.isEmpty()) {
            txtError.setText("Server address, customer ID, company, branch and till are required");
            return;
        }
        ConnectionProfile p = new ConnectionProfile();
        p.ID = profile.ID;
        // A profile without a name or company name takes the company code; for example, a first
        // set-up for company AB names its profile AB.
        p.NAME = profile.NAME.isEmpty() ? co : profile.NAME;
        p.CompanyName = profile.CompanyName.isEmpty() ? co : profile.CompanyName;
        p.ServerURL = new ServerConnection(server).ServerURL;
        p.Primary_DB_HOST = text(edtHost);
        p.Primary_DB_PORT = text(edtPort);
        p.Primary_DB_NAME = text(edtDB);
        p.Primary_DB_USER = text(edtUser);
        // The password is kept untrimmed.
        p.Primary_DB_PWD = edtPwd.getText().toString();
        // Marked active so that ini, which reads the active profile, picks this one after saving.
        p.ACTIVE = true;

        // The server client reads the database settings and company from the session: use the new ones for the check.
        ConnectionProfile oldProfile = GLOBAL_SESSION.CurrentProfile;
        // Both values are kept here so that every failure path can restore them.
        String oldCo = GLOBAL_SESSION.ACCOUNT_COMPANY;
        GLOBAL_SESSION.CurrentProfile = p;
        GLOBAL_SESSION.ACCOUNT_COMPANY = co;
        ServerConnection sc = new ServerConnection(p.ServerURL);
        txtError.setText("");
        StatusView(true, "Checking the server...");
        Observable.fromCallable(() -> {
                    // A lookup that returns null is a failure. A non-empty ErrorMessage means the
                    // request itself failed; otherwise the server answered that the code does not
                    // exist.
                    String v = GLOBAL_SESSION.APP_VERSION;
                    if (sc.GetCompany(APPID, MODULE, "", v, co) == null)
                        return sc.ErrorMessage.length() > 0 ? "Server not reachable: " + sc.ErrorMessage : "Company <b>" + co + "</b> does not exist on the server";
                    if (sc.GetBranch(APPID, MODULE, "", v, branch) == null)
                        return sc.ErrorMessage.length() > 0 ? sc.ErrorMessage.toString() : "Branch <b>" + branch + "</b> does not exist for company " + co;
                    if (sc.GetPOSTill(APPID, MODULE, "", v, till) == null)
                        return sc.ErrorMessage.length() > 0 ? sc.ErrorMessage.toString() : "Till <b>" + till + "</b> does not exist on the server";
                    // An empty string means all three lookups succeeded; failures come back as a
                    // message, not an exception, so the subscriber decides what to do.
                    return "";
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(err -> {
                    StatusView(false, "");
                    if (!err.isEmpty()) {
                        GLOBAL_SESSION.CurrentProfile = oldProfile;
                        GLOBAL_SESSION.ACCOUNT_COMPANY = oldCo;
                        // The messages may hold bold tags, so they are rendered as HTML.
                        txtError.setText(Utils.fromHtml(err));
                        return;
                    }
                    GLOBAL_SESSION.myDB.saveProfile(p);
                    // Stored in the order customer, company, branch, till, which onCreate and
                    // AuthActivity read back as keys 0 to 3.
                    GLOBAL_SESSION.myDB.saveRegistration(APPID, customer, co, branch, till);
                    // ini rebuilds the session from what was just stored. This replaces the
                    // temporary profile and company set above with the saved ones and recreates
                    // the server client if the address changed.
                    GLOBAL_SESSION.ini(this, APPID);
                    finishWith("XX", "Device registered to " + co + " / " + branch + " / till " + till);
                }, e -> {
                    StatusView(false, "");
                    // An exception on the IO thread lands here, and the session gets its previous
                    // values back just as on a failed lookup.
                    GLOBAL_SESSION.CurrentProfile = oldProfile;
                    GLOBAL_SESSION.ACCOUNT_COMPANY = oldCo;
                    txtError.setText(String.valueOf(e.getMessage()));
                });
    }

    private void finishWith(String status, String msg) {
        setResult(RESULT_OK, new Intent().putExtra("Status", status).putExtra("MSG", msg));
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWith("X", "");
    }
}
