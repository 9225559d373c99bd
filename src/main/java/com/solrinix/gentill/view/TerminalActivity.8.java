package com.solrinix.gentill.view;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSVIPRewardDet;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysTxTp;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.TrolleyItemSubs;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.ImageAdapter;
import com.solrinix.gentill.R;
import com.solrinix.gentill.control.LocalUtility;
import com.solrinix.gentill.control.SQLliteDB;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Till screen logic for removing lines and combos from the trolley, awarding loyalty points and
 * showing stock images. Database and network work runs on the io scheduler, and results come back
 * to the main thread as a SparseArray where key 0 is a status code ("0" means success) and key 1
 * is a message.
 */
public class TerminalActivity extends MyAppActivity {
    //Global Param
   //Private

    private String MODULE = "TIL",APPID = "genTill", PRICECODE = "01",VATIND = "I";
    private DOCHeader curDocument;
    private SQLliteDB sDB;
    private SysTxTp curTxTp;
    private LOCAL_SESSION session;
    private DEBMaster curDebtor;
    private List<TrolleyItem> resultItems = new ArrayList<>();

    /**
     * Holds the deal user of the first DDEAL line met. Later deals never overwrite it while it is
     * non-empty.
     */
    private String gDSupervisor2 = "";

    //Object

    private MyAppActivity curActivity = null;

    /**
     * Removes one unit from a line, or the whole line when isTotal is set. The line is repriced
     * before it is written so the multi-contract, variant promo and combo passes that follow see
     * the new quantity.
     */
    private void DeleteTrolley(final TrolleyItem trolleyItem, final boolean isTotal){
        StatusView(true, "Please Wait...");

        long startTime = System.currentTimeMillis();

        Observable.fromCallable(() -> {
            SparseArray<String> sparseArray = new SparseArray<>();

            try {

                // Stock price is loaded before the quantity changes, so repricing starts from
                // current stock data.
                GLOBAL_SESSION.LoadStockPrice(curActivity, APPID,MODULE,session.USERCODE, GLOBAL_SESSION.APP_VERSION, trolleyItem, curDebtor);

                trolleyItem.setEditable("Y");
                // The decrement also runs when isTotal is set. That row is deleted anyway, but
                // pricedItem keeps the reduced quantity for the revalue and promo passes.
                trolleyItem.setQuantity(trolleyItem.getQuantity() - 1);

                TrolleyItem pricedItem = LocalUtility.UpdatePricing(sDB, trolleyItem, VATIND);
                LocalUtility.CalculatePrice(pricedItem);
                LocalUtility.CalculateLineTotal_LITE(pricedItem);

                if (isTotal){
                    sDB.deleteTrolley(pricedItem.getRecID());
                }else{
                    // A line that falls to zero or below is deleted rather than kept with a
                    // non-positive quantity.
                    if (pricedItem.getQuantity() > 0){
                        sDB.updateTrolleyItem_ID(pricedItem, true, true);
                    }else{
                        sDB.deleteTrolley(pricedItem.getRecID());
                    }
                }

                //Revalue Multi Contract Allocations
                TrolleyItem revaluedItem = LocalUtility.Revalue_MultiContractLines(sDB, pricedItem, VATIND);

                //Variant Promo

                if (!revaluedItem.getVariant().isEmpty() && (!revaluedItem.getPromotionCode().equalsIgnoreCase("DDEAL")) && !revaluedItem.getPriceChange().equalsIgnoreCase("Y")) {
                    // Variant promo is only re-run for variant lines that are not a DDEAL and have
                    // no manual price change, matching the rule used when a combo is deleted.
                    LocalUtility.svp_Process_VariantPromo("MINUS", revaluedItem, sDB, VATIND);
                }


                //Process Combo
                LocalUtility.Process_ComboLines(sDB, VATIND);

                sparseArray.put(0, "0");

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in the chain is reported as E-0006 with the exception text. Steps
                // already written before the failure are not rolled back here.
                sparseArray.put(0, "E-0006");
                sparseArray.put(1, e.getMessage());
            }

            return sparseArray;
        })
                .subscribeOn(Schedulers.io()) // Run on a background thread
                .observeOn(AndroidSchedulers.mainThread()) // Run on UI Thread
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> strings) {
                        StatusView(false, "");

                        try {
                            if (strings != null){
                                String code = Utils.Number_Map_String(strings, 0);
                                if (code.equalsIgnoreCase("0")){
                                    StatusView(false, "");
                                    RefreshMethod();
                                }else{
                                    ErrorDialog(Utils.Number_Map_String(strings, 1));
                                    StatusView(false, "");
                                }
                            }else{
                                ErrorDialog("Null Result!!");
                                StatusView(false, "");
                            }

                        }catch (Exception e){
                            ErrorDialog(e.getMessage());
                        }

                    }

