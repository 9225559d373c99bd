/*
 * Shows a lock screen that keeps the till blocked until a key is typed or scanned, then hands the
 * till back to the activity that started it. DB_INI reads the till context from the launching
 * intent. SetupPage then fills any missing objects from the local database or the server on an io
 * thread and shows the company image. server_check checks the key on an io thread and finishes
 * with RESULT_OK and the till objects. The cur* fields are written on background threads and read
 * on the main thread afterwards. Exit and back both sign out and restart at SplashActivity.
 */
package com.solrinix.gentill.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysTillReg;
import com.solrinix.genesis_core.model.SysUser;
import com.solrinix.genesis_core.model.SysUserGroup;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Objects;

/**
 * The fields below hold the caller's till context for the life of the screen. The activity ends in
 * one of two ways: it returns an unlock result, or it hands control to SplashActivity.
 */
public class LockActivity extends MyAppActivity {

    /**
     * MODULE and APPID keep these defaults unless the launching intent carries them.
     * Full_IMAGE_URL stays empty until DB_INI builds it.
     */
    private String MODULE = "TIL", APPID = "genTill", Full_IMAGE_URL = "";

    private TextInputEditText edtPassword;
    private ImageView coImage;

    private LOCAL_SESSION session;

    private MyAppActivity curActivity = null;

    /**
     * Name sent to the server when the till is marked open. It comes from the intent or, if that
     * is empty, is derived in SetupPage.
     */
    private String TillUser = "";

    private SysBranch curBranch;
    private SysCompany curCompany;
    private SysUser curUser;
    private SysUserGroup curUserGroup;
    private SysTillReg curTill;
    private POSTillMaster curPOSTill;
    private SysSalesRep curRep;
    private SYSWH curWH;

    /**
     * Signs APPID out of the global session, starts SplashActivity with the module and app id, and
     * closes this screen. If any step throws, a toast is shown and the activity stays open.
     */
    void Out() {
        try {
            GLOBAL_SESSION.SignOut(APPID);
            Intent intent = new Intent(curActivity, SplashActivity.class);
            intent.putExtra("MODULE", MODULE);
            intent.putExtra("APPID", APPID);
            startActivity(intent);
            curActivity.finish();
        } catch (Exception ex) {
            Toast.makeText(curActivity, "Out: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each extra is copied only when its key is present, so a missing key leaves the field at its
     * default or null. SetupPage later fills the null objects.
     */
    void DB_INI() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if (extras.containsKey("APPID")) {
                APPID = extras.getString("APPID");
            }

            if (extras.containsKey("MODULE")) {
                MODULE = extras.getString("MODULE");
            }

            if (extras.containsKey("TILLUSER")) {
                TillUser = extras.getString("TILLUSER");
            }

            if (extras.containsKey("POSTILL")) {
                curPOSTill = (POSTillMaster) extras.get("POSTILL");
            }

            if (extras.containsKey("USERGROUP")) {
                curUserGroup = (SysUserGroup) extras.get("USERGROUP");
            }

            if (extras.containsKey("TILLREG")) {
                curTill = (SysTillReg) extras.get("TILLREG");
            }

            if (extras.containsKey("USER")) {
                curUser = (SysUser) extras.get("USER");
            }

            if (extras.containsKey("BRANCH")) {
                curBranch = (SysBranch) extras.get("BRANCH");
            }

            if (extras.containsKey("COMPANY")) {
                curCompany = (SysCompany) extras.get("COMPANY");
            }

            if (extras.containsKey("WH")) {
                curWH = (SYSWH) extras.get("WH");
            }

            if (extras.containsKey("REP")) {
                curRep = (SysSalesRep) extras.get("REP");
            }

        }

        // Global settings are initialised only when empty, so a repeat call does not reload them.
        // This matters when the process has lost its static state.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(curActivity, APPID);
        }

        // The image path is built from the server URL plus app, customer, company and branch. For
        // example, with APPID "genTill" the path reads
        // IMAGE/GENTILL/<customer>/<company>/<branch>/IMAGESMALL?h=300.
        Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" + APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/IMAGESMALL?h=300";
        // The primary profile's database host, port and name are appended as query parameters, so
        // the image request names the database it reads from.
        Full_IMAGE_URL += "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;

    }

