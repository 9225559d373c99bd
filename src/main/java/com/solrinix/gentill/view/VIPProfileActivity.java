/*
 * Shows a read-only loyalty member profile passed in through the launching intent. onCreate sets
 * curActivity and session, and then DB_INI reads the extras, fills the shared GLOBAL_SESSION if
 * its settings are empty and builds the logo URL. loadHeader_Controls then shows the logo and
 * wires the power button, and loadMain_Controls hands off to RefreshMethod, which renders the
 * member as HTML into one TextView. The back key, the power button and a missing record all close
 * the screen through Out.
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
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;

public class VIPProfileActivity extends MyAppActivity {
    private String MODULE = "TIL";
    private String APPID = "genTill";
    private String Full_IMAGE_URL = "";
    /**
     * Assigned in onCreate before DB_INI runs, and DB_INI, loadHeader_Controls and Out all go
     * through it, so none of them may be called earlier.
     */
    private MyAppActivity curActivity = null;
    /**
     * Created in onCreate before DB_INI reads the extras, so it is built with the default APPID;
     * DB_INI reads USERCODE from it.
     */
    private LOCAL_SESSION session;
    private TextView txtDisplay;
    /**
     * Member shown on screen, cast from the RECORD extra; it stays null when the extra is absent,
     * which makes RefreshMethod close the screen.
     */
    private VIPMembers RECORD;

    void Out() {
        curActivity.finish();
    }

    /**
     * Must run after curActivity and session are set, since the settings load uses both, and
     * before loadHeader_Controls, which needs the URL built here.
     */
    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        // Get the extras (if any)
        if (extras != null) {
            if (extras.containsKey("APPID")) {
                APPID = extras.getString("APPID");
            }
            if (extras.containsKey("MODULE")) {
                MODULE = extras.getString("MODULE");
            }
            if (extras.containsKey("RECORD")) {
                RECORD = (VIPMembers)extras.get("RECORD");
            }
        }
        // GLOBAL_SESSION is shared across screens; empty SETTINGS is taken to mean it was never
        // initialised, so the init and the profile parameter load run only then.
        if(GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(this.curActivity, APPID);
            //LOAD THE PROFILE INFO
            GLOBAL_SESSION.LoadLocalParameters(this.curActivity, APPID, MODULE, this.session.USERCODE, Utils.getMyVersion(this.curActivity));
        }
        // Joins the server URL, the upper-cased APPID and the customer, company and branch ids as
        // path parts and asks for the small image with h=300; for example, APPID genTill gives
        // .../IMAGE/GENTILL/....
        Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" + APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/IMAGESMALL?h=300";
        // Appends the current profile's primary database host, port and name as query parameters,
        // so GLOBAL_SESSION.CurrentProfile must already be loaded.
        Full_IMAGE_URL += "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;
    }

    void loadHeader_Controls() {
        //LOAD THE LOGO
        ImageView imageView = this.findViewById(R.id.imgLogo);
        Utils.DisplayImage(curActivity, Full_IMAGE_URL, imageView);
        final TextView txtHeader = this.findViewById(R.id.txtHeader);
        txtHeader.setText(Html.fromHtml("Loyalty Account"));
        //ADD ACTIONS
        ImageButton btnPower = this.findViewById(R.id.btnPower);
        // The power button closes the screen the same way as the back key.
        btnPower.setOnClickListener(view -> Out());
    }

    /**
     * txtDisplay is looked up before RefreshMethod, which writes into it.
     */
    void loadMain_Controls() {
        this.txtDisplay = this.findViewById(R.id.txtDisplay);
        RefreshMethod();
    }

    /**
     * Builds label lines with bold values, each ending in <br/>. Number and name always appear and
     * optional fields only when non-empty, followed by the joined address and the points summary
     * after a divider.
     */
    void RefreshMethod() {
        StringBuilder sbPackage = new StringBuilder();
        if (RECORD != null) {
            sbPackage.append("Number: <b>");
            sbPackage.append(RECORD.VIPNo);
            sbPackage.append("</b><br/>");
            sbPackage.append("Name: <b>");
            sbPackage.append(RECORD.Name);
            sbPackage.append("</b><br/>");
            // Each optional field is skipped when empty, so no label appears without a value; a
            // null field throws, and onCreate's catch reports it.
            if(!RECORD.DEBAccount.isEmpty()) {
                sbPackage.append("Debtor Account: <b>");
                sbPackage.append(RECORD.DEBAccount);
                sbPackage.append("</b><br/>");
            }
            if(!RECORD.VIPCardNo.isEmpty()) {
                sbPackage.append("Card No: <b>");
                sbPackage.append(RECORD.VIPCardNo);
                sbPackage.append("</b><br/>");
            }
            if(!RECORD.Gender.isEmpty()) {
                sbPackage.append("Gender: <b>");
                sbPackage.append(RECORD.Gender);
                sbPackage.append("</b><br/>");
            }
            if(!RECORD.BirthDate.isEmpty()) {
                sbPackage.append("Birth Date: <b>");
                sbPackage.append(RECORD.BirthDate);
                sbPackage.append("</b><br/>");
            }
            if(!RECORD.CellNo.isEmpty()) {
                sbPackage.append("CellPhone: <b>");
                sbPackage.append(RECORD.CellNo);
                sbPackage.append("</b><br/>");
            }
            if(!RECORD.Telephone.isEmpty()) {
                sbPackage.append("Telephone: <b>");
                sbPackage.append(RECORD.Telephone);
                sbPackage.append("</b><br/>");
            }
            if(!RECORD.EMail.isEmpty()) {
                sbPackage.append("Email: <b>");
                sbPackage.append(RECORD.EMail);
                sbPackage.append("</b><br/>");
            }
            if(!RECORD.Area.isEmpty()) {
                sbPackage.append("Area: <b>");
                sbPackage.append(RECORD.Area);
                sbPackage.append("</b><br/>");
            }
            if(!RECORD.Suburb.isEmpty()) {
                sbPackage.append("Suburb: <b>");
                sbPackage.append(RECORD.Suburb);
                sbPackage.append("</b><br/>");
            }
            if(!RECORD.SourceBranch.isEmpty()) {
                sbPackage.append("Source Branch: <b>");
                sbPackage.append(RECORD.SourceBranch);
                sbPackage.append("</b><br/>");
            }
            // Joins the parts with ", " only between non-empty parts. For example, Address1 "",
            // Address2 "12 Main Rd", Address3 "", Address4 "Town" and PostCode "2000" give "12
            // Main Rd, Town, 2000", with no leading comma.
            String strAddr = RECORD.Address1;
            if(!RECORD.Address2.isEmpty()) {
                if(!strAddr.isEmpty())
                    strAddr += ", ";
                strAddr += RECORD.Address2;
            }
            if(!RECORD.Address3.isEmpty()) {
                if(!strAddr.isEmpty())
                    strAddr += ", ";
                strAddr += RECORD.Address3;
            }
            if(!RECORD.Address4.isEmpty()) {
                if(!strAddr.isEmpty())
                    strAddr += ", ";
                strAddr += RECORD.Address4;
            }
            if(!RECORD.PostCode.isEmpty()) {
                if(!strAddr.isEmpty())
                    strAddr += ", ";
                strAddr += RECORD.PostCode;
            }
            if(!strAddr.isEmpty()) {
                sbPackage.append("Physical Address: <b>");
                sbPackage.append(strAddr);
                sbPackage.append("</b><br/>");
            }
            //OTHERS
            sbPackage.append("<br/><hr/><br/>");
            sbPackage.append("Swipes: <b>");
            sbPackage.append(RECORD.SWIPES);
            sbPackage.append("</b><br/>");
            sbPackage.append("Points Gained: <b>");
            sbPackage.append(RECORD.GAIN_POINTS);
            sbPackage.append("</b><br/>");
            sbPackage.append("Balance Points: <b>");
            sbPackage.append(RECORD.BALANCE_POINTS);
            sbPackage.append("</b><br/>");
        }
        else
            Out();
        // Also runs after Out when RECORD is null; the builder is then empty, so the display is
        // cleared while the activity finishes.
        this.txtDisplay.setText(Html.fromHtml(sbPackage.toString()));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the helpers look up views, and the helpers must run in the
        // order below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vipprofile);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.curActivity = this;
            session = new LOCAL_SESSION(this, APPID);
            //LOAD PASSED PARAMETERS
            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any setup failure shows a toast with the exception message, and the screen stays
            // open in whatever state it reached.
            Toast.makeText(this, "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity through Out instead of the default handling.
        Out();
    }
}
