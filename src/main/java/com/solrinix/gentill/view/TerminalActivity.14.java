package com.solrinix.gentill.view;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.JSONObjectConvert;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.STKAltBarcodes;
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.StockBalanceAdapter;
import com.solrinix.gentill.R;
import com.solrinix.gentill.control.LitePrinter;
import com.solrinix.gentill.control.SQLliteDB;

import cpcl.PrinterHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;


public class TerminalActivity extends MyAppActivity {
    private SQLliteDB sDB;
    private String MODULE = "TIL", APPID = "genTill", PRICECODE = "01";
    private LOCAL_SESSION session;
    private SYSWH curWH;
    private BoldDialog dialog_view;
    private int print_line = 0;
    private List<StringBuilder> mySlips = new ArrayList<>();
    private MyAppActivity curActivity = null;


    private void PrintLoop(final String PT, final String SignatureBase64) {
        try {
            if (mySlips.size() > print_line) {
                final StringBuilder mySlip = mySlips.get(print_line);
                //PRINT DATA
                if (myPrinter == null) {
                    myPrinter = new MyPrinter(curActivity, woyouService, callback);
                }

                switch (GLOBAL_SESSION.PRINTER_DEVICE.toUpperCase()) {
                    case "NET":
                        if (Utils.Map_String(myPrinter.Print_Raw_Slip(PT, mySlip, null), "CODE").equalsIgnoreCase("0")) {
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);
                                final TextView exceptionMessage = (TextView) dialog_view.findViewById(R.id.message);
                                final TextView exceptionCaption = (TextView) dialog_view.findViewById(R.id.title);
                                final ImageButton btnClose = (ImageButton) dialog_view.findViewById(R.id.btnClose);
                                final Button btnOK = (Button) dialog_view.findViewById(R.id.btnYes);
                                btnOK.setText("[OK]");
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                btnOK.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                exceptionCaption.setText(Html.fromHtml("Receipt!!"));
                                exceptionMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        print_line++;
                                        PrintLoop(PT, SignatureBase64);
                                    }
                                });
                                dialog_view.show();
                            } else {//NO NEED TO CUT SLIP
                                print_line++;
                                PrintLoop(PT, SignatureBase64);
                            }

                        } else {
                            //EXCEPTION OCCURED
                            print_line = mySlips.size();
                            PrintLoop(PT, SignatureBase64);
                        }
                        break;
                    case "BT":
                        final byte[] bytes = mySlip.toString().getBytes();
                        if (Utils.Map_String(myPrinter.BTPrintData(bytes), "CODE").equalsIgnoreCase("0")) {
                            //Success
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);
                                final TextView exceptionMessage = (TextView) dialog_view.findViewById(R.id.message);
                                final TextView exceptionCaption = (TextView) dialog_view.findViewById(R.id.title);
                                final ImageButton btnClose = (ImageButton) dialog_view.findViewById(R.id.btnClose);
                                final Button btnOK = (Button) dialog_view.findViewById(R.id.btnYes);
                                btnOK.setText("[OK]");
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                btnOK.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                exceptionCaption.setText(Html.fromHtml("Receipt!!"));
                                exceptionMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        print_line++;
                                        PrintLoop(PT, SignatureBase64);
                                    }
                                });
                                dialog_view.show();
                            } else {//NO NEED TO CUT SLIP
                                print_line++;
                                PrintLoop(PT, SignatureBase64);
                            }

                        } else {
                            //EXCEPTION OCCURED
                            print_line = mySlips.size();
                            PrintLoop(PT, SignatureBase64);
                        }
                        break;
                    case "SUNMI":
                        if (Utils.Map_String(myPrinter.Print_Woyou_Slip(PT, mySlip, null), "CODE").equalsIgnoreCase("0")) {
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);
                                final TextView exceptionMessage = (TextView) dialog_view.findViewById(R.id.message);
                                final TextView exceptionCaption = (TextView) dialog_view.findViewById(R.id.title);
                                final ImageButton btnClose = (ImageButton) dialog_view.findViewById(R.id.btnClose);
                                final Button btnOK = (Button) dialog_view.findViewById(R.id.btnYes);
                                btnOK.setText("[OK]");
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                btnOK.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                exceptionCaption.setText(Html.fromHtml("Receipt!!"));
                                exceptionMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        print_line++;
                                        PrintLoop(PT, SignatureBase64);
                                    }
                                });
                                dialog_view.show();
                            } else {//NO NEED TO CUT SLIP
                                print_line++;
                                PrintLoop(PT, SignatureBase64);
                            }

                        } else {
                            //EXCEPTION OCCURED
                            print_line = mySlips.size();
                            PrintLoop(PT, SignatureBase64);
                        }
                        break;
                    case "HK716":
                        if (Utils.Map_String(myPrinter.Print_HK716_Slip(PT, mySlip, null), "CODE").equalsIgnoreCase("0")) {
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);
                                final TextView exceptionMessage = (TextView) dialog_view.findViewById(R.id.message);
                                final TextView exceptionCaption = (TextView) dialog_view.findViewById(R.id.title);
                                final ImageButton btnClose = (ImageButton) dialog_view.findViewById(R.id.btnClose);
                                final Button btnOK = (Button) dialog_view.findViewById(R.id.btnYes);
                                btnOK.setText("[OK]");
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                btnOK.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                exceptionCaption.setText(Html.fromHtml("Receipt!!"));
                                exceptionMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        print_line++;
                                        PrintLoop(PT, SignatureBase64);
                                    }
                                });
                                dialog_view.show();
                            } else {//NO NEED TO CUT SLIP
                                print_line++;
                                PrintLoop(PT, SignatureBase64);
                            }

                        } else {
                            //EXCEPTION OCCURED
                            print_line = mySlips.size();
                            PrintLoop(PT, SignatureBase64);
                        }
                        break;
                    case "CPCL_BT":
                        Integer printer_response = PrinterHelper.portOpenBT(curActivity, GLOBAL_SESSION.PRINTER_CPCL_BT_ADDRESS);
                        if (printer_response == 0) {
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE, GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            String print_result = Utils.Number_Map_String(LitePrinter.Print_CPCL(mySlip.toString()), 0);
                            if (print_result.equalsIgnoreCase("0")) {
                                PrinterHelper.Postfeed("1");
                                printer_response = PrinterHelper.Print();
                                if (printer_response > 0) {
                                    print_line++;
                                    PrintLoop(PT, SignatureBase64);
                                } else {
                                    print_line = mySlips.size();
                                    PrintLoop(PT, SignatureBase64);
                                }

                            } else {
                                print_line = mySlips.size();
                                PrintLoop(PT, SignatureBase64);
                            }

                            PrinterHelper.portClose();

                        } else {
                            //ERROR OCCURED!!
                            print_line = mySlips.size();
                            PrintLoop(PT, SignatureBase64);
                        }
                        break;
                    case "CPCL_USB":
                        UsbDevice usb_NO = Utils.getUSB_Device(curActivity, GLOBAL_SESSION.PRINTER_CPCL_USB_PRODUCTID, GLOBAL_SESSION.PRINTER_CPCL_USB_VENDORID);
                        int response = PrinterHelper.portOpenUSB(curActivity, usb_NO);
                        if (response == 0) {
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE, GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            String usb_result = Utils.Number_Map_String(LitePrinter.Print_CPCL(mySlip.toString()), 0);
                            if (usb_result.equalsIgnoreCase("0")) {
                                PrinterHelper.Postfeed("1");
                                response = PrinterHelper.Print();
                                if (response > 0) {
                                    print_line++;
                                    PrintLoop(PT, SignatureBase64);
                                } else {
                                    print_line = mySlips.size();
                                    PrintLoop(PT, SignatureBase64);
                                }
                            } else {
                                print_line = mySlips.size();
                                PrintLoop(PT, SignatureBase64);
                            }
                            PrinterHelper.portClose();
                        } else {
                            //ERROR OCCURED!!
                            print_line = mySlips.size();
                            PrintLoop(PT, SignatureBase64);
                        }
                        break;
                    case "CPCL_WIFI":
                        Integer CPCL_RESPONSE = PrinterHelper.portOpenWIFI(curActivity, GLOBAL_SESSION.PRINTER_CPCL_WIFI_ADDRESS);
                        if (CPCL_RESPONSE == 0) {
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE, GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            String PP_RESP = Utils.Number_Map_String(LitePrinter.Print_CPCL(mySlip.toString()), 0);
                            if (PP_RESP.equalsIgnoreCase("0")) {
                                PrinterHelper.Postfeed("1");
                                Integer P_RESP = PrinterHelper.Print();
                                if (P_RESP > 0) {
                                    print_line++;
                                    PrintLoop(PT, SignatureBase64);
                                } else {
                                    print_line = mySlips.size();
                                    PrintLoop(PT, SignatureBase64);
                                }
                            } else {
                                print_line = mySlips.size();
                                PrintLoop(PT, SignatureBase64);
                            }

                            PrinterHelper.portClose();
                        } else {
                            //ERROR OCCURED!!
                            print_line = mySlips.size();
                            PrintLoop(PT, SignatureBase64);
                        }

                        break;
                    default:
                        print_line = mySlips.size();
                        PrintLoop(PT, SignatureBase64);
                        break;
                }
            } else {
                //REMOVING TEMP_Account
                SharedPreferences prefs = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("WORK_TYPE", "");
                edit.putString("WORK_DOCNO", "");
                edit.putString("WORK_TXTP", "");
                edit.putString("TEMP_Account", "");
                edit.putString("CURRENT_DOCNO", "");
                edit.putString("CURRENT_TXTP", "");
                edit.putString("ACCOUNT", "");
                edit.apply();

                session = new LOCAL_SESSION(curActivity, APPID);
                sDB.clearTrolley();
                sDB.clearTrolleySub();
                sDB.clearTrolleyImports();
                SuccessDialog(SignatureBase64.isEmpty() ? "Thanks For Shopping" : SignatureBase64, new MyAppActivity.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("Status", "0");
                        setResult(RESULT_OK, returnIntent);
                        curActivity.finish();
                    }

                    @Override
                    public void onError(Throwable ex) {

                    }
                });
            }
        } catch (Exception ex) {
            ErrorDialog(ex.getMessage());
        }
    }

    protected void clickSave() {
    }

    private class StockInfo extends AsyncTask<String, String, SparseArray<String>> {
        TrolleyItem STK;
        List<STKAltBarcodes> barcodes = new ArrayList<>();
        List<STKBalance> balance = new ArrayList<>();

        public StockInfo(TrolleyItem STK) {
            this.STK = STK;
        }

        @Override
        protected void onPreExecute() {
            MessageView.setText("Initializing...");
        }


        @Override
        protected SparseArray<String> doInBackground(String... params) {
            SparseArray<String> mySR = new SparseArray<>();
            try {
                if (Utils.isNetworkConnected(curActivity)) {
                    mySR = GLOBAL_SESSION.connection.GetStockDetails(APPID, MODULE, curWH.WH, session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE, false, STK, Utils.getMyVersion(curActivity), session.USERCODE);
                    if (Utils.Number_Map_String(mySR, 0).equalsIgnoreCase("0")) {

                        JSONObject myJSON;
                        //AltBarcodes
                        if (!Utils.Number_Map_String(mySR, 2).isEmpty()) {
                            JSONArray AltBarcodes = new JSONArray(Utils.Number_Map_String(mySR, 2));
                            // *** Parsing JSONObject
                            for (int z = 0; z < AltBarcodes.length(); z++) {
                                myJSON = AltBarcodes.getJSONObject(z);
                                if (myJSON != null) {
                                    barcodes.add(JSONObjectConvert.JSON2STOCKBARCODE(myJSON));
                                }
                            }

                        }
                        //BALANCES
                        if (!Utils.Number_Map_String(mySR, 3).isEmpty()) {
                            JSONArray myBALANCE = new JSONArray(Utils.Number_Map_String(mySR, 3));
                            // *** Parsing JSONObject
                            for (int z = 0; z < myBALANCE.length(); z++) {
                                myJSON = myBALANCE.getJSONObject(z);
                                if (myJSON != null) {
                                    balance.add(JSONObjectConvert.JSON2STOCKBALANCE(myJSON));
                                }
                            }
                        }

                    }
                } else {
                    mySR.put(0, "E-0006");
                    mySR.put(1, "No Network Connection Found");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                mySR.put(0, "E-0006");
                mySR.put(1, ex.getMessage());
            }
            return mySR;
        }

        @Override
        protected void onProgressUpdate(String... updated) {
            for (String update : updated) {
                MessageView.setText(update);
            }
        }


        @Override
        protected void onPostExecute(final SparseArray<String> mySR) {
            StatusView(false, "");
            try {
                if (mySR != null) {
                    if (Utils.Number_Map_String(mySR, 0).equalsIgnoreCase("0")) {
                        if (dialog_view == null) {
                            dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                        }
                        dialog_view.setContentView(R.layout.dialog_info_stock);
                        final TextView exceptionCaption = (TextView) dialog_view.findViewById(R.id.title);
                        final TextView exceptionMessage = (TextView) dialog_view.findViewById(R.id.message);
                        final TextView lblBalance = (TextView) dialog_view.findViewById(R.id.lblBalance);
                        final View vwBalance = (View) dialog_view.findViewById(R.id.vwBalance);
                        final ListView lstBalance = (ListView) dialog_view.findViewById(R.id.lstBalance);
                        final ImageButton btnClose = (ImageButton) dialog_view.findViewById(R.id.btnClose);
                        final ImageView image = (ImageView) dialog_view.findViewById(R.id.picMain);
                        btnClose.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View arg0) {
                                dialog_view.dismiss();
                            }
                        });
                        image.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View arg0) {
                                ViewStockImages(STK.getStockCode(), STK.getLinkCode());
                            }
                        });

                        String myHost = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" + APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/STK/" + STK.getStockCode() + "/" + STK.getLinkCode() + "?h=300";
                        myHost += "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME + "&db_user=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_USER + "&db_pwd=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PWD;
                        Utils.DisplayImage(curActivity, myHost, image);
                        StringBuilder myBufferSlip = new StringBuilder();
                        myBufferSlip.append("Stock Code: <b>").append(STK.getStockCode()).append("</b><br>");
                        if (!STK.getLinkCode().isEmpty()) {
                            myBufferSlip.append("Link Code: <b>").append(STK.getLinkCode()).append("</b><br>");
                        }
                        if (!STK.getBarcode().isEmpty()) {
                            myBufferSlip.append("Barcode: <b>").append(STK.getBarcode()).append("</b><br>");
                        }
                        myBufferSlip.append("Description: <b>").append(STK.getDescription1()).append("</b><br/>");
                        myBufferSlip.append("Units: <b>").append(STK.getUnits()).append("</b><br/>");
                        //Alt Barcodes
                        if (!barcodes.isEmpty()) {
                            myBufferSlip.append("<h3>Barcodes:</h3>");
                            for (STKAltBarcodes bar : barcodes) {
                                myBufferSlip.append("Barcode*: <b>").append(bar.BARCODE).append("</b><br/><hr/>");
                            }
                        }
                        if (!balance.isEmpty()) {
                            vwBalance.setVisibility(View.VISIBLE);
                            lstBalance.setAdapter(new StockBalanceAdapter(curActivity, balance, STK));
                        } else {
                            vwBalance.setVisibility(View.GONE);
                        }

                        exceptionMessage.setText(Html.fromHtml(myBufferSlip.toString()));
                        exceptionCaption.setText(Html.fromHtml(curActivity.getResources().getString(R.string.app_name)));
                        dialog_view.show();


                    } else {
                        FatalError(Utils.Number_Map_String(mySR, 0), Utils.Number_Map_String(mySR, 1), true);
                    }
                } else {
                    FatalError("Null Result!!", true);
                }


            } catch (Exception ex) {
                FatalError(ex.getMessage(), true);
            }

        }

        @Override
        protected void onCancelled() {
            StatusView(false, "");
            Toast.makeText(curActivity, "Retrieving, Cancelled!!", Toast.LENGTH_LONG).show();
        }
    }


}