    /**
     * OK, the Enter key and the scanner all end in server_check, and Exit ends in Out. SetupPage
     * runs last so that loading starts only after every view is bound.
     */
    void loadMain_Controls() {

        edtPassword = findViewById(R.id.edtPassword);
        coImage = findViewById(R.id.coImage);

        Button btnOk = findViewById(R.id.btnOk);
        Button btnExit = findViewById(R.id.btnExit);

        btnOk.setOnClickListener(v -> CheckEvent());
        btnExit.setOnClickListener(v -> Out());

        // Only ACTION_DOWN of Enter triggers a check, so one press gives one check rather than
        // two. Returning false lets the event continue to default handling.
        edtPassword.setOnKeyListener((v, keyCode, event) -> {

            if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                CheckEvent();
            }
            return false;

        });

        // A scanned barcode is used directly as the key and skips the empty-text check done in
        // CheckEvent.
        setOnScanListner((barcode, barcodelib) -> {
            StatusView(true, "Unlocking....");
            server_check(barcode);
        });

        edtPassword.requestFocus();
        SetupPage();

    }

    /**
     * Called only after SetupPage reports success, so the image URL and session are ready.
     * Failures go to FatalError with the extra flag set.
     */
    void RefreshWindow() {
        try {

            Utils.DisplayImage(curActivity, Full_IMAGE_URL, coImage);
            edtPassword.requestFocus();

        } catch (Exception ex) {
            FatalError("EXCEPT_REFRESH", ex.getMessage(), true);
        }
    }

    /**
     * Empty text stops here with an inline error and no server call. If getText returns null,
     * requireNonNull throws and the catch shows the E-0006 dialog.
     */
    private void CheckEvent() {
        try {

            String Key = Objects.requireNonNull(edtPassword.getText()).toString();

            if (Key.isEmpty()) {
                edtPassword.setError("Please enter key!!");
                edtPassword.requestFocus();
                return;
            }

            StatusView(true, "Unlocking....");
            server_check(Key);

        } catch (Exception ex) {
            msgDialog = Utils.MessageDialog(curActivity, "Error:[E-0006]", ex.getMessage(), 1);
            msgDialog.show();
        }

    }

    /**
     * curActivity must be assigned before DB_INI and loadMain_Controls, because both pass it on:
     * to GLOBAL_SESSION.ini, and to the background loader. Any exception ends in a toast and
     * leaves the screen open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        try {

            Binding(SplashActivity.class);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;

            session = new LOCAL_SESSION(this, APPID);

            DB_INI();
            loadMain_Controls();


        } catch (Exception ex) {

            ex.printStackTrace();
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Back signs out instead of returning to the caller, so the lock cannot be dismissed without a
     * key.
     */
    @Override
    public void onBackPressed() {
        Out();
    }

    /**
     * Results travel as a SparseArray. Key 0 is the code, "0" on success, and key 1 is the
     * message. Each object is taken from the intent if present, otherwise from the local database,
     * otherwise from the server.
     */
    private void SetupPage() {

        StatusView(true, "Please Wait...");

        Observable<SparseArray<String>> Loader = Observable.fromCallable(() -> {

            SparseArray<String> sVal = new SparseArray<>();

            try {

                String VERSION = Utils.getMyVersion(curActivity);


                publishStatus("Getting Parameters...");
                sVal = GLOBAL_SESSION.LoadLocalParameters(curActivity, APPID, MODULE, session.USERCODE, VERSION);

                // Work continues only if LoadLocalParameters returned "0". Any other array is
                // returned unchanged, so onNext shows its message.
                if (Utils.Number_Map_String(sVal, 0).equalsIgnoreCase("0")) {

                    // Parameters are downloaded only when the local table is empty. Progress text
                    // is relayed through publishStatus.
                    if (GLOBAL_SESSION.myDB.getTXTPs("", "").size() <= 0) {
                        GLOBAL_SESSION.connection.LoadParameters(APPID, MODULE, session.USERCODE, VERSION, value -> publishStatus(value));
                    }

                    if (curPOSTill == null) {
                        publishStatus("Getting Till Master...");
                        curPOSTill = GLOBAL_SESSION.connection.GetPOSTill(APPID, MODULE, session.USERCODE, VERSION, session.TILLNO);
                    }

                    if (curUserGroup == null) {
                        publishStatus("Getting User Group...");
                        curUserGroup = GLOBAL_SESSION.myDB.getUserGroup(session.USERGROUP);
                        if (curUserGroup == null) {
                            curUserGroup = GLOBAL_SESSION.connection.GetUSERGROUP(APPID, MODULE, session.USERCODE, VERSION, session.USERGROUP);
                        }
                    }

                    if (curUser == null) {
                        publishStatus("Getting User...");
                        curUser = GLOBAL_SESSION.myDB.getUser(session.USERCODE);
                        if (curUser == null) {
                            curUser = GLOBAL_SESSION.connection.GetUSER(APPID, MODULE, session.USERCODE, VERSION, session.USERCODE);
                        }

                    }

                    // Short user codes get the till number appended. For example, USERCODE "A"
                    // with TILLNO "3" gives "A3", while "AB" stays "AB" because its length is not
                    // below 2.
                    if (TillUser.isEmpty()) {
                        TillUser = session.USERCODE;
                        if ((curPOSTill != null) && (TillUser.length() < 2)) {
                            TillUser += curPOSTill.TILLNO;
                        }

                    }

                    // Branch and company are always reloaded from the account settings, even when
                    // the intent supplied them.
                    curBranch = GLOBAL_SESSION.myDB.getSysBranch(GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH);
                    if (curBranch == null) {
                        curBranch = GLOBAL_SESSION.connection.GetBranch(APPID, MODULE, session.USERCODE, VERSION, GLOBAL_SESSION.ACCOUNT_BRANCH);
                    }

                    publishStatus("Getting Company...");
                    curCompany = GLOBAL_SESSION.myDB.getSysCompany(GLOBAL_SESSION.ACCOUNT_COMPANY);
                    if (curCompany == null) {
                        curCompany = GLOBAL_SESSION.connection.GetCompany(APPID, MODULE, session.USERCODE, VERSION, GLOBAL_SESSION.ACCOUNT_COMPANY);
                    }

                    publishStatus("Getting Salesrep...");
                    // The rep is looked up by the user's DEFSALESREP. When it is missing,
                    // GetSaleReps refreshes the local store and the lookup is repeated, so curRep
                    // can still be null afterwards.
                    curRep = GLOBAL_SESSION.myDB.getSalesReps(curUser.DEFSALESREP);
                    if (curRep == null) {
                        GLOBAL_SESSION.connection.GetSaleReps(APPID, MODULE, session.USERCODE, VERSION, 0, 0, false);
                        curRep = GLOBAL_SESSION.myDB.getSalesReps(curUser.DEFSALESREP);
                    }

                    publishStatus("Getting Warehouse...");
                    // The user's default warehouse wins. When it is empty, entry 1 of BR_Param
                    // supplies the code, and the same download-then-retry pattern as for reps
                    // follows.
                    String WHCode = curUser.DEFWH;
                    if (WHCode.isEmpty()) {
                        WHCode = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 1);
                    }
                    curWH = GLOBAL_SESSION.myDB.getWH(WHCode);
                    if (curWH == null) {
                        GLOBAL_SESSION.connection.GetWHes(APPID, MODULE, session.USERCODE, VERSION, 0, 0, false);
                        curWH = GLOBAL_SESSION.myDB.getWH(WHCode);
                    }

                    // Overwrites the parameter result so that onNext sees full success only after
                    // every object has been loaded.
                    sVal.put(0, "0");
                    sVal.put(1, "Done!!");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                sVal.put(0, "E-0006");
                sVal.put(1, ex.getMessage());
            }
            return sVal;
        });

        Loader.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull SparseArray<String> array) {
                StatusView(false, "");
                try {

                    String Result = Utils.Number_Map_String(array, 0);
                    String Message = Utils.Number_Map_String(array, 1);

                    // An empty code is treated as a failure, like any code other than "0".
                    if (!Result.isEmpty()) {
                        if (Result.equalsIgnoreCase("0")) {
                            RefreshWindow();
                        } else {
                            ErrorDialog(Message);
                        }

                    } else {
                        ErrorDialog(Message);
                    }

                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                FatalError("EX", e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The key is checked along one of three paths, chosen by RELIEFTILL and USER_Param entry 34.
     * Each path looks the till up by key, and a null till or an empty TILLNO yields E-0004
     * "Invalid Key".
     */
    private void server_check(String key) {

        StatusView(true, "Unlocking...");

        Observable<SparseArray<String>> Check_till = Observable.fromCallable(() -> {

            SparseArray<String> sVal = new SparseArray<>();
            try {
                String USER_MAC = Utils.getMAC_Address(curActivity);

                // Relief tills, where RELIEFTILL is "Y", skip the security check and the server
                // status update. A valid key alone unlocks them.
                if (!curPOSTill.RELIEFTILL.equalsIgnoreCase("Y")) {   // Not Relief Tills

                    // When USER_Param entry 34 is "L", the device security check and the server
                    // status update are skipped. Only the key lookup runs.
                    if (!Utils.Number_Map_String(GLOBAL_SESSION.USER_Param, 34).equalsIgnoreCase("L")) {
                        // Security is checked against this device's MAC address. A code other than
                        // "0" returns its message as E-0004 without looking up the key.
                        SparseArray<String> array = GLOBAL_SESSION.CheckTillSecurity(USER_MAC, curPOSTill);

                        String Result = Utils.Number_Map_String(array, 0);
                        String Message = Utils.Number_Map_String(array, 1);

                        if (Result.equalsIgnoreCase("0")) {
                            POSTillMaster tillMaster = GLOBAL_SESSION.connection.GetPOSTill_ByKey(APPID, MODULE, Utils.getMyVersion(curActivity), session.USERCODE, key);
                            if ((tillMaster == null) || (tillMaster.TILLNO == null) || tillMaster.TILLNO.isEmpty()) {
                                sVal.put(0, "E-0004");
                                sVal.put(1, "Invalid Key, Please Try Again!!");
                            } else {
                                curPOSTill = tillMaster;
                                // On a valid key the server marks the till "O" for TillUser. The
                                // server's own result array replaces sVal, so its code decides
                                // whether unlock succeeds.
                                sVal = GLOBAL_SESSION.connection.update_POSTILL_Status(APPID, MODULE, session.USERCODE, curPOSTill, "O", key, "Open Tills", TillUser);
                            }
                        } else {
                            sVal.put(0, "E-0004");
                            sVal.put(1, Message);
                        }

                    } else {

                        POSTillMaster tillMaster = GLOBAL_SESSION.connection.GetPOSTill_ByKey(APPID, MODULE, Utils.getMyVersion(curActivity), session.USERCODE, key);
                        if ((tillMaster == null) || (tillMaster.TILLNO == null) || tillMaster.TILLNO.isEmpty()) {
                            sVal.put(0, "E-0004");
                            sVal.put(1, "Invalid Key, Please Try Again!!");
                        } else {
                            curPOSTill = tillMaster;
                            sVal.put(0, "0");
                            sVal.put(1, "Done");
                        }
                    }

                } else {   // Relief Tills

                    POSTillMaster tillMaster = GLOBAL_SESSION.connection.GetPOSTill_ByKey(APPID, MODULE, Utils.getMyVersion(curActivity), session.USERCODE, key);
                    if ((tillMaster == null) || (tillMaster.TILLNO == null) || tillMaster.TILLNO.isEmpty()) {
                        sVal.put(0, "E-0004");
                        sVal.put(1, "Invalid Key, Please Try Again!!");
                    } else {
                        curPOSTill = tillMaster;
                        sVal.put(0, "0");
                        sVal.put(1, "Done");
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                sVal.put(0, "E-0006");
                sVal.put(1, ex.getMessage());
            }
            return sVal;

        });

        Check_till.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull SparseArray<String> array) {
                StatusView(false, "");

                try {

                    String Result = Utils.Number_Map_String(array, 0);
                    String Message = Utils.Number_Map_String(array, 1);

                    if (!Result.isEmpty()) {

                        // On success the local till STATUS is set to "O" on every path, including
                        // those that did not update the server. The caller then receives Status
                        // "99", UNLOCK true and the three objects under the keys DB_INI reads.
                        if (Result.equalsIgnoreCase("0")) {
                            curPOSTill.STATUS = "O";
                            Intent returnIntent = new Intent();

                            returnIntent.putExtra("Status", "99");
                            returnIntent.putExtra("UNLOCK", true);

                            returnIntent.putExtra("POSTILL", curPOSTill);
                            returnIntent.putExtra("TILLREG", curTill);
                            returnIntent.putExtra("USERGROUP", curUserGroup);

                            curActivity.setResult(Activity.RESULT_OK, returnIntent);

                            curActivity.finish();

                        } else {
                            ErrorDialog(Message);
                        }

                    } else {
                        ErrorDialog(Message);
                    }


                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                FatalError("EX", e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * Handles results of activities started through this launcher. The session is rebuilt first to
     * pick up changes made there, and the Status extra then selects the action.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {

            session = new LOCAL_SESSION(curActivity, APPID);

            if (result.getResultCode() == Activity.RESULT_OK) {

                Intent data = result.getData();

                if (data != null) {

                    Bundle extras = data.getExtras();
                    String MessageCode = "";
                    String Message = "";

                    if (extras != null) {

                        if (extras.containsKey("Status")) {
                            MessageCode = extras.getString("Status");
                        }

                        if (extras.containsKey("Message")) {
                            Message = extras.getString("Message");
                        }

                        // When both keys are present, "MSG" wins over "Message" because it is read
                        // later.
                        if (extras.containsKey("MSG")) {
                            Message = extras.getString("MSG");
                        }

                    }

                    // The code is lowercased so that "XX" also matches "xx". Unknown or empty
                    // codes fall through and nothing happens.
                    switch (MessageCode.toLowerCase()) {

                        case "0":

                            if (!Message.isEmpty()) {
                                SuccessDialog(Message);
                            }

                            break;

                        case "1":

                            if (!Message.isEmpty()) {
                                FatalError("SUB_FORM", Message, true);
                            }

                            break;

                        // Re-reads the intent and restarts at SplashActivity. Unlike Out, this
                        // path does not sign out first.
                        case "xx":

                            DB_INI();

                            Intent intent = new Intent(curActivity, SplashActivity.class);
                            intent.putExtra("MODULE", MODULE);
                            intent.putExtra("APPID", APPID);
                            startActivity(intent);
                            curActivity.finish();

                            break;

                        case "x":

                            curActivity.finish();
                            break;

                        // Refreshes the three objects using keys named after their classes. These
                        // differ from the keys read in DB_INI and written on unlock.
                        case "99":

                            if ((extras != null) && extras.containsKey("SysTillReg")) {
                                curTill = (SysTillReg) extras.get("SysTillReg");
                            }

                            if ((extras != null) && extras.containsKey("POSTillMaster")) {
                                curPOSTill = (POSTillMaster) extras.get("POSTillMaster");
                            }

                            if ((extras != null) && extras.containsKey("SysUserGroup")) {
                                curUserGroup = (SysUserGroup) extras.get("SysUserGroup");
                            }

                            break;

                    }
                }
            }
        }

    });
}
