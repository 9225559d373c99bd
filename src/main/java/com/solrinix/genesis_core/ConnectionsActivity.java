/*
 * Maintains the stored connection profiles. The list shows every profile from the local store, and
 * tapping one or pressing New loads it into the form. Save or Delete writes to the store and
 * reloads the list. The form always edits the object held in current, which is either an entry of
 * profiles or a fresh ConnectionProfile. The changed flag records any write so that Close can tell
 * the caller to rebuild its session.
 */
package com.solrinix.genesis_core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrinix.genesis_core.control.ConnectionProfile;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.ServerConnection;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists and edits the connection profiles (server address and database settings). When anything
 * was saved or deleted, closing returns Status "xx" so the caller restarts from the splash.
 */
public class ConnectionsActivity extends MyAppActivity {
    private String APPID = "genTill";
    private final List<ConnectionProfile> profiles = new ArrayList<>();
    private ArrayAdapter<ConnectionProfile> adapter;
    private ConnectionProfile current = new ConnectionProfile();
    /**
     * Set by any Save or Delete and never cleared, so a single write still returns "xx" however
     * much is edited afterwards.
     */
    private boolean changed;
    private EditText edtName, edtServer, edtCompany, edtHost, edtPort, edtDB, edtUser, edtPwd;
    private CheckBox chkActive;
    private TextView txtError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_connections);
        Bundle b = getIntent().getExtras();
        if (b != null) APPID = b.getString("APPID", APPID);
        // Only a missing store triggers ini here, since this screen needs nothing else from the
        // session.
        if (GLOBAL_SESSION.myDB == null) GLOBAL_SESSION.ini(this, APPID);

        edtName = findViewById(R.id.core_edtName);
        edtServer = findViewById(R.id.core_edtServer);
        edtCompany = findViewById(R.id.core_edtCompanyName);
        edtHost = findViewById(R.id.core_edtDBHost);
        edtPort = findViewById(R.id.core_edtDBPort);
        edtDB = findViewById(R.id.core_edtDBName);
        edtUser = findViewById(R.id.core_edtDBUser);
        edtPwd = findViewById(R.id.core_edtDBPwd);
        chkActive = findViewById(R.id.core_chkActive);
        txtError = findViewById(R.id.core_txtError);
        ((TextView) findViewById(R.id.core_txtInfo)).setText("Tap a profile to edit it, or press New.");

        adapter = new ArrayAdapter<ConnectionProfile>(this, R.layout.core_row_connection, profiles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when one is given; the row layout's root must be a
                // TextView for this cast to work.
                TextView t = (TextView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.core_row_connection, parent, false));
                ConnectionProfile p = getItem(position);
                // Active profiles are flagged in bold, and the name and server address go on two
                // lines.
                t.setText(Utils.fromHtml((p.ACTIVE ? "<b>[Active]</b> " : "") + p.NAME + "<br/>" + p.ServerURL));
                return t;
            }
        };
        ListView lst = findViewById(R.id.core_lstProfiles);
        lst.setAdapter(adapter);
        lst.setOnItemClickListener((parent, view, position, id) -> show(profiles.get(position)));

        findViewById(R.id.core_btnNew).setOnClickListener(v -> show(new ConnectionProfile()));
        findViewById(R.id.core_btnSave).setOnClickListener(v -> Save());
        findViewById(R.id.core_btnDelete).setOnClickListener(v -> Delete());
        findViewById(R.id.core_btnExit).setOnClickListener(v -> Close());
        load();
        ConnectionProfile active = GLOBAL_SESSION.myDB.getActiveProfile();
        // Opens on the active profile, or on an empty form when no profile is marked active.
        show(active != null ? active : new ConnectionProfile());
    }

    private void load() {
        profiles.clear();
        profiles.addAll(GLOBAL_SESSION.myDB.getProfiles());
        adapter.notifyDataSetChanged();
    }

    private void show(ConnectionProfile p) {
        // Holding the list entry itself means Save changes that entry in place before it is
        // written to the store.
        current = p;
        edtName.setText(p.NAME);
        edtServer.setText(p.ServerURL);
        edtCompany.setText(p.CompanyName);
        edtHost.setText(p.Primary_DB_HOST);
        edtPort.setText(p.Primary_DB_PORT);
        edtDB.setText(p.Primary_DB_NAME);
        edtUser.setText(p.Primary_DB_USER);
        edtPwd.setText(p.Primary_DB_PWD);
        chkActive.setChecked(p.ACTIVE);
        txtError.setText("");
    }

    private static String text(EditText e) {
        return e.getText().toString().trim();
    }

    private void Save() {
        // Only name and server are required; the database fields may stay empty.
        if (text(edtName).isEmpty() || text(edtServer).isEmpty()) {
            txtError.setText("Profile name and server address are required");
            return;
        }
        current.NAME = text(edtName);
        // The typed address goes through a ServerConnection, so the profile stores the ServerURL
        // that class derives from it.
        current.ServerURL = new ServerConnection(text(edtServer)).ServerURL;
        current.CompanyName = text(edtCompany);
        current.Primary_DB_HOST = text(edtHost);
        current.Primary_DB_PORT = text(edtPort);
        current.Primary_DB_NAME = text(edtDB);
        current.Primary_DB_USER = text(edtUser);
        // Not trimmed, so leading or trailing spaces in the password are kept.
        current.Primary_DB_PWD = edtPwd.getText().toString();
        current.ACTIVE = chkActive.isChecked();
        GLOBAL_SESSION.myDB.saveProfile(current);
        changed = true;
        load();
        txtError.setText("Profile " + current.NAME + " saved");
    }

    private void Delete() {
        // A new ConnectionProfile has ID 0, so Delete does nothing for a form that was never
        // loaded from the store.
        if (current.ID < 1) return;
        GLOBAL_SESSION.myDB.deleteProfile(current.ID);
        changed = true;
        load();
        // Resets the form to a new profile so that current no longer refers to the deleted one.
        show(new ConnectionProfile());
    }

    private void Close() {
        // Without a write no result is set, so the caller gets the default RESULT_CANCELED and no
        // Status.
        if (changed) setResult(RESULT_OK, new Intent().putExtra("Status", "xx"));
        finish();
    }

    @Override
    public void onBackPressed() {
        Close();
    }
}