                    @Override
                    public void onError(final Throwable e) {
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
    /**
     * Deletes a combo line. When p is given, every other component of the same combo is first
     * written back to the trolley as a normal priced line. The combo line is deleted only if all
     * of those steps succeed. When p is null, only the combo line is deleted.
     */
    private void DeleteTrolleyCombo(final TrolleyItem item, final PROMO_COMBO_PRICE p){
        StatusView(true,"Deleting Combo: <b>" + item.getPromotionNo() + "</b>...");

        Observable.fromCallable(() -> {
            SparseArray<String> sparseArray = new SparseArray<>();

            try {

                String result = "";
                if (p != null) {
                    List<PROMO_COMBO_PRICE> selProduct = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(item.getPromotionNo());

                    List<TrolleyItem> toUpdate = new ArrayList<>();
                    List<String> toDelete = new ArrayList<>();
                    StringBuilder comboError = new StringBuilder();
                    for (PROMO_COMBO_PRICE pl : selProduct) {
                        // The component matching p on link, stock and variant code
                        // (case-insensitive) is skipped. Only the remaining components are
                        // restored.
                        if (!(pl.LINKCODE.equalsIgnoreCase(p.LINKCODE) && pl.STOCKCODE.equalsIgnoreCase(p.STOCKCODE) && pl.VARIANTCODE.equalsIgnoreCase(p.VARIANTCODE))) {

                            String stockcode = pl.STOCKCODE;
                            String linkcode = pl.LINKCODE;

                            // Empty stock and link codes mark a variant component. Its real codes
                            // come from the trolley sub-row stored for this combo line.
                            if (stockcode.isEmpty() && linkcode.isEmpty()) {
                                TrolleyItemSubs ts = sDB.getTrolleyItemSub(item.getRecID(), pl.VARIANTCODE);
                                if (ts != null) {
                                    stockcode = ts.STOCKCODE;
                                    linkcode = ts.LINKCODE;
                                } else {
                                    comboError.append("Failed To Find Variant Item: <b>").append(pl.VARIANTCODE).append(" On ").append(pl.COMBONO).append(" </b><br>");
                                }
                            }

                            StkMaster stkMaster = GLOBAL_SESSION.connection.SearchStkMaster(APPID, MODULE, Utils.getMyVersion(curActivity), session.USERCODE, stockcode, linkcode);

                            if (stkMaster != null) {
                                float actualqty, balqty;
                                TrolleyItem tiEdit = null;
                                actualqty = 0;
                                // Scale items never merge into an existing editable line, so their
                                // quantity starts from the combo quantity alone.
                                if (!stkMaster.ScaleItem.equalsIgnoreCase("Y")) {
                                    tiEdit = sDB.getTrolleyItemEditable(stkMaster.StockCode, stkMaster.LinkCode, stkMaster.Barcode, 0, "");
                                    if (tiEdit != null) {
                                        if (tiEdit.getRecID() > 0) {
                                            actualqty = tiEdit.getQuantity();
                                        }
                                    }
                                }

                                actualqty = actualqty + pl.QUANTITY;

                                if (!stkMaster.ScaleItem.equalsIgnoreCase("Y")) {
                                    tiEdit = sDB.getTrolleyItemEditable(stkMaster.StockCode, stkMaster.LinkCode, stkMaster.Barcode, 0, "");
                                    if (tiEdit != null) {
                                        if (tiEdit.getRecID() > 0) {
                                            actualqty = tiEdit.getQuantity();
                                        }
                                    }
                                }

                                TrolleyItem trolleyItem = Utils.GetTrolleyItem(stkMaster, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), VATIND, curTxTp.TxTp, actualqty);

                                if (tiEdit != null) {
                                    if (tiEdit.getRecID() > 0) {
                                        trolleyItem.setEditable(tiEdit.getEditable());
                                    }
                                }
                                trolleyItem.setQuantity(actualqty);
                                trolleyItem.setPriceCode((session.ACCOUNT_PRICECODE.isEmpty()) ? PRICECODE : session.ACCOUNT_PRICECODE);
                                trolleyItem.setOldIncl(stkMaster.Incl);
                                trolleyItem.setOldExcl(stkMaster.Excl);
                                trolleyItem.setIncl01(stkMaster.Incl);
                                trolleyItem.setExcl01(stkMaster.Excl);

                                //LoadStockPrice
                                GLOBAL_SESSION.LoadStockPrice(curActivity, APPID,MODULE,session.USERCODE, Utils.getMyVersion(curActivity), trolleyItem, curDebtor);


                                //Recalculate
                                float sqty = sDB.svp_Sum_Item_Quantity(trolleyItem);
                                float tqty = sqty + trolleyItem.getQuantity();
                                PriceGrid cMaster = LocalUtility.spg_PickLowestPrice(trolleyItem.getQuantity(), tqty);

                                if (cMaster != null) {

                                    if (VATIND.equalsIgnoreCase("E")) {
                                        trolleyItem.setIncl(cMaster.PriceIncl);
                                        trolleyItem.setExcl(cMaster.PriceExcl);
                                    } else {
                                        trolleyItem.setIncl(cMaster.PriceIncl);
                                        trolleyItem.setExcl(cMaster.PriceExcl);
                                    }

                                    // With VATIND "E" the line price is the Excl value. Otherwise
                                    // it is the Incl value.
                                    if (VATIND.equalsIgnoreCase("E")) {
                                        trolleyItem.setPrice(trolleyItem.getExcl());
                                    } else {
                                        trolleyItem.setPrice(trolleyItem.getIncl());
                                    }


                                    trolleyItem.setDEBDeal(cMaster.DebDeal);
                                    trolleyItem.setPromotionNo(cMaster.PromoNo);
                                    trolleyItem.setPromotionCode(cMaster.Code);
                                    trolleyItem.setFreeStockCode(cMaster.FreeStCode);
                                    trolleyItem.setFreeLinkCode(cMaster.FreeLCode);
                                    trolleyItem.setFreeDescription01(cMaster.FreeDescr);
                                    trolleyItem.setFreePerQty(cMaster.FreePer);
                                    trolleyItem.setFreeQuantity(cMaster.FreeQty);

                                    // Promotion defaults to "N". The checks below map the grid
                                    // code to a type: DDEAL and PROMO must match exactly, while
                                    // CONT, SELL, CSTP, DEP and ITM are case-insensitive prefixes.
                                    trolleyItem.setPromotion("N");

                                    if (trolleyItem.getPromotionCode().equalsIgnoreCase("DDEAL")) {
                                        trolleyItem.setPromotionType("D");
                                        trolleyItem.setPromotion("Y");
                                        if (gDSupervisor2.isEmpty()) {
                                            gDSupervisor2 = cMaster.DealUser;
                                        }
                                    }

                                    if (trolleyItem.getPromotionCode().regionMatches(true, 0, "CONT", 0, 4)) {
                                        trolleyItem.setPromotionType("C");
                                        trolleyItem.setPromotion("Y");
                                    }

                                    if (trolleyItem.getPromotionCode().equalsIgnoreCase("PROMO")) {
                                        trolleyItem.setPromotionType("P");
                                        trolleyItem.setPromotion("Y");
                                    }

                                    if (trolleyItem.getPromotionCode().regionMatches(true, 0, "SELL", 0, 4)) {
                                        trolleyItem.setPromotionType("S");
                                        trolleyItem.setPromotion("Y");
                                    }

                                    if (trolleyItem.getPromotionCode().regionMatches(true, 0, "CSTP", 0, 4)) {
                                        trolleyItem.setPromotionType("T");
                                        trolleyItem.setPromotion("Y");
                                    }

                                    if (trolleyItem.getPromotionCode().regionMatches(true, 0, "DEP", 0, 3)) {
                                        trolleyItem.setPromotionType("E");
                                        trolleyItem.setPromotion("Y");
                                    }

                                    if (trolleyItem.getPromotionCode().regionMatches(true, 0, "ITM", 0, 3)) {
                                        trolleyItem.setPromotionType("I");
                                        trolleyItem.setPromotion("Y");
                                    }

                                } else {
                                    // No grid match leaves the line at zero price rather than at
                                    // the stock price set above.
                                    trolleyItem.setIncl(0.00f);
                                    trolleyItem.setExcl(0.00f);
                                    trolleyItem.setPrice(0.00f);
                                }

                                LocalUtility.CalculatePrice(trolleyItem);
                                LocalUtility.CalculateLineTotal(trolleyItem);

                                toUpdate.add(trolleyItem);

                            } else {
                                comboError.append("Failed To Find Stock Item: <b>").append(pl.DESCRIPTION).append(" </b><br>");
                            }
                        }
                    }

                    // Writes happen only after every component has been looked up and priced. A
                    // failed write is collected as an ERR| entry instead of stopping the loop.
                    for (TrolleyItem ti : toUpdate) {
                        SparseArray<String> trolley = sDB.updateTrolleyItem(ti, true, true);
                        if (!Utils.Number_Map_String(trolley, 0).equalsIgnoreCase("0")) {
                            comboError.append("ERR| ").append(Utils.Number_Map_String(trolley, 1)).append("<br>");
                        }
                    }

                    // Combo price rows are reset (GRIDQTY 0, STATUS empty) only when no lookup or
                    // write failed. With any error, the combo line is kept and the HTML error list
                    // is returned.
                    if (comboError.toString().isEmpty()) {
                        for (PROMO_COMBO_PRICE pl : selProduct) {
                            pl.GRIDQTY = 0;
                            pl.STATUS = "";
                            GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(pl);
                        }
                    } else {
                        result = comboError.toString();
                    }

                }

                if (result.isEmpty()) {
                    if (sDB.deleteTrolley(item.getRecID()) > 0) {
                        sparseArray.put(0, "0");
                        sparseArray.put(1, "Done!!");
                    } else {
                        sparseArray.put(0, "E-0003");
                        sparseArray.put(1, "Failed To Delete Combo!!");
                    }
                } else {
                    sparseArray.put(0, "E-0003");
                    sparseArray.put(1, "" + result);
                }


            } catch (Exception e) {
                e.printStackTrace();
                sparseArray.put(0, "E-0006");
                sparseArray.put(1, e.getMessage());
            }

            return sparseArray;
        })
                .subscribeOn(Schedulers.io()) // Run on a background thread
                .observeOn(AndroidSchedulers.mainThread()) // Run on UI Thread
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> strings) {
                        StatusView(false,"");

                        try {
                            String code = Utils.Number_Map_String(strings, 0);
                            String msg = Utils.Number_Map_String(strings, 1);

                            if (!code.isEmpty()) {
                                switch (code) {
                                    case "0":

                                        //Variant Promo
                                        if (!item.getVariant().isEmpty() && (!item.getPromotionCode().equalsIgnoreCase("DDEAL")) && !item.getPriceChange().equalsIgnoreCase("Y")) {
                                            LocalUtility.svp_Process_VariantPromo("MINUS", item, sDB, VATIND);
                                        }

                                        //Process Combo
                                        LocalUtility.Process_ComboLines(sDB, VATIND);

                                        RefreshMethod();
                                        break;
                                    // 707 and 808 open a block dialog with false, and 707.1 opens
                                    // it with true. Every other non-zero code, including E-0003
                                    // and E-0006, is treated as fatal.
                                    case "707":
                                    case "808":
                                        BlockDialog(msg,APPID, MODULE,false);
                                        break;
                                    case "707.1":
                                        BlockDialog(msg,APPID,MODULE,true);
                                        break;
                                    default:
                                        FatalError(code,msg);
                                        break;
                                }
                            }else{
                                FatalError("EMPTY_CODE",msg);
                            }
                        }catch (Exception e){
                            FatalError("EXCEPTION",e.getMessage());
                        }

                    }

