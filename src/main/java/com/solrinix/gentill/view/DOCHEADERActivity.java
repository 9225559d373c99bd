/*
 * Shows a read-only receipt view of one document header passed in through the launching intent,
 * followed by the item lines read from the local database. onCreate binds the activity, reads
 * intent extras and, if needed, loads the shared global session; it then builds the logo URL,
 * fills the header and renders the receipt body. RefreshMethod builds the whole body as one HTML
 * string and hands it to a single TextView. The power button, the back key and a missing record
 * all close the screen through Out.
 */
package com.solrinix.gentill.view;

import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;
import com.solrinix.gentill.control.SQLliteDB;

import java.text.NumberFormat;
import java.util.List;

public class DOCHEADERActivity extends MyAppActivity {

    /**
     * Local database handle; it must be created before loadMain_Controls, because RefreshMethod
     * reads the trolley items from it.
     */
    private SQLliteDB sDB;

    private TextView txtDisplay;

    private String MODULE = "TIL";
    private String APPID = "genTill";

    /**
     * Document header taken from the "RECORD" extra; it stays null when the extra is absent, and
     * RefreshMethod then closes the screen.
     */
    private DOCHeader RECORD;
    private LOCAL_SESSION session;

    /**
     * Logo request URL, built in DB_INI from the global session and used once by
     * loadHeader_Controls.
     */
    private String Full_IMAGE_URL = "";
    /**
     * Set to this in onCreate before DB_INI runs, since DB_INI and Out both go through it.
     */
    private MyAppActivity curActivity = null;


    void Out() {
        curActivity.finish();
    }


