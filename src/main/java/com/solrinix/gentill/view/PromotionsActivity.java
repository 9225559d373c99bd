/*
 * Shows promotion records for a debtor (and optionally a VIP member) passed in through the
 * launching intent, and lets the user search them by promotion type and keyword. onCreate sets up
 * the session, reads the intent extras and builds the logo URL in DB_INI, then wires the header,
 * empty-state and list controls in that order. The spinner, search box, scanner and
 * pull-to-refresh each store promo_type and query, then call RefreshMethod. RefreshMethod runs a
 * local database search and swaps in a fresh adapter. SyncPromotions downloads promotions on an IO
 * thread and re-runs the search when the server reports success.
 */
package com.solrinix.gentill.view;

import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSVIPRewardDet;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.PROMO_CONTRACT_SUPPLIER;
import com.solrinix.genesis_core.model.PROMO_VARIANT_PRICE;
import com.solrinix.genesis_core.model.STKCprDet;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;
import com.solrinix.gentill.view.widget.RecyclerPromoComboAdapter;
import com.solrinix.gentill.view.widget.RecyclerPromoContractAdapter;
import com.solrinix.gentill.view.widget.RecyclerPromoSupplierAdapter;
import com.solrinix.gentill.view.widget.RecyclerPromoVariantAdapter;
import com.solrinix.gentill.view.widget.RecyclerVIPRewardsAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class PromotionsActivity extends MyAppActivity {

    /**
     * Holds the formatted current date, set each time SyncPromotions runs and sent with the
     * download request.
     */
    private String TODAY = "";
    /**
     * MODULE and APPID keep these defaults unless the launching intent supplies "MODULE" or
     * "APPID" extras.
     */
    private String MODULE = "TIL";
    private String APPID = "genTill";
    private String Full_IMAGE_URL = "";
    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;
    /**
     * promo_type holds the spinner item after Utils.StripCode and picks the search branch in
     * RefreshMethod. query holds the search text or scanned code.
     */
    private String promo_type = "";
    private String query = "";

    private DOCHeader curDocument;
    private DEBMaster curDebtor;
    private VIPMembers curVIP;

    private Spinner spTypes;
    private TextInputEditText edtWord;
    private RecyclerView listDoc;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View EmptyView;
    private TextView MessageEmpty;

    void Out() {
        this.curActivity.finish();
    }

    /**
     * Copies the optional extras into fields and loads global settings only when none are loaded
     * yet. It reads session.USERCODE, so the LOCAL_SESSION must already exist when this runs.
     */
    void DB_INI() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("APPID"))
                this.APPID = extras.getString("APPID");

            if (extras.containsKey("MODULE"))
                this.MODULE = extras.getString("MODULE");

            if (extras.containsKey("DEBTOR"))
                this.curDebtor = (DEBMaster) extras.get("DEBTOR");

            if (extras.containsKey("VIP"))
                this.curVIP = (VIPMembers) extras.get("VIP");

            if (extras.containsKey("DOCUMENT"))
                this.curDocument = (DOCHeader) extras.get("DOCUMENT");
        }

        // CHECK GLOBAL SESSION
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(this.curActivity, this.APPID);
            GLOBAL_SESSION.LoadLocalParameters(this.curActivity, this.APPID,
                    this.MODULE, this.session.USERCODE,
                    Utils.getMyVersion(this.curActivity));
        }

        // Built after the global session is ready, because it reads connection and CurrentProfile.
        // With APPID "genTill" the path segment becomes "GENTILL", giving ServerURL +
        // "IMAGE/GENTILL/<customer>/<company>/<branch>/IMAGESMALL?h=300" followed by the three
        // database query parameters.
        this.Full_IMAGE_URL = GLOBAL_SESSION.connection
                .ServerURL + "IMAGE/" + this.APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/IMAGESMALL?h=300";

        Full_IMAGE_URL += "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST +
                "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;

    }

    void loadHeader_Controls() {
        ImageView imgLogo = this.findViewById(R.id.imgLogo);
        Utils.DisplayImage(this.curActivity, this.Full_IMAGE_URL, imgLogo);

        TextView txtHeader = this.findViewById(R.id.txtHeader);
        txtHeader.setText(Html.fromHtml("Promotions"));

        ImageButton btnPower = this.findViewById(R.id.btnPower);
        btnPower.setOnClickListener(view -> Out());
    }

    void loadEmpty_Controls() {
        this.EmptyView = this.findViewById(R.id.EmptyForm);
        this.MessageEmpty = this.findViewById(R.id.txtEmpty);

        ImageView imgEmpty = this.findViewById(R.id.imgEmpty);
        Utils.DisplayImage(this.curActivity, this.Full_IMAGE_URL, imgEmpty);
    }

    /**
     * Shows either the list or the empty panel, never both. MessageEmpty must already be bound by
     * loadEmpty_Controls, or the first refresh would fail.
     */
    private void ShowRecords(boolean bShow) {
        this.MessageEmpty.setText(Html.fromHtml("No Record Found!!"));
        if (bShow) {
            this.listDoc.setVisibility(View.VISIBLE);
            this.EmptyView.setVisibility(View.GONE);
        } else {
            this.listDoc.setVisibility(View.GONE);
            this.EmptyView.setVisibility(View.VISIBLE);
        }
    }

    void loadMain_Controls() {
        this.spTypes = this.findViewById(R.id.spTypes);
        this.edtWord = this.findViewById(R.id.edtWord);
        this.listDoc = this.findViewById(R.id.lstEvents);
        Button btnSync = this.findViewById(R.id.btnSync);

        this.swipeRefreshLayout = this.findViewById(R.id.swiperefresh);
        this.listDoc.setLayoutManager(new LinearLayoutManager(this));
        this.listDoc.setItemAnimator(new DefaultItemAnimator());

        // Turns the spinner off at once because RefreshMethod runs the local search synchronously
        // on the UI thread, so there is nothing to wait for.
        this.swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });

        this.edtWord.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so one Enter press runs a single search instead of one
            // for the key press and one for the release. Returning true consumes the key.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    query = Objects.requireNonNull(edtWord.getText()).toString().trim();
                    promo_type = Utils.StripCode(spTypes.getSelectedItem().toString());
                    RefreshMethod(); // Refresh
                    return true;
                }
            }
            return false;
        });

        btnSync.setOnClickListener(view -> SyncPromotions());

        // Scanner
        this.curActivity.setOnScanListner((code, codetype) -> {
            if (!code.isEmpty()) {
                query = code;
                promo_type = Utils.StripCode(spTypes.getSelectedItem().toString());
                RefreshMethod(); // Refresh
            }
        });

        // Types
        this.spTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the type re-reads the current search text, so the new type is searched
                // with the keyword already typed.
                query = Objects.requireNonNull(edtWord.getText()).toString().trim();
                promo_type = Utils.StripCode(spTypes.getSelectedItem().toString());
                RefreshMethod(); // Refresh
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // No code in this method calls RefreshMethod directly, so the first list load depends on
        // the spinner's selection callback.
        this.spTypes.setSelection(0);
    }

    void SyncPromotions() {
        this.TODAY = Utils.dateFormat.format(new Date());

        StatusView(true, "Please Wait...");
        // Any exception inside the callable is caught and turned into a result with "E-0006" at
        // key 0 and the message at key 1. This way onNext, not onError, usually reports download
        // failures.
        Observable<SparseArray<String>> obsSyncCloud = Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();

            try {
                String myVer = Utils.getMyVersion(curActivity);
                publishStatus("Loading Promotions...");
                // The VIP flag is "Y" with the member's VIPNo when a VIP was passed in, and "N"
                // with an empty number otherwise.
                result = GLOBAL_SESSION.connection.GetAllPromotions(APPID, MODULE, myVer, session.USERCODE, TODAY, session.ACCOUNT,
                        (curVIP != null) ? "Y" : "N", (curVIP != null) ? curVIP.VIPNo : "", session.CURRENT_TXTP, curDebtor.Account);
            } catch (Exception e) {
                e.printStackTrace();
                result.put(0, "E-0006");
                result.put(1, e.getMessage());
            }
            return result;
        });

        // The network call runs on an IO thread, and the result is handled on the main thread so
        // the dialogs and list can be updated there.
        obsSyncCloud.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        StatusView(false, "");
                        String key;
                        String _res;
                        try {
                            key = Utils.Number_Map_String(result, 0);
                            _res = Utils.Number_Map_String(result, 1);

                            // Only a key of exactly "0" (case ignored) counts as success and
                            // triggers a fresh local search. An empty or any other key shows the
                            // text stored at index 1 in an error dialog.
                            if (!key.isEmpty()) {
                                if (key.equalsIgnoreCase("0"))
                                    RefreshMethod();
                                else
                                    ErrorDialog(_res);
                            } else
                                ErrorDialog(_res);

                        } catch (Exception ex) {
                            ErrorDialog(ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached only for errors the callable did not catch itself, such as
                        // failures in the Rx chain. These are reported through FatalError rather
                        // than ErrorDialog.
                        FatalError("EX", e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Each call builds a new adapter from a fresh search result instead of updating the existing
     * one. "2", "3", "4" and "5" select variant, combo, supplier-contract and VIP-reward searches.
     * Any other value, including the initial empty string, falls through to the contract-price
     * search. Without a debtor the activity closes instead.
     */
    void RefreshMethod() {
        if (this.curDebtor != null) {
            switch (this.promo_type) {
                case "2": {
                    List<PROMO_VARIANT_PRICE> myDataset = GLOBAL_SESSION.myDB.getPROMO_VARIANT_PRICE_SEARCH(this.query);
                    RecyclerPromoVariantAdapter adapter = new RecyclerPromoVariantAdapter(this.curActivity, myDataset);
                    this.listDoc.setAdapter(adapter);

                    ShowRecords(!myDataset.isEmpty());
                }
                break;
                case "3": {
                    List<PROMO_COMBO_PRICE> myDataset = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE_SEARCH(this.query);
                    RecyclerPromoComboAdapter adapter = new RecyclerPromoComboAdapter(this.curActivity, myDataset);
                    this.listDoc.setAdapter(adapter);

                    ShowRecords(!myDataset.isEmpty());
                }
                break;
                case "4": {
                    List<PROMO_CONTRACT_SUPPLIER> myDataset = GLOBAL_SESSION.myDB.getPROMO_CONTRACT_SUPPLIERS_SEARCH(this.query);
                    RecyclerPromoSupplierAdapter adapter = new RecyclerPromoSupplierAdapter(this.curActivity, myDataset);
                    this.listDoc.setAdapter(adapter);

                    ShowRecords(!myDataset.isEmpty());
                }
                break;
                case "5": {
                    List<POSVIPRewardDet> myDataset = GLOBAL_SESSION.myDB.getVIPRewards_SEARCH(this.query);
                    RecyclerVIPRewardsAdapter adapter = new RecyclerVIPRewardsAdapter(this.curActivity, myDataset);
                    this.listDoc.setAdapter(adapter);

                    ShowRecords(!myDataset.isEmpty());
                }
                break;
                default: {
                    List<STKCprDet> myDataset = GLOBAL_SESSION.myDB.getPROMO_CONTRACT_PRICE_SEARCH(this.query);
                    RecyclerPromoContractAdapter adapter = new RecyclerPromoContractAdapter(this.curActivity, myDataset);
                    this.listDoc.setAdapter(adapter);

                    ShowRecords(!myDataset.isEmpty());
                }
            }
        } else
            Out();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_promotions);

        try {
            // curActivity is assigned before anything else uses it, because DB_INI and the loaders
            // pass it to Utils and GLOBAL_SESSION.
            this.Binding(SplashActivity.class);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.curActivity = this;

            // Built with the default APPID, because the APPID extra is read later in DB_INI.
            this.session = new LOCAL_SESSION(this, this.APPID); // Load User Details

            // The order matters. DB_INI produces Full_IMAGE_URL for the image loaders, and the
            // empty controls must exist before loadMain_Controls can trigger a refresh.
            DB_INI(); //LOAD INITIAL PROPERTIES
            loadHeader_Controls(); //LOAD HEADER CONTROLS
            loadEmpty_Controls(); //LOAD EMPTY CONTROLS
            loadMain_Controls(); //LOAD MAIN CONTROLS

        } catch (Exception ex) {
            ex.printStackTrace();

            CharSequence text = "Window Error: " + ex.getMessage();
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }
}
