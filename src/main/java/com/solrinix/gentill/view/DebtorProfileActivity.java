/*
 * Shows the profile of one debtor account passed in through the launching intent as a single block
 * of HTML text. onCreate binds the activity, reads the extras and loads the global session if it
 * is still empty. It then builds the logo URL, sets a fixed header title and renders the record.
 * Optional fields print only when non-empty; the business and postal addresses are each joined
 * into one line, and the credit limit and balance always close the block. The power button, the
 * back key and a missing record all finish the screen.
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
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;

public class DebtorProfileActivity extends MyAppActivity {

    private TextView txtDisplay;

    private String MODULE = "TIL";
    private String APPID = "genTill";

    /**
     * Debtor record from the "RECORD" extra; when it is null, RefreshMethod closes the screen
     * instead of rendering.
     */
    private DEBMaster RECORD;
    private LOCAL_SESSION session;

    /**
     * Logo URL built in DB_INI and read once when the header controls load.
     */
    private String Full_IMAGE_URL = "";
    /**
     * Assigned in onCreate before DB_INI, which passes it to the global session loaders.
     */
    private MyAppActivity curActivity = null;


    void Out() {
        curActivity.finish();
    }


    /**
     * Present extras replace the defaults; without them APPID stays "genTill" and MODULE stays
     * "TIL", which also shape the image URL path.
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
                RECORD = (DEBMaster) extras.get("RECORD");
            }

        }

        // The global settings are loaded only when none are loaded yet, so an already populated
        // session is kept.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {

            GLOBAL_SESSION.ini(curActivity, APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, APPID, MODULE, session.USERCODE, Utils.getMyVersion(curActivity));
        }


        // The URL combines the server URL, the upper-cased APPID and the customer, company and
        // branch IDs, then appends the primary database host, port and name as query parameters.
        Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" + APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/IMAGESMALL?h=300";
        Full_IMAGE_URL = Full_IMAGE_URL + "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;


    }

    void loadHeader_Controls() {

        ImageView imgLogo = findViewById(R.id.imgLogo);

        Utils.DisplayImage(curActivity, Full_IMAGE_URL, imgLogo);
        TextView txtHeader = findViewById(R.id.txtHeader);
        // The title is fixed text here, not taken from the record.
        txtHeader.setText(Html.fromHtml("Debtor Account"));


        ImageButton btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(view -> Out());
    }

    void loadMain_Controls() {
        txtDisplay = findViewById(R.id.txtDisplay);
        RefreshMethod();
    }

    /**
     * Account and Name are always printed, even when empty; each later label prints only when its
     * field is non-empty.
     */
    void RefreshMethod() {

        StringBuilder sb = new StringBuilder();


        if (RECORD != null) {
            sb.append("Account: <b>");
            sb.append(RECORD.Account);
            sb.append("</b><br/>");
            sb.append("Name: <b>");
            sb.append(RECORD.Name);
            sb.append("</b><br/>");

            if (!RECORD.AccountType.isEmpty()) {
                sb.append("Account Type: <b>");
                sb.append(RECORD.AccountType);
                sb.append("</b><br/>");
            }

            if (!RECORD.DebtorType.isEmpty()) {
                sb.append("Debtor Type: <b>");
                sb.append(RECORD.DebtorType);
                sb.append("</b><br/>");
            }

            if (!RECORD.Category.isEmpty()) {
                sb.append("Category: <b>");
                sb.append(RECORD.Category);
                sb.append("</b><br/>");
            }

            if (!RECORD.Contact.isEmpty()) {
                sb.append("Contact: <b>");
                sb.append(RECORD.Contact);
                sb.append("</b><br/>");
            }


            if (!RECORD.CellPhone.isEmpty()) {
                sb.append("CellPhone: <b>");
                sb.append(RECORD.CellPhone);
                sb.append("</b><br/>");
            }

            if (!RECORD.Telephone.isEmpty()) {
                sb.append("Telephone: <b>");
                sb.append(RECORD.Telephone);
                sb.append("</b><br/>");
            }


            if (!RECORD.Email.isEmpty()) {
                sb.append("Email: <b>");
                sb.append(RECORD.Email);
                sb.append("</b><br/>");
            }

            // Parts are joined so that ", " goes only between non-empty parts. With part 1 empty,
            // part 2 "A", parts 3 and 4 empty and post code "B", the result is "A, B" with no
            // leading comma.
            String AddressTxt = RECORD.BusAddress1;

            if (!RECORD.BusAddress2.isEmpty()) {
                if (!AddressTxt.isEmpty()) {
                    AddressTxt = AddressTxt + ", ";
                }
                AddressTxt = AddressTxt + RECORD.BusAddress2;
            }

            if (!RECORD.BusAddress3.isEmpty()) {
                if (!AddressTxt.isEmpty()) {
                    AddressTxt = AddressTxt + ", ";
                }
                AddressTxt = AddressTxt + RECORD.BusAddress3;
            }

            if (!RECORD.BusAddress4.isEmpty()) {
                if (!AddressTxt.isEmpty()) {
                    AddressTxt = AddressTxt + ", ";
                }
                AddressTxt = AddressTxt + RECORD.BusAddress4;
            }

            if (!RECORD.BusPostCode.isEmpty()) {
                if (!AddressTxt.isEmpty()) {
                    AddressTxt = AddressTxt + ", ";
                }
                AddressTxt = AddressTxt + RECORD.BusPostCode;
            }

            // A completely blank business address prints no line at all.
            if (!AddressTxt.isEmpty()) {
                sb.append("Physical Address: <b>");
                sb.append(AddressTxt);
                sb.append("</b><br/>");
            }


            // The same variable is reused for the postal address, starting again from the first
            // postal line.
            AddressTxt = RECORD.PostAddress1;

            if (!RECORD.PostAddress2.isEmpty()) {
                if (!AddressTxt.isEmpty()) {
                    AddressTxt = AddressTxt + ", ";
                }
                AddressTxt = AddressTxt + RECORD.PostAddress2;
            }

            if (!RECORD.PostAddress3.isEmpty()) {
                if (!AddressTxt.isEmpty()) {
                    AddressTxt = AddressTxt + ", ";
                }
                AddressTxt = AddressTxt + RECORD.PostAddress3;
            }

            if (!RECORD.PostAddress4.isEmpty()) {
                if (!AddressTxt.isEmpty()) {
                    AddressTxt = AddressTxt + ", ";
                }
                AddressTxt = AddressTxt + RECORD.PostAddress4;
            }

            if (!RECORD.PostCode.isEmpty()) {
                if (!AddressTxt.isEmpty()) {
                    AddressTxt = AddressTxt + ", ";
                }
                AddressTxt = AddressTxt + RECORD.PostCode;
            }

            if (!AddressTxt.isEmpty()) {
                sb.append("Postal Address: <b>");
                sb.append(AddressTxt);
                sb.append("</b><br/>");
            }


            // A horizontal rule separates the contact details from the amounts, and both amounts
            // are printed whatever their value, zero included.
            sb.append("<br/><hr/><br/>Credit Limit: <b>");
            sb.append(Utils.formatDecimal(RECORD.CreditLimit));
            sb.append("</b><br/>");
            sb.append("Balance: <b>");
            sb.append(Utils.formatDecimal(RECORD.Balance));
            sb.append("</b><br/>");


        } else {
            // Finishing does not stop this method; the display still gets an empty string below.
            Out();
        }

        txtDisplay.setText(Html.fromHtml(sb.toString()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debtor_profile);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(this, APPID);
            DB_INI();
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