    /**
     * Intent extras override the default APPID and MODULE only when their keys are present, so an
     * intent without extras keeps "genTill" and "TIL".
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
            if (extras.containsKey("RECORD")) {
                RECORD = (DOCHeader) extras.get("RECORD");
            }

        }

        // The global session is loaded only while its SETTINGS list is empty, so a session already
        // loaded by an earlier screen is reused as is.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {

            GLOBAL_SESSION.ini(curActivity, APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, APPID, MODULE, session.USERCODE, Utils.getMyVersion(curActivity));
        }


        // The path is built from the server URL, the upper-cased APPID and the customer, company
        // and branch IDs; the next line appends the primary database host, port and name as query
        // parameters.
        Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" + APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/IMAGESMALL?h=300";
        Full_IMAGE_URL = Full_IMAGE_URL + "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;


    }

    void loadHeader_Controls() {

        ImageView imgLogo = findViewById(R.id.imgLogo);

        Utils.DisplayImage(curActivity, Full_IMAGE_URL, imgLogo);
        TextView txtHeader = findViewById(R.id.txtHeader);
        // With no record the header is set to empty text rather than failing on a null.
        txtHeader.setText(Html.fromHtml(RECORD != null ? RECORD.DETAILS : ""));


        ImageButton btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(view -> Out());
    }

    void loadMain_Controls() {
        txtDisplay = findViewById(R.id.txtDisplay);
        RefreshMethod();
    }

    /**
     * Every detail line is passed a width of 55 and HTML spaces, and each block ends with a
     * 55-character dash rule.
     */
    void RefreshMethod() {

        // The item lines come from the local database, not from RECORD; the header only supplies
        // the summary fields.
        List<TrolleyItem> itemList = sDB.getTrolleyItems("ASC", false);
        StringBuilder sb = new StringBuilder();


        if (RECORD != null) {

            sb.append(Utils.FullSizeString_END("Number: <b>" + RECORD.DOCNO + "</b>", "&nbsp;", 55));
            sb.append("<br/>");
            sb.append(Utils.FullSizeString_END("Cash Up: <b>" + RECORD.CASHUPNUMBER + "</b>", "&nbsp;", 55));
            sb.append("<br/>");
            sb.append(Utils.FullSizeString_END("Time: <b>" + RECORD.TRANDATE + " " + RECORD.TRANTIME + "</b>", "&nbsp;", 55));
            sb.append("<br/>");
            sb.append(Utils.FullSizeString_END("Till: <b>" + RECORD.TILLNO + "</b>", "&nbsp;", 55));
            sb.append("<br/>");
            sb.append(Utils.FullSizeString_END("Till User: <b>" + RECORD.DTOUSER + "</b>", "&nbsp;", 55));
            sb.append("<br/>");

            sb.append(Utils.FullSizeString_END("Account: <b>" + RECORD.ACCOUNT + " - " + RECORD.NAME + "</b>", "&nbsp;", 55));
            sb.append("<br/>");

            // The loyalty line appears only when Vipno is non-empty.
            if (!RECORD.Vipno.isEmpty()) {
                sb.append(Utils.FullSizeString_END("Loyalty: <b>" + RECORD.Vipno + "</b>", "&nbsp;", 55));
                sb.append("<br/>");
            }


            sb.append(Utils.CharReplicate("-", 55));
            sb.append("<br/>");

            // The totals sum each item's stored excl, VAT and incl line values as floats, so they
            // can differ by rounding from the per-line amounts printed below.
            float tot_LineTotalExcl = 0;
            float tot_LineVAT = 0;
            float tot_LineTotalIncl = 0;

            String txt1;
            String txt2;


            for (TrolleyItem item : itemList) {

                float qty = item.getQuantity();
                float Weight = item.getWEIGHT();
                float LineTotalExcl = item.getLineTotalExcl();
                float LineVAT = item.getLineVAT();
                float LineTotalIncl = item.getLineTotalIncl();

                tot_LineTotalExcl = tot_LineTotalExcl + LineTotalExcl;
                tot_LineVAT = tot_LineVAT + LineVAT;
                tot_LineTotalIncl = tot_LineTotalIncl + LineTotalIncl;

                String description = item.getDescription1();
                String ActualCode = item.getStockCode();

                // A non-empty link code replaces the stock code in the printed code.
                if (!item.getLinkCode().isEmpty()) {
                    ActualCode = item.getLinkCode();
                }
                // The printed line amount is quantity times price; it is not the stored line total
                // used in the sums.
                double lineTotal = item.getQuantity() * item.getPrice();

                NumberFormat formatter = NumberFormat.getNumberInstance();
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);
                String lblLineTotal = formatter.format(lineTotal);

                txt1 = "Code: " + ActualCode + "/" + item.getBarcode();
                // Quantity is rounded for display, so 2.6 prints as 3 while the amount still uses
                // 2.6.
                txt2 = " | " + Math.round(item.getQuantity()) + " @ " + Utils.formatDecimal(item.getPrice()) + "  " + lblLineTotal;

                sb.append(description);
                sb.append("<br/>");
                // Layout choice: when the two parts total at most 45 characters they share one
                // line. If txt1 fits in 29 characters, txt1 gets width 29 and txt2 gets width 16.
                // A txt1 of 30 with a txt2 of 12 sums to 42, so both still share one line, and
                // txt2 gets width 55 - 30 = 25.
                if ((txt1.length() + txt2.length()) <= 45) {

                    if (txt1.length() <= 29) {
                        sb.append(Utils.FullSizeString_END(txt1, " ", 29));
                        sb.append(Utils.FullSizeString(txt2, " ", 16));
                        sb.append("<br/>");
                    } else {
                        sb.append(txt1);
                        sb.append(Utils.FullSizeString(txt2, " ", (55 - txt1.length())));
                        sb.append("<br/>");
                    }

                } else {
                    sb.append(txt1);
                    sb.append("<br/>\n");
                    sb.append(txt2);
                    sb.append("<br/>");
                }
                sb.append(Utils.CharReplicate("-", 55));
                sb.append("<br/>");
            }


            sb.append("<br/>");

            // Each amount is passed a width of 15 inside a width of 55, and the closing bold tag
            // is part of the inner value.
            sb.append(Utils.FullSizeString("Sub Total....: <b>" + Utils.FullSizeString(Utils.formatDecimal(tot_LineTotalExcl) + "</b>", "&nbsp;", 15), "&nbsp;", 55) + "<br/>");
            sb.append(Utils.FullSizeString("V.A.T........: <b>" + Utils.FullSizeString(Utils.formatDecimal(tot_LineVAT) + "</b>", "&nbsp;", 15), "&nbsp;", 55) + "<br/>");
            sb.append(Utils.FullSizeString("Final Total..: <b>" + Utils.FullSizeString(Utils.formatDecimal(tot_LineTotalIncl) + "</b>", "&nbsp;", 15), "&nbsp;", 55) + "<br/>");
            sb.append("<br/>");

            sb.append(Utils.CharReplicate("-", 55));
            sb.append("<br/>");
        } else {
            // finish does not return early, so execution still reaches setText below with an empty
            // string.
            Out();
        }


        txtDisplay.setText(Html.fromHtml(sb.toString()));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docheaderactivity);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            // The session is built with APPID before DB_INI reads the extras, so it always uses
            // the default APPID.
            session = new LOCAL_SESSION(this, APPID);
            DB_INI();

            // Created after DB_INI and before loadMain_Controls, whose RefreshMethod needs it.
            sDB = new SQLliteDB(curActivity);

            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        Out();
    }

}
