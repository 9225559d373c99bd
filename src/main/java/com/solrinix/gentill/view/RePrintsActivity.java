/*
 * Lists the current till cashup's invoices or parked sales one page at a time and reprints the
 * slip of a chosen document on the configured printer. onCreate reads the launch extras through
 * DB_INI, builds the header, empty view and footer, and then calls loadMain_Controls. That method
 * wires up search, pull-to-refresh and the tools menu, and calls RefreshMethod, which fetches a
 * page on an io thread and rebuilds the list and the pager buttons on the main thread. A row's
 * print action runs PrintingSale or PrintingPark, which fill mySlips in the background and then
 * hand off to PrintLoop, which walks mySlips using print_line. Two dialogs edit the printer and
 * slip settings, write them through GLOBAL_SESSION.myDB and reload GLOBAL_SESSION, whose printer
 * fields every print path reads.
 */
package com.solrinix.gentill.view;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCDetails;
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
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.spBTDevices;
import com.solrinix.genesis_core.view.spUsbDevices;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;
import com.solrinix.gentill.control.LitePrinter;
import com.solrinix.gentill.view.widget.RecyclerDOCHeadersPrintAdapter;

import cpcl.PrinterHelper;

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

/**
 * Relies on members inherited from MyAppActivity throughout: StatusView, ErrorDialog,
 * SuccessDialog, FatalError, Binding, ResetSunmiService, publishStatus, myPrinter, woyouService
 * and callback. All work that leaves the device runs inside RxJava fromCallable blocks on
 * Schedulers.io, and every view update happens in the observers on the Android main thread.
 */
public class RePrintsActivity extends MyAppActivity {

    /**
     * The text view inside the empty form, which ShowRecords rewrites each time it runs.
     */
    private TextView MessageEmpty;
    /**
     * The container shown instead of listDoc when a search returns no rows; ShowRecords is the
     * only place that toggles it.
     */
    private View EmptyView;
    /**
     * Shows "current/total" pages when the server reports pages, or the record count otherwise;
     * RefreshMethod's observers set it.
     */
    TextView txtFooter;
    /**
     * Holds the page buttons. The INVOICE and PARK observers clear and rebuild it on every load
     * that reports at least one page.
     */
    private LinearLayout vwPager;
    private RecyclerView listDoc;
    private TextInputEditText edtWords;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Replaced by a new adapter on every page load, so its click listener always captures the list
     * from the latest page.
     */
    private RecyclerDOCHeadersPrintAdapter objAdapter;
    /**
     * The floating tools menu; CloseTools collapses it before either settings dialog opens.
     */
    private FloatingActionMenu vwTools;

    /**
     * Page size sent with every search call; the server's reply fills
     * GLOBAL_SESSION.connection.TOTAL_PAGES and PAGE_NUM, which drive the pager.
     */
    private final int pagemax=12;
    /**
     * Index into mySlips of the next slip PrintLoop will print. It is set to 0 before each print
     * run, incremented after each success, and set to mySlips.size() when an error dialog closes,
     * so any further PrintLoop call finds nothing left and finishes.
     */
    private int print_line = 0;
    /**
     * Slip texts waiting to be printed. PrintingSale and PrintingPark replace the list, fill it on
     * the io thread and read it back on the main thread only after observeOn has delivered the
     * result.
     */
    private List<StringBuilder> mySlips = new ArrayList<>();

    /**
     * Supplies USERCODE for the search and detail calls and VATINDICATOR for the list adapter. It
     * is created in onCreate before DB_INI, which reads USERCODE, and created again whenever a
     * launched activity returns.
     */
    private LOCAL_SESSION session;
    /**
     * Defaults that a MODULE or APPID extra overrides. APPID also keys GLOBAL_SESSION.ini, the
     * image URL path and every server call.
     */
    private String MODULE="TIL";
    private String APPID="genTill";
    /**
     * Assigned at the start of onCreate and used as the Context for dialogs, the printer helpers
     * and GLOBAL_SESSION.ini. Out and DB_INI both dereference it, so it must be set before either
     * runs.
     */
    private MyAppActivity curActivity = null;
    private boolean SELECTABLE = true;

    /**
     * Source of CASHUPNO for both searches, and passed to the slip builders. If it is null, the
     * search call throws inside its try block and the page loads as an empty list.
     */
    private POSTillMaster curPOSTill;
    private SysUserGroup curUserGroup;
    private SysUser curUser;
    /**
     * curRep, curBranch and curCompany come from the launch extras and are passed unchanged to
     * LitePrinter when a slip is built.
     */
    private SysSalesRep curRep;
    private DEBMaster curDebtor;
    private DEBMaster curDebtorDefault;
    private SysBranch curBranch;
    private SysCompany curCompany;

    private VIPMembers curVIP;
    private SYSWH curWH;
    private SysTxTp curTxTp;

    private SysTillReg curTill;

    /**
     * Built in DB_INI and then used by loadHeader_Controls and loadEmpty_Controls, which is why
     * onCreate runs DB_INI before loading any controls.
     */
    private String Full_IMAGE_URL = "";
    /**
     * Search text sent to the server. It starts from the WORD extra and is replaced by the trimmed
     * contents of the search box when Enter or Search is pressed.
     */
    private String query="";
    /**
     * Price code taken from the PRICECODE extra, or from the branch parameters by DB_INI when the
     * extra is missing or empty.
     */
    private String PRICECODE = "";
    /**
     * Selects the header title and which search RefreshMethod runs. Left at its empty default, the
     * DOC_TYPE switch in loadMain_Controls closes the screen straight away.
     */
    private String DOC_TYPE = "";
    private String TillUser;
    private String gHSupervisor = "";

    /**
     * Closes the screen with RESULT_OK and a Status of "0", the same status key this screen reads
     * back from the activities it launches. The power button, the back key and an unsupported
     * DOC_TYPE all leave through here.
     */
    void Out(){
        Intent intent = new Intent();
        intent.putExtra("Status","0");
        setResult(RESULT_OK, intent);
        curActivity.finish();
    }

    //region PAGE_INI
    void DB_INI(){
        // Each extra is read only if its key is present, so missing keys keep the field defaults.
        // The object extras are cast from bundle.get, so an extra of the wrong type throws a
        // ClassCastException, which lands in the catch in onCreate and shows as a toast.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            if(bundle.containsKey("APPID"))APPID=bundle.getString("APPID");
            if(bundle.containsKey("MODULE"))MODULE=bundle.getString("MODULE");
            if(bundle.containsKey("WORD"))query=bundle.getString("WORD");
            if(bundle.containsKey("PRICECODE"))PRICECODE=bundle.getString("PRICECODE");
            if(bundle.containsKey("DOC_TYPE"))DOC_TYPE=bundle.getString("DOC_TYPE");
            if(bundle.containsKey("SELECTABLE"))SELECTABLE=bundle.getBoolean("SELECTABLE");
            if(bundle.containsKey("TILLUSER"))TillUser=bundle.getString("TILLUSER");
            if(bundle.containsKey("SUPERVISOR"))gHSupervisor=bundle.getString("SUPERVISOR");
            if(bundle.containsKey("POSTILL"))curPOSTill=(POSTillMaster)bundle.get("POSTILL");
            if(bundle.containsKey("USERGROUP"))curUserGroup=(SysUserGroup)bundle.get("USERGROUP");
            if(bundle.containsKey("USER"))curUser=(SysUser)bundle.get("USER");
            if(bundle.containsKey("ACCOUNT"))curDebtor=(DEBMaster)bundle.get("ACCOUNT");
            if(bundle.containsKey("REP"))curRep=(SysSalesRep)bundle.get("REP");
            if(bundle.containsKey("WH"))curWH=(SYSWH)bundle.get("WH");
            if(bundle.containsKey("VIP"))curVIP=(VIPMembers)bundle.get("VIP");
            if(bundle.containsKey("TXTP"))curTxTp=(SysTxTp)bundle.get("TXTP");
            if(bundle.containsKey("BRANCH"))curBranch=(SysBranch)bundle.get("BRANCH");
            if(bundle.containsKey("COMPANY"))curCompany=(SysCompany)bundle.get("COMPANY");
        }

        //region CHECK SETTINGS
        if (GLOBAL_SESSION.SETTINGS.size() == 0){
            // The global settings are loaded here only when SETTINGS is still empty, such as when
            // this screen is the first to run in a new process. ini must run before
            // LoadLocalParameters, and LoadLocalParameters needs session.USERCODE, which is why
            // onCreate creates session first.
            GLOBAL_SESSION.ini(curActivity,APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,APPID,MODULE,session.USERCODE, Utils.getMyVersion(curActivity));
        }
        //endregion

