package com.solrinix.gentill.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.SysTxTp;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.gentill.R;
import com.solrinix.gentill.view.widget.RecyclerComboItemsAdapter;
import java.util.Date;
import java.util.List;

/**
 * Till terminal screen. It holds the till, transaction type, document, debtor and loyalty member
 * that every dialog below reads.
 */
public class TerminalActivity extends MyAppActivity {

    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;


    private POSTillMaster curPOSTill;
    private SysTxTp curTxTp;
    private DOCHeader curDocument;
    private DEBMaster curDebtor;
    private VIPMembers curVIP;
    /**
     * MODULE and APPID are passed as extras to every screen launched from these dialogs.
     */
    private String MODULE = "TIL";
    private String APPID = "genTill";



    /**
     * Passed unchanged to the combo items adapter.
     */
    private String VATIND = "I";


    private String TillUser;

    /**
     * Shown only when the document's transaction type is POSASL or POSART.
     */
    private float OPEN_TO_BUY = 0 ;





    /**
     * Lists the combo items for the trolley line's promotion number. The main button deletes the
     * combo with a null item. Each row's delete passes that row's entry instead.
     */
    protected void ComboDialog(TrolleyItem trolley) {
        try {
            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_combo_items);
            TextView txtTitle = (TextView) dialog.findViewById(R.id.title);
            Button btnDelete = (Button) dialog.findViewById(R.id.button);
            TextView txtMessage = (TextView) dialog.findViewById(R.id.message);
            ListView lstItems = (ListView) dialog.findViewById(R.id.lstItems);
            txtMessage.setText(Html.fromHtml(trolley.getDescription1()));


            final List<PROMO_COMBO_PRICE> checkItems = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(trolley.getPromotionNo());
            final RecyclerComboItemsAdapter tmpAdapter = new RecyclerComboItemsAdapter(dialog.getContext(), checkItems, VATIND);
            lstItems.setAdapter(tmpAdapter);


            ImageButton imgClose = (ImageButton) dialog.findViewById(R.id.btnClose);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A null item here is what sets this call apart from the per-row delete
                        // below.
                        DeleteTrolleyCombo(trolley, null);
                        dialog.dismiss();
                    } catch (Exception e) {
                        // On failure the error is shown and the combo dialog is still closed. The
                        // per-row delete below keeps it open instead.
                        msgDialog= Utils.MessageDialog(curActivity, "Error", e.getMessage(), 1);
                        msgDialog.show();
                        dialog.dismiss();
                    }
                }
            });


            tmpAdapter.setOnManipulationClickListner(new RecyclerComboItemsAdapter.ManipulationClickListener() {
                @Override
                public void onDeleteClick(View _view, int Position) {
                    try {
                        // The position comes from the adapter. An index outside the list throws
                        // into the catch below and does not reach the null check.
                        PROMO_COMBO_PRICE tmpProm = checkItems.get(Position);
                        // A null entry in the list is reported and nothing is deleted. The dialog
                        // then stays open.
                        if(tmpProm!=null) {
                            DeleteTrolleyCombo(trolley, tmpProm);
                            dialog.dismiss();
                        }else {
                            msgDialog= Utils.MessageDialog(curActivity, "Error", "Combo Item Can Not Be Zero!!", 1);
                            msgDialog.show();
                        }
                    } catch (Exception e) {
                        msgDialog= Utils.MessageDialog(curActivity, "Error", e.getMessage(), 1);
                        msgDialog.show();

                    }
                }

                @Override
                public void onUpdateClick(View _view, int Position, float UnitPrice, int Qty) {

                }


            });


            txtTitle.setText(Html.fromHtml("Combo: <b>" + trolley.getPromotionNo() + "</b>"));


            // Opens with the soft keyboard visible.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {

                }
            });
            dialog.show();
        } catch (Exception ex) {
            // Any failure while building the dialog is reported here, and the dialog is never
            // shown.
            ErrorDialog(ex.getMessage());
        }
    }






    /**
     * Document menu: a summary of the till, document, account and loyalty member, with shortcuts
     * to their screens.
     */
    protected void DocMenu() {
        try {
            // Runs before the dialog and summary are built, so the summary reads values after this
            // step.
            CalculatePoints();

            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_terminal_menu);
            TextView txtTitle = (TextView) dialog.findViewById(R.id.title);
            TextView txtMsg = (TextView) dialog.findViewById(R.id.message);
            ImageButton imgClose = (ImageButton) dialog.findViewById(R.id.btnClose);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button btnHeaders = (Button) dialog.findViewById(R.id.btnHeader);
            Button btnPromotions = (Button) dialog.findViewById(R.id.btnPromotions);
            Button btnAccount = (Button) dialog.findViewById(R.id.btnAccount);
            Button btnVIP = (Button) dialog.findViewById(R.id.btnVIP);
            Button btnSettings = (Button) dialog.findViewById(R.id.btnSettings);
            Button btnImport = (Button) dialog.findViewById(R.id.btnImport);


            // A button is hidden when its record is missing. Its click handler checks again,
            // because the field can be reassigned while the dialog is open.
            btnVIP.setVisibility(curVIP!=null?View.VISIBLE:View.GONE);

            btnAccount.setVisibility(curDebtor!=null?View.VISIBLE:View.GONE);
            btnHeaders.setVisibility(curDocument!=null?View.VISIBLE:View.GONE);


            btnPromotions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Each handler closes the menu first. If the launch then throws, only a
                        // toast is left.
                        dialog.dismiss();
                        Intent mainIntent = new Intent(curActivity,PromotionsActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);

                        // Promotions is always visible, so the debtor, loyalty member and document
                        // may go out as null extras.
                        mainIntent.putExtra("DEBTOR", curDebtor);
                        mainIntent.putExtra("VIP", curVIP);

                        mainIntent.putExtra("DOCUMENT", curDocument);
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            btnAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        if (curDebtor != null) {
                            Intent mainIntent = new Intent(curActivity, DebtorProfileActivity.class);
                            mainIntent.putExtra("MODULE", MODULE);
                            mainIntent.putExtra("APPID", APPID);
                            mainIntent.putExtra("RECORD", curDebtor);
                            launchActivity.launch(mainIntent);
                        }
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            btnHeaders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        if (curDocument != null) {
                            Intent mainIntent = new Intent(curActivity, DOCHEADERActivity.class);
                            mainIntent.putExtra("MODULE", MODULE);
                            mainIntent.putExtra("APPID", APPID);
                            mainIntent.putExtra("RECORD", curDocument);
                            launchActivity.launch(mainIntent);
                        }
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });


            btnVIP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        if (curVIP != null) {
                            Intent mainIntent = new Intent(curActivity, VIPProfileActivity.class);
                            mainIntent.putExtra("MODULE", MODULE);
                            mainIntent.putExtra("APPID", APPID);
                            mainIntent.putExtra("RECORD", curVIP);
                            launchActivity.launch(mainIntent);
                        }
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();

                        Intent mainIntent = new Intent(curActivity, SettingsActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);
                        // Settings is opened for the session's user code with SHOW_RESET set.
                        mainIntent.putExtra("USERCODE", session.USERCODE);
                        mainIntent.putExtra("SHOW_RESET", true);
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });


            btnImport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        DocImport();
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });


            StringBuilder strMsg = new StringBuilder();
            // The document and till are used here with no null check. If either is null, the catch
            // stops the menu from being shown at all.
            strMsg.append("Till No / Cashier: <b>").append(curDocument.TILLNO).append(" / ").append(curPOSTill.NAME).append("</b><br>");
            strMsg.append("Document No: <b>").append(curDocument.DOCNO).append("</b><br>");
            strMsg.append("Account: <b>").append(curDocument.ACCOUNT).append(" [").append(curDocument.NAME).append("]</b><br>");
            if(curVIP!=null)
                strMsg.append("<b><font color=\"#0000ff\">"+"Loyalty Member: ").append(curVIP.VIPNo+" ["+curVIP.Name+"]").append("</font></b><br>");
            // Compared ignoring case. A null TXTP throws into the catch.
            if ((curDocument.TXTP.equalsIgnoreCase("POSASL")) || (curDocument.TXTP.equalsIgnoreCase("POSART"))){
                strMsg.append("Open To Buy: <b>").append(Utils.formatDecimal(OPEN_TO_BUY)).append("</b><br>");
            }


            txtMsg.setText( Html.fromHtml(strMsg.toString()));
            txtMsg.setVisibility(View.VISIBLE);

            // The title is built from DETAILS as it stands when the menu opens.
            txtTitle.setText(Html.fromHtml("<b>" + curDocument.DETAILS + " " + curDocument.DOCNO + "</b>"));

            dialog.show();
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }


    /**
     * Import picker. Every source opens SelectDocumentActivity with the same extras, and only
     * DOC_TYPE differs.
     */
    protected void DocImport() {
        try {
            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_import_headers);
            TextView txtTitle = (TextView) dialog.findViewById(R.id.title);
            TextView txtMsg = (TextView) dialog.findViewById(R.id.message);

            ImageButton imgClose = (ImageButton) dialog.findViewById(R.id.btnClose);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button btnOrder = (Button) dialog.findViewById(R.id.btnOrder);
            Button btnRecurring = (Button) dialog.findViewById(R.id.btRecurringInvoice);
            Button btnPark = (Button) dialog.findViewById(R.id.btnPackSale);
            Button btnInvoice = (Button) dialog.findViewById(R.id.btnInvoice);


            // Park import needs entry 48 set to "Y" in either the user access map or the
            // supervisor access map. Otherwise the button is hidden and disabled.
            if (Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access,48).equalsIgnoreCase("Y")||Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access_Super,48).equalsIgnoreCase("Y"))
            {
                btnPark.setVisibility( View.VISIBLE);
                btnPark.setEnabled(true);
            }else
            {
                btnPark.setVisibility( View.GONE );
                btnPark.setEnabled(false);
            }


            btnOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();

                        Intent mainIntent = new Intent(curActivity, SelectDocumentActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);
                        mainIntent.putExtra("USERCODE", session.USERCODE);
                        mainIntent.putExtra("SHOW_RESET", true);
                        // Each button sends its own DOC_TYPE value (ORDER_QUOT, RECUR, PARK,
                        // INVOICE). The selection screen gets no other hint of the source.
                        mainIntent.putExtra("DOC_TYPE", "ORDER_QUOT");
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });



            btnRecurring.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();

                        Intent mainIntent = new Intent(curActivity, SelectDocumentActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);
                        mainIntent.putExtra("USERCODE", session.USERCODE);
                        mainIntent.putExtra("SHOW_RESET", true);
                        mainIntent.putExtra("DOC_TYPE", "RECUR");
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });


            btnPark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();

                        Intent mainIntent = new Intent(curActivity, SelectDocumentActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);
                        mainIntent.putExtra("USERCODE", session.USERCODE);
                        mainIntent.putExtra("SHOW_RESET", true);
                        mainIntent.putExtra("DOC_TYPE", "PARK");
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            btnInvoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        dialog.dismiss();
                        Intent mainIntent = new Intent(curActivity, SelectDocumentActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);
                        mainIntent.putExtra("USERCODE", session.USERCODE);
                        mainIntent.putExtra("SHOW_RESET", true);
                        mainIntent.putExtra("DOC_TYPE", "INVOICE");
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            StringBuilder strMsg = new StringBuilder();
            // Only the till and cashier line is shown here, so this dialog also depends on
            // curDocument and curPOSTill being set.
            strMsg.append("Till No / Cashier: <b>").append(curDocument.TILLNO).append(" / ").append(curPOSTill.NAME).append("</b><br>");
            txtMsg.setText( Html.fromHtml(strMsg.toString()));
            txtMsg.setVisibility(View.VISIBLE);

            txtTitle.setText(Html.fromHtml("<b>" + "Import Document" + "</b>"));

            dialog.show();
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }





    /**
     * End-of-sale dialog. It offers to park the document or go on to payment, above the same
     * summary as the document menu.
     */
    protected void DocDone() {
        try {
            // Recalculated before the summary below is built, as in the document menu.
            CalculatePoints();

            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_terminal_done);
            TextView txtTitle = (TextView) dialog.findViewById(R.id.title);
            TextView txtMsg = (TextView) dialog.findViewById(R.id.message);

            ImageButton imgClose = (ImageButton) dialog.findViewById(R.id.btnClose);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button btnPark = (Button) dialog.findViewById(R.id.btnPark);
            Button btnPay = (Button) dialog.findViewById(R.id.btnPay);



            // Only the user access map is checked here, for entry 48 or 47. The supervisor map is
            // not consulted, unlike in the import picker, and the button is hidden but not
            // disabled.
            if (Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access,48).equalsIgnoreCase("Y")||Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access,47).equalsIgnoreCase("Y"))
            {
                btnPark.setVisibility( View.VISIBLE);
            }else  btnPark.setVisibility( View.GONE );



            btnPark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A single Date feeds both the transaction and the DTO stamps, so their date
                    // and time fields all come from one instant. Two separate calls a moment
                    // before midnight could give a transaction date of one day and a DTO date of
                    // the next.
                    Date dtTmp = new Date();
                    // Parking replaces DETAILS with a park label plus the till number. Paying sets
                    // it to the transaction type's description instead.
                    curDocument.DETAILS = "PARK SALE : Till No. : "+curPOSTill.TILLNO;
                    // The payment date is cleared on both paths and is not set here.
                    curDocument.PAYMENTDATE = "";
                    curDocument.TRANDATE = Utils.dateFormat.format(dtTmp);
                    curDocument.TRANTIME = Utils.timeFormat.format(dtTmp);
                    curDocument.DTOMACID = Utils.getMAC_Address(curActivity);
                    curDocument.DTOUSER = TillUser;
                    curDocument.DTOTIME = Utils.timeFormat.format(dtTmp);
                    curDocument.DTODATE = Utils.dateFormat.format(dtTmp);
                    // Every stamp is written onto curDocument before the document is handed over.
                    // The dialog is closed only after ParkDocument returns.
                    ParkDocument(curDocument);
                    dialog.dismiss();
                }
            });

            btnPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date dtTmp = new Date();
                    // This handler stamps the same fields as park, apart from DETAILS.
                    curDocument.DETAILS = curTxTp.TxTpDesc;
                    curDocument.PAYMENTDATE = "";
                    curDocument.TRANDATE = Utils.dateFormat.format(dtTmp);
                    curDocument.TRANTIME = Utils.timeFormat.format(dtTmp);
                    curDocument.DTOMACID = Utils.getMAC_Address(curActivity);
                    curDocument.DTOUSER = TillUser;
                    curDocument.DTOTIME = Utils.timeFormat.format(dtTmp);
                    curDocument.DTODATE = Utils.dateFormat.format(dtTmp);
                    // PayDocument takes no argument, and curDocument already carries the stamps
                    // above when it is called.
                    PayDocument();
                    dialog.dismiss();
                }
            });


            StringBuilder strMsg = new StringBuilder();
            strMsg.append("Till No / Cashier: <b>").append(curDocument.TILLNO).append(" / ").append(curPOSTill.NAME).append("</b><br>");
            strMsg.append("Document No: <b>").append(curDocument.DOCNO).append("</b><br>");
            strMsg.append("Account: <b>").append(curDocument.ACCOUNT).append(" [").append(curDocument.NAME).append("]</b><br>");
            if(curVIP!=null)
                strMsg.append("<b><font color=\"#0000ff\">"+"Loyalty Member: ").append(curVIP.VIPNo+" ["+curVIP.Name+"]").append("</font></b><br>");
            // Case-insensitive, as in the document menu. A null TXTP throws into the catch and the
            // dialog is not shown.
            if ((curDocument.TXTP.equalsIgnoreCase("POSASL")) || (curDocument.TXTP.equalsIgnoreCase("POSART"))){
                strMsg.append("Open To Buy: <b>").append(Utils.formatDecimal(OPEN_TO_BUY)).append("</b><br>");
            }


            txtMsg.setText( Html.fromHtml(strMsg.toString()));
            txtMsg.setVisibility(View.VISIBLE);

            // DETAILS is read when the dialog is built. Park or Pay overwrite it afterwards, so
            // the title never shows the new value.
            txtTitle.setText(Html.fromHtml("<b>" + curDocument.DETAILS + " " + curDocument.DOCNO + "</b>"));

            dialog.show();
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }



}
