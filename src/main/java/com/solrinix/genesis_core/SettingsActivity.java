/*
 * Edits the printer and slip settings. onCreate fills the form from the session fields that
 * GLOBAL_SESSION.ini derived from the local settings table. Save validates the form, writes each
 * value under its settings key and calls ini again, so the session reflects the new values at
 * once. The optional reset path wipes the registration and profiles, signs the user out and
 * relaunches the app in a fresh task.
 */
package com.solrinix.genesis_core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The app's settings (printer type, address and port; slip line character, width and cut prompt),
 * saved locally and reloaded into the session; returns Status "0" + MSG. With SHOW_RESET it also
 * offers to reset the device (registration and profiles cleared, user signed out, app restarted).
 */
public class SettingsActivity extends MyAppActivity {
    /**
     * The spinner's choices; the chosen position is saved as the device name, so the order here
     * maps positions to stored values.
     */
    private static final List<String> PRINTERS = Arrays.asList("NET", "SUNMI", "BT", "USB", "CPCL_BT", "CPCL_USB",
            "CPCL_WIFI", "HK716", "WEB", "A4");
    private String APPID = "genTill", USERCODE = "";
    private Spinner spPrinter;
    private EditText edtIP, edtPort, edtChar, edtTotals;
    private CheckBox chkCut;
    private TextView txtError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_settings);
        Bundle b = getIntent().getExtras();
        boolean showReset = false;
        if (b != null) {
            APPID = b.getString("APPID", APPID);
            USERCODE = b.getString("USERCODE", USERCODE);
            // The reset button is hidden unless the caller passes SHOW_RESET as true.
            showReset = b.getBoolean("SHOW_RESET", false);
        }
        if (GLOBAL_SESSION.SETTINGS.size() == 0) GLOBAL_SESSION.ini(this, APPID);

        spPrinter = findViewById(R.id.core_spPrinterType);
        edtIP = findViewById(R.id.core_edtPrinterIP);
        edtPort = findViewById(R.id.core_edtPrinterPort);
        edtChar = findViewById(R.id.core_edtLineChar);
        edtTotals = findViewById(R.id.core_edtLineTotals);
        chkCut = findViewById(R.id.core_chkCut);
        txtError = findViewById(R.id.core_txtError);
        ((TextView) findViewById(R.id.core_txtInfo)).setText(Utils.fromHtml("User: <b>" + USERCODE + "</b>"));

        ArrayAdapter<String> types = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, PRINTERS);
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPrinter.setAdapter(types);
        // The stored name is matched case-insensitively by upper-casing it. An empty or unknown
        // value gives -1, which Math.max turns into the first entry, NET.
        spPrinter.setSelection(Math.max(0, PRINTERS.indexOf(GLOBAL_SESSION.PRINTER_DEVICE.toUpperCase())));
        edtIP.setText(GLOBAL_SESSION.PRINTER_IP);
        edtPort.setText(GLOBAL_SESSION.PRINTER_PORT);
        edtChar.setText(GLOBAL_SESSION.SLIP_LINE_CHAR);
        edtTotals.setText(String.valueOf(GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
        chkCut.setChecked(GLOBAL_SESSION.ASK_TO_CUT_SLIP);

        findViewById(R.id.core_btnSave).setOnClickListener(v -> Save());
        // Exit sets no result, so the caller sees the cancel default.
        findViewById(R.id.core_btnExit).setOnClickListener(v -> finish());
        View reset = findViewById(R.id.core_btnReset);
        reset.setVisibility(showReset ? View.VISIBLE : View.GONE);
        reset.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Reset Device")
                .setMessage("This removes the device registration and the connection profiles and signs the user out. Continue?")
                .setNegativeButton("No", null)
                .setPositiveButton("Reset", (d, w) -> Reset())
                .show());
    }

    private void Save() {
        String lineChar = edtChar.getText().toString();
        int totals = Utils.String2Int(edtTotals.getText().toString().trim());
        // Exactly one character is allowed, so an empty field or "==" is refused before anything
        // is written.
        if (lineChar.length() != 1) {
            txtError.setText("The slip line character must be one character");
            return;
        }
        // A width that Utils.String2Int reads as 0 or less is rejected here instead of being left
        // to ini's fallback of 40.
        if (totals <= 0) {
            txtError.setText("The slip width must be a number above 0");
            return;
        }
        // Keys 20, 21, 22, 26, 27 and 28 are the ones ini reads back into PRINTER_DEVICE,
        // PRINTER_IP, PRINTER_PORT, SLIP_LINE_CHAR, SLIP_LINE_CHAR_TOTALS and ASK_TO_CUT_SLIP.
        GLOBAL_SESSION.myDB.updateSetting(20, PRINTERS.get(spPrinter.getSelectedItemPosition()));
        GLOBAL_SESSION.myDB.updateSetting(21, edtIP.getText().toString().trim());
        GLOBAL_SESSION.myDB.updateSetting(22, edtPort.getText().toString().trim());
        GLOBAL_SESSION.myDB.updateSetting(26, lineChar);
        GLOBAL_SESSION.myDB.updateSetting(27, String.valueOf(totals));
        // Stored as Y or N; ini compares the value with Y ignoring case.
        GLOBAL_SESSION.myDB.updateSetting(28, chkCut.isChecked() ? "Y" : "N");
        // Reloading after the writes makes the new printer and slip values visible to the rest of
        // the app before this screen closes.
        GLOBAL_SESSION.ini(this, APPID);
        setResult(RESULT_OK, new Intent().putExtra("Status", "0").putExtra("MSG", "Settings Saved"));
        finish();
    }

    /** Clears the registration and profiles, signs out and restarts the app from its launch screen. */
    private void Reset() {
        GLOBAL_SESSION.myDB.clearTable("REGISTRATION");
        GLOBAL_SESSION.myDB.clearTable("PROFILES");
        // SignOut runs before ini, so the rebuilt session finds no registration, profile or login.
        GLOBAL_SESSION.SignOut(APPID);
        GLOBAL_SESSION.ini(this, APPID);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // CLEAR_TASK together with NEW_TASK discards every activity of the current task, so
            // nothing built on the old session stays on the back stack.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        } else {
            // When there is no launch intent, the caller is told to restart through Status "xx"
            // instead.
            setResult(RESULT_OK, new Intent().putExtra("Status", "xx"));
        }
        finish();
    }
}