        //region GET GLOBAL SETTINGS
        if (PRICECODE.isEmpty()){
            // Fallback chain: the PRICECODE extra, else branch parameter 6 from
            // GLOBAL_SESSION.BR_Param, else "01". For example, with no extra and an empty
            // parameter, PRICECODE becomes "01".
            PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,6);
            if (PRICECODE.isEmpty()) PRICECODE = "01";
        }

        // The URL joins the server URL, "IMAGE/", the upper-cased APPID, the customer id, company
        // and branch, and a height of 300. The next line appends the primary database host, port
        // and name of the current profile as query parameters, with every value inserted as-is.
        Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" + APPID.toUpperCase()+"/"+GLOBAL_SESSION.CUSTOMER_ID+"/"+GLOBAL_SESSION.ACCOUNT_COMPANY+"/"+GLOBAL_SESSION.ACCOUNT_BRANCH+"/IMAGESMALL?h=300";
        Full_IMAGE_URL = Full_IMAGE_URL + "&db_host="+GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST+"&db_port="+GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT+"&db_name="+GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;
        //endregion

    }

    /**
     * Only looks the footer up; RefreshMethod's observers give it text.
     */
    void loadFooter_Controls(){
        txtFooter = findViewById(R.id.txtFooter);
    }

    /**
     * Loads the logo from Full_IMAGE_URL and titles the page "Invoice Re-Prints", or "Park Sale
     * Re-Prints" when DOC_TYPE is PARK in any letter case. Any other DOC_TYPE, including RECUR and
     * ORDER_QUOT, keeps the Invoice title.
     */
    @SuppressLint("SetTextI18n")
    void loadHeader_Controls(){
        ImageView imgLogo = findViewById(R.id.imgLogo);
        Utils.DisplayImage(curActivity,Full_IMAGE_URL,imgLogo);
        TextView txtHeader = findViewById(R.id.txtHeader);
        String DisplayTitle="Invoice";
        if(DOC_TYPE.equalsIgnoreCase("PARK")){
            DisplayTitle = "Park Sale";
        }
        txtHeader.setText(Html.fromHtml(DisplayTitle+" Re-Prints"));
        ImageButton btnPower = findViewById(R.id.btnPower);
        // The power button leaves through Out, so callers get the same RESULT_OK and Status "0" as
        // with the back key.
        btnPower.setOnClickListener(view -> Out());
    }

    /**
     * Caches the empty-state views and loads the same remote image used for the logo into them.
     */
    void loadEmpty_Controls(){
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity,Full_IMAGE_URL,imgEmpty);
    }

    /**
     * The message is reset on every call, both when showing and when hiding it. Exactly one of
     * listDoc and EmptyView is visible afterwards.
     */
    private void ShowRecords(boolean hasRecords) {
        MessageEmpty.setText(Html.fromHtml("No Record Found!!"));
        if (hasRecords){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }
        else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run last in onCreate because it starts the first load. The observers of that load write
     * to txtFooter, EmptyView and MessageEmpty, which the earlier load methods assign.
     */
    void loadMain_Controls(){
        //region SEARCH BAR
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        vwTools = findViewById(R.id.vwTools);
        // Both tool buttons open modal dialogs, and each dialog collapses vwTools first through
        // CloseTools.
        FloatingActionButton btnPrinterSettings = findViewById(R.id.subPrinterSettings);
        FloatingActionButton btnSlip = findViewById(R.id.subSlip);
        //endregion

        //region ACTIONS
        btnPrinterSettings.setOnClickListener(view -> actSettingPrinter());
        btnSlip.setOnClickListener(view ->  actSettingSlip());
        //endregion

        //Show Records
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        // One vertical list. The adapter is attached later, once per page load in RefreshMethod.
        listDoc.setItemAnimator(new DefaultItemAnimator());

        // The swipe spinner is stopped at once because RefreshMethod shows its own busy state
        // through StatusView. The reload uses last_page, so the user stays on the page they were
        // viewing.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        //Search Listener
        edtWords.setOnKeyListener((view, keyCode, event) -> {
            // Only the key-down half of Enter, numpad Enter or Search runs a search, so a single
            // press does not search twice. Returning true consumes the key, so the box does not
            // also get a newline.
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // A new search always restarts at page 1, since the old page number may not
                    // exist in the new results.
                    query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                    RefreshMethod(1);
                    return true;
                }
            }
            return false;
        });
        // The box is prefilled with the incoming WORD so that the first search and the text shown
        // agree.
        edtWords.setText(query);
        edtWords.requestFocus();

        // Only these four types start a load; any other value, including the empty default, closes
        // the screen. RefreshMethod itself handles only INVOICE and PARK, so for RECUR and
        // ORDER_QUOT it reaches its own default branch and calls Out.
        switch (DOC_TYPE){
            case "INVOICE":
            case "PARK":
            case "RECUR":
            case "ORDER_QUOT":
                RefreshMethod(1);
                break;
            default:
                Out();
                break;
        }
    }
    //endregion

    void CloseTools(){
        // The true argument asks the menu to animate as it closes.
        vwTools.close(true);
    }

    //region SETTINGS
    void actSettingPrinter(){
        // Builds the printer setup dialog from the current GLOBAL_SESSION printer fields. Saving
        // runs a test print for the chosen type and writes the settings only if the test reports
        // code "0". Every spinner and text field is read inside the save handler, so what gets
        // saved is whatever is selected at the moment Save is pressed.
        CloseTools();
        BoldDialog MyDialog = new BoldDialog(curActivity, Gravity.CENTER);
        MyDialog.setContentView(R.layout.dialog_printer_setup);
        final TextView title = MyDialog.findViewById(R.id.title);
        TextInputEditText edtPrinterPort = MyDialog.findViewById(R.id.edtPrinterPort);
        TextInputEditText edtPrinterHost = MyDialog.findViewById(R.id.edtPrinterIP);
        Spinner spPrinterType = MyDialog.findViewById(R.id.spPrinterTypes);
        View vwPrinterHost_Cover = MyDialog.findViewById(R.id.vwPrinterIP);
        View vwPrinterPort_Cover = MyDialog.findViewById(R.id.vwPrinterPort);
        Spinner spBTPrinters = MyDialog.findViewById(R.id.edtBTPrinters);
        Spinner spUSBPrinters = MyDialog.findViewById(R.id.edtUSBPrinters);
        View vwBTPrinters = MyDialog.findViewById(R.id.vwBTPrinters);
        View vwUSBPrinters = MyDialog.findViewById(R.id.vwUSBPrinters);

        View vwCPCLPaperType = MyDialog.findViewById(R.id.vwCPCLPaperType);
        View vwCPCLPaperSize = MyDialog.findViewById(R.id.vwCPCLPaperSize);
        Spinner edtCPCLPaperSize = MyDialog.findViewById(R.id.edtCPCLPaperSize);
        Spinner edtCPCLPaperType = MyDialog.findViewById(R.id.edtCPCLPaperType);

        TextView message = MyDialog.findViewById(R.id.message);
        ImageButton btnClose = MyDialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> MyDialog.dismiss());
        message.setText(Html.fromHtml("Setup Printer:"));
        Button btnSave = MyDialog.findViewById(R.id.button);

        // getBondedDevices can throw when Bluetooth permission is missing. The exception is logged
        // and the list stays empty, so the dialog still opens.
        Set<BluetoothDevice> pairedDevices = new HashSet<>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            try {
                pairedDevices = mBluetoothAdapter.getBondedDevices();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<BluetoothDevice> BTDevices = new ArrayList<BluetoothDevice>();
        // A null first entry gives the spinner an empty choice at position 0, which is the
        // selection for types that do not use Bluetooth.
        BTDevices.add(null);
        BTDevices.addAll(pairedDevices);
        spBTPrinters.setAdapter(new spBTDevices(curActivity, R.layout.combo_item, R.id.txtTitle, BTDevices));
        // Both USB lists start with a null entry and then the attached devices in map iteration
        // order. The spinner shows USBDevices2, and the saved device is looked up in USBDevices.
        UsbManager manager = (UsbManager) curActivity.getSystemService(USB_SERVICE);
        Map<String, UsbDevice> deviceList = new HashMap<>();
        if (manager != null) {deviceList = manager.getDeviceList(); }
        List<UsbDevice> USBDevices = new ArrayList<UsbDevice>();
        List<UsbDevice> USBDevices2 = new ArrayList<UsbDevice>();
        USBDevices.add(null);
        USBDevices2.add(null);
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            USBDevices.add(entry.getValue());
            USBDevices2.add(entry.getValue());
        }
        spUSBPrinters.setAdapter(new spUsbDevices(curActivity, R.layout.combo_item, R.id.txtTitle, USBDevices2));

        int Pos = 0;

        //Current Printer Settings
        edtPrinterPort.setText(GLOBAL_SESSION.PRINTER_PORT);

        // Position 0 is "3 INCH" and also the fallback for any unknown or empty saved size; only
        // "4 INCH" selects position 1. Selecting a size makes the paper-size listener below fill
        // the paper-type spinner.
        switch (GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE.toUpperCase()){
            case "3 INCH":
                edtCPCLPaperSize.setSelection(0);
                break;
            case "4 INCH":
                edtCPCLPaperSize.setSelection(1);
                break;
            default:
                edtCPCLPaperSize.setSelection(0);
                break;
        }

        // These positions must stay in step with the entries of the printer-type spinner. The
        // listener and the save handler read the type back from the selected item's text through
        // Utils.StripCode, not from the position. For example, a saved "CPCL_WIFI" selects
        // position 6 and restores the saved CPCL Wi-Fi address into the host field.
        switch (GLOBAL_SESSION.PRINTER_DEVICE){
            case "NET":
                Pos = 0;
                spPrinterType.setSelection(Pos);
                edtPrinterHost.setText(GLOBAL_SESSION.PRINTER_IP);
                break;
            case "BT":
                Pos = 2;
                spPrinterType.setSelection(Pos);
                // The stored address is turned back into a device through Utils.getBT_Device and
                // located in BTDevices by equality, so the saved printer is preselected only when
                // it is still among the paired devices.
                spBTPrinters.setSelection(BTDevices.lastIndexOf(Utils.getBT_Device(curActivity,GLOBAL_SESSION.PRINTER_MACID)));
                break;
            case "USB":
                Pos = 3;
                spPrinterType.setSelection(Pos);
                spUSBPrinters.setSelection(USBDevices.lastIndexOf(Utils.getUSB_Device(curActivity,GLOBAL_SESSION.PRINTER_PRODUCTID,GLOBAL_SESSION.PRINTER_VENDORID)));

                break;
            case "SUNMI":
                Pos = 1;
                spPrinterType.setSelection(Pos);
                break;
            case "CPCL_BT":
                Pos = 4;
                spPrinterType.setSelection(Pos);
                spBTPrinters.setSelection(BTDevices.lastIndexOf(Utils.getBT_Device(curActivity,GLOBAL_SESSION.PRINTER_CPCL_BT_ADDRESS)));
                break;
            case "CPCL_USB":
                Pos = 5;
                spPrinterType.setSelection(Pos);
                spUSBPrinters.setSelection(USBDevices.lastIndexOf(Utils.getUSB_Device(curActivity,GLOBAL_SESSION.PRINTER_CPCL_USB_PRODUCTID,GLOBAL_SESSION.PRINTER_CPCL_USB_VENDORID)));
                break;
            case "CPCL_WIFI":
                Pos = 6;
                spPrinterType.setSelection(Pos);
                edtPrinterHost.setText(GLOBAL_SESSION.PRINTER_CPCL_WIFI_ADDRESS);
                break;
            case "HK716":
                Pos = 7;
                spPrinterType.setSelection(Pos);
                break;
            case "WEB":
                Pos = 8;
                spPrinterType.setSelection(Pos);
                break;
            case "A4":
                Pos = 9;
                spPrinterType.setSelection(Pos);
                break;
            default:
                break;
        }

        // Shows only the inputs that the selected type uses. Spinners report their initial
        // selection once laid out, so this also sets the starting layout for the type chosen
        // above.
        spPrinterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String PrinterSelected = spPrinterType.getSelectedItem().toString();
                    switch (Utils.StripCode(PrinterSelected)) {
                        case "NET":
                            vwPrinterHost_Cover.setVisibility(View.VISIBLE);
                            vwPrinterPort_Cover.setVisibility(View.VISIBLE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            // For NET, empty port and host fields are filled with port 9100 and a
                            // default host, so a first-time setup has something to test against.
                            if (Objects.requireNonNull(edtPrinterPort.getText()).toString().isEmpty())
                                edtPrinterPort.setText("9100");
                            if (Objects.requireNonNull(edtPrinterHost.getText()).toString().isEmpty())
                                edtPrinterHost.setText("192.168.100.206");
                            break;
                        case "BT":
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.VISIBLE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            break;
                        case "USB":
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.VISIBLE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            break;
                        case "SUNMI":
                        case "HK716":
                        case "WEB":
                        case "A4":
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            break;
                        case "CPCL_BT":
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.VISIBLE);
                            vwCPCLPaperType.setVisibility(View.VISIBLE);
                            vwCPCLPaperSize.setVisibility(View.VISIBLE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            break;
                        case "CPCL_USB":
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.VISIBLE);
                            vwCPCLPaperSize.setVisibility(View.VISIBLE);
                            vwUSBPrinters.setVisibility(View.VISIBLE);
                            break;
                        case "CPCL_WIFI":
                            vwPrinterHost_Cover.setVisibility(View.VISIBLE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.VISIBLE);
                            vwCPCLPaperSize.setVisibility(View.VISIBLE);
                            // CPCL over Wi-Fi hides the port field yet always writes 9100 into it.
                            // The host field carries the printer address that the save handler
                            // passes to CPCL_WifiPrintTest.
                            edtPrinterPort.setText("9100");
                            if (Objects.requireNonNull(edtPrinterHost.getText()).toString().isEmpty())
                                edtPrinterHost.setText("192.168.100.206");
                            break;
                    }
                }catch (Exception e){
                    // Any failure while switching layouts is only logged, and the dialog stays
                    // usable.
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Rebuilds the paper-type spinner each time the size changes, because the 4-inch and
        // 3-inch lists come from different string arrays with different orders. After each
        // rebuild, the saved PRINTER_CPCL_PAPER_TYPE is mapped to its index in the new list.
        edtCPCLPaperSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String PaperSizeSelected = edtCPCLPaperSize.getSelectedItem().toString().toUpperCase();
                switch (PaperSizeSelected){
                    case "4 INCH":
                        // 4-inch list: a saved "4 INCH BM PAPER" selects index 4, and any unlisted
                        // value falls back to index 0.
                        ArrayList<String> papertype_4inch = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.papertype_4inch)));
                        ArrayAdapter<String> adapterpapertype_4inch = new ArrayAdapter<String>(curActivity, android.R.layout.simple_spinner_item, papertype_4inch);
                        adapterpapertype_4inch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        edtCPCLPaperType.setAdapter(adapterpapertype_4inch);

                        switch (GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE.toUpperCase()){
                            case "3 INCH BM PAPER":
                                edtCPCLPaperType.setSelection(3);
                                break;
                            case "4 INCH BM PAPER":
                                edtCPCLPaperType.setSelection(4);
                                break;
                            case "2 INCH BM PAPER":
                                edtCPCLPaperType.setSelection(2);
                                break;
                            case "LABEL PAPER":
                                edtCPCLPaperType.setSelection(1);
                                break;
                            default:
                                edtCPCLPaperType.setSelection(0);
                                break;
                        }
                        break;
                    default:
                        // Every size other than "4 INCH" uses this list, and its index map differs
                        // from the 4-inch one. For example, "LABEL PAPER" is index 1 in both
                        // lists, but "3 INCH LEFT BEL BM PAPER" is index 3 here.
                        ArrayList<String> papertype = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.papertype)));
                        ArrayAdapter<String> adapterpapertype = new ArrayAdapter<String>(curActivity, android.R.layout.simple_spinner_item, papertype);
                        adapterpapertype.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        edtCPCLPaperType.setAdapter(adapterpapertype);

                        switch (GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE.toUpperCase()){
                            case "CENTRAL TOP BM PAPER":
                                edtCPCLPaperType.setSelection(6);
                                break;
                            case "RIGHT BEL BM PAPER":
                                edtCPCLPaperType.setSelection(5);
                                break;
                            case "RIGHT TOP BM PAPER":
                                edtCPCLPaperType.setSelection(4);
                                break;
                            case "3 INCH LEFT BEL BM PAPER":
                                edtCPCLPaperType.setSelection(3);
                                break;
                            case "2 INCH LEFT BEL BM PAPER":
                                edtCPCLPaperType.setSelection(9);
                                break;
                            case "3 INCH LEFT TOP BM PAPER":
                                edtCPCLPaperType.setSelection(2);
                                break;
                            case "2 INCH LEFT TOP BM PAPER":
                                edtCPCLPaperType.setSelection(8);
                                break;
                            case "LABEL PAPER":
                                edtCPCLPaperType.setSelection(1);
                                break;
                            case "CENTRAL BEL BM PAPER":
                                edtCPCLPaperType.setSelection(7);
                                break;
                            default:
                                edtCPCLPaperType.setSelection(0);
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Reads every input on the main thread, runs the type's test in the background, and saves
        // in the observer only when the test returns code "0".
        btnSave.setOnClickListener(view -> {
            try{
                // The bundled image used as the test-page content by the NET and WEB tests.
                Bitmap bm = BitmapFactory.decodeResource(curActivity.getResources(), R.drawable.genesis);

                // Both casts can yield null when the spinner sits on its empty first entry. A null
                // device then fails only in the branch that uses it, inside onNext's try block.
                UsbDevice usbDevice = (UsbDevice) spUSBPrinters.getSelectedItem();
                BluetoothDevice btDevice = (BluetoothDevice) spBTPrinters.getSelectedItem();

                String pPort = Objects.requireNonNull(edtPrinterPort.getText()).toString();
                String pHost = Objects.requireNonNull(edtPrinterHost.getText()).toString();
                String pPrinter = Utils.StripCode(spPrinterType.getSelectedItem().toString());
                // An empty string is used when a paper spinner has no selection, which can happen
                // before its adapter is filled.
                String pPaperSize = edtCPCLPaperSize.getSelectedItem() == null ? "" : edtCPCLPaperSize.getSelectedItem().toString();
                String pPaperType = edtCPCLPaperType.getSelectedItem() == null ? "" : edtCPCLPaperType.getSelectedItem().toString();

                // Busy state shown for the whole background test; onNext switches it off before
                // looking at the result.
                StatusView(true,"Testing Printer..");
                Observable
                        .fromCallable(() -> {
                            SparseArray<String> nSparseArray = new SparseArray<>();
                            try {

                                // The shared printer object is created lazily, here or in
                                // PrintLoop, and then reused for every later test and print.
                                if (myPrinter == null){
                                    myPrinter = new MyPrinter(curActivity,woyouService,callback);
                                }
                                // Each test reports through the SparseArray: key 0 holds the code
                                // ("0" means success, anything else is failure) and key 1 holds
                                // the message. A type with no case leaves the array empty, so
                                // onNext reads no code and shows the error path.
                                switch (pPrinter) {
                                    case "NET":
                                        publishStatus("Printing Test Page...");
                                        HashMap<String,String> MBS = myPrinter.testPrint_RAW(pHost,pPort,bm);
                                        if(Utils.Map_String(MBS,"CODE").equalsIgnoreCase("0")){
                                            nSparseArray.put(0,"0");
                                            nSparseArray.put(1,"Done!!");
                                        }
                                        else{
                                            nSparseArray.put(0,"X");
                                            nSparseArray.put(1,Utils.Map_String(MBS,"MSG"));
                                        }
                                        break;
                                    case "SUNMI":
                                        publishStatus("Printing Sunmi Printer Test...");
                                        HashMap<String,String> MS = myPrinter.TestPrint();
                                        if(Utils.Map_String(MS,"CODE").equalsIgnoreCase("0")){
                                            nSparseArray.put(0,"0");
                                            nSparseArray.put(1,"Done!!");
                                        }
                                        else{
                                            nSparseArray.put(0,"X");
                                            nSparseArray.put(1,Utils.Map_String(MS,"MSG"));
                                        }
                                        break;
                                    case "HK716":
                                        publishStatus("Printing HK716 Printer Test...");
                                        HashMap<String,String> M = myPrinter.TestPrint_HK716();
                                        if(Utils.Map_String(M,"CODE").equalsIgnoreCase("0")){
                                            nSparseArray.put(0,"0");
                                            nSparseArray.put(1,"Done!!");
                                        }
                                        else{
                                            nSparseArray.put(0,"X");
                                            nSparseArray.put(1,Utils.Map_String(M,"MSG"));
                                        }
                                        break;
                                    case "USB":
                                        publishStatus("Printing Usb Printer Test...");
                                        HashMap<String,String> DM = myPrinter.TestPrint();
                                        if(Utils.Map_String(DM,"CODE").equalsIgnoreCase("0")){
                                            nSparseArray.put(0,"0");
                                            nSparseArray.put(1,"Done!!");
                                        }
                                        else{
                                            nSparseArray.put(0,"X");
                                            nSparseArray.put(1,Utils.Map_String(DM,"MSG"));
                                        }
                                        break;
                                    // Bluetooth types report success here without printing; the
                                    // actual device test runs in onNext, after this dialog closes,
                                    // using the selected device's address.
                                    case "BT":
                                        publishStatus("Printing Bluetooth Printer Test...");
                                        nSparseArray.put(0,"0");
                                        nSparseArray.put(1,"Done!!");
                                        break;
                                    case "WEB":
                                        publishStatus("Printing A4 Web Test...");
                                        HashMap<String,String> MSG = myPrinter.testPrint_Web(bm);
                                        if(Utils.Map_String(MSG,"CODE").equalsIgnoreCase("0")){
                                            nSparseArray.put(0,"0");
                                            nSparseArray.put(1,"Done!!");
                                        }
                                        else{
                                            nSparseArray.put(0,"X");
                                            nSparseArray.put(1,Utils.Map_String(MSG,"MSG"));
                                        }
                                        break;
                                    // A4 always reports failure here, so choosing it shows "Not
                                    // Supported!!" and nothing is saved.
                                    case "A4":
                                        nSparseArray.put(0,"X");
                                        nSparseArray.put(1,"Not Supported!!");
                                        break;
                                    case "CPCL_BT":
                                        publishStatus("Printing CPCL Bluetooth Printer Test...");
                                        nSparseArray.put(0,"0");
                                        nSparseArray.put(1,"Done!!");
                                        break;
                                    case "CPCL_USB":
                                        publishStatus("Printing CPCL USB Printer Test...");
                                        nSparseArray.put(0,"0");
                                        nSparseArray.put(1,"Done!!");
                                        break;
                                    case "CPCL_WIFI":
                                        publishStatus("Printing CPCL WIFI Printer Test...");
                                        nSparseArray.put(0,"0");
                                        nSparseArray.put(1,"Done!!");
                                        break;
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                // Any exception becomes code "E-0006" with the exception's
                                // message, which onNext treats like any other non-zero code.
                                nSparseArray.put(0, "E-0006");
                                nSparseArray.put(1, e.getMessage());
                            }
                            return nSparseArray;
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                            }

                            @Override
                            public void onNext(@NonNull SparseArray<String> dataSparseArray) {
                                // The busy state is switched off first so that an error dialog is
                                // not left behind a busy view.
                                StatusView(false,"");
                                try {
                                    String Code = Utils.Number_Map_String(dataSparseArray,0);
                                    String Msg = Utils.Number_Map_String(dataSparseArray,1);

                                    if(Code.equalsIgnoreCase("0")) {
                                        // The setup dialog is closed before the settings are
                                        // written. Each branch stores the type code under setting
                                        // 20, then calls GLOBAL_SESSION.ini so that PrintLoop
                                        // reads the new PRINTER_DEVICE without a restart.
                                        MyDialog.dismiss();
                                        //Saving Settings
                                        switch (pPrinter){
                                            case "NET":
                                                // NET stores port, host and type under settings 22,
                                                // 21 and 20.
                                                GLOBAL_SESSION.myDB.updateSetting(22,pPort);
                                                GLOBAL_SESSION.myDB.updateSetting(21,pHost);
                                                GLOBAL_SESSION.myDB.updateSetting(20,pPrinter);
                                                GLOBAL_SESSION.ini(curActivity,APPID);
                                                SuccessDialog("Printer Settings are saved!!");
                                                break;
                                            case "BT":
                                                // The Bluetooth test runs here on the main thread.
                                                // The address is saved under setting 23 only if
                                                // BTPrintTest returns code "0"; otherwise its
                                                // message is shown and nothing changes.
                                                StatusView(true,"Testing Printer..");
                                                HashMap<String, String> MBS = curActivity.myPrinter.BTPrintTest(btDevice.getAddress());
                                                String BT_Code = Utils.Map_String(MBS, "CODE");
                                                String BT_Message = Utils.Map_String(MBS, "MSG");
                                                StatusView(false,"");
                                                if (BT_Code.equalsIgnoreCase("0")) {
                                                    GLOBAL_SESSION.myDB.updateSetting(23,btDevice.getAddress());
                                                    GLOBAL_SESSION.myDB.updateSetting(20,pPrinter);
                                                    GLOBAL_SESSION.ini(curActivity,APPID);
                                                    SuccessDialog("Printer Settings are saved!!");
                                                } else {
                                                    ErrorDialog(BT_Message);
                                                }
                                                break;
                                            case "USB":
                                                // USB stores the product and vendor ids under
                                                // settings 24 and 25. These are the ids the setup
                                                // dialog later passes to Utils.getUSB_Device to
                                                // preselect the printer.
                                                GLOBAL_SESSION.myDB.updateSetting(24,String.valueOf(usbDevice.getProductId()));
                                                GLOBAL_SESSION.myDB.updateSetting(25,String.valueOf(usbDevice.getVendorId()));
                                                GLOBAL_SESSION.myDB.updateSetting(20,pPrinter);
                                                GLOBAL_SESSION.ini(curActivity,APPID);
                                                SuccessDialog("Printer Settings are saved!!");
                                                break;
                                            case "CPCL_BT":
                                                StatusView(true,"Testing Printer..");
                                                // CPCL over Bluetooth tests with the chosen paper
                                                // size and type, and stores the address under
                                                // setting 33 only when the test returns "0". The
                                                // paper values themselves are not written by this
                                                // branch.
                                                SparseArray<String> CPCL_BTPrint = myPrinter.CPCL_BTPrintTest(btDevice.getAddress(),pPaperSize,pPaperType);
                                                String CPCLBT_Code = Utils.Number_Map_String(CPCL_BTPrint, 0);
                                                String CPCLBT_Message = Utils.Number_Map_String(CPCL_BTPrint, 1);
                                                StatusView(false,"");
                                                if (CPCLBT_Code.equalsIgnoreCase("0")) {
                                                    GLOBAL_SESSION.myDB.updateSetting(33,btDevice.getAddress());
                                                    GLOBAL_SESSION.myDB.updateSetting(20,pPrinter);
                                                    GLOBAL_SESSION.ini(curActivity,APPID);
                                                    SuccessDialog("Printer Settings are saved!!");
                                                } else {
                                                    ErrorDialog(CPCLBT_Message);
                                                }
                                                break;
                                            case "CPCL_USB":
                                                StatusView(true,"Testing Printer..");
                                                // CPCL over USB tests against the selected device
                                                // object, and on success stores its product and
                                                // vendor ids under settings 30 and 31; PrintLoop
                                                // uses these same ids to find the device again.
                                                SparseArray<String> MS = myPrinter.CPCL_USBPrintTest(usbDevice,pPaperSize,pPaperType);
                                                String Code_MU = Utils.Number_Map_String(MS, 0);
                                                String Message_MU = Utils.Number_Map_String(MS, 1);
                                                StatusView(false,"");
                                                if (Code_MU.equalsIgnoreCase("0")) {
                                                    GLOBAL_SESSION.myDB.updateSetting(30,String.valueOf(usbDevice.getProductId()));
                                                    GLOBAL_SESSION.myDB.updateSetting(31,String.valueOf(usbDevice.getVendorId()));
                                                    GLOBAL_SESSION.myDB.updateSetting(20,pPrinter);
                                                    GLOBAL_SESSION.ini(curActivity,APPID);
                                                    SuccessDialog("Printer Settings are saved!!");
                                                } else {
                                                    ErrorDialog(Message_MU);
                                                }
                                                break;
                                            case "CPCL_WIFI":
                                                StatusView(true,"Testing Printer..");
                                                // CPCL over Wi-Fi tests against the host field and
                                                // on success stores it under setting 32, which ini
                                                // loads as PRINTER_CPCL_WIFI_ADDRESS for PrintLoop.
                                                SparseArray<String> CPCL_WifiPrint = myPrinter.CPCL_WifiPrintTest(pHost,pPaperSize,pPaperType);
                                                String CPCLWifi_Code = Utils.Number_Map_String(CPCL_WifiPrint, 0);
                                                String CPCLWifi_Message = Utils.Number_Map_String(CPCL_WifiPrint, 1);
                                                StatusView(false,"");
                                                if (CPCLWifi_Code.equalsIgnoreCase("0")) {
                                                    GLOBAL_SESSION.myDB.updateSetting(32,pHost);
                                                    GLOBAL_SESSION.myDB.updateSetting(20,pPrinter);
                                                    GLOBAL_SESSION.ini(curActivity,APPID);
                                                    SuccessDialog("Printer Settings are saved!!");
                                                } else {
                                                    ErrorDialog(CPCLWifi_Message);
                                                }
                                                break;
                                            case "SUNMI":
                                            case "HK716":
                                            case "WEB":
                                            case "A4":
                                                // These types need no address, so only the type code
                                                // is stored.
                                                GLOBAL_SESSION.myDB.updateSetting(20,pPrinter);
                                                GLOBAL_SESSION.ini(curActivity,APPID);
                                                SuccessDialog("Printer Settings are saved!!");
                                                break;
                                        }
                                    }
                                    else{
                                        ErrorDialog(Msg);
                                    }
                                }catch (Exception e){
                                    // Catches failures while saving, such as a null device when
                                    // the empty entry was chosen, and shows the exception message.
                                    // By this point the setup dialog has already been dismissed.
                                    ErrorDialog(e.getMessage());
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // An error in the stream itself, as opposed to a failed test, is
                                // reported through FatalError with the "EX" code.
                                FatalError("EX",e.getMessage());
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }catch (Exception e){
                // Reached when reading the inputs throws, for example when getText returns null.
                // The error is shown and the dialog closes without testing.
                ErrorDialog(e.getMessage());
                MyDialog.dismiss();
            }

        });
        title.setText(Html.fromHtml("Printer:"));
        // Opens the keyboard with the dialog, since the port and host fields are usually edited
        // first.
        MyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        StatusView(false,"");
        MyDialog.show();
    }

    /**
     * Edits three slip settings: the single character used for slip lines, the totals column
     * width, and whether to ask the user to cut after each printed slip. PrintLoop reads the cut
     * flag through GLOBAL_SESSION.ASK_TO_CUT_SLIP.
     */
    void actSettingSlip(){
        CloseTools();
        BoldDialog MyDialog = new BoldDialog(curActivity, Gravity.CENTER);
        MyDialog.setContentView(R.layout.dialog_slip_setup);

        //region Dialog Controls
        final TextView title = MyDialog.findViewById(R.id.title);
        Switch swtCutReceipt = MyDialog.findViewById(R.id.swtCutReceipt);
        TextInputEditText edtLineChar = MyDialog.findViewById(R.id.edtReceiptLineChar);
        TextInputEditText edtTotals = MyDialog.findViewById(R.id.edtReceiptTotals);

        TextView message = MyDialog.findViewById(R.id.message);
        ImageButton btnClose = MyDialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> MyDialog.dismiss());
        message.setText(Html.fromHtml("Setup Slip:"));
        Button btnSave = MyDialog.findViewById(R.id.button);
        //endregion

        //Current Printer Settings
        edtLineChar.setText(GLOBAL_SESSION.SLIP_LINE_CHAR);
        // The totals width is an int in GLOBAL_SESSION, so it is converted to text for the field.
        edtTotals.setText(String.valueOf(GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
        swtCutReceipt.setChecked(GLOBAL_SESSION.ASK_TO_CUT_SLIP);

        btnSave.setOnClickListener(v -> {
            try{
                String pTotals = Objects.requireNonNull(edtTotals.getText()).toString();
                String pChar = Objects.requireNonNull(edtLineChar.getText()).toString();

                // The line character must be exactly one character: "-" passes, while "" and "--"
                // are rejected. The non-short-circuit | evaluates both tests, which makes no
                // difference for a String that is not null.
                if(pChar.isEmpty() | pChar.length() > 1){
                    edtLineChar.setError("Please enter valid Value!");
                    edtLineChar.requestFocus();
                }
                else if(!Utils.isNumber(pTotals)){
                    // Utils.isNumber decides what counts as numeric. If Integer.parseInt later
                    // rejects the text, the catch below shows the message and closes the dialog.
                    edtTotals.setError("Please enter valid Value!");
                    edtTotals.requestFocus();
                }
                else{
                    // Written under settings 26, 27 and 28. The totals value is reparsed as an
                    // int, so text such as "042" is stored as "42", and the switch is stored as
                    // "Y" or "N".
                    GLOBAL_SESSION.myDB.updateSetting(26,pChar);
                    GLOBAL_SESSION.myDB.updateSetting(27,String.valueOf(Integer.parseInt(pTotals)));
                    GLOBAL_SESSION.myDB.updateSetting(28,swtCutReceipt.isChecked() ? "Y" : "N");
                    // Reloading GLOBAL_SESSION makes the new values apply to the next slip built
                    // in this session.
                    GLOBAL_SESSION.ini(curActivity,APPID);
                    SuccessDialog("Settings are saved!!");
                    MyDialog.dismiss();
                }
            }catch (Exception e){
                ErrorDialog(e.getMessage());
                MyDialog.dismiss();
            }
        });

        title.setText(Html.fromHtml("Slip:"));
        MyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        StatusView(false,"");
        MyDialog.show();
    }
    //endregion

    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Registered as a field initializer, so registration happens while the activity is
                // constructed, as the activity-result API requires before the activity starts.
                // Returning from any activity launched through launchActivity refreshes this
                // screen and then reacts to its Status extra.
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The session is recreated and the current page reloaded on every return,
                    // whatever the result code, so changes made in the launched screen show up.
                    session = new LOCAL_SESSION(curActivity,APPID);
                    RefreshMethod(last_page);

                    if (result.getResultCode() == RESULT_OK) {
                        Intent intent = result.getData();
                        if(intent != null) {
                            String Status = "";
                            String Message = "";
                            Bundle extras = intent.getExtras();
                            if (extras != null) {
                                if (extras.containsKey("Status"))
                                    Status = extras.getString("Status");
                                if (extras.containsKey("Message"))
                                    Message = extras.getString("Message");
                                // When both keys are present, "MSG" wins over "Message" because it
                                // is read last.
                                if (extras.containsKey("MSG"))
                                    Message = extras.getString("MSG");
                            }
                            // Status is lower-cased so that "X" and "x" both close this screen.
                            // Status "1" shows the message as a fatal error, and "0" shows it as a
                            // success only if it is not empty.
                            switch (Status.toLowerCase()) {
                                case "1": //Show Error
                                    if (!Message.isEmpty()) FatalError("SUB_FORM", Message, true);
                                    break;
                                case "0": //Success
                                    if (!Message.isEmpty()) SuccessDialog(Message);
                                    break;
                                case "x": //Close this screen
                                    curActivity.finish();
                                    break;
                            }
                        }
                    }
                }
            });

    /**
     * Order matters here: curActivity and session must exist before DB_INI, DB_INI must build the
     * image URL before the header and empty views load it, and loadMain_Controls must come last
     * because it starts the first search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_prints);

        try {
            Binding(SplashActivity.class);
            // Full-screen flag set before the controls are bound.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(this,APPID);
            DB_INI();

            loadEmpty_Controls();
            loadHeader_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup, including a bad extra cast or a missing view, is shown as
            // a toast, and the screen stays open in whatever state it reached.
            Toast.makeText(this,"Window Error: "+e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The back key takes the same path as the power button, so the caller always receives Status
     * "0".
     */
    @Override //Catching Back Button
    public void onBackPressed() {
        Out();
    }

    //region FUNCTIONAL METHOD
    private int last_page=1;
    /**
     * Remembers the page so that a swipe refresh or a return from a launched activity reloads it.
     * Each call starts its own background search and rebuilds the adapter and pager when the
     * result arrives, so rapid page taps may each deliver a result.
     */
    private void RefreshMethod(int page){
        last_page=page;
        StatusView(true,"Loading Records...");
        switch (DOC_TYPE){
            case "INVOICE":
                Observable
                        .fromCallable(() -> {
                            List<DOCHeader> items = new ArrayList<DOCHeader>();
                            try {
                                // Invoices for the till's cashup, filtered by a fixed list of
                                // transaction-type codes, a fixed list of status codes and the
                                // query text. A thrown exception is only logged and leaves an
                                // empty list; connection.ErrorMessage is checked afterwards in
                                // onNext.
                                items = GLOBAL_SESSION.connection.SearchInvoicesByCashup(
                                        APPID,MODULE,session.USERCODE,
                                        String.valueOf(curPOSTill.CASHUPNO),
                                        new String[] {"POSASL","POSCSH","POSCSR","POSART"},
                                        query,
                                        new String[] {"0","A","9"},
                                        page,pagemax, true
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return items;
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<List<DOCHeader>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                            }

                            @Override
                            public void onNext(@NonNull final List<DOCHeader> result) {
                                // The busy state is switched off before the views are touched, so
                                // it clears even if building the pager throws.
                                StatusView(false,"");
                                try {

                                    // TOTAL_PAGES and PAGE_NUM are fields on the shared connection
                                    // that the search call has just set. The footer shows, for
                                    // example, "3/5" when that reply reports page 3 of 5.
                                    if (GLOBAL_SESSION.connection.TOTAL_PAGES>0){
                                        txtFooter.setText(Html.fromHtml("<b>"+GLOBAL_SESSION.connection.PAGE_NUM+"/"+GLOBAL_SESSION.connection.TOTAL_PAGES+"</b>"));
                                        vwPager.removeAllViews();
                                        //Set Pager Controls
                                        LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        btnLayout.setMargins(10,5,10,5);

                                        // Buttons are built only when there is more than one page
                                        // and the requested page is within range. Example with
                                        // page 3 of 5: "<<" (tag 1), "2", the current "3", "4",
                                        // ">>" (tag 5). With page 1 of 5: "1", "2", ">>". With a
                                        // single page, the pager is cleared and nothing is added.
                                        if (GLOBAL_SESSION.connection.TOTAL_PAGES>0 && GLOBAL_SESSION.connection.TOTAL_PAGES!=1 && page<=GLOBAL_SESSION.connection.TOTAL_PAGES ) {
                                            //Selecting Pages from prior and next
                                            boolean isOne = true;
                                            //Prior
                                            if(page>1){
                                                isOne = false;
                                                Button btn1 = new Button(curActivity);
                                                btn1.setLayoutParams(btnLayout);
                                                btn1.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btn1.setTag(1);
                                                btn1.setText("<<");
                                                btn1.setHint("First Page");
                                                btn1.setOnClickListener(view -> {
                                                    int pageSelected = (int)view.getTag();
                                                    RefreshMethod(pageSelected);
                                                });
                                                vwPager.addView(btn1);

                                                // This loop runs once, for page-1, so at most one
                                                // previous-page button follows "<<". On page 2 that
                                                // button is "1", next to "<<", which also goes to
                                                // page 1.
                                                for(int xpages=page-1;xpages<page;xpages++){
                                                    if (xpages>0){
                                                        Button btnx = new Button(curActivity);
                                                        btnx.setLayoutParams(btnLayout);
                                                        btnx.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                        btnx.setTag(xpages);
                                                        btnx.setText(String.valueOf(xpages));
                                                        btnx.setHint("Page "+xpages);
                                                        btnx.setOnClickListener(view -> {
                                                            int pageSelected = (int)view.getTag();
                                                            RefreshMethod(pageSelected);
                                                        });
                                                        vwPager.addView(btnx);
                                                    }
                                                }
                                            }
                                            //Selected
                                            if(isOne){
                                                //First Page
                                                Button btn2 = new Button(curActivity);
                                                // The current page uses the button_normal background
                                                // and has no click listener, which marks it as the
                                                // page being viewed.
                                                btn2.setLayoutParams(btnLayout);
                                                btn2.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btn2.setTag(page);
                                                btn2.setText(String.valueOf(page));
                                                btn2.setHint("Page "+page);
                                                vwPager.addView(btn2);
                                            }
                                            else{
                                                if(page==GLOBAL_SESSION.connection.TOTAL_PAGES){
                                                    Button btn2 = new Button(curActivity);
                                                    btn2.setLayoutParams(btnLayout);
                                                    btn2.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                    btn2.setTag(page);
                                                    btn2.setText(String.valueOf(page));
                                                    btn2.setHint("Page "+page);
                                                    vwPager.addView(btn2);
                                                }
                                                else{
                                                    Button btn2 = new Button(curActivity);
                                                    btn2.setLayoutParams(btnLayout);
                                                    btn2.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                    btn2.setTag(page);
                                                    btn2.setText(String.valueOf(page));
                                                    btn2.setHint("Page "+page);
                                                    vwPager.addView(btn2);
                                                }
                                            }
                                            //Next Pages
                                            for(int xpages=page+1;xpages<page+2;xpages++){
                                                // At most one next-page button, page+1, and only if
                                                // it does not pass TOTAL_PAGES.
                                                if (xpages<=GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                    Button btnx = new Button(curActivity);
                                                    btnx.setLayoutParams(btnLayout);
                                                    btnx.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    btnx.setTag(xpages);
                                                    btnx.setText(String.valueOf(xpages));
                                                    btnx.setHint("Page "+xpages);
                                                    btnx.setOnClickListener(view -> {
                                                        int pageSelected = (int)view.getTag();
                                                        RefreshMethod(pageSelected);
                                                    });
                                                    vwPager.addView(btnx);
                                                }
                                            }

											// ">>" is tagged with TOTAL_PAGES, so its click
											// reloads the last page through the same tag-reading
											// listener the other buttons use.
											if(page < GLOBAL_SESSION.connection.TOTAL_PAGES){
												Button btn3 = new Button(curActivity);
												btn3.setLayoutParams(btnLayout);
												btn3.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
												btn3.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
												btn3.setText(">>");
												btn3.setHint("Last Page");
												btn3.setOnClickListener(view -> {
													int pageSelected = (int)view.getTag();
													RefreshMethod(pageSelected);
												});
												vwPager.addView(btn3);
											}
                                        }
                                    }
                                    else{
                                        // With no page count from the server, the footer shows the
                                        // number of rows received and the pager is left as it was.
                                        txtFooter.setText(Html.fromHtml("Records <b>"+result.size()+"</b>"));
                                    }
                                    // A new adapter per page; the listener below reads rows from
                                    // this page's result list by adapter position.
                                    objAdapter = new RecyclerDOCHeadersPrintAdapter(result,session.VATINDICATOR);
                                    listDoc.setAdapter(objAdapter);
                                    objAdapter.setOnManipulationListener(new RecyclerDOCHeadersPrintAdapter.ManipulationListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            DOCHeader curSelRow=result.get(position);
                                        }

                                        @Override
                                        public void onItemPrintSlip(View view, int position) {
                                            DOCHeader curSelRow=result.get(position);
                                            // Reprints the tapped invoice through PrintingSale.
                                            PrintingSale(curSelRow);
                                        }

                                        @Override
                                        public void onItemPrintPayments(View view, int position) {
                                            DOCHeader curSelRow=result.get(position);
                                        }
                                    });
                                    // The empty view shows when the search returns nothing,
                                    // including when the search threw and returned its empty
                                    // default.
                                    ShowRecords(!result.isEmpty());
                                    // A non-empty connection error is shown after the list is
                                    // drawn, so a failed search shows both the empty view and the
                                    // server's message.
                                    if(!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()){
                                        FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(),true);
                                    }
                                }catch (Exception e){
                                    // If building the list or pager throws, the list is hidden and
                                    // the error is shown with code "X-0013".
                                    ShowRecords(false);
                                    StatusView(false,"");
                                    FatalError("X-0013",e.getMessage(),true);
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // Stream-level errors go straight to FatalError with their
                                // message.
                                FatalError(e.getMessage(),true);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
                break;
            case "PARK":
                Observable
                        .fromCallable(() -> {
                            List<DOCHeader> items = new ArrayList<DOCHeader>();
                            try {
                                // Parked sales use the same cashup and paging but search a wider
                                // set of transaction types and pass no status filter.
                                items = GLOBAL_SESSION.connection.SearchParkSalesByCashup(
                                        APPID,MODULE,session.USERCODE,
                                        String.valueOf(curPOSTill.CASHUPNO),
                                        new String[] {"POSASL","POSCSH","POSCSR","POSART","DEBQOT","DEBSOR"},
                                        query,
                                        new String[] {},
                                        page,pagemax, true
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return items;
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<List<DOCHeader>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                            }

                            @Override
                            public void onNext(@NonNull final List<DOCHeader> result) {
                                StatusView(false,"");
                                try {
                                    if (GLOBAL_SESSION.connection.TOTAL_PAGES>0){
                                        txtFooter.setText(Html.fromHtml("<b>"+GLOBAL_SESSION.connection.PAGE_NUM+"/"+GLOBAL_SESSION.connection.TOTAL_PAGES+"</b>"));
                                        vwPager.removeAllViews();
                                        //Set Pager Controls
                                        LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        btnLayout.setMargins(10,5,10,5);

                                        // Pager rules are identical to the INVOICE branch: first,
                                        // one previous, current, one next and last buttons, shown
                                        // only when there is more than one page.
                                        if (GLOBAL_SESSION.connection.TOTAL_PAGES>0 && GLOBAL_SESSION.connection.TOTAL_PAGES!=1 && page<=GLOBAL_SESSION.connection.TOTAL_PAGES ) {
                                            //Selecting Pages from prior and next
                                            boolean isOne = true;
                                            //Prior
                                            if(page>1){
                                                isOne = false;
                                                Button btn1 = new Button(curActivity);
                                                btn1.setLayoutParams(btnLayout);
                                                btn1.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btn1.setTag(1);
                                                btn1.setText("<<");
                                                btn1.setHint("First Page");
                                                btn1.setOnClickListener(view -> {
                                                    int pageSelected = (int)view.getTag();
                                                    RefreshMethod(pageSelected);
                                                });
                                                vwPager.addView(btn1);

                                                for(int xpages=page-1;xpages<page;xpages++){
                                                    if (xpages>0){
                                                        Button btnx = new Button(curActivity);
                                                        btnx.setLayoutParams(btnLayout);
                                                        btnx.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                        btnx.setTag(xpages);
                                                        btnx.setText(String.valueOf(xpages));
                                                        btnx.setHint("Page "+xpages);
                                                        btnx.setOnClickListener(view -> {
                                                            int pageSelected = (int)view.getTag();
                                                            RefreshMethod(pageSelected);
                                                        });
                                                        vwPager.addView(btnx);
                                                    }
                                                }
                                            }
                                            //Selected
                                            if(isOne){
                                                //First Page
                                                Button btn2 = new Button(curActivity);
                                                btn2.setLayoutParams(btnLayout);
                                                btn2.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btn2.setTag(page);
                                                btn2.setText(String.valueOf(page));
                                                btn2.setHint("Page "+page);
                                                vwPager.addView(btn2);
                                            }
                                            else{
                                                if(page==GLOBAL_SESSION.connection.TOTAL_PAGES){
                                                    Button btn2 = new Button(curActivity);
                                                    btn2.setLayoutParams(btnLayout);
                                                    btn2.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                    btn2.setTag(page);
                                                    btn2.setText(String.valueOf(page));
                                                    btn2.setHint("Page "+page);
                                                    vwPager.addView(btn2);
                                                }
                                                else{
                                                    Button btn2 = new Button(curActivity);
                                                    btn2.setLayoutParams(btnLayout);
                                                    btn2.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                    btn2.setTag(page);
                                                    btn2.setText(String.valueOf(page));
                                                    btn2.setHint("Page "+page);
                                                    vwPager.addView(btn2);
                                                }
                                            }
                                            //Next Pages
                                            for(int xpages=page+1;xpages<page+2;xpages++){
                                                if (xpages<=GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                    Button btnx = new Button(curActivity);
                                                    btnx.setLayoutParams(btnLayout);
                                                    btnx.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    btnx.setTag(xpages);
                                                    btnx.setText(String.valueOf(xpages));
                                                    btnx.setHint("Page "+xpages);
                                                    btnx.setOnClickListener(view -> {
                                                        int pageSelected = (int)view.getTag();
                                                        RefreshMethod(pageSelected);
                                                    });
                                                    vwPager.addView(btnx);
                                                }
                                            }

                                            if(page < GLOBAL_SESSION.connection.TOTAL_PAGES){
                                                Button btn3 = new Button(curActivity);
                                                btn3.setLayoutParams(btnLayout);
                                                btn3.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btn3.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                                btn3.setText(">>");
                                                btn3.setHint("Last Page");
                                                btn3.setOnClickListener(view -> {
                                                    int pageSelected = (int)view.getTag();
                                                    RefreshMethod(pageSelected);
                                                });
                                                vwPager.addView(btn3);
                                            }
                                        }
                                    }
                                    else{
                                        txtFooter.setText(Html.fromHtml("Records <b>"+result.size()+"</b>"));
                                    }
                                    objAdapter = new RecyclerDOCHeadersPrintAdapter(result,session.VATINDICATOR);
                                    listDoc.setAdapter(objAdapter);
                                    objAdapter.setOnManipulationListener(new RecyclerDOCHeadersPrintAdapter.ManipulationListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            DOCHeader curSelRow=result.get(position);
                                        }

                                        @Override
                                        public void onItemPrintSlip(View view, int position) {
                                            DOCHeader curSelRow=result.get(position);
                                            // Parked sales print through PrintingPark with slip
                                            // type "3" instead of the sale slip builder.
                                            PrintingPark(curSelRow,"3");
                                        }

                                        @Override
                                        public void onItemPrintPayments(View view, int position) {
                                            DOCHeader curSelRow=result.get(position);
                                        }
                                    });
                                    ShowRecords(!result.isEmpty());

                                    if(!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()){
                                        FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(),true);
                                    }

                                }catch (Exception e){
                                    ShowRecords(false);
                                    StatusView(false,"");
                                    FatalError("X-0013",e.getMessage(),true);
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                FatalError(e.getMessage(),true);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
                break;
            default:
                // Every DOC_TYPE except INVOICE and PARK closes the screen, even after the busy
                // state has been shown.
                Out();
                break;
        }
    }
    //endregion

    private void PrintingSale(DOCHeader myDOC){
        // Builds the sale slip for one invoice in the background and then prints it through
        // PrintLoop. A blocking dialog stays up until the slip text is ready and is dismissed once
        // the result has been handled.
        final BoldDialog PrintDialog = new BoldDialog(curActivity, Gravity.CENTER);
        PrintDialog.setContentView(R.layout.dialog_loader);
        // Swallows the back key so that the dialog cannot be closed while the slip is being built.
        PrintDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK)
                return true;
            return false;
        });

        final TextView StatusMessage = PrintDialog.findViewById(R.id.StatusMessage);
        ImageButton btnClose = PrintDialog.findViewById(R.id.btnClose);
        // The loader's close button is hidden, so the dialog closes only when onNext dismisses it.
        btnClose.setVisibility(View.GONE);
        StatusMessage.setText(Html.fromHtml("Printing The Slip..."));
        PrintDialog.show();

        // Cleared before the background work starts, so a leftover slip from an earlier print
        // cannot be printed again.
        mySlips = new ArrayList<StringBuilder>();
        Observable
                .fromCallable(() -> {
                    SparseArray<String> nSparseArray = new SparseArray<>();
                    try {
                        // With a null document, nothing is added but the code is still "0", so
                        // PrintLoop finds an empty list and reports "Done Printing".
                        if (myDOC!=null){
                            //Select Details
                            List<DOCDetails> myDocDetails = GLOBAL_SESSION.connection.GetDocumentDetails(APPID,MODULE,session.USERCODE,GLOBAL_SESSION.APP_VERSION,myDOC.TXTP,myDOC.DOCNO);
                            //Create Print String
                            String Slip_Type = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,109);
                            // The slip format comes from branch parameter 109. The builder also
                            // gets the document's VAT total, the till, branch, company and rep,
                            // and the current PRINTER_DEVICE, so the slip text can be tailored to
                            // the printer type.
                            StringBuilder PrintSlip1 = LitePrinter.Sale_Slip(1,myDOC.TOTALVAT,"Y",myDOC, myDocDetails,curPOSTill,curBranch,curCompany,curRep,Slip_Type,GLOBAL_SESSION.PRINTER_DEVICE);
                            mySlips.add(PrintSlip1);
                        }

                        // Code "0" tells onNext that mySlips is ready to print.
                        nSparseArray.put(0,"0");
                        nSparseArray.put(1,"Ready");
                    }catch (Exception e){
                        e.printStackTrace();
                        // A failure in fetching details or building the slip becomes code
                        // "E-PRINT", and its message is shown through ErrorDialog.
                        nSparseArray.put(0,"E-PRINT");
                        nSparseArray.put(1,"Exception: "+e.getMessage());
                    }
                    return nSparseArray;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.rxjava3.core.Observer<SparseArray<String>>() {
                    public void onSubscribe(@NonNull io.reactivex.rxjava3.disposables.Disposable d) {
                    }

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onNext(@NonNull SparseArray<String> MBS) {
                        // The busy state is switched off on the main thread before printing
                        // starts.
                        StatusView(false,"");
                        try {
                            String Code =  Utils.Number_Map_String(MBS, 0);
                            if (Code.equalsIgnoreCase("0")) {
                                // print_line is reset here, not in PrintLoop, because PrintLoop
                                // calls itself to move from one slip to the next.
                                print_line = 0;
                                PrintLoop(myDOC.DOCNO);
                            } else if (Code.equalsIgnoreCase("X")) {
                                //Reset SunMi Printing Service on Error
                                ResetSunmiService();
                            } else {
                                // Errors other than "0" and "X" are shown with an empty callback,
                                // so closing the dialog changes no state.
                                ErrorDialog(Utils.Number_Map_String(MBS,1),new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {

                                    }

                                    @Override
                                    public void onError(Throwable t) {

                                    }
                                });
                            }
                        }catch (Exception e){
                            ErrorDialog(e.getMessage());
                        }
                        // The loader is dismissed after PrintLoop returns; any cut-prompt or error
                        // dialog that PrintLoop opened stays on screen.
                        PrintDialog.dismiss();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Stream errors show the message, but the loader dialog is not dismissed
                        // on this path.
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Same flow as PrintingSale, but the slip comes from LitePrinter.Park_Slip with the slip type
     * passed in by the caller, which is "3" from the PARK list.
     */
    private void PrintingPark(DOCHeader myDOC, String slip_type){
        final BoldDialog PrintDialog = new BoldDialog(curActivity, Gravity.CENTER);
        PrintDialog.setContentView(R.layout.dialog_loader);
        PrintDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK)
                return true;
            return false;
        });

        final TextView StatusMessage = PrintDialog.findViewById(R.id.StatusMessage);
        ImageButton btnClose = PrintDialog.findViewById(R.id.btnClose);
        btnClose.setVisibility(View.GONE);
        StatusMessage.setText(Html.fromHtml("Printing The Slip..."));
        PrintDialog.show();

        mySlips = new ArrayList<StringBuilder>();
        Observable
                .fromCallable(() -> {
                    SparseArray<String> nSparseArray = new SparseArray<>();
                    try {
                        if (myDOC!=null){
                            //Select Details
                            List<DOCDetails> myDocDetails = GLOBAL_SESSION.connection.GetDocumentDetails(APPID,MODULE,session.USERCODE,GLOBAL_SESSION.APP_VERSION,myDOC.TXTP,myDOC.DOCNO);
                            //Create Print String
                            StringBuilder PrintSlip1 = LitePrinter.Park_Slip(curBranch,curCompany,curPOSTill,curRep,myDOC, myDocDetails,slip_type);
                            // Park_Slip takes branch, company, till and rep first, then the
                            // document, its details and the slip type, an argument order that
                            // differs from Sale_Slip.
                            mySlips.add(PrintSlip1);
                        }
                        nSparseArray.put(0,"0");
                        nSparseArray.put(1,"Ready");
                    }catch (Exception e){
                        e.printStackTrace();
                        nSparseArray.put(0,"E-PRINT");
                        nSparseArray.put(1,"Exception: "+e.getMessage());
                    }
                    return nSparseArray;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.rxjava3.core.Observer<SparseArray<String>>() {
                    public void onSubscribe(@NonNull io.reactivex.rxjava3.disposables.Disposable d) {
                    }

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onNext(@NonNull SparseArray<String> MBS) {
                        StatusView(false,"");
                        try {
                            String Code =  Utils.Number_Map_String(MBS, 0);
                            if (Code.equalsIgnoreCase("0")) {
                                print_line = 0;
                                PrintLoop(myDOC.DOCNO);
                            } else if (Code.equalsIgnoreCase("X")) {
                                //Reset SunMi Printing Service on Error
                                ResetSunmiService();
                            } else {
                                ErrorDialog(Utils.Number_Map_String(MBS,1),new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {

                                    }

                                    @Override
                                    public void onError(Throwable t) {

                                    }
                                });
                            }
                        }catch (Exception e){
                            ErrorDialog(e.getMessage());
                        }
                        PrintDialog.dismiss();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Prints mySlips[print_line] on the printer named by GLOBAL_SESSION.PRINTER_DEVICE and, on
     * success, advances print_line and calls itself for the next slip. It runs on the main thread,
     * and each printer call blocks until it returns.
     */
    private void PrintLoop(String InvoiceNo){
        try {
            // Once print_line reaches the list size, the run is finished. For example, with one
            // slip, the first call prints index 0, the recursive call sees 1 > 1 as false, and
            // "Done Printing" is shown.
            if(mySlips.size()>print_line){
                StringBuilder PrintSlip = mySlips.get(print_line);
                // Created lazily with the same Sunmi service and callback as the setup test, then
                // reused for every later slip.
                if (myPrinter == null){myPrinter = new MyPrinter(curActivity,woyouService,callback);}
                // The device name is upper-cased, so a stored "net" still matches "NET".
                switch (GLOBAL_SESSION.PRINTER_DEVICE.toUpperCase()){
                    case "SUNMI":
                        //Sunmi Printer
                        HashMap<String, String> DM = myPrinter.Print_Woyou_Slip(InvoiceNo, PrintSlip,null);
                        // The printer's map reports success as CODE "0"; any other code goes to
                        // the error dialog, with MSG appended to "Oops".
                        if (Utils.Map_String(DM, "CODE").equalsIgnoreCase("0")) {
                            // When cutting is enabled, the next slip waits for the user to confirm
                            // the cut; otherwise the loop moves on straight away.
                            if(GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                final BoldDialog PrintDialog = new BoldDialog(curActivity, Gravity.CENTER);
                                PrintDialog.setContentView(R.layout.dialog_button1);
                                TextView message = PrintDialog.findViewById(R.id.message);
                                TextView title = PrintDialog.findViewById(R.id.title);
                                ImageButton btnClose = PrintDialog.findViewById(R.id.btnClose);
                                btnClose.setOnClickListener(view -> PrintDialog.dismiss());
                                Button btnYes = PrintDialog.findViewById(R.id.btnYes);
                                btnYes.setText("[OK]");
                                btnYes.setOnClickListener(view -> PrintDialog.dismiss());
                                title.setText(Html.fromHtml("Receipt!!"));
                                message.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                // Both the OK and the close button only dismiss the dialog, and
                                // this listener then advances the loop, so either button continues
                                // printing.
                                PrintDialog.setOnDismissListener(dialogInterface -> {
                                    print_line++;
                                    PrintLoop(InvoiceNo);
                                });
                                PrintDialog.show();
                            }
                            else {
                                print_line++;
                                PrintLoop(InvoiceNo);
                            }
                        }

                        else{
                            ErrorDialog("Oops"+Utils.Map_String(DM, "MSG"), new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    // Setting print_line to the list size stops the run: no
                                    // further slip is printed, and a later PrintLoop call would go
                                    // straight to "Done Printing".
                                    print_line = mySlips.size(); //Focus to Last
                                }

                                @Override
                                public void onError(Throwable t) {
                                    print_line = mySlips.size(); //Focus to Last
                                }
                            });
                        }
                        break;
                    case "HK716":
                        //HK716 Printer
                        HashMap<String, String> T = myPrinter.Print_HK716_Slip(InvoiceNo, PrintSlip,null);
                        // HK716 follows the Sunmi flow exactly, using its own slip printer.
                        if (Utils.Map_String(T, "CODE").equalsIgnoreCase("0")) {
                            if(GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                final BoldDialog PrintDialog = new BoldDialog(curActivity, Gravity.CENTER);
                                PrintDialog.setContentView(R.layout.dialog_button1);
                                TextView message = PrintDialog.findViewById(R.id.message);
                                TextView title = PrintDialog.findViewById(R.id.title);
                                ImageButton btnClose = PrintDialog.findViewById(R.id.btnClose);
                                btnClose.setOnClickListener(view -> PrintDialog.dismiss());
                                Button btnYes = PrintDialog.findViewById(R.id.btnYes);
                                btnYes.setText("[OK]");
                                btnYes.setOnClickListener(view -> PrintDialog.dismiss());
                                title.setText(Html.fromHtml("Receipt!!"));
                                message.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                PrintDialog.setOnDismissListener(dialogInterface -> {
                                    print_line++;
                                    PrintLoop(InvoiceNo);
                                });
                                PrintDialog.show();
                            }
                            else {
                                print_line++;
                                PrintLoop(InvoiceNo);
                            }
                        }

                        else{
                            ErrorDialog("Oops"+Utils.Map_String(T, "MSG"), new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size(); //Focus to Last
                                }

                                @Override
                                public void onError(Throwable t) {
                                    print_line = mySlips.size(); //Focus to Last
                                }
                            });
                        }
                        break;
                    case "NET":
                        //NET Printer
                        HashMap<String, String> M = myPrinter.Print_Raw_Slip(InvoiceNo, PrintSlip,null);
                        // NET follows the same flow, sending the raw slip through Print_Raw_Slip.
                        if (Utils.Map_String(M, "CODE").equalsIgnoreCase("0")) {
                            if(GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                final BoldDialog PrintDialog = new BoldDialog(curActivity, Gravity.CENTER);
                                PrintDialog.setContentView(R.layout.dialog_button1);
                                TextView message = PrintDialog.findViewById(R.id.message);
                                TextView title = PrintDialog.findViewById(R.id.title);
                                ImageButton btnClose = PrintDialog.findViewById(R.id.btnClose);
                                btnClose.setOnClickListener(view -> PrintDialog.dismiss());
                                Button btnYes = PrintDialog.findViewById(R.id.btnYes);
                                btnYes.setText("[OK]");
                                btnYes.setOnClickListener(view -> PrintDialog.dismiss());
                                title.setText(Html.fromHtml("Receipt!!"));
                                message.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                PrintDialog.setOnDismissListener(dialogInterface -> {
                                    print_line++;
                                    PrintLoop(InvoiceNo);
                                });
                                PrintDialog.show();
                            }
                            else {
                                print_line++;
                                PrintLoop(InvoiceNo);
                            }
                        }

                        else{
                            ErrorDialog("Oops"+Utils.Map_String(M, "MSG"), new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size(); //Focus to Last
                                }

                                @Override
                                public void onError(Throwable t) {
                                    print_line = mySlips.size(); //Focus to Last
                                }
                            });
                        }
                        break;
                    case "BT":
                        // getBytes with no argument encodes with the platform's default charset,
                        // so the bytes sent depend on that charset for any non-ASCII text in the
                        // slip.
                        byte[] Print_Data = PrintSlip.toString().getBytes();
                        HashMap<String, String> MBS = myPrinter.BTPrintData(Print_Data);
                        if (Utils.Map_String(MBS, "CODE").equalsIgnoreCase("0")) {
                            if(GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                final BoldDialog PrintDialog = new BoldDialog(curActivity, Gravity.CENTER);
                                PrintDialog.setContentView(R.layout.dialog_button1);
                                TextView message = PrintDialog.findViewById(R.id.message);
                                TextView title = PrintDialog.findViewById(R.id.title);
                                ImageButton btnClose = PrintDialog.findViewById(R.id.btnClose);
                                btnClose.setOnClickListener(view -> PrintDialog.dismiss());
                                Button btnYes = PrintDialog.findViewById(R.id.btnYes);
                                btnYes.setText("[OK]");
                                btnYes.setOnClickListener(view -> PrintDialog.dismiss());
                                title.setText(Html.fromHtml("Receipt!!"));
                                message.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                PrintDialog.setOnDismissListener(dialogInterface -> {
                                    print_line++;
                                    PrintLoop(InvoiceNo);
                                });
                                PrintDialog.show();
                            }
                            else {
                                print_line++;
                                PrintLoop(InvoiceNo);
                            }
                        }
                        else{
                            ErrorDialog("Oops"+Utils.Map_String(MBS, "MSG"), new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size(); //Focus to Last
                                }

                                @Override
                                public void onError(Throwable t) {
                                    print_line = mySlips.size(); //Focus to Last
                                }
                            });
                        }
                        break;
                    case "CPCL_BT":
                        // Each slip opens the Bluetooth port for the saved CPCL address; 0 means
                        // the port opened. The paper size is set and the slip content is sent
                        // before Print is called.
                        if(PrinterHelper.portOpenBT(curActivity, GLOBAL_SESSION.PRINTER_CPCL_BT_ADDRESS) == 0) {
                            // Paper type and size are applied before the slip text is sent, so
                            // that the CPCL layout uses the saved paper settings.
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE,GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            // LitePrinter turns the slip text into CPCL output and reports "0" at
                            // key 0 when it succeeds.
                            SparseArray<String> MS = LitePrinter.Print_CPCL(PrintSlip.toString());
                            String Code_MBS = Utils.Number_Map_String(MS, 0);
                            String Message_MBS = Utils.Number_Map_String(MS, 1);
                            if (Code_MBS.equalsIgnoreCase("0")) {
                                // A feed is added after the content, then Print runs the job. A
                                // return value above 0 counts as printed, and anything else shows
                                // "Failed To Print" and ends the run.
                                int printerStatus = PrinterHelper.Postfeed("1");
                                int returnStatus = PrinterHelper.Print();
                                if(returnStatus>0) {
                                    print_line++;
                                    PrintLoop(InvoiceNo);
                                }
                                else{
                                    ErrorDialog("Failed To Print", new DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            print_line = mySlips.size(); //Focus to Last
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            print_line = mySlips.size(); //Focus to Last
                                        }
                                    });
                                }
                            } else {
                                ErrorDialog("Oops" + Message_MBS, new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        print_line = mySlips.size(); //Focus to Last
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        print_line = mySlips.size(); //Focus to Last
                                    }
                                });
                            }
                            // The port is closed after the branch finishes, including after the
                            // recursive call for the next slip has returned.
                            PrinterHelper.portClose();
                        }
                        else {
                            // If the port fails to open, nothing is printed and the run stops at
                            // this slip.
                            ErrorDialog("Failed To Connect To The Printer", new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size(); //Focus to Last
                                }

                                @Override
                                public void onError(Throwable t) {
                                    print_line = mySlips.size(); //Focus to Last
                                }
                            });
                        }
                        break;
                    case "CPCL_USB":
                        // The USB device is found again from the product and vendor ids saved in
                        // setup, and the port is opened on it; a device that is no longer attached
                        // makes the open fail and shows the connect error.
                        UsbDevice myDevice = Utils.getUSB_Device(curActivity,GLOBAL_SESSION.PRINTER_CPCL_USB_PRODUCTID,GLOBAL_SESSION.PRINTER_CPCL_USB_VENDORID);
                        if(PrinterHelper.portOpenUSB(curActivity, myDevice) == 0) {
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE,GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            SparseArray<String> MS = LitePrinter.Print_CPCL(PrintSlip.toString());
                            String Code_MBS = Utils.Number_Map_String(MS, 0);
                            String Message_MBS = Utils.Number_Map_String(MS, 1);
                            if (Code_MBS.equalsIgnoreCase("0")) {
                                PrinterHelper.Postfeed("1");
                                int returnStatus = PrinterHelper.Print();
                                if(returnStatus>0) {
                                    print_line++;
                                    PrintLoop(InvoiceNo);
                                }
                                else{
                                    ErrorDialog("Failed To Print", new DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            print_line = mySlips.size(); //Focus to Last
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            print_line = mySlips.size(); //Focus to Last
                                        }
                                    });
                                }
                            } else {
                                ErrorDialog("Oops" + Message_MBS, new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        print_line = mySlips.size(); //Focus to Last
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        print_line = mySlips.size(); //Focus to Last
                                    }
                                });
                            }
                            PrinterHelper.portClose();
                        }
                        else {
                            ErrorDialog("Failed To Connect To The Printer", new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size(); //Focus to Last
                                }

                                @Override
                                public void onError(Throwable t) {
                                    print_line = mySlips.size(); //Focus to Last
                                }
                            });
                        }
                        break;
                    case "CPCL_WIFI":
                        // Wi-Fi CPCL opens the saved PRINTER_CPCL_WIFI_ADDRESS and then follows
                        // the same send, feed and print steps as the Bluetooth and USB CPCL
                        // branches.
                        if(PrinterHelper.portOpenWIFI(curActivity, GLOBAL_SESSION.PRINTER_CPCL_WIFI_ADDRESS) == 0) {
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE,GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            SparseArray<String> MS = LitePrinter.Print_CPCL(PrintSlip.toString());
                            String Code_MBS = Utils.Number_Map_String(MS, 0);
                            String Message_MBS = Utils.Number_Map_String(MS, 1);
                            if (Code_MBS.equalsIgnoreCase("0")) {
                                int printerStatus = PrinterHelper.Postfeed("1");
                                int returnStatus = PrinterHelper.Print();
                                if(returnStatus>0) {
                                    print_line++;
                                    PrintLoop(InvoiceNo);
                                }
                                else{
                                    ErrorDialog("Failed To Print", new DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            print_line = mySlips.size(); //Focus to Last
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            print_line = mySlips.size(); //Focus to Last
                                        }
                                    });
                                }
                            } else {
                                ErrorDialog("Oops" + Message_MBS, new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        print_line = mySlips.size(); //Focus to Last
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        print_line = mySlips.size(); //Focus to Last
                                    }
                                });
                            }
                            PrinterHelper.portClose();
                        }
                        else {
                            ErrorDialog("Failed To Connect To The Printer", new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size(); //Focus to Last
                                }

                                @Override
                                public void onError(Throwable t) {
                                    print_line = mySlips.size(); //Focus to Last
                                }
                            });
                        }
                        break;
                    case "USB":
                        // USB can be saved in setup, but printing to it here always shows this
                        // error and ends the run.
                        ErrorDialog("USB Printer["+GLOBAL_SESSION.PRINTER_DEVICE+"] Not Supported!!", new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                print_line = mySlips.size(); //Focus to Last
                            }

                            @Override
                            public void onError(Throwable t) {
                                print_line = mySlips.size(); //Focus to Last
                            }
                        });
                        break;
                    default:
                        // An unrecognised device name is reported by name, and an empty one asks
                        // the user to set up a printer; both stop the run.
                        if(!GLOBAL_SESSION.PRINTER_DEVICE.isEmpty()){
                            ErrorDialog("Printer["+GLOBAL_SESSION.PRINTER_DEVICE+"] Not Supported!!", new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size(); //Focus to Last
                                }

                                @Override
                                public void onError(Throwable t) {
                                    print_line = mySlips.size(); //Focus to Last
                                }
                            });
                        }
                        else{
                            ErrorDialog("Please Setup Printer!!", new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size(); //Focus to Last
                                }

                                @Override
                                public void onError(Throwable t) {
                                    print_line = mySlips.size(); //Focus to Last
                                }
                            });
                        }
                        break;
                }
            }
            else{
                // Reached only after every slip has printed, or at once when mySlips is empty.
                SuccessDialog("Done Printing");
            }
        }catch (Exception e){
            // Any exception from a printer call is shown as its message. print_line is not changed
            // here, so the remaining slips are not printed.
            ErrorDialog(e.getMessage());
        }
    }
}
