/*
 * Drives the till's main menu screen. On creation it reads APPID and MODULE, starts the global
 * session and builds the header, footer and menu. SetupPage then loads parameters, stock, till,
 * user, default debtor, branch, company, rep and warehouse on an IO thread, and it decides whether
 * the till is ready, locked or in need of configuration. Every menu action first passes
 * CheckUserAccess, then opens TerminalActivity directly or goes through SelectDebtorActivity and
 * ShowAccountForm. Child results return through launchActivity, which updates the shared cur*
 * fields. The admin dialog saves printer, slip and card-terminal settings to the local DB and then
 * re-runs GLOBAL_SESSION.ini.
 */
package com.solrinix.gentill;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.InputType;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysTillReg;
import com.solrinix.genesis_core.model.SysTxTp;
import com.solrinix.genesis_core.model.SysUser;
import com.solrinix.genesis_core.model.SysUserGroup;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.services.TriggerService;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.spBTDevices;
import com.solrinix.genesis_core.view.spUsbDevices;
import com.solrinix.gentill.control.LocalUtility;
import com.solrinix.gentill.control.SQLliteDB;
import com.solrinix.gentill.view.LockActivity;
import com.solrinix.gentill.view.RePrintsActivity;
import com.solrinix.gentill.view.SelectDebtorActivity;
import com.solrinix.gentill.view.TerminalActivity;
import com.solrinix.gentill.view.ViewItemsActivity;
import com.solrinix.gentill.view.widget.SpRepAdapter;
import com.solrinix.gentill.view.widget.SpWHAdapter;
import com.talvonor.emv.sdk.indent.Indent;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MainActivity extends MyAppActivity {
    /**
     * Default module code. DB_INI replaces it when the launching intent carries a MODULE extra. It
     * is then passed to every child activity, service and server call made from this screen.
     */
    private String MODULE = "TIL";
    /**
     * Default application id, used the same way as MODULE. It keys the LOCAL_SESSION instances and
     * GLOBAL_SESSION.ini and SignOut, and it is upper-cased inside the image URL.
     */
    private String APPID = "genTill";
    /**
     * Built once by DB_INI and read only by RefreshWindow to load picMain. It stays empty until
     * DB_INI has run.
     */
    private String Full_IMAGE_URL="";

    /**
     * Set first thing in onCreate. Dialogs, intents and the registered result callbacks all use it
     * as their Context, and those callbacks only dereference it when they actually run.
     */
    private MyAppActivity curActivity= null; //For internal use only;
    /**
     * Local SQLite helper created in onCreate. Every Start* method passes it to
     * LocalUtility.ResetTrolley just before TerminalActivity is launched.
     */
    private SQLliteDB sDB;

    /**
     * Set true only by a Status "99" result that carries an UNLOCK key. SetupPage's code "1"
     * branch checks it and calls Reset instead of launching LockActivity again.
     */
    private boolean unlocked=false;

    /**
     * Held as a field because networkStatusReceiver swaps its drawable between cloud and
     * cloud_cross after loadHeader_Controls has set the first state.
     */
    private ImageView imgLogo;
    private ImageView picMain;
    private TextView txtTitle;
    /**
     * Menu buttons bound in loadMain_Controls. Each one leads to one open* method.
     */
    private Button btnNewCashSale,btnNewCashReturn,btnNewAccSale,btnNewAccReturn,btnAdmin;

    /**
     * Rebuilt with new LOCAL_SESSION(...) before most actions and on every child result. USERCODE,
     * USERGROUP, CO, BRANCH, TILLNO, DEFWH and DEFSALESREP are read from it across the class.
     */
    private LOCAL_SESSION session;
    /**
     * The cur* fields below are shared state. SetupPage's background callable fills them, child
     * results update some of them, and every Start* method copies them into TerminalActivity
     * extras. For that reason the menu actions assume SetupPage has finished.
     */
    private SysUser curUser;
    private SysBranch curBranch;
    private SysCompany curCompany;
    private SysSalesRep curRep;
    private SysUserGroup curUserGroup;
    private SysTillReg curTill;
    private POSTillMaster curPOSTill;
    /**
     * Starts as the default account found by SetupPage. After ShowAccountForm it holds the account
     * the cashier picked, and it is reset to curDebtorDefault when an UNLOCK result arrives.
     */
    private DEBMaster curDebtor;
    /**
     * Assigned the same object as curDebtor at the end of SetupPage. StartCashSale fills it lazily
     * if it is still null, and the cash sale and cash return paths always use it as the account.
     */
    private DEBMaster curDebtorDefault;
    /**
     * Loyalty member of the current cash sale. Each open* method sets it to null and the loyalty
     * lookup in StartCashSale fills it. It is passed to TerminalActivity as VIP, and it may be
     * null.
     */
    private VIPMembers curVIP;
    private SYSWH curWH;

    /**
     * This field and gPickingSlip are only read in this class. They are passed to TerminalActivity
     * as EMPTIESTILL and PICKINGSLIP, so they stay false.
     */
    private boolean gEmptiesTill =false;
    private boolean gPickingSlip =false;
    /**
     * Till operator id used in TerminalActivity, RePrints, LockActivity and lockTill. SetupPage
     * sets it to the user code, and appends the till number when the code is shorter than two
     * characters.
     */
    private String TillUser;

    private final String gHSupervisor="";
    private final String txtp = "";
    /**
     * Unallocated-return flag, "N" or "Y". ShowAccountForm resets it to "N" each time it opens,
     * and the Unallocate button sets it to "Y". When it is "Y", Proceed skips the server invoice
     * check.
     */
    private String gHUnAllocated="N";
    /**
     * This field and gHReturnTxTp hold the source invoice of a return. They come from
     * SearchInvoice, or from the generated MODUNA number, and are forwarded as RETURNINVOICE and
     * RETURNTXTP.
     */
    private String gHReturnInvoice="";
    private String gHReturnTxTp="";
    /**
     * Reference typed on the account form. It is captured when Proceed is pressed and forwarded as
     * REFERENCE.
     */
    private String curRef="";

    /**
     * Held as a field so vipCardLaunchActivity can write scanned text into it. It is null until
     * the loyalty dialog is first built.
     */
    private TextInputEditText edtCardInput;
    /**
     * Kept between callbacks so onPause unbinds the same connection object that onResume bound.
     */
    private ServiceConnection networkConnection;

    //region [OUT] Out of APP
    void Out()
    {
        // Closing dialog reached from the power button and from Back. The No button, labelled
        // [Close], only finishes this activity. The Yes button, labelled [Logout], signs out APPID
        // and restarts at SplashActivity.
        BoldDialog testDialog = new BoldDialog(curActivity, Gravity.CENTER);
        testDialog.setContentView(R.layout.dialog_query);
        TextView title=  testDialog.findViewById(R.id.title);
        TextView message = testDialog.findViewById(R.id.message);

        ImageButton btnClose = testDialog.findViewById(R.id.btnClose);
        // The X button dismisses the dialog and leaves the user on the menu.
        btnClose.setOnClickListener(view -> testDialog.dismiss());

        Button btnOk = testDialog.findViewById(R.id.btnYes);
        Button btnCancel = testDialog.findViewById(R.id.btnNo);

        // Finishing without SignOut leaves the global session as it was, so the user is not logged
        // out.
        btnCancel.setOnClickListener(v -> {
            testDialog.dismiss();
            curActivity.finish();
        });

        // SignOut runs first. SplashActivity is then started with the current MODULE and APPID,
        // and this activity is finished so Back cannot return to the signed-out menu.
        btnOk.setOnClickListener(v -> {
            try {
                //Log out of the APP
                GLOBAL_SESSION.SignOut(APPID);

                //Opening SplashActivity
                Intent newMyIntent = new Intent(curActivity, SplashActivity.class);
                newMyIntent.putExtra("MODULE",MODULE);  //Optional parameters
                newMyIntent.putExtra("APPID",APPID);  //Optional parameters
                startActivity(newMyIntent);

                curActivity.finish();
            } catch (Exception e) {
                // A failure only shows a toast. The dialog is still dismissed by the step after
                // the try.
                Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }

            testDialog.dismiss();
        });

        // These labels are set in code, so they replace whatever text the dialog_query layout
        // gives the Yes and No buttons.
        btnCancel.setText("[Close]");
        btnOk.setText("[Logout]");

        title.setText(Html.fromHtml("Closing"));
        message.setText(Html.fromHtml("Select Closing Method:"));

        testDialog.show();
    }
    //endregion

    //region [DB_INI] Loading Passed variables and configuring  DB connection(s).
    void DB_INI() {
        //Getting Default Profile passed to me  //Optional
        Bundle b = getIntent().getExtras();
        // Extras override the defaults only when their keys are present. After that,
        // GLOBAL_SESSION.ini runs only while SETTINGS is empty, so calling DB_INI again (as the
        // "xx" result does) does not reload an already filled session. The image URL is rebuilt
        // each time.
        if (b != null) {
            //Getting Passed APPID and MODULE
            if (b.containsKey("APPID")) {
                // b.getString returns null for a key present with a null value, and
                // APPID.toUpperCase below would then throw.
                APPID = b.getString("APPID");
            }

            if (b.containsKey("MODULE")) {
                MODULE = b.getString("MODULE");
            }
        }

        //Local SQLite DB Ini
        if (GLOBAL_SESSION.SETTINGS.size()==0)
            GLOBAL_SESSION.ini(curActivity,APPID);
        // The path is ServerURL + "IMAGE/" + upper-cased APPID + customer, company and branch
        // segments + "/IMAGESMALL?h=300". For example, APPID genTill gives
        // ".../IMAGE/GENTILL/...". No slash is added after ServerURL, so ServerURL must end with
        // one.
        Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL +"IMAGE/"+APPID.toUpperCase()+"/"+GLOBAL_SESSION.CUSTOMER_ID+"/"+GLOBAL_SESSION.ACCOUNT_COMPANY+"/"+GLOBAL_SESSION.ACCOUNT_BRANCH
                +"/IMAGESMALL?h=300"
                ;
        // The query string was already opened with "?h=300", so the database host, port and name
        // of the current profile are appended with "&".
        Full_IMAGE_URL += "&db_host="+ GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST
                + "&db_port="+ GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT
                + "&db_name="+ GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME
                ;
    }
    //endregion

    //region [loadHeader_Controls] Loading and setting up all header controls
    void loadHeader_Controls() {
        // Header text is the app name in bold, then " //", then the current profile's company
        // name, rendered as HTML. The power button opens Out. The cloud icon gets its first state
        // from Utils.isNetworkConnected, and later updates come from networkStatusReceiver.
        TextView txtHeader = findViewById(R.id.txtHeader);

        String HEADER = "<b>"+ getResources().getString(R.string.app_name) +"</b> //" ;
        HEADER += GLOBAL_SESSION.CurrentProfile.CompanyName;  //Company Name from the current profile

        txtHeader.setText(Html.fromHtml(HEADER));

        // This path leads to the same Out dialog as onBackPressed.
        ImageButton cmd = findViewById(R.id.btnPower);
        cmd.setOnClickListener(view -> {
            //Closing Method
            Out();
        });

        // Stored in the field, not a local variable, because the broadcast receiver updates this
        // view.
        imgLogo = findViewById(R.id.imgLogo);

        //Setup Network Logo
        if (Utils.isNetworkConnected(curActivity))
        {
            //Online ; Green cloud
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        }
        else
        {
            //Offline ; Red cloud
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }
    //endregion

    //region [loadFooter_Controls] Loading and setting up all footer controls
    void loadFooter_Controls() {
        // Footer shows the app_power string followed by the app version in bold.
        TextView txtfooter = findViewById(R.id.txtFooter);
        String FOOTER = getResources().getString(R.string.app_power) +" <b>"+ Utils.getMyVersion(curActivity)+"</b>" ;
        txtfooter.setText(Html.fromHtml(FOOTER));

        ImageButton btnSettings = findViewById(R.id.btnSettings);
        ImageButton btnDB = findViewById(R.id.btnDB);

        // Settings and Connections are launched through launchActivity, so their results come back
        // to the shared result handler. There, Status "xx" re-runs DB_INI and restarts at
        // SplashActivity. Both buttons read session.USERCODE, which onCreate sets before this
        // method runs.
        btnSettings.setOnClickListener(v -> {
            try {
                //Settings Activity
                Intent newMyIntent = new Intent(curActivity, SettingsActivity.class);
                newMyIntent.putExtra("MODULE",MODULE);
                newMyIntent.putExtra("APPID",APPID);
                newMyIntent.putExtra("USERCODE",session.USERCODE);
                // Only the Settings screen receives SHOW_RESET. The Connections screen gets just
                // MODULE, APPID and USERCODE.
                newMyIntent.putExtra("SHOW_RESET",true);
                launchActivity.launch(newMyIntent);
            } catch (Exception e) {
                Toast.makeText(curActivity, "Button OK: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        btnDB.setOnClickListener(v -> {
            try {
               //DB Connections Activity
                Intent newMyIntent = new Intent(curActivity, ConnectionsActivity.class);
                newMyIntent.putExtra("MODULE",MODULE);
                newMyIntent.putExtra("APPID",APPID);
                newMyIntent.putExtra("USERCODE",session.USERCODE);
                launchActivity.launch(newMyIntent);
            } catch (Exception e) {
                Toast.makeText(curActivity, "Button OK: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });


    }
    //endregion

    //region [loadMain_Controls] Loading and setting up all main window controls
    void loadMain_Controls() {
        // Binds the menu views and their handlers, then calls SetupPage last. The views must be
        // bound first because SetupPage's result handler calls RefreshWindow, which writes to
        // picMain and txtTitle.
        picMain = findViewById(R.id.picMain);
        txtTitle = findViewById(R.id.txtTitle);

        btnNewCashSale = findViewById(R.id.btnNewCashSale);
        btnNewCashReturn = findViewById(R.id.btnNewCashReturn);
        btnNewAccReturn = findViewById(R.id.btnNewAccReturn);
        btnNewAccSale = findViewById(R.id.btnNewAccSale);
        btnAdmin = findViewById(R.id.btnAdmin);

        //region Click Methods
        btnNewCashSale.setOnClickListener(v -> {
            openSales();
        });
        btnNewAccSale.setOnClickListener(v -> {
            openDebtorSales();
        });
        btnNewAccReturn.setOnClickListener(v -> {
            openRefundAcc();
        });
        btnNewCashReturn.setOnClickListener(v -> {
            openRefund();
        });
        btnAdmin.setOnClickListener(v -> {
            openAdmin();
        });
        //endregion

        SetupPage();
    }

    /**
     * Cash-sale entry point. It blanks the WORK_TYPE, WORK_DOCNO, WORK_TXTP and TEMP_Account keys
     * in the preferences file named after app_name and clears curVIP. It requires the till to be
     * open ("O"), then checks access to module 53 before calling StartCashSale(true).
     */
    void openSales() {
        try {
            // apply() writes asynchronously, but SharedPreferences updates its in-memory values at
            // once, so later reads in this process already see the blanks.
            SharedPreferences sp = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("WORK_TYPE", "");
            editor.putString("WORK_DOCNO", "");
            editor.putString("WORK_TXTP", "");
            editor.putString("TEMP_Account", "");
            editor.apply();
            curVIP = null;

            // The session is rebuilt before the access check because CheckUserAccess puts
            // session.USERCODE and USERGROUP into its refusal message.
            session = new LOCAL_SESSION(curActivity, APPID);
            // curPOSTill is filled by SetupPage. If the menu is used before that finishes, or
            // after the till lookup failed, the NullPointerException is caught below and its
            // message is shown by ErrorDialog.
            if (curPOSTill.STATUS.equalsIgnoreCase("O")) {
                HashMap<String, String> bcg = new HashMap<>();
                bcg.put("TXTP", "");
                // CheckUserAccess always answers through onActionComplete. Index 0 holds the code
                // ("0" means allowed) and index 1 holds the message, so the refusal text is read
                // from index 1.
                CheckUserAccess(53, "StartCashSale", bcg, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> data) {
                        String mCODE = Utils.Number_Map_String(data, 0);

                        if (mCODE.equalsIgnoreCase("0")) {
                            StartCashSale(true);
                        } else {
                            String msg = "User Check Error:<br/>" + Utils.Number_Map_String(data, 1);
                            ErrorDialog(msg);
                        }
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        String msg = "User Check Error:<br/>" + error.getMessage();
                        ErrorDialog(msg);
                    }
                });

            } else {
                // A till whose STATUS is anything other than "O" (case ignored), including locked
                // "X", refuses every sale and return action.
                ErrorDialog("Cannot Access Function. The Till is NOT Open");
            }
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }   //Start Cash Sale

    /**
     * Account-sale entry point. It clears the same work keys and VIP as openSales, requires an
     * open till, and checks module 3 for POSASL. It then opens SelectDebtorActivity instead of
     * starting the sale directly.
     */
    void openDebtorSales() {
        try {
            SharedPreferences sp = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("WORK_TYPE", "");
            editor.putString("WORK_DOCNO", "");
            editor.putString("WORK_TXTP", "");
            editor.putString("TEMP_Account", "");
            editor.apply();
            curVIP = null;

            session = new LOCAL_SESSION(curActivity, APPID); //Post and Sub Window Init
            if (curPOSTill.STATUS.equalsIgnoreCase("O")) {
                HashMap<String, String> bcg = new HashMap<>();
                bcg.put("TXTP", "POSASL");
                // Unlike the cash sale, the sale goes on only after a debtor is chosen. The chosen
                // DEBMASTER comes back through launchActivity, which opens ShowAccountForm.
                CheckUserAccess(3, "StartAccountSale", bcg, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> data) {
                        String mCODE = Utils.Number_Map_String(data, 0);

                        if (mCODE.equalsIgnoreCase("0")) {
                            //Open Select Debtor Activity
                            Intent DebBarcodeIntent = new Intent(curActivity, SelectDebtorActivity.class);
                            // The result handler rebuilds the account-form properties only from
                            // the ACTION, CODE and TXTP keys of the returned bundle. It opens the
                            // form only when TXTP is among them, so these extras reach the form
                            // only if SelectDebtorActivity sends them back.
                            DebBarcodeIntent.putExtra("MODULE", MODULE);
                            DebBarcodeIntent.putExtra("APPID", APPID);
                            DebBarcodeIntent.putExtra("ACTION", "SALE");
                            DebBarcodeIntent.putExtra("CODE", "ACCOUNT");
                            DebBarcodeIntent.putExtra("TXTP", "POSASL");
                            // SELECTABLE is passed only on this path. The account-return path
                            // below does not send it.
                            DebBarcodeIntent.putExtra("SELECTABLE", true);
                            launchActivity.launch(DebBarcodeIntent);
                        } else {
                            String msg = "User Check Error:<br/>" + Utils.Number_Map_String(data, 1);
                            ErrorDialog(msg);
                        }
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        String msg = "User Check Error:<br/>" + error.getMessage();
                        ErrorDialog(msg);
                    }
                });

            } else {
                ErrorDialog("Cannot Access Function. The Till is NOT Open");
            }
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }   //Start Debtor Sale

    /**
     * Account-return entry point. It follows the same steps as openDebtorSales, but checks module
     * 5 for POSART and sends ACTION "RETURN" to SelectDebtorActivity.
     */
    void openRefundAcc() {
        try {
            SharedPreferences sp = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("WORK_TYPE", "");
            editor.putString("WORK_DOCNO", "");
            editor.putString("WORK_TXTP", "");
            editor.putString("TEMP_Account", "");
            editor.apply();
            curVIP = null;

            session = new LOCAL_SESSION(this, APPID);
            if (curPOSTill.STATUS.equalsIgnoreCase("O")) {
                HashMap<String, String> bcg = new HashMap<>();
                bcg.put("TXTP", "POSART");
                CheckUserAccess(5, "StartAccountReturn", bcg, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> data) {
                        String mCODE = Utils.Number_Map_String(data, 0);

                        if (mCODE.equalsIgnoreCase("0")) {
                            Intent DebBarcodeIntent = new Intent(curActivity, SelectDebtorActivity.class);
                            DebBarcodeIntent.putExtra("MODULE", MODULE);
                            DebBarcodeIntent.putExtra("APPID", APPID);
                            // "RETURN" with CODE "ACCOUNT" makes ShowAccountForm's Proceed
                            // dispatch to StartAccountReturn. TXTP POSART makes the form show the
                            // invoice field and the Unallocate option.
                            DebBarcodeIntent.putExtra("ACTION", "RETURN");
                            DebBarcodeIntent.putExtra("CODE", "ACCOUNT");
                            DebBarcodeIntent.putExtra("TXTP", "POSART");

                            launchActivity.launch(DebBarcodeIntent);
                        } else {
                            String msg = "User Check Error:<br/>" + Utils.Number_Map_String(data, 1);
                            ErrorDialog(msg);
                        }
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        String msg = "User Check Error:<br/>" + error.getMessage();
                        ErrorDialog(msg);
                    }
                });

            } else {
                ErrorDialog("Cannot Access Function. The Till is NOT Open");
            }
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }   //Start Refund Account

    /**
     * Cash-return entry point. After the module 4 check for POSCSR it goes straight to
     * StartCashReturn. It never opens the account form, so no invoice is entered on this path.
     */
    void openRefund() {
        try {
            SharedPreferences sp = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("WORK_TYPE", "");
            editor.putString("WORK_DOCNO", "");
            editor.putString("WORK_TXTP", "");
            editor.putString("TEMP_Account", "");
            editor.apply();
            curVIP = null;

            session = new LOCAL_SESSION(this, APPID);
            if (curPOSTill.STATUS.equalsIgnoreCase("O")) {
                //Validate User Permissions
                HashMap<String, String> bcg = new HashMap<>();
                bcg.put("TXTP", "POSCSR");
                CheckUserAccess(4, "StartCashReturn", bcg, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> data) {
                        String mCODE = Utils.Number_Map_String(data, 0);

                        if (mCODE.equalsIgnoreCase("0")) {
                            // StartCashReturn uses curDebtorDefault as the account, not a debtor
                            // chosen by the cashier.
                            StartCashReturn();
                        } else {
                            String msg = "User Check Error:<br/>" + Utils.Number_Map_String(data, 1);
                            ErrorDialog(msg);
                        }
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        String msg = "User Check Error:<br/>" + error.getMessage();
                        ErrorDialog(msg);
                    }
                });

            } else {
                ErrorDialog("Cannot Access Function. The Till is NOT Open");
            }
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }   //Start Refund

    /**
     * Admin entry point. It checks module 33 and opens the admin dialog. Unlike the other actions,
     * it keeps the work keys, curVIP and session as they are.
     */
    void openAdmin() {
        try {
            if (curPOSTill.STATUS.equalsIgnoreCase("O")) {
                //Validate User Permissions
                HashMap<String, String> bcg = new HashMap<>();
                bcg.put("TXTP", "");
                CheckUserAccess(33, "StartAdmin", bcg, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> data) {
                        String mCODE = Utils.Number_Map_String(data, 0);

                        if (mCODE.equalsIgnoreCase("0")) {
                            StartAdmin();
                        } else {
                            String MSG = Utils.Number_Map_String(data, 1);
                            // A refusal whose message is empty shows nothing, so a cancelled
                            // supervisor login that returns an empty message ends silently.
                            if (!MSG.isEmpty()) {
                                String msg = "User Check Error:<br/>" + Utils.Number_Map_String(data, 1);
                                ErrorDialog(msg);
                            }
                        }
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        String msg = "User Check Error:<br/>" + error.getMessage();
                        ErrorDialog(msg);
                    }
                });

            } else {
                ErrorDialog("Cannot Access Function. The Till is NOT Open");
            }
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }   //Start Administration

    /**
     * Resolves access for one module id and always reports through callBack.onActionComplete,
     * never through onActionError. The code comes from GLOBAL_SESSION.CheckUserAccess(MODID). "0"
     * passes, "S" needs a supervisor login, "1" refuses, and any other code is refused as
     * unsupported.
     */
    void CheckUserAccess(int MODID, String ACTION,HashMap<String,String> Bcg, ActionListenerCallback callBack)
    {
       // One result array is shared by all branches. Only the branch that runs fills it, with code
       // at 0 and message at 1.
       SparseArray<String> RETURN = new SparseArray();
       // Index 0 of the check is the access code and index 1 is the explanation that gets appended
       // to the refusal text.
       SparseArray<String> CHECK = GLOBAL_SESSION.CheckUserAccess(MODID);
       String CODE = Utils.Number_Map_String(CHECK,0);
       String MSG = Utils.Number_Map_String(CHECK,1);

        // Built before the switch even though only the "1" branch uses it. It still needs a
        // non-null session, because USERCODE and USERGROUP are read here.
        StringBuilder genericError = new StringBuilder()
                .append("UserCode: <b>").append(session.USERCODE).append("</b><br>")
                .append("UserGroup: <b>").append(session.USERGROUP).append("</b><br>")
                .append(MSG);

        // The comparison is exact and case-sensitive, so an "s" code falls to the default branch.
        switch(CODE)
        {
            case "0":
                RETURN.put(0,"0");
                RETURN.put(1,"You Have Access");
                callBack.onActionComplete(RETURN);
                break;

            // For "S", SuperLogin asks for supervisor credentials. When it returns code "0",
            // access is checked again with CheckUserAccess_Super and that result is forwarded
            // unchanged. Any other SuperLogin result is forwarded as it came back.
            case "S":
                //region Getting Supervisor Rights
                SuperLogin(APPID,MODULE,MODULE, MODID, ACTION, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> data) {
                        String mCODE = Utils.Number_Map_String(data, 0);

                        if (mCODE.equalsIgnoreCase("0")) { //Verified Successfully
                            callBack.onActionComplete(GLOBAL_SESSION.CheckUserAccess_Super(MODULE,MODID));
                        } else {
                            callBack.onActionComplete(data);
                        }
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        // A thrown supervisor-login error becomes refusal code "1" carrying the
                        // exception message, so the caller handles it like any other refusal.
                        RETURN.put(0,"1");
                        RETURN.put(1,error.getMessage());
                        callBack.onActionComplete(RETURN);
                    }
                });
                break;
                //endregion

            case "1":
                //No Access
                RETURN.put(0,"1");
                // Example refusal text: "UserCode: <b>U1</b><br>UserGroup: <b>G1</b><br>" followed
                // by the check message. The open* callers prefix "User Check Error:<br/>" before
                // showing it.
                RETURN.put(1,genericError.toString());
                callBack.onActionComplete(RETURN);
                break;

            // An unknown code such as "Z" is refused with "Code[Z] Not Supported!".
            default: //Undefined
                RETURN.put(0,"1");
                RETURN.put(1,"Code["+CODE+"] Not Supported!");
                callBack.onActionComplete(RETURN);
        }
    }

    /**
     * Reloads the banner image and retitles the menu. The title uses the till NAME and TILLNO when
     * curPOSTill is known, and the session user name otherwise. Any exception goes to FatalError
     * instead of propagating.
     */
    void RefreshWindow()
    {
        try {
            Utils.DisplayImage(curActivity, Full_IMAGE_URL,picMain);
            // Example: NAME "Front" and TILLNO 2 give "Front - 2", then a line break, then "MENU".
            if(curPOSTill !=null)
                txtTitle.setText(Utils.fromHtml(curPOSTill.NAME+" - "+curPOSTill.TILLNO+ " <br/> MENU"));
            else
                txtTitle.setText(Utils.fromHtml(session.USERNAME+ "<br/> MENU"));
        }catch (Exception e) {FatalError("EXCEPT_REFRESH",e.getMessage(),true);}
    }

    //region Handler Events
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView must come before the load methods because they look up views. curActivity
        // is assigned before DB_INI and the load methods because they use it as Context. A failure
        // anywhere in the block only shows a toast, leaving a partly built screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            // Binding is called with SplashActivity.class as its argument before any other setup
            // in this activity.
            Binding(SplashActivity.class);

            //Setting up Full screen
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Assigned before any code that passes curActivity to dialogs, intents or the session.
            curActivity = this;
            sDB = new SQLliteDB(curActivity);

            // The session is created with APPID before DB_INI has read the APPID extra, so it uses
            // the default value when the two differ.
            session = new LOCAL_SESSION(this, APPID);
            DB_INI();
            loadHeader_Controls();
            loadFooter_Controls();
            loadMain_Controls();


            // TriggerService is both started and bound. Being started keeps it running
            // independently of this binding, and onDestroy is what stops it.
            Intent startTriggerService = new Intent(this, TriggerService.class);
            startTriggerService.putExtra("MODULE", MODULE);  // Pass data
            startTriggerService.putExtra("APPID", APPID);  // Pass data
            startService(startTriggerService);

            // Bind to the service
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            // BIND_AUTO_CREATE creates the service if it is not running. The connection callbacks
            // above do nothing with the binder.
            bindService(startTriggerService, serviceConnection, Context.BIND_AUTO_CREATE);


        }catch (Exception e)
        {
            // Setup errors are logged and toasted instead of ending the activity.
            e.printStackTrace();        //Displaying an Error Message
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the "network_status" broadcasts that arrive while the activity is resumed, because
     * onResume registers it and onPause unregisters it.
     */
    private BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared ignoring case, and broadcasts without an action are skipped.
            if (intent!=null && intent.getAction()!=null && intent.getAction().equalsIgnoreCase("network_status")) {
                // Get the server status from the intent
                boolean isServerReachable = intent.getBooleanExtra("server_reachable", false);

                // A missing server_reachable extra reads as false, so it shows the offline cloud.
                if (isServerReachable) {
                    //Online ; Green cloud
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                } else {
                    //Offline ; Red cloud
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                }
            }
        }
    };

    /**
     * Pairs with onPause. The receiver is registered and NetworkCheckService is started and bound
     * here on every resume, and all three are undone on every pause.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        try {
            //Register the BroadcastReceiver
            IntentFilter filter = new IntentFilter("network_status");
            // Registered before the service starts, so the first status broadcast from the new
            // service is not missed.
            registerReceiver(networkStatusReceiver, filter);

            // Start the NetworkCheckService when the Activity is resumed
            Intent intent = new Intent(curActivity, NetworkCheckService.class);
            intent.putExtra("MODULE", MODULE);
            intent.putExtra("APPID", APPID);
            // NetworkCheckService receives MODULE and APPID the same way TriggerService does in
            // onCreate.
            startService(intent);

            // Bind to the service
            networkConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            // A new connection object is created on each resume and kept in networkConnection for
            // the matching unbind.
            bindService(intent, networkConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(curActivity, "[onResume] " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Undoes onResume in order: unregister the receiver, unbind, then stop the service. If one
     * step throws, the later steps are skipped and a toast shows the error.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            //Unregister the BroadcastReceiver when the Activity is paused
            unregisterReceiver(networkStatusReceiver);

            // Unbind and stop the NetworkCheckService when the Activity is paused
            unbindService(networkConnection);
            Intent serviceIntent = new Intent(curActivity, NetworkCheckService.class);
            // The service is stopped after the unbind so it does not keep running while the menu
            // is hidden.
            stopService(serviceIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(curActivity, "[onPause] " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the TriggerService started in onCreate when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stopping a service that is not running has no effect, so a failed start in onCreate
            // causes no error here.
            Intent serviceIntent = new Intent(curActivity, TriggerService.class);
            stopService(serviceIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(curActivity, "[onDestroy] " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Back never leaves directly. It always opens the Out dialog, which offers close or logout.
     */
    @Override
    public void onBackPressed()
    {
        Out();
    }
    //endregion


    //region Bussiness Logic (Start Sales Actions/Methods)
    void configCardTerminal() {

        // Configures the card-terminal SDK (Indent) from branch parameters. The global active flag
        // is cleared before configure, so it stays false unless the SDK callback reports success.
        GLOBAL_SESSION.WIZZIT_ACTIVE=false;
        // Branch parameters 164 to 167 and 169 are read by index and passed under the SDK's named
        // keys countryCode, currencyCode, currencyExponent, readerLimit and enforcePINCVM.
        Map<String, String> params =new HashMap<>();
        params.put("countryCode", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,164));
        params.put("currencyCode", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,165));
        params.put("currencyExponent", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,166));
        params.put("readerLimit", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,167));
        params.put("enforcePINCVM", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,169));
        // mockStatusCode is always "00" and does not come from any parameter.
        params.put("mockStatusCode", "00");

        // Configure Wizzit with the initialization parameters
        Indent.Companion.configure(this, params, result -> {
            try
            {
                //Trapping any errors here;
                GLOBAL_SESSION.WIZZIT_ACTIVE = Utils.Map_boolean_Any(result,"success");
                // A non-empty exception entry is shown under a heading even if success was also
                // set.
                String EX = Utils.Map_String_Any(result,"exception");
                if(!EX.isEmpty()) {
                    ErrorDialog("<h3>Wizzit</h3>" + EX); // display error message
                }
            }catch (Exception e) { ErrorDialog(e.getMessage()); }
            // The callback must return a value for the SDK's function type, so it returns null.
            return null;
        });
    }

    /**
     * Runs in two phases. When loyalty is active and ShowVip is true, it only shows the loyalty
     * dialog. Every way out of that dialog, except the X button, re-enters with ShowVip false, and
     * that second pass resolves the account, runs the checks and opens TerminalActivity for
     * POSCSH.
     */
    void StartCashSale(boolean ShowVip)
    {
        try {
            // These are the CURRENT_DOCNO, CURRENT_TXTP and ACCOUNT keys, a separate set from the
            // WORK_* keys that the open* methods blank.
            SharedPreferences sharedPreferences = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("CURRENT_DOCNO","");
            editor.putString("CURRENT_TXTP","");
            editor.putString("ACCOUNT","");
            editor.apply();

            // Company parameter 73 must equal "Y", ignoring case, for the loyalty prompt to
            // appear.
            boolean VIP_ACTIVE = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param,73).equalsIgnoreCase("Y");  //Vip/Loyalty Active
            // ShowVip false, passed by the re-entry calls, stops the dialog from reopening after a
            // member is found or skipped.
            if(VIP_ACTIVE && ShowVip)
            {
                //Get VIP Membership details
                BoldDialog testDialog = new BoldDialog(curActivity, Gravity.CENTER);
                testDialog.setContentView(R.layout.dialog_loyalty);
                TextView tv1 = testDialog.findViewById(R.id.title);

                ImageButton btnClose = testDialog.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(view -> testDialog.dismiss());

                Button btnProceed =  testDialog.findViewById(R.id.button);
                Button btnNoFill =  testDialog.findViewById(R.id.buttonClear);
                edtCardInput = testDialog.findViewById(R.id.txtUser);
                // The card field accepts digits only from the soft keyboard.
                edtCardInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                // Skips loyalty. curVIP keeps its value, which openSales has already cleared to
                // null.
                btnNoFill.setOnClickListener(view -> {
                    StartCashSale(false);
                    testDialog.dismiss();
                });
                // An empty number keeps the dialog open with a field error. Otherwise the member
                // is looked up on an IO thread and handled on the main thread.
                btnProceed.setOnClickListener(view -> {
                    try {
                        String VipCard = Objects.requireNonNull(edtCardInput.getText()).toString();
                        if(VipCard.isEmpty())
                        {
                            edtCardInput.setError("Please Enter Loyalty Number!!");
                            edtCardInput.requestFocus();
                        }//End if
                        else
                        {
                            try {
                                // StatusView(true, ...) shows the busy view, and both observer
                                // outcomes hide it again.
                                StatusView(true,"Validating...");
                                //Initiate GetVip Code
                                Observable.fromCallable(() ->
                                {
                                    String version = Utils.getMyVersion(curActivity);
                                    VIPMembers vipMember = null;
                                    try {
                                        // The branch category is sent as "" when curBranch is
                                        // null. Any exception is printed and turns the result into
                                        // null.
                                        vipMember = GLOBAL_SESSION.connection.GetVIPMemberCode(APPID, MODULE, VipCard, session.USERCODE,version,(curBranch == null?"":curBranch.BranchCategory));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // In RxJava 3, fromCallable treats a null return as an error,
                                    // so an unknown member arrives at onError and shows "Member
                                    // Not Found!!".
                                    return vipMember;
                                }).subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<VIPMembers>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {
                                            }

                                            @Override
                                            public void onNext(VIPMembers vipMember) {
                                                StatusView(false,"");
                                                try {
                                                    // A found member is stored before re-entry, so the
                                                    // second pass passes it to TerminalActivity as VIP.
                                                    curVIP = vipMember;
                                                    if(curVIP!=null) {
                                                        StartCashSale(false);
                                                    }
                                                    else
                                                    {
                                                        ErrorDialog("Member Not Found!!");
                                                    }
                                                } catch (Exception e) {
                                                    ErrorDialog(e.getMessage());
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                StatusView(false,"");
                                                // Network or server failures and not-found members
                                                // all show the same message.
                                                ErrorDialog("Member Not Found!!");
                                            }

                                            @Override
                                            public void onComplete() {
                                            }
                                        });
                            } catch (Exception e1) {e1.printStackTrace();}
                            // The dialog closes right after the lookup is subscribed, before the
                            // result arrives. The observer still runs on the main thread
                            // afterwards.
                            testDialog.dismiss();
                        }
                    }catch (Exception e) {e.printStackTrace(); }
                });
                // The keyboard actions GO, DONE, SEND, NEXT and SEARCH run the same lookup as the
                // Proceed button. Those actions return true, so they are consumed, and other
                // actions return false for default handling.
                edtCardInput.setOnEditorActionListener((v, id, event) -> {
                    //region onEditorAction
                    if (
                            (id ==  EditorInfo.IME_ACTION_GO) ||
                                    (id ==  EditorInfo.IME_ACTION_DONE) ||
                                    (id ==  EditorInfo.IME_ACTION_SEND) ||
                                    (id ==  EditorInfo.IME_ACTION_NEXT)  ||
                                    (id ==  EditorInfo.IME_ACTION_SEARCH)
                    ) {
                        try {
                            String VipCard = Objects.requireNonNull(edtCardInput.getText()).toString();
                            if(VipCard.isEmpty())
                            {
                                edtCardInput.setError("Please Enter Loyalty Number!!");
                                edtCardInput.requestFocus();
                            }//End if
                            else
                            {
                                try {
                                    StatusView(true,"Validating...");
                                    //Initiate GetVip Code
                                    Observable.fromCallable(() ->
                                    {
                                        String version = Utils.getMyVersion(curActivity);
                                        VIPMembers vipMember = null;
                                        try {
                                            vipMember = GLOBAL_SESSION.connection.GetVIPMemberCode(APPID, MODULE, VipCard, session.USERCODE,version,(curBranch == null?"":curBranch.BranchCategory));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return vipMember;
                                    }).subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Observer<VIPMembers>() {
                                                @Override
                                                public void onSubscribe(Disposable d) {
                                                }

                                                @Override
                                                public void onNext(VIPMembers vipMember) {
                                                    StatusView(false,"");
                                                    try {
                                                        curVIP = vipMember;
                                                        if(curVIP!=null) {
                                                            StartCashSale(false);
                                                        }
                                                        else
                                                        {
                                                            ErrorDialog("Member Not Found!!");
                                                        }
                                                    } catch (Exception e) {
                                                        ErrorDialog(e.getMessage());
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    StatusView(false,"");
                                                    ErrorDialog("Member Not Found!!");
                                                }

                                                @Override
                                                public void onComplete() {
                                                }
                                            });
                                } catch (Exception e1) {e1.printStackTrace();}
                                testDialog.dismiss();
                            }
                        }catch (Exception e) {e.printStackTrace(); }


                        // Returning true stops the keyboard from also moving focus or closing
                        // after the lookup has started.
                        return true;
                    }
                    return false;
                    //endregion
                });

                // Volume keys act as a scan trigger for the card field. Both key down and key up
                // are consumed, so the device volume does not change.
                edtCardInput.setOnKeyListener((keyView, keyCode, event) -> {
                    if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                        // Only the down event without shift calls ScanBarcode, so one press scans
                        // once instead of twice.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (!event.isShiftPressed()) {
                                curActivity.ScanBarcode();
                            }
                        }
                        return true;
                    }
                    return false;
                });

                // The dialog title comes from VIP parameter 1, rendered as HTML.
                tv1.setText(Html.fromHtml(Utils.Number_Map_String(GLOBAL_SESSION.VIP_Param,1)));
                // The field gets focus only once the dialog is shown, which lets the keyboard
                // attach to it.
                testDialog.setOnShowListener(dialog -> edtCardInput.requestFocus());
                testDialog.show();
            }//endif
            else
            {

                // Resolved once and then reused. If no default exists yet, curDebtor is used when
                // set. Otherwise the user's DEFACCOUNT is read from the local DB, and curUser must
                // be non-null for that read.
                if(curDebtorDefault==null) {
                    if( curDebtor == null) {
                        //No Default Debtor
                        //Verify Default Account
                        curDebtorDefault = GLOBAL_SESSION.myDB.getDEBMaster(session.CO, session.BRANCH, curUser.DEFACCOUNT); //Get New Account
                    }else curDebtorDefault = curDebtor;
                }

                // The checks do not stop at the first failure. For example, a stopped account
                // ("T") on a till with CASHUPNO 0 shows two error dialogs and does not proceed.
                boolean CANPROCEED =true;
                if(curDebtorDefault!=null)
                {
                    if (curDebtorDefault.Status.equalsIgnoreCase("T")) {
                        ErrorDialog("Account is Temporary STOPPED : Supervisor Override Required");
                        CANPROCEED = false;
                    }

                    // The condition holds only when SaleType is "A", because "A" can never equal
                    // "B".
                    if (!curDebtorDefault.SaleType.equalsIgnoreCase("B") && curDebtorDefault.SaleType.equalsIgnoreCase("A")) {
                        ErrorDialog("This Debtor is only allowed to use ACCOUNT SALES/RETURNS");
                        CANPROCEED = false;
                    }

                    // A CASHUPNO of 0 blocks every sale and return started from this class.
                    if (curPOSTill.CASHUPNO == 0) {
                        ErrorDialog("Sorry, You Don't Have Cash-up Number!!");
                        CANPROCEED=false;
                    }

                    if(CANPROCEED) {
                        //region  Opening Cash Sale Transactions
                        SysTxTp curTXTp = GLOBAL_SESSION.myDB.getTXTp("POSCSH", "POS"); //Get New Document for Sales
                        // The POSCSH transaction type comes from the local DB. A missing type
                        // stops the sale before the trolley is touched.
                        if(curTXTp!=null) {
                            // Reached only after all checks pass, so a refused sale leaves the
                            // trolley as it was.
                            LocalUtility.ResetTrolley(sDB); //Resetting Current Trolley
                            //Open another Activity
                            Intent MyIntent = new Intent(curActivity, TerminalActivity.class);
                            // The cash sale sends no UNALLOCATED, RETURNINVOICE, RETURNTXTP,
                            // REFERENCE, EMPTIESTILL or PICKINGSLIP extras, unlike the account and
                            // return paths.
                            MyIntent.putExtra("POSTILL", curPOSTill);
                            MyIntent.putExtra("USERGROUP", curUserGroup);
                            MyIntent.putExtra("USER", curUser);
                            MyIntent.putExtra("ACCOUNT", curDebtorDefault);
                            MyIntent.putExtra("REP", curRep);
                            MyIntent.putExtra("WH", curWH);
                            MyIntent.putExtra("VIP", curVIP);
                            MyIntent.putExtra("TXTP", curTXTp);
                            MyIntent.putExtra("UPDATEORDER", false);
                            MyIntent.putExtra("IMPORTCSV", false);
                            MyIntent.putExtra("BRANCH", curBranch);
                            MyIntent.putExtra("COMPANY", curCompany);
                            MyIntent.putExtra("SUPERVISOR", "");
                            MyIntent.putExtra("TILLUSER", TillUser);
                            // Launched through launchActivity, so TerminalActivity's Status result
                            // returns to the shared handler.
                            launchActivity.launch(MyIntent);
                        }else
                            ErrorDialog("Transaction Type Not Found!");
                        //endregion
                    }

                } //if(curDebtorDefault!=null)
                else
                    ErrorDialog("Failed To Get CASH Debtor!");
            }//end if(VIP_ACTIVE)

        }catch(Exception e) {
            ErrorDialog(e.getMessage());
        }
    }   //Cash Sale

    /**
     * Starts an account sale for the debtor chosen in ShowAccountForm. It clears the work keys and
     * applies the stop, sale-type and cash-up checks to account. It then opens TerminalActivity
     * with POSASL plus the return and reference state from the form.
     */
    void StartAccountSale(DEBMaster account)
    {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("WORK_TYPE","");
            editor.putString("WORK_DOCNO","");
            editor.putString("WORK_TXTP","");
            editor.putString("TEMP_Account","");
            editor.apply();

            //Local Validation
            boolean CANPROCEED =true;
            // Status "T" blocks the sale. The closed status "C" was already refused by
            // ShowAccountForm before this method is called.
            if (account.Status.equalsIgnoreCase("T")) {
                ErrorDialog("Account is Temporary STOPPED : Supervisor Override Required");
                CANPROCEED = false;
            }

            // The mirror of the cash-sale rule. It holds only for SaleType "C", so "A" and "B"
            // debtors may use account sales.
            if (!account.SaleType.equalsIgnoreCase("B") && account.SaleType.equalsIgnoreCase("C")) {
                ErrorDialog("This Debtor is only allowed to use CASH SALES/RETURNS");
                CANPROCEED = false;
            }

            // The same cash-up rule as the cash sale, with the same message.
            if (curPOSTill.CASHUPNO == 0) {
                ErrorDialog("Sorry, You Don't Have Cash-up Number!!");
                CANPROCEED =false;
            }

            // All three checks must pass. Each failure has already shown its own dialog.
            if(CANPROCEED) {
                //region  Opening Sales Transactions
                SysTxTp curTXTp = GLOBAL_SESSION.myDB.getTXTp("POSASL", "POS");
                // POSASL is read from the local DB, and a missing type ends the sale with an
                // error.
                if (curTXTp != null) {
                    LocalUtility.ResetTrolley(sDB); //Resetting Current Trolley
                    Intent MyIntent = new Intent(curActivity, TerminalActivity.class);
                    MyIntent.putExtra("POSTILL", curPOSTill);
                    MyIntent.putExtra("USERGROUP", curUserGroup);
                    MyIntent.putExtra("USER", curUser);
                    // The ACCOUNT extra is the parameter. ShowAccountForm assigns the same object
                    // to curDebtor before calling this method.
                    MyIntent.putExtra("ACCOUNT", account);
                    MyIntent.putExtra("REP", curRep);
                    MyIntent.putExtra("WH", curWH);
                    MyIntent.putExtra("VIP", curVIP);
                    MyIntent.putExtra("TXTP", curTXTp);
                    MyIntent.putExtra("UPDATEORDER", false);
                    MyIntent.putExtra("IMPORTCSV", false);
                    MyIntent.putExtra("BRANCH", curBranch);
                    MyIntent.putExtra("COMPANY", curCompany);
                    MyIntent.putExtra("SUPERVISOR", "");
                    MyIntent.putExtra("TILLUSER", TillUser);
                    // The account-form state goes along: unallocated flag, source invoice and
                    // type, reference, and the two till flags.
                    MyIntent.putExtra("UNALLOCATED", gHUnAllocated);
                    MyIntent.putExtra("RETURNINVOICE", gHReturnInvoice);
                    MyIntent.putExtra("RETURNTXTP", gHReturnTxTp);
                    MyIntent.putExtra("REFERENCE", curRef);
                    MyIntent.putExtra("EMPTIESTILL", gEmptiesTill);
                    MyIntent.putExtra("PICKINGSLIP", gPickingSlip);
                    launchActivity.launch(MyIntent);
                    //endif;
                } else
                    ErrorDialog("Transaction Type Not Found!");
                //endregion
            }
        }catch(Exception e) {
            ErrorDialog(e.getMessage());
        }
    }  //Account Sale

    /**
     * Starts an account return for curDebtor, which ShowAccountForm has just set. It runs the
     * sale-type and cash-up checks and opens TerminalActivity with POSART and the invoice fields.
     */
    void StartAccountReturn()
    {
        try {
            // Clears the same WORK_* keys as the open* methods, just before the return screen
            // opens.
            SharedPreferences sharedPreferences = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("WORK_TYPE","");
            editor.putString("WORK_DOCNO","");
            editor.putString("WORK_TXTP","");
            editor.putString("TEMP_Account","");
            editor.apply();

            // No stop-status check runs here, unlike StartAccountSale.
            boolean CANPROCEED =true;
            // Only "C" refuses. For example, SaleType "A" matches neither branch and proceeds like
            // "B".
            if ((curDebtor.SaleType.equalsIgnoreCase("B"))) {
                CANPROCEED = true;
            } else {
                if (curDebtor.SaleType.equalsIgnoreCase("C")) {
                    ErrorDialog("This Debtor is only allowed to use CASH SALES/RETURNS");
                    CANPROCEED = false;
                }
            }

            // Cash-up 0 blocks the return even when the sale type allowed it.
            if (curPOSTill.CASHUPNO == 0) {
                ErrorDialog("Sorry, You Don't Have Cash-up Number!!");
                CANPROCEED=false;
            }

            // POSART must exist locally. Without it the error shows and the trolley is left alone.
            if(CANPROCEED) {
                //region  Opening Sales Transactions
                SysTxTp curTXTp = GLOBAL_SESSION.myDB.getTXTp("POSART", "POS");
                // The trolley is reset only on the path that launches the terminal.
                if(curTXTp!=null) {
                    LocalUtility.ResetTrolley(sDB); //Resetting Current Trolley
                    Intent MyIntent = new Intent(curActivity, TerminalActivity.class);
                    MyIntent.putExtra("POSTILL", curPOSTill);
                    MyIntent.putExtra("USERGROUP", curUserGroup);
                    MyIntent.putExtra("USER", curUser);
                    // The account is curDebtor, which holds the entered addresses copied from the
                    // form.
                    MyIntent.putExtra("ACCOUNT", curDebtor);
                    MyIntent.putExtra("REP", curRep);
                    MyIntent.putExtra("WH", curWH);
                    MyIntent.putExtra("VIP", curVIP);
                    MyIntent.putExtra("TXTP", curTXTp);
                    MyIntent.putExtra("UPDATEORDER", false);
                    MyIntent.putExtra("IMPORTCSV", false);
                    MyIntent.putExtra("BRANCH", curBranch);
                    MyIntent.putExtra("COMPANY", curCompany);
                    MyIntent.putExtra("SUPERVISOR", "");
                    MyIntent.putExtra("TILLUSER", TillUser);

                    MyIntent.putExtra("UNALLOCATED", gHUnAllocated);
                    MyIntent.putExtra("RETURNINVOICE", gHReturnInvoice);
                    MyIntent.putExtra("RETURNTXTP", gHReturnTxTp);
                    MyIntent.putExtra("REFERENCE", curRef);
                    MyIntent.putExtra("EMPTIESTILL", gEmptiesTill);
                    MyIntent.putExtra("PICKINGSLIP", gPickingSlip);
                    launchActivity.launch(MyIntent);
                }else
                    ErrorDialog("Transaction Type Not Found!");
                //endregion
            }
        }catch(Exception e) {
            ErrorDialog(e.getMessage());
        }
    }    //Refund Account

    /**
     * Starts a cash return against curDebtorDefault with POSCSR. If curDebtorDefault is null, the
     * NullPointerException is caught below and its message is shown.
     */
    void StartCashReturn()
    {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("WORK_TYPE","");
            editor.putString("WORK_DOCNO","");
            editor.putString("WORK_TXTP","");
            editor.putString("TEMP_Account","");
            editor.apply();

            // The same sale-type logic as StartAccountReturn, inverted. Only "A" refuses, so "C",
            // "B" and other codes proceed.
            boolean CANPROCEED =true;
            if ((curDebtorDefault.SaleType.equalsIgnoreCase("B"))) {
                CANPROCEED = true;
            } else {
                if (curDebtorDefault.SaleType.equalsIgnoreCase("A")) {
                    ErrorDialog("This Debtor is only allowed to use ACCOUNT SALES/RETURNS");
                    CANPROCEED = false;
                }
            }

            // Cash-up 0 blocks cash returns too.
            if (curPOSTill.CASHUPNO == 0) {
                ErrorDialog("Sorry, You Don't Have Cash-up Number!!");
                CANPROCEED=false;
            }//end if();

            if(CANPROCEED) {
                //region  Opening Sales Transactions
                SysTxTp curTXTp =GLOBAL_SESSION.myDB.getTXTp("POSCSR","POS");
                if(curTXTp!=null) {
                    LocalUtility.ResetTrolley(sDB); //Resetting Current Trolley
                    Intent MyIntent = new Intent(curActivity, TerminalActivity.class);
                    MyIntent.putExtra("POSTILL", curPOSTill);
                    MyIntent.putExtra("USERGROUP", curUserGroup);
                    MyIntent.putExtra("USER", curUser);
                    // ACCOUNT is the default cash debtor, never a debtor chosen on the account
                    // form.
                    MyIntent.putExtra("ACCOUNT", curDebtorDefault);
                    MyIntent.putExtra("REP", curRep);
                    MyIntent.putExtra("WH", curWH);
                    MyIntent.putExtra("VIP", curVIP);
                    MyIntent.putExtra("TXTP", curTXTp);
                    MyIntent.putExtra("UPDATEORDER", false);
                    MyIntent.putExtra("IMPORTCSV", false);
                    MyIntent.putExtra("BRANCH", curBranch);
                    MyIntent.putExtra("COMPANY", curCompany);
                    MyIntent.putExtra("SUPERVISOR", "");
                    MyIntent.putExtra("TILLUSER", TillUser);

                    // Invoice and reference fields are forwarded as they are. On this path
                    // ShowAccountForm may not have run, so they hold whatever a previous form
                    // left.
                    MyIntent.putExtra("UNALLOCATED", gHUnAllocated);
                    MyIntent.putExtra("RETURNINVOICE", gHReturnInvoice);
                    MyIntent.putExtra("RETURNTXTP", gHReturnTxTp);
                    MyIntent.putExtra("REFERENCE", curRef);
                    MyIntent.putExtra("EMPTIESTILL", gEmptiesTill);
                    MyIntent.putExtra("PICKINGSLIP", gPickingSlip);
                    //Opening Terminal Activity
                    launchActivity.launch(MyIntent);
                }else
                    ErrorDialog("Transaction Type Not Found!");
                //endregion
            }
        }catch(Exception e) {
            ErrorDialog(e.getMessage());
        }
    }   //Cash Refund

    /**
     * Admin dialog. The slip, card and printer buttons close it before opening their own setup
     * dialog. Stock manager and the two reprint buttons launch child activities. The drawer button
     * leaves it open. Any dismissal refreshes the menu.
     */
    void StartAdmin()
    {
        try {
                // The whole body is inside one try, so a layout or lookup failure shows an
                // ErrorDialog and no admin dialog.
                BoldDialog testDialog = new BoldDialog(curActivity, Gravity.CENTER);
                testDialog.setContentView(R.layout.dialog_admin);
                TextView tv1 = testDialog.findViewById(R.id.title);
                TextView message = testDialog.findViewById(R.id.message);

                ImageButton btnClose = testDialog.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(view -> testDialog.dismiss());

                Button btnReprint = testDialog.findViewById(R.id.btnReprint);
                Button btnReprintPark = testDialog.findViewById(R.id.btnReprintPark);

                Button btnDrawer = testDialog.findViewById(R.id.btnDrawer);
                Button btnStockManager = testDialog.findViewById(R.id.btnStockManager);

                Button btnSetupPrinter = testDialog.findViewById(R.id.btnPrinterSettings);
                Button btnSlipSettings = testDialog.findViewById(R.id.btnSlipSettings);
                Button btnCardSettings = testDialog.findViewById(R.id.btnCardSettings);

                // Dismissing first keeps only one dialog on screen, and it also triggers the
                // refresh set by the dismiss listener.
                btnSlipSettings.setOnClickListener(view -> {
                    testDialog.dismiss();
                    actSettingSlip();
                });
                btnCardSettings.setOnClickListener(view -> {
                    testDialog.dismiss();
                    actSettingCard();
                });
                btnSetupPrinter.setOnClickListener(view -> {
                    testDialog.dismiss();
                    actSettingPrinter();
                });
                btnStockManager.setOnClickListener(v -> {
                    try {

                        //Open Activity
                        Intent stkIntent = new Intent(curActivity, ViewItemsActivity.class);
                        stkIntent.putExtra("MODULE",MODULE);  //-- Required
                        stkIntent.putExtra("APPID",APPID);  //-- Required
                        // SELECTABLE false opens the stock list in browse mode, with no item
                        // returned for selection.
                        stkIntent.putExtra("SELECTABLE",false);
                       launchActivity.launch(stkIntent);
                        testDialog.dismiss();

                    } catch (Exception e) {e.printStackTrace();}
                });
                // The drawer button does not dismiss, so the drawer can be opened repeatedly from
                // one admin session.
                btnDrawer.setOnClickListener(v -> {
                    try {
                        // Errors from the drawer call are only printed. Nothing is shown to the
                        // user.
                        LocalUtility.OpenDrawer_ACTION(curActivity);
                    } catch (Exception e) {e.printStackTrace();}
                });
                // Opens RePrintsActivity with the current till context and DOC_TYPE "INVOICE". The
                // ACCOUNT extra is curDebtor, which may be the last account chosen on the form.
                btnReprint.setOnClickListener(v -> {
                    try {
                        Intent printReprints = new Intent(curActivity, RePrintsActivity.class);
                        printReprints.putExtra("POSTILL", curPOSTill);
                        printReprints.putExtra("USERGROUP", curUserGroup);
                        printReprints.putExtra("USER", curUser);
                        printReprints.putExtra("ACCOUNT", curDebtor);
                        printReprints.putExtra("REP", curRep);
                        printReprints.putExtra("WH", curWH);
                        printReprints.putExtra("VIP", curVIP);
                        printReprints.putExtra("BRANCH", curBranch);
                        printReprints.putExtra("COMPANY", curCompany);
                        printReprints.putExtra("SUPERVISOR", "");
                        printReprints.putExtra("TILLUSER", TillUser);
                        // DOC_TYPE is the only difference between this button and the
                        // parked-document reprint below.
                        printReprints.putExtra("DOC_TYPE", "INVOICE");
                        //Opening RePrintActivity
                        launchActivity.launch(printReprints);
                        testDialog.dismiss();
                    } catch (Exception e) {
                     e.printStackTrace();
                    }
                });
                btnReprintPark.setOnClickListener(v -> {
                    try {
                        Intent printReprints = new Intent(curActivity, RePrintsActivity.class);
                        printReprints.putExtra("POSTILL", curPOSTill);
                        printReprints.putExtra("USERGROUP", curUserGroup);
                        printReprints.putExtra("USER", curUser);
                        printReprints.putExtra("ACCOUNT", curDebtor);
                        printReprints.putExtra("REP", curRep);
                        printReprints.putExtra("WH", curWH);
                        printReprints.putExtra("VIP", curVIP);
                        printReprints.putExtra("BRANCH", curBranch);
                        printReprints.putExtra("COMPANY", curCompany);
                        printReprints.putExtra("SUPERVISOR", "");
                        printReprints.putExtra("TILLUSER", TillUser);
                        // "PARK" makes the same reprint screen work on parked documents instead of
                        // invoices.
                        printReprints.putExtra("DOC_TYPE", "PARK");
                        //Opening RePrintActivity
                        launchActivity.launch(printReprints);
                        testDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // Every close path runs RefreshWindow: X button, setting buttons, launches and
                // back.
                testDialog.setOnDismissListener(dialog -> RefreshWindow());

                tv1.setText(Html.fromHtml("Till Administration"));
                message.setText(Html.fromHtml("Please select Method:"));

                testDialog.show();
        }catch (Exception e) { ErrorDialog(e.getMessage()); }
    }  //Admin Window

    /**
     * Account confirmation form shown after a debtor is chosen. PROPS supplies ACTION, CODE and
     * TXTP. Proceed checks the account and, for returns, the source invoice, then calls the
     * matching Start* method. The form updates curDebtor, curRep, curWH, curRef and the return
     * fields before that call.
     */
    void ShowAccountForm(DEBMaster account,HashMap<String,String> PROPS) {
        {
            // gHUnAllocated goes back to "N" on every opening, so an unallocated return from an
            // earlier form does not skip this form's invoice check.
            try {
                //region A. CODE REGION
                gHUnAllocated = "N";
                //END REGION

                String ACTION  = Utils.Map_String(PROPS,"ACTION");
                // CODE, together with ACTION, selects the Start* method. For example, "RETURN"
                // with "ACCOUNT" leads to StartAccountReturn.
                String CODE  = Utils.Map_String(PROPS,"CODE");
                String TXTP  = Utils.Map_String(PROPS,"TXTP");

                //region StartMain
                BoldDialog testDialog = new BoldDialog(curActivity, Gravity.CENTER);
                // A fresh dialog is built on each call. Its views are local, so they belong to
                // this opening only.
                testDialog.setContentView(R.layout.dialog_account_details);
                TextView tv1 = testDialog.findViewById(R.id.title);

                ImageButton btnClose = testDialog.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(view -> testDialog.dismiss());

                Button ProceedButton = testDialog.findViewById(R.id.btnProceed);
                Button UnallocateButton = testDialog.findViewById(R.id.btnUnallocate);
                TextInputEditText edtAcc = testDialog.findViewById(R.id.edtAccount);
                TextInputEditText edtAccName = testDialog.findViewById(R.id.edtAccountName);
                TextInputEditText edtBusAddress1 = testDialog.findViewById(R.id.edtAddress1);
                TextInputEditText edtBusAddress2 = testDialog.findViewById(R.id.edtAddress2);
                TextInputEditText edtBusAddress3 = testDialog.findViewById(R.id.edtAddress3);
                TextInputEditText edtBusAddress4 = testDialog.findViewById(R.id.edtAddress4);
                View vwBusAddress1 = testDialog.findViewById(R.id.vwAddress1);
                View vwBusAddress2 = testDialog.findViewById(R.id.vwAddress2);
                View vwBusAddress3 = testDialog.findViewById(R.id.vwAddress3);
                View vwBusAddress4 = testDialog.findViewById(R.id.vwAddress4);

                TextInputEditText edtRef = testDialog.findViewById(R.id.edtRef);
                TextInputEditText edtInv = testDialog.findViewById(R.id.edtInv);

                View vwPanel1 = testDialog.findViewById(R.id.vwPanel1);
                View vwPanel2 = testDialog.findViewById(R.id.vwPanel2);

                Spinner spWH = testDialog.findViewById(R.id.spWH);
                Spinner spRep = testDialog.findViewById(R.id.spRep);

                //region Access Control and Class Instances
                UnallocateButton.setVisibility(View.GONE);
                // Everything starts hidden except the reference field and panel 2. The refund
                // check and the address check below then reveal their parts.
                edtInv.setVisibility(View.GONE);
                edtAcc.setVisibility(View.GONE);
                edtAccName.setVisibility(View.GONE);
                vwBusAddress1.setVisibility(View.GONE);
                vwBusAddress2.setVisibility(View.GONE);
                vwBusAddress3.setVisibility(View.GONE);
                vwBusAddress4.setVisibility(View.GONE);
                edtRef.setVisibility(View.VISIBLE);
                vwPanel1.setVisibility(View.GONE);
                vwPanel2.setVisibility(View.VISIBLE);

                // Only refund types (POSCSR, POSART) get the invoice field. The Unallocate button
                // also needs module 52 set to "Y" in either the normal or the supervisor access
                // map.
                if(TXTP.equalsIgnoreCase("POSCSR") || TXTP.equalsIgnoreCase("POSART") )
                {
                 if(
                         Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access,52).equalsIgnoreCase("Y")  ||
                                 Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access_Super,52).equalsIgnoreCase("Y")
                 )
                    {
                        UnallocateButton.setVisibility(View.VISIBLE);
                    }
                    // The invoice field appears for every refund, even when Unallocate stays
                    // hidden.
                    edtInv.setVisibility(View.VISIBLE);
                }   //Refunds

                edtAcc.setText(account.Account);
                edtAccName.setText(account.Name);
                edtBusAddress1.setText(account.BusAddress1);
                edtBusAddress2.setText(account.BusAddress2);
                edtBusAddress3.setText(account.BusAddress3);
                edtBusAddress4.setText(account.BusAddress4);

                // Both spinners list every local warehouse and every sales rep, the reps sorted
                // ascending.
                List<SYSWH> myWHes = GLOBAL_SESSION.myDB.getWHs();
                List<SysSalesRep> myReps = GLOBAL_SESSION.myDB.getSalesReps("","ASC");
                SpRepAdapter salesAdapter = new SpRepAdapter(curActivity, R.layout.combo_item,R.id.txtTitle,myReps);
                SpWHAdapter whAdapter = new SpWHAdapter(curActivity, R.layout.combo_item,R.id.txtTitle,myWHes);

                spWH.setAdapter(whAdapter);
                spRep.setAdapter(salesAdapter);
                try
                {
                    //Set Default Warehouse and Rep
                    int WH_INDEX =  myWHes.indexOf(GLOBAL_SESSION.myDB.getWH(session.DEFWH));
                    // indexOf returns -1 when the default is not in the list. Any exception from
                    // the lookup or selection is swallowed, leaving the spinner on its first
                    // entry.
                    spWH.setSelection(WH_INDEX);

                    int REP_INDEX =  myReps.indexOf(GLOBAL_SESSION.myDB.getSalesReps(session.DEFSALESREP));
                    spRep.setSelection(REP_INDEX);
                }catch (Exception e){}

                // Panel 1 and the account number and name are always shown, whatever the
                // transaction type.
                vwPanel1.setVisibility(View.VISIBLE);
                edtAcc.setVisibility(View.VISIBLE);
                edtAccName.setVisibility(View.VISIBLE);

                // The four address rows appear only when till-user parameter 3 and module access
                // 36 are both "N".
                if( Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param,3).equalsIgnoreCase("N") &&
                        Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access,36).equalsIgnoreCase("N")
                )
                {
                    vwBusAddress1.setVisibility(View.VISIBLE);
                    vwBusAddress2.setVisibility(View.VISIBLE);
                    vwBusAddress3.setVisibility(View.VISIBLE);
                    vwBusAddress4.setVisibility(View.VISIBLE);
                }

                // Checks module 52 again on click. With access, it asks the server for a new
                // MODUNA number from the "POS" series. Without access, it closes the form.
                UnallocateButton.setOnClickListener(v -> {
                    try {
                        //Getting New Number from Server
                        if(
                                (Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access,52).equalsIgnoreCase("Y"))  ||
                                        Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access_Super,52).equalsIgnoreCase("Y")
                        )
                        {
                            Observable.fromCallable(() ->
                            {
                                String version = Utils.getMyVersion(curActivity);
                                publishStatus("Generating...");
                                // The number is generated on an IO thread and the observer runs on
                                // the main thread.
                                return GLOBAL_SESSION.connection.GENERATE_NUMBER(APPID, MODULE,session.USERCODE,version,"POS", "MODUNA");
                            }).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<String>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {
                                        }

                                        @Override
                                        public void onNext(String chartNo) {
                                            StatusView(false,"");

                                            // An empty or "0" number keeps the return allocated
                                            // and asks for a manual invoice. For example, a
                                            // returned " 0 " trims to "0" and is rejected.
                                            if(!chartNo.isEmpty() && !chartNo.trim().equalsIgnoreCase("0")) {
                                                edtInv.setText(chartNo);
                                                gHUnAllocated="Y";
                                                gHReturnInvoice = chartNo;
                                                gHReturnTxTp = "MODUNA";
                                            } else {
                                                edtInv.setError("Enter Invoice Number!!");
                                                edtInv.requestFocus();
                                            }
                                        }

                                        // Even when generation fails the return is marked
                                        // unallocated with an empty invoice, so Proceed skips the
                                        // server check and continues.
                                        @Override
                                        public void onError(Throwable e) {
                                            StatusView(false,"");
                                            edtInv.setText("");
                                            // Along with the type being set to MODUNA, this leaves
                                            // gHReturnInvoice empty, and that empty value is
                                            // forwarded.
                                            gHUnAllocated="Y";
                                            gHReturnInvoice = "";
                                            gHReturnTxTp = "MODUNA";
                                        }

                                        @Override
                                        public void onComplete() {
                                        }
                                    });
                        }

                        else
                        {
                            StatusView(false,"");
                            // The form closes without starting anything, so the cashier must pick
                            // the debtor again.
                            testDialog.dismiss();
                        }
                    }catch (Exception e) {
                        StatusView(false,"");
                        e.printStackTrace();
                    }
                });

                // Collects the invoice and reference, then refuses closed accounts ("C"). For
                // refunds, an open-item ("OI") account needs an invoice number. Unless the return
                // is unallocated, the invoice is checked on the server, and the start happens in
                // that callback instead of below.
                ProceedButton.setOnClickListener(v-> {
                    try {
                        //Check if Invoice Number is validate

                        String INV = Objects.requireNonNull(edtInv.getText()).toString();
                        // curRef is stored even if a later check refuses, so the next form opening
                        // still sees this reference until Proceed runs again.
                        curRef = Objects.requireNonNull(edtRef.getText()).toString();
                        boolean CANPROCEED = true;

                        // Each failure shows its own dialog and all checks still run. A closed
                        // account with no OI invoice therefore shows two dialogs.
                        if (account.Status.equalsIgnoreCase("C")) {
                            ErrorDialog("Account is Closed. CANNOT PROCEED!!");
                            CANPROCEED = false;
                        }

                        // Sales skip this block and go straight to the start step below.
                        if (TXTP.equalsIgnoreCase("POSART") || TXTP.equalsIgnoreCase("POSCSR")) {

                            // Only open-item accounts require the invoice number up front. Other
                            // account types may submit an empty one to the server check.
                            if(account.AccountType.equalsIgnoreCase("OI"))
                            {
                                //This is open item
                                if(INV.isEmpty()) //Invoice Number required
                                {
                                    ErrorDialog("Please enter an Invoice No");
                                    CANPROCEED = false;
                                }//end if
                            }//end if


                            //Validate against server
                            if(!gHUnAllocated.equalsIgnoreCase("Y")) {
                                //region valid and integrated invoice number
                                StatusView(true,"Validating...");
                                // The typed number is looked up on the server on an IO thread. A
                                // found header starts the return in onNext. A null header is
                                // delivered by RxJava 3 to onError, which shows "Invalid Invoice
                                // Document".
                                Observable.fromCallable(() ->
                                {
                                    String version = Utils.getMyVersion(curActivity);

                                    // Only cash and account sale invoices (POSCSH, POSASL) can
                                    // serve as the source of a return.
                                    return  GLOBAL_SESSION.connection.SearchInvoice(APPID, MODULE,session.USERCODE,version,new String[]{"POSASL","POSCSH"},INV);
                                }).subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<DOCHeader>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {
                                            }

                                            @Override
                                            public void onNext(DOCHeader docHeader) {
                                                StatusView(false,"");
                                                // Found, so the return is allocated and copies the
                                                // document's DOCNO and TXTP. The rep, warehouse and
                                                // edited addresses are then taken from the form in
                                                // the same way as the direct path below.
                                                if(docHeader!=null)
                                                {
                                                    gHUnAllocated = "N";
                                                    gHReturnInvoice = docHeader.DOCNO;
                                                    gHReturnTxTp = docHeader.TXTP;

                                                    curDebtor =account;
                                                    curRep =(SysSalesRep) spRep.getSelectedItem();
                                                    curWH = (SYSWH) spWH.getSelectedItem();

                                                    curDebtor.BusAddress1 = Objects.requireNonNull(edtBusAddress1.getText()).toString();
                                                    curDebtor.BusAddress2 = Objects.requireNonNull(edtBusAddress2.getText()).toString();
                                                    curDebtor.BusAddress3 = Objects.requireNonNull(edtBusAddress3.getText()).toString();
                                                    curDebtor.BusAddress4 = Objects.requireNonNull(edtBusAddress4.getText()).toString();
                                                    // This replaces the DOCNO stored a few steps earlier
                                                    // with the text the cashier typed, so RETURNINVOICE
                                                    // carries the typed value.
                                                    gHReturnInvoice = INV;

                                                    //Choose Function to Start
                                                    switch (ACTION)
                                                    {
                                                        // The dispatch is the same as the direct path. Each
                                                        // successful start closes the form, and an unknown
                                                        // combination leaves it open with an error.
                                                        case "SALE":

                                                            switch (CODE)
                                                            {
                                                                case "CASH":
                                                                    StartCashSale(true);
                                                                    testDialog.dismiss();
                                                                    break;

                                                                case "ACCOUNT":
                                                                    StartAccountSale(account);
                                                                    testDialog.dismiss();
                                                                    break;

                                                                default: //Undefined Option
                                                                    ErrorDialog("No Action Found, Call Administrator!!");
                                                            }
                                                            break;

                                                        case "RETURN":
                                                            switch (CODE)
                                                            {
                                                                case "CASH":
                                                                    StartCashReturn();
                                                                    testDialog.dismiss();
                                                                    break;

                                                                case "ACCOUNT":
                                                                    StartAccountReturn();
                                                                    testDialog.dismiss();
                                                                    break;

                                                                default: //Undefined Option
                                                                    ErrorDialog("No Action Found, Call Administrator!!");
                                                            }
                                                            break;

                                                        default: //Undefined Option
                                                            ErrorDialog("No Action Found, Call Administrator!!");
                                                    }
                                                }
                                                else
                                                {
                                                    //Failed to Find Invoice
                                                    String error = GLOBAL_SESSION.connection.ErrorMessage.toString();
                                                    // A non-empty server error message is shown in place
                                                    // of the generic invalid-invoice text.
                                                    if(!error.isEmpty())
                                                        ErrorDialog(error);
                                                    else
                                                        ErrorDialog("Invalid Invoice Document");
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                StatusView(false,"");
                                                // Network and lookup errors all report an invalid
                                                // invoice.
                                                ErrorDialog("Invalid Invoice Document");
                                            }

                                            @Override
                                            public void onComplete() {
                                            }
                                        });
                                CANPROCEED = false; // the validated invoice starts the return in onNext
                                //endregion
                            }
                        }//end Refunds

                        // Reached for sales, and for returns that are unallocated or blocked
                        // before the server check.
                        if (CANPROCEED)
                        {
                            // curDebtor is the DEBMaster object passed in. The address edits below
                            // are written into that same object.
                            curDebtor =account;
                            curRep =(SysSalesRep) spRep.getSelectedItem();
                            curWH = (SYSWH) spWH.getSelectedItem();

                            curDebtor.BusAddress1 = Objects.requireNonNull(edtBusAddress1.getText()).toString();
                            curDebtor.BusAddress2 = Objects.requireNonNull(edtBusAddress2.getText()).toString();
                            curDebtor.BusAddress3 = Objects.requireNonNull(edtBusAddress3.getText()).toString();
                            curDebtor.BusAddress4 = Objects.requireNonNull(edtBusAddress4.getText()).toString();
                            gHReturnInvoice = INV;

                            //Choose Function to Start
                            switch (ACTION)
                            {
                                // Example: ACTION "SALE" with CODE "ACCOUNT" calls
                                // StartAccountSale(account) and closes the form. An unexpected
                                // CODE shows an error and leaves the form open.
                                case "SALE":

                                    switch (CODE)
                                    {
                                        case "CASH":
                                            // A cash sale from here may still show the loyalty
                                            // prompt, because it passes ShowVip true.
                                            StartCashSale(true);
                                            testDialog.dismiss();
                                            break;

                                        case "ACCOUNT":
                                            StartAccountSale(account);
                                            testDialog.dismiss();
                                            break;

                                        default: //Undefined Option
                                            ErrorDialog("No Action Found, Call Administrator!!");
                                    }
                                    break;

                                // Returns dispatch by CODE, "CASH" to StartCashReturn and
                                // "ACCOUNT" to StartAccountReturn.
                                case "RETURN":
                                    switch (CODE)
                                    {
                                        case "CASH":
                                            StartCashReturn();
                                            testDialog.dismiss();
                                            break;

                                        case "ACCOUNT":
                                            StartAccountReturn();
                                            testDialog.dismiss();
                                            break;

                                        default: //Undefined Option
                                            ErrorDialog("No Action Found, Call Administrator!!");
                                    }
                                    break;

                                // Any ACTION other than "SALE" or "RETURN" stops here with an
                                // error.
                                default: //Undefined Option
                                    ErrorDialog("No Action Found, Call Administrator!!");
                            }
                        }

                    }catch (Exception e) {e.printStackTrace(); }
                });  //Proceed Button


                tv1.setText(Html.fromHtml("Account Details"));

                // The window flags are changed after show() so they act on the dialog's live
                // window.
                testDialog.show();

                // let the dialog take focus so the keyboard can show
                testDialog.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                );
                //endregion

            }catch(Exception e)
            { ErrorDialog(e.getMessage()); }
        }
    }   //Account/Debtor Form

    /**
     * Called from SetupPage's IO thread because it may make a server call. Admin tills are never
     * locked and return "0". Any other till is set to status "X" on the server unless it is
     * already "X". A locked result is returned as code "1" with "Till Locked!!".
     */
    SparseArray<String> lockTill()
    {
        SparseArray<String> returnResults = new SparseArray<>();

        // AdminTill must be exactly "Y", ignoring case, to skip locking. Any other value,
        // including empty, goes on to lock.
        if(!curPOSTill.AdminTill.equalsIgnoreCase("Y")) {
            // An already locked till skips the server call but still reports "1", so SetupPage
            // opens LockActivity either way.
            if(!curPOSTill.STATUS.equalsIgnoreCase("X")) {
                //Update Till Status on the server
                SparseArray<String> daResponse = GLOBAL_SESSION.connection.update_POSTILL_Status(APPID, MODULE, session.USERCODE, curPOSTill, "X", curPOSTill.UNLOCKKEY, "Lock the Till", TillUser);
                // The server reply uses the same layout as the other results here, with the status
                // at index 0.
                String STT = Utils.Number_Map_String(daResponse, 0);
                // A successful lock returns code "1", not "0". SetupPage's handler treats "1" as
                // "show the lock screen".
                if (STT.equalsIgnoreCase("0")) {
                    //Lock Successfully
                    returnResults.put(0, "1");
                    returnResults.put(1, "Till Locked!!");
                } else
                    //Failed to Lock Till
                    returnResults = daResponse;
            }
            else //Till is Already locked
            {
                // Same result as a fresh lock, so the caller cannot tell the two cases apart.
                returnResults.put(0, "1");
                returnResults.put(1, "Till Locked!!");
            }//end if;
        }//end isAdmin;
        else  //No Locking Will be done
        {
            // A "0" result lets SetupPage continue to card configuration and the menu refresh.
            returnResults.put(0, "0");
            returnResults.put(1,"Done!!" );
        }//endif;

       return returnResults;
    }   //Method to Lock the Till

    /**
     * Posts RefreshWindow to the main looper, so it can be called from any thread. The refresh
     * runs after the current callback returns, and its errors are only printed.
     */
    void Reset()
    {
            // The Handler is tied to getMainLooper, not the calling thread's looper.
            Handler handler = new Handler(getMainLooper());
            handler.post(() -> {
                try {
                    RefreshWindow();
                }catch (Exception e) {e.printStackTrace(); }
            });
    }  //Method to Reset the Window


    //region Activity Launchers
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Single result handler for every child launched through launchActivity. The
                // session is rebuilt first on every result, including cancelled ones. Only
                // RESULT_OK with extras is examined, and its Status decides whether to apply a
                // rep, debtor or member, show an error, finish, load lock details or restart.
                @Override
                public void onActivityResult(ActivityResult result) {

                    //region Where We retrieving results from the childs Activities
                    session = new LOCAL_SESSION(curActivity,APPID);
                    // Non-OK results, such as a cancelled child, stop after the session refresh.
                    Intent data = result.getData();
                    if (result.getResultCode() == RESULT_OK) {
                        if (data!=null) {
                            //Getting Data from CHILD Activity
                            Bundle b = data.getExtras();
                            if (b!=null) {
                                String STATUS = "";
                                String MSG = "";
                                // Both "Message" and "MSG" are accepted. When both keys are
                                // present, "MSG" is read second and wins.
                                if(b.containsKey("Status"))
                                    STATUS = b.getString("Status");

                                if(b.containsKey("Message"))
                                    MSG = b.getString("Message");

                                if(b.containsKey("MSG"))
                                    MSG = b.getString("MSG");

                                // The status is lower-cased first, so "X" finishes and "XX"
                                // restarts just like "x" and "xx". An unknown or missing status
                                // does nothing.
                                switch (STATUS.toLowerCase())
                                {
                                    // Success may carry payloads, and all present ones are handled
                                    // in order: rep, debtor, member.
                                    case "0":
                                        if (!MSG.isEmpty()) {
                                            SuccessDialog(MSG);
                                        }//endif

                                        // A returned rep becomes curRep and is saved as SALESREP
                                        // in the app_name preferences. The session is then
                                        // rebuilt.
                                        if (b.containsKey("SYSSALESREP")) {
                                            curRep = (SysSalesRep) b.get("SYSSALESREP");  //Getting Updated Sales Rep;

                                            if (curRep != null) {
                                                SharedPreferences sp = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sp.edit();
                                                // Only the rep code is stored, not the whole rep
                                                // object.
                                                editor.putString("SALESREP", curRep.RepCode);
                                                editor.apply();

                                                //Refresh Session
                                                session = new LOCAL_SESSION(curActivity, APPID);
                                            }//end if
                                        }

                                        // A debtor whose status is "O" or empty opens
                                        // ShowAccountForm with the ACTION, CODE and TXTP that came
                                        // back. Other statuses only explain why the account cannot
                                        // be used.
                                        if (b.containsKey("DEBMASTER")) {
                                            DEBMaster debMaster = (DEBMaster) b.get("DEBMASTER");
                                            // The status is read without a null check, so a
                                            // DEBMASTER extra with a null Status throws here.
                                            if (debMaster.Status.equalsIgnoreCase("O") || debMaster.Status.isEmpty()) {
                                                HashMap<String,String> dictonary = new HashMap<>();

                                                if(b.containsKey("ACTION"))
                                                    dictonary.put("ACTION",b.getString("ACTION"));

                                                if(b.containsKey("CODE"))
                                                    dictonary.put("CODE",b.getString("CODE"));

                                                // Without a TXTP key the form is not shown and
                                                // nothing else happens for this debtor.
                                                if(b.containsKey("TXTP")) {
                                                    dictonary.put("TXTP",b.getString("TXTP"));  //Show Account Form
                                                    ShowAccountForm(debMaster,dictonary);
                                                }
                                            } else {
                                                //Account is Not Open. Check Status
                                                if (debMaster.Status.equalsIgnoreCase("C")) {
                                                    ErrorDialog("Debtor Account Status is CLOSED");
                                                } else if (debMaster.Status.equalsIgnoreCase("I")) {
                                                    ErrorDialog("Debtor Account Status is Inactive");
                                                } else if (debMaster.Status.equalsIgnoreCase("H")) {
                                                    ErrorDialog("Debtor Account Status is ON HOLD");
                                                } else
                                                    ErrorDialog("Debtor Account Status is NOT OPEN");
                                            }//end if
                                        }//end if

                                        // A member whose status is "A" or empty passes silently.
                                        // Any other status shows which state blocks it.
                                        if (b.containsKey("VIPMASTER")) {
                                            VIPMembers vipMembers = (VIPMembers) b.get("VIPMASTER");
                                            // Example: status "H" shows "Member Account Status is
                                            // ON HOLD". A status such as "Z" gets the generic NOT
                                            // OPEN message.
                                            if (!vipMembers.Status.equalsIgnoreCase("A") && !vipMembers.Status.isEmpty()) {
                                                //Account is Not Open. Check Status
                                                if (vipMembers.Status.equalsIgnoreCase("C")) {
                                                    ErrorDialog("Member Account Status is CLOSED");
                                                } else if (vipMembers.Status.equalsIgnoreCase("I")) {
                                                    ErrorDialog("Member Account Status is Inactive");
                                                } else if (vipMembers.Status.equalsIgnoreCase("H")) {
                                                    ErrorDialog("Member Account Status is ON HOLD");
                                                } else
                                                    ErrorDialog("Member Account Status is NOT OPEN");
                                            }//end if
                                        }//end if
                                        break;

                                    // A failed child's message is shown as a fatal error, but only
                                    // when it is non-empty.
                                    case "1":
                                        //Error Found, Display
                                        if (!MSG.isEmpty()) {
                                            FatalError("SUB_FORM", MSG,true);
                                        }
                                    break;

                                    // "x" closes the menu, ending at whatever activity is below
                                    // it.
                                    case "x":
                                        curActivity.finish();
                                        break;

                                    // Login details from LockActivity or similar replace the till
                                    // registration, till master and user group when present. The
                                    // UNLOCK key is a marker whose value is never read.
                                    case "99":
                                        //Login Details
                                        if (b.containsKey("TILLREG")) {
                                            curTill = (SysTillReg) b.get("TILLREG");
                                        }

                                        if (b.containsKey("POSTILL")) {
                                            curPOSTill = (POSTillMaster) b.get("POSTILL");
                                        }

                                        if (b.containsKey("USERGROUP")) {
                                            curUserGroup = (SysUserGroup) b.get("USERGROUP");
                                        }

                                        // Unlocking restores the default account as curDebtor and
                                        // refreshes the title on the main looper.
                                        if (b.containsKey("UNLOCK")) {
                                            unlocked = true;
                                            curDebtor = curDebtorDefault;
                                            Reset();//Reloading
                                        }//End if;
                                        break;

                                    // "xx" re-reads the extras and then restarts through
                                    // SplashActivity, finishing this menu.
                                    case "xx":
                                        // GLOBAL_SESSION.ini is skipped here when SETTINGS already
                                        // holds values, so only the extras and the image URL are
                                        // refreshed.
                                        DB_INI();
                                        //Refreshing Server Config
                                        Intent MyIntent = new Intent(curActivity, SplashActivity.class);
                                        MyIntent.putExtra("MODULE",MODULE);  //Optional parameters
                                        MyIntent.putExtra("APPID",APPID);  //Optional parameters
                                        // The restarted splash gets the current MODULE and APPID.
                                        startActivity(MyIntent);
                                        curActivity.finish();
                                        break;
                                }

                            }//End if
                        }//endif
                    }//endif
                    //endregion
                }
            });

    // Receives the scanned card text and fills the loyalty card input
    final ActivityResultLauncher<Intent> vipCardLaunchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Handles a scan result for the loyalty dialog. Text goes into edtCardInput when
                // Format and Text are both non-empty and the field exists. A success message shows
                // for status "0". Any exception is swallowed.
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        // Results other than RESULT_OK are ignored without a message.
                        if (result.getResultCode() == RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                Bundle b = data.getExtras();
                                String TEXT = "";
                                String FORMAT = "";
                                String STATUS = "";
                                String MSG = "";
                                if (b != null) {
                                    if (b.containsKey("Text"))
                                        TEXT = b.getString("Text");

                                    if (b.containsKey("Format"))
                                        FORMAT = b.getString("Format");

                                    if (b.containsKey("Status"))
                                        STATUS = b.getString("Status");

                                    if (b.containsKey("Message"))
                                        MSG = b.getString("Message");

                                    if (b.containsKey("MSG"))
                                        MSG = b.getString("MSG");
                                }

                                // A scan without a Format is ignored, even if Text holds a value.
                                if (!FORMAT.isEmpty() && !TEXT.isEmpty() && edtCardInput != null) {
                                    edtCardInput.setText(TEXT);
                                }

                                // The success message shows only when both the status and a
                                // non-empty message are present.
                                if ("0".equalsIgnoreCase(STATUS) && !MSG.isEmpty()) {
                                    SuccessDialog(MSG);
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
            });

    //endregion

    //endregion

    //region PRINTER SETUP (procedures)

    void actSettingPrinter() {
        //Load Settings Dialog
        BoldDialog testDialog = new BoldDialog(curActivity, Gravity.CENTER);
        // Printer setup dialog. It lists paired Bluetooth and attached USB devices, preselects the
        // saved printer type and device, and toggles fields by type. The test button runs a
        // type-specific test on an IO thread and saves numbered settings only on success.
        testDialog.setContentView(R.layout.dialog_printer_setup);
        TextView tv1 = testDialog.findViewById(R.id.title);
        TextInputEditText edtPrinterPort = testDialog.findViewById(R.id.edtPrinterPort);
        TextInputEditText edtPrinterHost = testDialog.findViewById(R.id.edtPrinterIP);
        // Spinner positions are fixed by the entry order of this type list. The preselection
        // switch and StripCode on the selected text both depend on that order.
        Spinner cboPrinterType = testDialog.findViewById(R.id.spPrinterTypes);
        View vwPrinterhost_Cover = testDialog.findViewById(R.id.vwPrinterIP);
        View vwPrinterPort_Cover = testDialog.findViewById(R.id.vwPrinterPort);
        //Bluetooth Printers

        Spinner cboBT_Printers = testDialog.findViewById(R.id.edtBTPrinters);
        Spinner cboUSB_Printers = testDialog.findViewById(R.id.edtUSBPrinters);
        View vwBTPrinters = testDialog.findViewById(R.id.vwBTPrinters);
        View vwUSBPrinters = testDialog.findViewById(R.id.vwUSBPrinters);

        View vwCPCLPaperType = testDialog.findViewById(R.id.vwCPCLPaperType);
        View vwCPCLPaperSize = testDialog.findViewById(R.id.vwCPCLPaperSize);

        //Cpcl Printers

        Spinner cboCPCLPaperSize = testDialog.findViewById(R.id.edtCPCLPaperSize);
        Spinner cboCPCLPaperType = testDialog.findViewById(R.id.edtCPCLPaperType);

        //Components

        TextView tv2 = testDialog.findViewById(R.id.message);
        ImageButton btnClose = testDialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> testDialog.dismiss());

        tv2.setText(Html.fromHtml("Setup Printer:"));

        Button btn1 = testDialog.findViewById(R.id.button);

        //region Setting up printers
        List<BluetoothDevice> pairedDevices = new ArrayList<>();
        // A leading null entry makes position 0 mean "no device". If the saved-device lookup
        // yields null, lastIndexOf(null) lands on it and selects the empty row.
        pairedDevices.add(null);

        // getDefaultAdapter returns null on devices without Bluetooth, which leaves only the empty
        // row.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> defaultList = new HashSet();
        // On newer Android versions getBondedDevices can throw SecurityException without the
        // Bluetooth permission, and the catch keeps the empty set.
        if(mBluetoothAdapter!=null) {
            //Bluetooth is supported
            try {
                defaultList = mBluetoothAdapter.getBondedDevices();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Paired devices follow the empty row, in the set's iteration order.
        pairedDevices.addAll(defaultList);
        spBTDevices adapter = new spBTDevices(curActivity,R.layout.combo_item,R.id.txtTitle, pairedDevices);
        cboBT_Printers.setAdapter(adapter);

        UsbManager manager;
        HashMap<String, UsbDevice> deviceList=new HashMap();
        // A missing USB service leaves the empty map, so only the empty row is listed.
        manager= (UsbManager) curActivity.getSystemService(Context.USB_SERVICE);
        if (manager!=null){
            // assigning every usb device plugged in your phone to deviceList hashmap
            deviceList=manager.getDeviceList() ;
        }

        List<UsbDevice> usbDeviceList =new ArrayList<>();
        // A second list with the same contents as usbDeviceList. It is used only to find the index
        // of the saved USB device.
        List<UsbDevice> usbDeviceListX =new ArrayList<>();

        // Same leading empty row as the Bluetooth list, so device indexes are one more than their
        // position among the attached devices.
        usbDeviceList.add(null);
        usbDeviceListX.add(null);

        // list every attached usb device
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            //region My_Code
            usbDeviceList.add(entry.getValue());
            usbDeviceListX.add(entry.getValue());
            //endregion
        }
        spUsbDevices usb_adapter = new spUsbDevices(curActivity,R.layout.combo_item,R.id.txtTitle, usbDeviceList);
        cboUSB_Printers.setAdapter(usb_adapter);


        //endregion

        edtPrinterPort.setText(GLOBAL_SESSION.PRINTER_PORT);

        // Position 1 is chosen for "4 INCH" (case ignored) and position 0 for anything else,
        // matching the size spinner's entry order.
        String CPLC_PAPER_SIZE = GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE.toUpperCase();
        if (CPLC_PAPER_SIZE.equals("4 INCH")) {
            cboCPCLPaperSize.setSelection(1);
        } else {
            cboCPCLPaperSize.setSelection(0);
        } //end if();

        // Maps the saved device code to a type position: NET 0, BT 2, USB 3, CPCL_BT 4, CPCL_USB
        // 5, CPCL_WIFI 6, WEB 8, A4 9. An unknown code leaves the spinner's default.
        switch (GLOBAL_SESSION.PRINTER_DEVICE)
        {
            case "BT":
                //Bluetooth;
                cboPrinterType.setSelection(2);

                // The saved MAC address is turned into a device, then found in the paired list.
                // Not found means -1, or 0 for a null device.
                int index = pairedDevices.lastIndexOf(Utils.getBT_Device(curActivity,GLOBAL_SESSION.PRINTER_MACID));
                cboBT_Printers.setSelection(index);
                break;

            case "CPCL_BT":
                cboPrinterType.setSelection(4);

                //CPCL Bluetooth;
                index = pairedDevices.lastIndexOf(Utils.getBT_Device(curActivity,GLOBAL_SESSION.PRINTER_CPCL_BT_ADDRESS));
                cboBT_Printers.setSelection(index);

                break;

            // The CPCL USB printer is matched by saved product and vendor ids, which are separate
            // settings from the plain USB printer's.
            case "CPCL_USB":
                cboPrinterType.setSelection(5);

                index = usbDeviceListX.lastIndexOf(
                        Utils.getUSB_Device(curActivity,
                                GLOBAL_SESSION.PRINTER_CPCL_USB_PRODUCTID , GLOBAL_SESSION.PRINTER_CPCL_USB_VENDORID
                                )
                );
                cboUSB_Printers.setSelection(index);
                break;

            // Only the host is restored here. The port field keeps the common saved port until the
            // type listener overwrites it.
            case "CPCL_WIFI":
                cboPrinterType.setSelection(6);
                edtPrinterHost.setText(GLOBAL_SESSION.PRINTER_CPCL_WIFI_ADDRESS);
                break;

            case "HK716":
                cboPrinterType.setSelection(7);
                break;

            case "USB":
                //USB;
                cboPrinterType.setSelection(3);

                index = usbDeviceListX.lastIndexOf(
                        Utils.getUSB_Device(curActivity,
                                GLOBAL_SESSION.PRINTER_PRODUCTID , GLOBAL_SESSION.PRINTER_VENDORID
                        )
                );
                cboUSB_Printers.setSelection(index);
                break;

            case "WEB":
                //Website;
                cboPrinterType.setSelection(8);
                break;

            case "A4":
                //A4;
                cboPrinterType.setSelection(9);
                break;

            case "SUNMI":
                //Sunmi;
                cboPrinterType.setSelection(1);
                break;

            // Network printers restore both the IP and the port.
            case "NET": //NETWORK
                cboPrinterType.setSelection(0);
                edtPrinterHost.setText(GLOBAL_SESSION.PRINTER_IP);
                break;

            // Any other code leaves the type spinner's default selection and the device lists
            // unselected.
            default:
                break;
        }

        // Shows only the fields the chosen type needs. NET shows host and port; CPCL_WIFI host and
        // paper; CPCL_USB USB and paper; CPCL_BT Bluetooth and paper; BT only Bluetooth; USB only
        // USB. The remaining types hide all of them.
        cboPrinterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // StripCode reduces the displayed entry to the code the switch matches. A code
                    // with no case leaves visibility unchanged.
                    String Setting = Utils.StripCode(cboPrinterType.getSelectedItem().toString());
                    switch (Setting)
                    {
                        case "NET":
                            //Network Setup Page
                            //Printer Host and Port

                            //Hide usb & BT
                            vwPrinterhost_Cover.setVisibility(View.VISIBLE);
                            vwPrinterPort_Cover.setVisibility(View.VISIBLE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);

                            // Defaults fill only empty fields, so a saved host and port survive
                            // switching types back and forth.
                            if (Objects.requireNonNull(edtPrinterPort.getText()).toString().isEmpty()) {
                                edtPrinterPort.setText("9100");
                            }

                            if (Objects.requireNonNull(edtPrinterHost.getText()).toString().isEmpty()) {
                                edtPrinterHost.setText("192.168.100.206");

                            }
                            break;

                        case "CPCL_WIFI":
                            //Printer Host

                            //Hide usb & BT
                            vwPrinterhost_Cover.setVisibility(View.VISIBLE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.VISIBLE);
                            vwCPCLPaperSize.setVisibility(View.VISIBLE);

                            // The port is always overwritten here because the port field is hidden
                            // for this type, while the test and save steps still read it.
                            edtPrinterPort.setText("9100");

                            if (Objects.requireNonNull(edtPrinterHost.getText()).toString().isEmpty()) {
                                edtPrinterHost.setText("192.168.100.206");
                            }
                            break;

                        // The USB list is shown last, after the paper rows, and the host and port
                        // fields are hidden.
                        case "CPCL_USB":

                            vwPrinterhost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.VISIBLE);
                            vwCPCLPaperSize.setVisibility(View.VISIBLE);
                            vwUSBPrinters.setVisibility(View.VISIBLE);
                            break;

                        case "CPCL_BT":
                            //Show BT and paper settings
                            vwPrinterhost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.VISIBLE);
                            vwCPCLPaperType.setVisibility(View.VISIBLE);
                            vwCPCLPaperSize.setVisibility(View.VISIBLE);
                            vwUSBPrinters.setVisibility(View.GONE);

                            break;

                        case "BT":
                            //Show BT only
                            vwPrinterhost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.VISIBLE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            break;

                        case "USB":
                            //Show USB only
                            vwPrinterhost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.VISIBLE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            break;

                        case "HK716":
                            //Hide usb & BT
                            vwPrinterhost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            break;

                        case "A4":
                            //Hide usb & BT
                            vwPrinterhost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            break;

                        case "WEB":
                            //Hide usb & BT
                            vwPrinterhost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            break;

                        case "SUNMI":
                            //Hide usb & BT
                            vwPrinterhost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            break;
                    }
                }catch (Exception e) {e.printStackTrace(); }//end try;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Swaps the paper-type list to match the size. For anything but "4 INCH" it uses the
        // papertype array, and for "4 INCH" papertype_4inch. It then reselects the saved type by
        // name, with unmatched names falling back to position 0.
        cboCPCLPaperSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //region Load Paper Size
                // Change Paper Size
                String CPLC_SIZE = cboCPCLPaperSize.getSelectedItem().toString().toUpperCase();
                // The size is upper-cased before the comparison, so "4 inch" also selects the
                // 4-inch list.
                if (!CPLC_SIZE.equals("4 INCH")) {
                        //Set Paper Type
                        List<String> catagories = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.papertype)));

                        // Step 2.1 Create an ArrayAdapter using a simple spinner layout and the paper types
                        ArrayAdapter<String> aa = new ArrayAdapter<String>(curActivity, android.R.layout.simple_spinner_item, catagories);

                        // Step 2.2 Set layout to use when the list of choices appear(
                        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // Step 2.3 Set Adapter to spinner
                        cboCPCLPaperType.setAdapter(aa);

                        //Getting Paper Type
                        int SAVED_POS =0;
                        // The same variable now holds the saved paper type. Example: a saved
                        // "label paper" upper-cases to "LABEL PAPER" and selects position 1.
                        CPLC_SIZE = GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE.toUpperCase();
                        switch (CPLC_SIZE) {
                            case "3 INCH LEFT TOP BM PAPER":
                                SAVED_POS = 2;
                                break;
                            case "3 INCH LEFT BEL BM PAPER":
                                SAVED_POS = 3;
                                break;
                            case "2 INCH LEFT TOP BM PAPER":
                                SAVED_POS = 8;
                                break;
                            case "2 INCH LEFT BEL BM PAPER":
                                SAVED_POS = 9;
                                break;
                            case "CENTRAL TOP BM PAPER":
                                SAVED_POS = 6;
                                break;
                            case "CENTRAL BEL BM PAPER":
                                SAVED_POS = 7;
                                break;
                            case "RIGHT TOP BM PAPER":
                                SAVED_POS = 4;
                                break;
                            case "RIGHT BEL BM PAPER":
                                SAVED_POS = 5;
                                break;
                            case "LABEL PAPER":
                                SAVED_POS = 1;
                                break;
                        }

                        // The positions in the switch above must follow the entry order of the
                        // papertype array.
                        cboCPCLPaperType.setSelection(SAVED_POS);
                } else {
                        //Set Paper Type
                        List<String> catagories2 = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.papertype_4inch)));

                        // Step 2.1 Create an ArrayAdapter using a simple spinner layout and the paper types
                        ArrayAdapter<String> aa2 = new ArrayAdapter<String>(curActivity, android.R.layout.simple_spinner_item, catagories2);

                        // Step 2.2 Set layout to use when the list of choices appear(
                        aa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // Step 2.3 Set Adapter to spinner
                        cboCPCLPaperType.setAdapter(aa2);
                        //Getting Paper Type
                        int SAVED_POS2 =0;
                        // The 4-inch list has its own positions. For example, "3 INCH BM PAPER"
                        // selects position 3 here.
                        CPLC_SIZE = GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE.toUpperCase();
                        switch (CPLC_SIZE) {
                            case "2 INCH BM PAPER":
                                SAVED_POS2 = 2;
                                break;
                            case "4 INCH BM PAPER":
                                SAVED_POS2 = 4;
                                break;
                            case "3 INCH BM PAPER":
                                SAVED_POS2 = 3;
                                break;
                            case "LABEL PAPER":
                                SAVED_POS2 = 1;
                                break;
                        }

                        // An unknown saved type selects position 0 of the 4-inch list.
                        cboCPCLPaperType.setSelection(SAVED_POS2);
                }
                //endregion
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Reads the selected devices, fields and stripped type on the main thread, then tests on
        // an IO thread. On success the dialog closes and type-specific settings are saved, in some
        // cases after a second print test run in the observer.
        btn1.setOnClickListener(v -> {

            try
            {
                //Load some test stuff for printers
                Bitmap MyBookmap = BitmapFactory.decodeResource(curActivity.getResources(), R.drawable.genesis);
                // The casts hold because each adapter lists only devices of that type. The empty
                // row yields null.
                UsbDevice myUsbDevice =(UsbDevice) (cboUSB_Printers.getSelectedItem()!=null? cboUSB_Printers.getSelectedItem():null);
                BluetoothDevice myBT =(BluetoothDevice) (cboBT_Printers.getSelectedItem()!=null? cboBT_Printers.getSelectedItem():null);

                String PPort = Objects.requireNonNull(edtPrinterPort.getText()).toString();
                String PHost=Objects.requireNonNull(edtPrinterHost.getText()).toString();
                String Printer = cboPrinterType.getSelectedItem().toString();
                Printer = Utils.StripCode(Printer);
                // Paper size and type become empty strings when nothing is selected in their
                // spinners.
                String PPaperSize = (cboCPCLPaperSize.getSelectedItem()==null?"":cboCPCLPaperSize.getSelectedItem().toString());
                String PPaperType = (cboCPCLPaperType.getSelectedItem()==null?"":cboCPCLPaperType.getSelectedItem().toString());

                // The busy view shows here and is hidden again when onNext starts.
                StatusView(true,"Testing Printer..");

                //region Asynchronous Task
                final String Printx=Printer; final String PPort2 =PPort; final String PHost2 =PHost; final String PPaperSize2 =PPaperSize; final String PPaperType2 =PPaperType;
                Observable.fromCallable(() ->
                {
                    // The result uses the usual layout: code at 0 ("0" means pass) and message at
                    // 1.
                    SparseArray<String> data = new SparseArray<>();
                    try {
                        // The printer helper is created once and reused by later tests.
                        if(myPrinter==null)
                            myPrinter = new MyPrinter(curActivity,woyouService,callback);

                        switch (Printx) {
                            // For BT and the CPCL types this background step only reports success.
                            // Their real print test runs in onNext, on the main thread, before
                            // anything is saved.
                            case "BT":
                                publishStatus("Printing Bluetooth Printer Test...");
                                data.put(0, "0");
                                data.put(1, "Done!!");

                              break;


                            //System Methods
                            case "SUNMI":
                                publishStatus("Printing Sunmi Printer Test...");
                                HashMap<String, String> result6 = myPrinter.TestPrint();
                                if (Utils.Map_String(result6, "CODE").equalsIgnoreCase("0")) {
                                    data.put(0, "0");
                                    data.put(1, "Done!!");
                                } else {
                                    data.put(0, "X");
                                    data.put(1, Utils.Map_String(result6, "MSG"));
                                }
                                break;

                            case "HK716":
                                publishStatus("Printing HK716 Printer Test...");
                                HashMap<String, String> result7 = myPrinter.TestPrint_HK716();
                                if (Utils.Map_String(result7, "CODE").equalsIgnoreCase("0")) {
                                    data.put(0, "0");
                                    data.put(1, "Done!!");
                                } else {
                                    data.put(0, "X");
                                    data.put(1, Utils.Map_String(result7, "MSG"));
                                }
                            break;

                            case "USB":
                                publishStatus("Printing Usb Printer Test...");
                                HashMap<String, String> result3 = myPrinter.TestPrint();
                                if (Utils.Map_String(result3, "CODE").equalsIgnoreCase("0")) {
                                    data.put(0, "0");
                                    data.put(1, "Done!!");
                                } else {
                                    data.put(0, "X");
                                    data.put(1, Utils.Map_String(result3, "MSG"));
                                }
                            break;


                            case "NET":
                                publishStatus("Printing Test Page...");
                                HashMap<String, String> result = myPrinter.testPrint_RAW(PHost2, PPort2,MyBookmap);
                                if (Utils.Map_String(result, "CODE").equalsIgnoreCase("0")) {
                                    data.put(0, "0");
                                    data.put(1, "Done!!");
                                } else {
                                    data.put(0, "X");
                                    data.put(1, Utils.Map_String(result, "MSG"));
                                }
                                break;

                            case "WEB":
                                publishStatus("Printing A4 Web Test...");
                                HashMap<String, String> result2 = myPrinter.testPrint_Web(MyBookmap);
                                if (Utils.Map_String(result2, "CODE").equalsIgnoreCase("0")) {
                                    data.put(0, "0");
                                    data.put(1, "Done!!");
                                } else {
                                    data.put(0, "X");
                                    data.put(1, Utils.Map_String(result2, "MSG"));
                                }
                            break;

                            //CPCL Methods
                            case "CPCL_WIFI":
                                // CPCL over Wi-Fi also defers its real test to onNext, using the
                                // host and the paper settings.
                                publishStatus("Printing CPCL WIFI Printer Test...");
                                data.put(0, "0");
                                data.put(1, "Done!!");

                                break;

                            case "CPCL_BT":
                                publishStatus("Printing CPCL Bluetooth Printer Test...");
                                data.put(0, "0");
                                data.put(1, "Done!!");

                                break;

                            case "CPCL_USB":
                                publishStatus("Printing CPCL USB Printer Test...");
                                data.put(0, "0");
                                data.put(1, "Done!!");

                                break;

                            // A4 always reports "X", so onNext shows "Not Supported!!" and saves
                            // nothing for it.
                            case "A4":
                                data.put(0, "X");
                                data.put(1, "Not Supported!!");
                                break;
                        }

                    }catch (Exception e) {e.printStackTrace(); data.put(0,"E-0006"); data.put(1,e.getMessage());}
                    // A thrown exception sets code "E-0006" with its message, which onNext shows
                    // as an error.
                    return data;
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(SparseArray<String> data) {
                                // The busy view is hidden before the result is examined. The
                                // deferred tests show it again while they run.
                                StatusView(false,"");
                                try {

                                    String CODE = Utils.Number_Map_String(data,0);
                                    String MSG = Utils.Number_Map_String(data,1);
                                    // Only code "0" closes the dialog and saves. Any other code
                                    // shows its message, and the dialog stays open.
                                    if(CODE.equalsIgnoreCase("0"))
                                    {
                                        // The dialog closes before the deferred tests, so a failed
                                        // test there means the user has to open printer setup
                                        // again.
                                        testDialog.dismiss();

                                        //Update Globals
                                        switch (Printx) {
                                            // NET saves port (22), host (21) and type code (20),
                                            // then reloads the globals.
                                            case "NET":
                                                //Local SQLite Update
                                                GLOBAL_SESSION.myDB.updateSetting(22,PPort); //Port
                                                // Setting 20 always takes the type code, so it must
                                                // be one of the codes matched by the preselection
                                                // switch.
                                                GLOBAL_SESSION.myDB.updateSetting(21,PHost);  //IP
                                                GLOBAL_SESSION.myDB.updateSetting(20,Printx);

                                                // ini reloads the globals, so the next time setup
                                                // opens it reads the new PRINTER_* values.
                                                GLOBAL_SESSION.ini(curActivity,APPID);  //Initializing Global Array
                                                SuccessDialog("Printer Settings are saved!!");

                                            break;

                                            case "BT":
                                                //Bluetooth Printing
                                                StatusView(true,"Testing Printer..");

                                                //Printing Test
                                                HashMap<String, String> result4 =  curActivity.myPrinter.BTPrintTest(myBT.getAddress());
                                                // The Bluetooth test runs here on the main thread.
                                                // With the empty row selected, myBT is null and the
                                                // exception is shown through the catch.
                                                String finalCODE = Utils.Map_String(result4, "CODE");
                                                String FinalMsg = Utils.Map_String(result4, "MSG");

                                                StatusView(false,"");

                                                // MAC setting 23 and the type are saved only after
                                                // this second test passes.
                                                if(finalCODE.equalsIgnoreCase("0"))
                                                {
                                                    //Local SQLite Update
                                                    GLOBAL_SESSION.myDB.updateSetting(23,myBT.getAddress()); //BT MAC address
                                                    GLOBAL_SESSION.myDB.updateSetting(20,Printx);
                                                    GLOBAL_SESSION.ini(curActivity,APPID);  //Initializing Global Array
                                                    SuccessDialog("Printer Settings are saved!!");
                                                }//end if
                                                else
                                                {
                                                    //Test failed
                                                    ErrorDialog(FinalMsg);
                                                }
                                            break;

                                            // USB saves product id (24) and vendor id (25) without
                                            // a second test. A null device throws and nothing is
                                            // saved.
                                            case "USB":
                                                GLOBAL_SESSION.myDB.updateSetting(24,String.valueOf(myUsbDevice.getProductId())); //productId
                                                GLOBAL_SESSION.myDB.updateSetting(25,String.valueOf(myUsbDevice.getVendorId()));  //vendorId
                                                GLOBAL_SESSION.myDB.updateSetting(20,Printx);
                                                GLOBAL_SESSION.ini(curActivity,APPID);  //Initializing Global Array
                                                SuccessDialog("Printer Settings are saved!!");

                                            break;

                                            case "CPCL_WIFI":
                                                StatusView(true,"Testing Printer..");

                                                //Printing Test
                                                data =  curActivity.myPrinter.CPCL_WifiPrintTest(PHost2,PPaperSize2,PPaperType2);
                                                // The deferred test returns the same code and
                                                // message layout, reusing data, CODE and MSG.
                                                CODE = Utils.Number_Map_String(data, 0);
                                                MSG = Utils.Number_Map_String(data, 1);

                                                StatusView(false,"");

                                                // On success the host goes into setting 32, which is
                                                // separate from the NET host in setting 21.
                                                if(CODE.equalsIgnoreCase("0"))
                                                {
                                                    GLOBAL_SESSION.myDB.updateSetting(32,PHost); //WIFI
                                                    GLOBAL_SESSION.myDB.updateSetting(20,Printx);
                                                    GLOBAL_SESSION.ini(curActivity,APPID);  //Initializing Global Array
                                                    SuccessDialog("Printer Settings are saved!!");
                                                }//end if
                                                else
                                                {
                                                    //Test failed
                                                    ErrorDialog(MSG);
                                                }
                                            break;

                                            case "CPCL_BT":
                                                //Bluetooth Printing
                                                StatusView(true,"Testing Printer..");

                                                //Printing Test
                                                data =  curActivity.myPrinter.CPCL_BTPrintTest(myBT.getAddress(),PPaperSize2,PPaperType2);
                                                CODE = Utils.Number_Map_String(data, 0);
                                                MSG = Utils.Number_Map_String(data, 1);

                                                StatusView(false,"");

                                                if(CODE.equalsIgnoreCase("0"))
                                                {
                                                    //Local SQLite Update
                                                    GLOBAL_SESSION.myDB.updateSetting(33,myBT.getAddress()); //BT address
                                                    GLOBAL_SESSION.myDB.updateSetting(20,Printx);
                                                    GLOBAL_SESSION.ini(curActivity,APPID);  //Initializing Global Array
                                                    SuccessDialog("Printer Settings are saved!!");
                                                }//end if
                                                else
                                                {
                                                    //Test failed
                                                    ErrorDialog(MSG);
                                                }
                                            break;

                                            // Uses the CPCL USB id settings 30 and 31, after a
                                            // main-thread test with the chosen paper settings.
                                            case "CPCL_USB":
                                                //USB Printing
                                                StatusView(true,"Testing Printer..");

                                                //Printing Test
                                                data =  curActivity.myPrinter.CPCL_USBPrintTest(myUsbDevice,PPaperSize2,PPaperType2);
                                                CODE = Utils.Number_Map_String(data, 0);
                                                MSG = Utils.Number_Map_String(data, 1);
                                                StatusView(false,"");

                                                if(CODE.equalsIgnoreCase("0"))
                                                {
                                                    //Local SQLite Update
                                                    GLOBAL_SESSION.myDB.updateSetting(30,String.valueOf(myUsbDevice.getProductId())); //productId
                                                    GLOBAL_SESSION.myDB.updateSetting(31,String.valueOf(myUsbDevice.getVendorId())); //vendorId
                                                    GLOBAL_SESSION.myDB.updateSetting(20,Printx);
                                                    GLOBAL_SESSION.ini(curActivity,APPID);  //Initializing Global Array
                                                    SuccessDialog("Printer Settings are saved!!");
                                                }//end if
                                                else
                                                {
                                                    //Test failed
                                                    ErrorDialog(MSG);
                                                }
                                            break;

                                            // These four types have no device details, so only the
                                            // type code is saved.
                                            case "HK716":
                                            case "A4":
                                            case "WEB":
                                            case "SUNMI":
                                                //Local SQLite Update
                                                GLOBAL_SESSION.myDB.updateSetting(20,Printx);
                                                GLOBAL_SESSION.ini(curActivity,APPID);  //Initializing Global Array
                                                SuccessDialog("Printer Settings are saved!!");

                                            break;
                                        }

                                    }
                                    else
                                    {
                                        // The message comes from the background step, for example
                                        // "Not Supported!!" for A4.
                                        ErrorDialog(MSG);
                                    }

                                }catch (Exception e) {
                                    ErrorDialog(e.getMessage());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Observer errors go to the two-argument FatalError and leave the
                                // busy view in place.
                                FatalError("EX",e.getMessage());
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
                //endregion

            } catch (Exception e) {
                ErrorDialog(e.getMessage());
                testDialog.dismiss();
            }
        });

        tv1.setText(Html.fromHtml("Printer:"));
        // Asks for the keyboard when the dialog opens, since it has text fields.
        testDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        StatusView(false,"");
        testDialog.show();
    } //Printer Configuration

    /**
     * Slip setup dialog for the line character, the totals width and the cut prompt. It saves
     * settings 26, 27 and 28 and reloads the globals.
     */
    void actSettingSlip() {
        //Load Settings Dialog
        BoldDialog testDialog = new BoldDialog(curActivity, Gravity.CENTER);
        testDialog.setContentView(R.layout.dialog_slip_setup);
        TextView tv1 = testDialog.findViewById(R.id.title);
        Switch cutSwitch = testDialog.findViewById(R.id.swtCutReceipt);
        TextInputEditText edtLineChar = testDialog.findViewById(R.id.edtReceiptLineChar);
        TextInputEditText edtTotalLen = testDialog.findViewById(R.id.edtReceiptTotals);

        //Components
        TextView tv2 = testDialog.findViewById(R.id.message);
        ImageButton btnClose = testDialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> testDialog.dismiss());
        //Label
        tv2.setText(Html.fromHtml("Setup Slip:"));

        Button btn1 = testDialog.findViewById(R.id.button);
        // The current character and width are shown first, and the width is converted to text.
        edtLineChar.setText(GLOBAL_SESSION.SLIP_LINE_CHAR);
        // SLIP_LINE_CHAR_TOTALS is numeric, which is why it goes through String.valueOf.
        edtTotalLen.setText(String.valueOf(GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));

        cutSwitch.setChecked(GLOBAL_SESSION.ASK_TO_CUT_SLIP);
        // Validates before saving. Any exception shows its message and closes the dialog without
        // further saves.
        btn1.setOnClickListener(v -> {

            try {
                String TLEN = Objects.requireNonNull(edtTotalLen.getText()).toString();
                String Char = Objects.requireNonNull(edtLineChar.getText()).toString();
                // Exactly one character is accepted. For example, "-" passes while "" and "--"
                // fail. The single | evaluates both sides, which is harmless here.
                if (Char.isEmpty() | Char.length() > 1) {
                    edtLineChar.setError("Please enter valid Value!");
                    edtLineChar.requestFocus();
                } else if (!Utils.isNumber(TLEN)) {
                    edtTotalLen.setError("Please enter valid Value!");
                    edtTotalLen.requestFocus();
                } else {
                    //Local SQLite DB
                    GLOBAL_SESSION.myDB.updateSetting(26, Char);  //Line character
                    // Parsing and re-printing normalises the width. For example, "040" is stored
                    // as "40".
                    GLOBAL_SESSION.myDB.updateSetting(27, String.valueOf(Integer.parseInt(TLEN)));  //Totals length
                    GLOBAL_SESSION.myDB.updateSetting(28, (cutSwitch.isChecked() ? "Y" : "N"));  //Ask to cut slip

                    //Update Parameters
                    GLOBAL_SESSION.ini(curActivity,APPID);  //Initializing Global Array
                    // Success is reported, then the dialog closes.
                    SuccessDialog("Settings are saved!!");
                    testDialog.dismiss();
                }
            } catch (Exception e) {
                ErrorDialog(e.getMessage());
                testDialog.dismiss();
            }
        });

        tv1.setText(Html.fromHtml("Slip:"));
        testDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        StatusView(false,"");
        testDialog.show();
    } //Slip Configuration

    /**
     * Card-terminal setup dialog. It saves the terminal id (61) and the live flag (60), reloads
     * the globals and runs configCardTerminal again with the refreshed parameters.
     */
    void actSettingCard() {
        //Load Settings Dialog
        BoldDialog testDialog = new BoldDialog(curActivity, Gravity.CENTER);
        testDialog.setContentView(R.layout.dialog_card_terminal);
        TextView tv1 = testDialog.findViewById(R.id.title);
        Switch liveSwitch = testDialog.findViewById(R.id.swtCardLive);
        TextInputEditText edtTerminalID = testDialog.findViewById(R.id.edtCardTerminalID);

        //Components
        TextView tv2 = testDialog.findViewById(R.id.message);
        ImageButton btnClose = testDialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> testDialog.dismiss());
        //Label
        tv2.setText(Html.fromHtml("Card Terminal Setup:"));

        Button btn1 = testDialog.findViewById(R.id.button);
        // The current terminal id and live flag come from the globals that ini filled.
        edtTerminalID.setText(GLOBAL_SESSION.CARD_TERMINAL_ID);

        liveSwitch.setChecked(GLOBAL_SESSION.CARD_TERMINAL_LIVE);
        // The id is saved without validation, so an empty id is stored as typed.
        btn1.setOnClickListener(v -> {

            try {
                // getText is checked for null before toString, and a null makes the catch show an
                // error.
                String Terminal = Objects.requireNonNull(edtTerminalID.getText()).toString();

                    //Local SQLite DB
                    GLOBAL_SESSION.myDB.updateSetting(61, Terminal);
                    // The switch is stored as "Y" or "N".
                    GLOBAL_SESSION.myDB.updateSetting(60, (liveSwitch.isChecked() ? "Y" : "N"));

                    //Update Parameters
                    GLOBAL_SESSION.ini(curActivity,APPID);  //Initializing Global Array
                    // Success is shown before the terminal is reconfigured. A later SDK failure
                    // appears as its own dialog.
                    SuccessDialog("Settings are saved!!");
                    //This is a terminal for wizzit
                    //region WIZZIT IMPLEMENTATION
                    configCardTerminal();
                    //endregion
                    testDialog.dismiss();
                } catch (Exception e) {
                ErrorDialog(e.getMessage());
                testDialog.dismiss();
            }
        });

        tv1.setText(Html.fromHtml("Card Terminal:"));
        testDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        StatusView(false,"");
        testDialog.show();
    } //Card Terminal Configuration
    //endregion

    //region Setup Page Method
    private void SetupPage()
    {
        // Loads everything the menu needs on an IO thread and reduces it to one code and message.
        // The main-thread observer acts on it: "0" configures the card terminal and refreshes;
        // "707" and "808" block; "707.1" offers reactivation; "X" logs out; "1" locks; anything
        // else is fatal.
        StatusView(true,"Please Wait...");
        // All the work below runs off the main thread. Only the observer touches views.
        Observable.fromCallable(() ->
        {
            // Every early return and the final return use the same layout: code at 0, message at
            // 1.
            SparseArray<String> data = new SparseArray<>();
            try {
                String version = Utils.getMyVersion(curActivity);
                publishStatus("Getting Parameters...");
                // A non-"0" result from the local parameters skips all loading and is returned as
                // it is.
                data = GLOBAL_SESSION.LoadLocalParameters(curActivity, APPID, MODULE,session.USERCODE,version);
                // When the local parameters load, the full parameter set is pulled from the server
                // only if no transaction types are stored yet.
                if (Utils.Number_Map_String(data, 0).equalsIgnoreCase("0")) {
                    //Load parameters when no transaction types are stored locally
                    if (GLOBAL_SESSION.myDB.getTXTPs("","").size() == 0)
                    {
                        //Get the entire parameters list from the server
                        GLOBAL_SESSION.connection.LoadParameters(APPID, MODULE, session.USERCODE, version, this::publishStatus);
                    }

                    //Check If we Have Stock in our local DB
                    if (GLOBAL_SESSION.myDB.getSTKMasters("",session.CO,session.BRANCH,1,10).isEmpty())
                    {
                        // Stock is downloaded only when no local stock exists and the device is
                        // online. A failed download returns its result at once and stops setup.
                        if(Utils.isNetworkConnected(curActivity)) {
                            //No Records Found here
                            publishStatus("Downloading Stock File...");
                            // The download asks for the stock categories "C", "N", "K", "E", "S"
                            // and "M".
                            SparseArray<String> data2 = GLOBAL_SESSION.connection.DownloadStock(APPID, MODULE, GLOBAL_SESSION.APP_VERSION, session.USERCODE, new String[]{"C", "N", "K", "E", "S", "M"}, "", 0, 0, false);
                            // A failed download is returned unchanged, so its code reaches the
                            // observer's fatal-error branch.
                            if (!Utils.Number_Map_String(data2, 0).equalsIgnoreCase("0"))
                            {
                                return data2;
                            }
                        }
                    }

                    //Getting Till Details
                    publishStatus("Getting Till Master...");
                    // Online, the till master comes from the server; offline, from the local DB.
                    // Either source can yield null, which later becomes code "707".
                    if(Utils.isNetworkConnected(curActivity))
                        curPOSTill = GLOBAL_SESSION.connection.GetPOSTill(APPID,MODULE,session.USERCODE,version,session.TILLNO);
                    else
                        curPOSTill =  GLOBAL_SESSION.myDB.getPOSTILL(session.CO,session.BRANCH,session.TILLNO);


                    // Document number series for POS, DEB and GLG are refreshed only when online.
                    if(Utils.isNetworkConnected(curActivity)) {
                        //Getting New Numbers
                        publishStatus("Getting Update Local Numbers...");
                        GLOBAL_SESSION.connection.UpdateSysNumber(APPID, MODULE, session.USERCODE, version, session.CO, session.BRANCH, new String[]{"POS", "DEB", "GLG"});
                    }//end if

                    //Getting User Group Details; Fetching The Current User User-group
                    publishStatus("Getting User Group...");
                    // The user group is read locally first and fetched from the server only when
                    // missing.
                    curUserGroup = GLOBAL_SESSION.myDB.getUserGroup(session.USERGROUP);

                    // The server result is used as it comes. A null here later throws on GroupType
                    // and is caught as "E-0006".
                    if (curUserGroup == null)
                    {
                        //Empty; Fetching from Server
                        curUserGroup = GLOBAL_SESSION.connection.GetUSERGROUP(APPID, MODULE, session.USERCODE, version, session.USERGROUP);
                    }

                    //Getting User Details
                    publishStatus("Getting User...");
                    // The user is resolved the same way, local first then the server. Later steps
                    // read DEFACCOUNT, DEFSALESREP and DEFWH from it.
                    curUser = GLOBAL_SESSION.myDB.getUser(session.USERCODE);
                    if (curUser == null) {
                        //Empty; Fetching from Server
                        curUser = GLOBAL_SESSION.connection.GetUSER(APPID, MODULE, session.USERCODE, version, session.USERCODE);
                    }

                    publishStatus("Getting Default Debtor...");
                    // Online, the user's default account is fetched from the server. If it is
                    // missing or has an empty Account, the user is switched to company parameter
                    // 76's account, and both user and debtor are saved locally.
                    if(Utils.isNetworkConnected(curActivity)) {
                        //Automatic Verifications
                        curDebtor = GLOBAL_SESSION.connection.GetDebtor(APPID, MODULE, session.USERCODE, version, curUser.DEFACCOUNT); //Get New Account

                        // Example: DEFACCOUNT "X1" is unknown, so DEFACCOUNT becomes the parameter
                        // 76 account and that debtor is fetched and stored.
                        if (curDebtor == null || curDebtor.Account.isEmpty()) {
                            //Invalid Default Account ; Change it to CASH ACC
                            curUser.DEFACCOUNT = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 76);
                            //Now Get Debtor
                            curDebtor = GLOBAL_SESSION.connection.GetDebtor(APPID, MODULE, session.USERCODE, version, curUser.DEFACCOUNT); //Get New Account
                            //Save to Local Db; for update
                            GLOBAL_SESSION.myDB.updateUser(curUser);
                            GLOBAL_SESSION.myDB.updateDEBMaster(curDebtor);
                        } //end if
                    }//endif
                    else
                    {
                        //Verify Default Account
                        curDebtor = GLOBAL_SESSION.myDB.getDEBMaster(session.CO, session.BRANCH,curUser.DEFACCOUNT); //Get New Account

                        // Offline follows the same fallback against the local DB only.
                        if (curDebtor == null || curDebtor.Account.isEmpty())
                        {
                            //Invalid Default Account ; Change it to CASH ACC
                            curUser.DEFACCOUNT = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 76);
                            //Now Get Debtor
                            curDebtor = GLOBAL_SESSION.myDB.getDEBMaster(session.CO, session.BRANCH,curUser.DEFACCOUNT); //Get New Account

                            // Offline, a missing fallback leaves curDebtor null and saves nothing.
                            // The cash paths then report that the cash debtor is missing.
                            if (curDebtor == null || curDebtor.Account.isEmpty())
                                curDebtor = null;
                            else
                            {
                                //Save to Local Db; for update
                                GLOBAL_SESSION.myDB.updateUser(curUser);
                                GLOBAL_SESSION.myDB.updateDEBMaster(curDebtor);
                            }
                        }
                    }//end if

                    // curDebtorDefault now refers to the same object as curDebtor.
                    curDebtorDefault = curDebtor;

                    TillUser = session.USERCODE;
                    // Example: user code "A" on till 3 gives TillUser "A3". A two-character code
                    // stays unchanged.
                    if(curPOSTill!=null && TillUser.length()<2){TillUser = TillUser+curPOSTill.TILLNO;}

                    //Getting Branch Details
                    publishStatus("Getting Branch...");
                    // The branch and company come from the GLOBAL_SESSION account ids, read
                    // locally first and then from the server.
                    curBranch = GLOBAL_SESSION.myDB.getSysBranch(GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH);
                    if (curBranch == null) {
                        //Empty; Fetching from Server
                        curBranch = GLOBAL_SESSION.connection.GetBranch(APPID, MODULE, session.USERCODE, version, GLOBAL_SESSION.ACCOUNT_BRANCH);
                    }

                    //Getting Company Details
                    publishStatus("Getting Company...");
                    curCompany = GLOBAL_SESSION.myDB.getSysCompany(GLOBAL_SESSION.ACCOUNT_COMPANY);
                    if (curCompany == null) {
                        //Empty; Fetching from Server
                        curCompany = GLOBAL_SESSION.connection.GetCompany(APPID, MODULE, session.USERCODE, version, GLOBAL_SESSION.ACCOUNT_COMPANY);
                    }

                    //Getting Rep for Complete Assessment
                    publishStatus("Getting Salesrep...");
                    // The user's default rep is read locally. If it is missing, all reps are
                    // synced from the server and the read is repeated.
                    curRep = GLOBAL_SESSION.myDB.getSalesReps(curUser.DEFSALESREP);  //Getting Default Rep for User
                    // The sync call's own result is not checked. The repeated read decides, and it
                    // may still give null.
                    if (curRep == null) {
                        GLOBAL_SESSION.connection.GetSaleReps(APPID, MODULE, session.USERCODE, version, 0, 0, false); //Synching Entire Rep
                        curRep = GLOBAL_SESSION.myDB.getSalesReps(curUser.DEFSALESREP);  //Getting Default Rep Again;
                    }

                    //Getting Warehouse for Complete Assessment
                    publishStatus("Getting Warehouse...");
                    // The user's DEFWH is used, or branch parameter 1 when it is empty.
                    String WH = curUser.DEFWH;
                    if (WH.isEmpty())
                        WH = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 1);

                    // A missing warehouse triggers a full warehouse sync and one more local read.
                    curWH = GLOBAL_SESSION.myDB.getWH(WH);
                    if (curWH == null) {
                        //Empty; Fetching from Server
                        GLOBAL_SESSION.connection.GetWHes(APPID, MODULE, session.USERCODE, version, 0, 0, false);
                        curWH = GLOBAL_SESSION.myDB.getWH(WH);
                    }
                    //endregion

                    //region Main Transactions
                    publishStatus("starting...");
                    // The till state picks the final code. Status "X" gives "1". A till-type group
                    // ("T") with till-user parameter 34 set to "L" is locked through lockTill.
                    // Everything else gives "0".
                    if (curPOSTill != null && curPOSTill.STATUS!=null) {
                        //Open Correct Page
                        if (curPOSTill.STATUS.equalsIgnoreCase("X")) {
                            // An already locked till takes the lock-screen route without calling
                            // lockTill.
                            data.put(0, "1");
                            data.put(1, "Till Locked!!");
                        } else {
                            // Only group type "T" can trigger the automatic lock. Other groups
                            // always get "0".
                            if (curUserGroup.GroupType.equalsIgnoreCase("T")) {
                                //Lock the till when the till parameter asks for it
                                if (Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 34).equalsIgnoreCase("L")) {
                                    data=lockTill();
                                }
                                else
                                {
                                    data.put(0, "0");
                                    data.put(1, "Done!!");
                                }
                            } else {
                                data.put(0, "0");
                                data.put(1, "Done!!");
                            }
                        }
                    }//end if
                    else
                    {
                        // Code "707" with the till number makes the observer show the blocking
                        // configuration dialog.
                        data.put(0, "707");
                        data.put(1, "Till[" + session.TILLNO + "] Not Found!!");
                    }//end if
                }
            }catch(Exception e)
            {
                // Any exception in the chain becomes "E-0006", which the observer sends to
                // FatalError.
                e.printStackTrace();
                data.put(0, "E-0006");
                data.put(1, e.getMessage());
            }
            // The callable always returns an array, never null, so the observer gets onNext and
            // not onError.
            return data;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> data) {
                        // The busy view shown at the start of SetupPage is hidden before the code
                        // is examined.
                        StatusView(false,"");
                        //Analyse the returns and continue processing
                        try {
                            String CODE = Utils.Number_Map_String(data, 0);
                            String MSG = Utils.Number_Map_String(data, 1);
                            //Determine if Till is already opened or not
                            if (!CODE.isEmpty()) {
                                // Only a "0" result configures the card terminal and shows the
                                // till title.
                                if (CODE.equalsIgnoreCase("0")) {
                                    configCardTerminal();
                                    //NB: Refreshing Window Label
                                    RefreshWindow();
                                }
                                else if (CODE.equalsIgnoreCase("707") || CODE.equalsIgnoreCase("808")) {
                                    //Device / Till Needs configuration
                                    BlockDialog(MSG, APPID, MODULE,false);
                                } else if (CODE.equalsIgnoreCase("707.1")) {
                                    //Re-Activate Till
                                    BlockDialog(MSG, APPID, MODULE,true);
                                }else if (CODE.equalsIgnoreCase("X")) {
                                    //Log Out of the APP
                                    GLOBAL_SESSION.SignOut(APPID);
                                    //Opening SplashActivity
                                    Intent MyIntent = new Intent(curActivity, SplashActivity.class);
                                    MyIntent.putExtra("MODULE",MODULE);  //Optional parameters
                                    MyIntent.putExtra("APPID",APPID);  //Optional parameters
                                    startActivity(MyIntent);
                                    curActivity.finish();
                                }
                                else if (CODE.equalsIgnoreCase("1")) {

                                    // Code "1" opens LockActivity with the till context unless an
                                    // earlier UNLOCK result set unlocked. That activity's Status
                                    // "99" result comes back through launchActivity.
                                    if (!unlocked) {
                                        Intent MyIntent = new Intent(curActivity, LockActivity.class);
                                        MyIntent.putExtra("APPID",APPID);
                                        MyIntent.putExtra("MODULE",MODULE);
                                        MyIntent.putExtra("POSTILL",curPOSTill);
                                        MyIntent.putExtra("USERGROUP",curUserGroup);
                                        MyIntent.putExtra("TILLREG",curTill);
                                        MyIntent.putExtra("USER",curUser);
                                        MyIntent.putExtra("BRANCH",curBranch);
                                        MyIntent.putExtra("COMPANY",curCompany);
                                        MyIntent.putExtra("WH",curWH);
                                        MyIntent.putExtra("REP",curRep);
                                        MyIntent.putExtra("TILLUSER",TillUser);
                                        launchActivity.launch(MyIntent);
                                    }
                                    else
                                        Reset();
                                } else {
                                    //Other MSG Found
                                    FatalError(CODE, MSG);
                                }
                            }//endif
                            else {
                                //Empty return found
                                FatalError("EMPTY_CODE", MSG);
                            }//end if
                        } catch (Exception e) {
                            // A failure while handling the result is reported as fatal, using the
                            // exception message.
                            FatalError("EXCEPTION", e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors from the observable itself are also reported as fatal.
                        FatalError("EX", e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    //endregion

}