                    @Override
                    public void onError(final Throwable e) {
                        FatalError("EX",e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
    /**
     * Recomputes loyalty points for every line in resultItems and rebuilds the document total.
     * This runs posted to the main looper, so database writes here happen on the UI thread.
     */
    private void CalculatePoints(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            StatusView(true, "Calculating Points...");
            int plist_Points = 0;
            int loyalty_points = Utils.String2Int(Utils.Number_Map_String(GLOBAL_SESSION.VIP_Param, 3));
            // The total is reset first so repeated calls do not accumulate points.
            curDocument.points_acquired = 0;

            for (TrolleyItem item : resultItems){
                boolean sgotit = false;
                plist_Points = 0;
                List<POSVIPRewardDet> loyaltySetup = GLOBAL_SESSION.myDB.getVIPRewards(item.getStockCode(), item.getLinkCode());

                for (POSVIPRewardDet bsDet : loyaltySetup){
                    float q = item.getQuantity();

                    // Tier bounds are inclusive on both ends. Every matching tier adds its points,
                    // so overlapping tiers stack.
                    if ((bsDet.FROMQTY <= q) && (bsDet.TOQTY >= q)){
                        sgotit =true;
                        //Calculate
                        plist_Points = (int)(plist_Points + (bsDet.Points * q));
                    }
                }

                // With no matching tier, the default rate from VIP_Param slot 3 is applied per
                // whole unit. For example, a rate of 5 at quantity 2.7 gives 10.
                if (!sgotit){
                    int i = (int)item.getQuantity();
                    plist_Points = loyalty_points * i;
                }

                item.setLoyaltyPnts(plist_Points);
                sDB.updateTrolleyItem_ID(item);

                curDocument.points_acquired += plist_Points;

            }
            StatusView(false,"");
        });
    }
    /**
     * Fetches image URLs for a stock item and shows them in a slider dialog. The title shows the
     * link code when one is present, otherwise the stock code.
     */
    private void ViewStockImages(final String stockcode, final String linkcode){

        StatusView(true,"Loading <b>Images</b>...");

        Observable.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                List<String> imagelist = new ArrayList<>();
                try{

                    // When offline, no request is made and the empty list leads to "No Images
                    // Found!!".
                    if (Utils.isNetworkConnected(curActivity)){
                        imagelist = GLOBAL_SESSION.connection.GetStockImages_URL(APPID,MODULE, session.USERCODE, stockcode,linkcode, 800);
                    }
                }catch (Exception e){
                    // Fetch errors are swallowed, so a failed request also surfaces as "No Images
                    // Found!!" rather than as an error dialog.
                    e.printStackTrace();
                }

                return imagelist;
            }
        }).subscribeOn(Schedulers.io()) // Run on a background thread
                .observeOn(AndroidSchedulers.mainThread()) // Run on UI Thread
                .subscribe(new Observer<List<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<String> strings) {
                        StatusView(false,"");

                        try{

                            if (!strings.isEmpty()){
                                BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog.setContentView(R.layout.dialog_imageslider);

                                TextView imageTitle = dialog.findViewById(R.id.title);
                                ViewPager viewPager = dialog.findViewById(R.id.viewPage);
                                ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.btnClose);
                                closeButton.setOnClickListener(v -> dialog.dismiss());

                                ImageAdapter adapter = new ImageAdapter(curActivity, strings);
                                viewPager.setAdapter(adapter);

                                if (!linkcode.isEmpty()){
                                    imageTitle.setText(Html.fromHtml("CODE: " + linkcode));
                                }else{
                                    imageTitle.setText(Html.fromHtml("CODE: " + stockcode));
                                }

                                dialog.show();


                            }else{
                                ErrorDialog("No Images Found!!");
                            }

                        }catch (Exception e){
                            ErrorDialog(e.getMessage());
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
