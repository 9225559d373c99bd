package com.solrinix.gentill.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.R;
import com.solrinix.gentill.control.SQLliteDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Jobs 43-53: the till's document menu and its screens, imports, park, pay, slips and leaving; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class TerminalDocumentTest {
    private MainActivity main;
    private TerminalActivity till;

    @Test
    public void menuRecomputesLoyaltyPointsAndShowsTheSummary() throws Exception {
        TerminalActivity t = cashSale("9000000001");
        add(t, "1001", "2");
        openMenu(t);
        String menu = App.dialogText();
        assertTrue(menu, menu.contains("Document No: " + docNo()));
        assertTrue(menu, menu.contains("Loyalty Member: VIP0001 [JANE DOE]"));
        assertTrue(menu, menu.contains("CASH SALE " + docNo()));
        assertEquals(10, lines(t).get(0).getLoyaltyPnts());
    }

    @Test
    public void previewShowsTheLinesAndTotals() throws Exception {
        TerminalActivity t = cashSale("");
        add(t, "1001", "2");
        menu(t, R.id.btnHeader);
        DOCHEADERActivity preview = App.next(t, DOCHEADERActivity.class);
        String text = ((TextView) preview.findViewById(R.id.txtDisplay)).getText().toString().replace('\u00a0', ' ');
        assertTrue(text, text.contains("Number: " + docNo()));
        assertTrue(text, text.contains("WHITE BREAD 700G"));
        assertTrue(text, text.matches("(?s).*Sub Total\\.+: +27\\.81.*V\\.A\\.T\\.+: +4\\.17.*Final Total\\.+: +31\\.98.*"));
    }

    @Test
    public void promotionsOpenFromTheMenu() throws Exception {
        TerminalActivity t = cashSale("");
        menu(t, R.id.btnPromotions);
        PromotionsActivity promo = App.next(t, PromotionsActivity.class);
        App.until(() -> !App.busy(promo));
        assertEquals("Promotions", ((TextView) promo.findViewById(R.id.txtHeader)).getText().toString());
    }

    @Test
    public void debtorProfileOpensFromTheMenu() throws Exception {
        TerminalActivity t = cashSale("");
        menu(t, R.id.btnAccount);
        DebtorProfileActivity deb = App.next(t, DebtorProfileActivity.class);
        String text = ((TextView) deb.findViewById(R.id.txtDisplay)).getText().toString();
        assertTrue(text, text.contains("Account: CASH") && text.contains("Name: CASH SALES"));
    }

    @Test
    public void loyaltyProfileOpensFromTheMenu() throws Exception {
        TerminalActivity t = cashSale("9000000001");
        menu(t, R.id.btnVIP);
        VIPProfileActivity vip = App.next(t, VIPProfileActivity.class);
        String text = ((TextView) vip.findViewById(R.id.txtDisplay)).getText().toString();
        assertTrue(text, text.contains("Number: VIP0001") && text.contains("Name: JANE DOE") && text.contains("Balance Points: 250"));
    }

    @Test
    public void settingsFromTheTillSetTheReceiptPrinter() throws Exception {
        TerminalActivity t = cashSale("");
        printer(t, false);
        assertTrue(App.dialogText().contains("Settings Saved"));
        SparseArray<String> stored = GLOBAL_SESSION.myDB.getSettings();
        assertEquals("NET 127.0.0.1 " + App.printer.port() + " N", stored.get(20) + " " + stored.get(21) + " " + stored.get(22) + " " + stored.get(28));
    }

    @Test
    public void importCopiesInvoiceAndRecurringLinesAndRefusesAnOrder() throws Exception {
        TerminalActivity t = cashSale("");
        importDoc(t, R.id.btnInvoice, "100000");
        assertEquals("53.47", total(t));
        importDoc(t, R.id.btRecurringInvoice, "RI0001");
        assertEquals("268.37", total(t));
        importDoc(t, R.id.btnOrder, "SO0001");
        assertTrue(App.dialogText(), App.dialogText().contains("Document Not Supported!!"));
        App.clickDialog(R.id.core_msg_ok);
        assertTrue(t.isFinishing());
    }

    @Test
    public void parkSendsTheSaleToTheServerAndPrintsTheParkSlip() throws Exception {
        TerminalActivity t = cashSale("");
        printer(t, false);
        add(t, "1001", "2");
        add(t, "1003", "1");
        int jobs = App.printer.jobs().size();
        done(t, R.id.btnPark);
        App.until(() -> App.dialogText().contains("Document Parked : 500001"));
        List<DOCHeader> parked = GLOBAL_SESSION.connection.SearchParkSales("genTill", "TIL", "ADMIN", "", new String[]{"POSCSH"}, "500001", new String[0], 1, 12, false);
        assertEquals(74.97f, parked.get(0).TOTALINCL, 0.001f);
        assertEquals(jobs + 1, App.printer.jobs().size());
        String slip = App.printer.lastJobText();
        assertTrue(slip, slip.contains("500001") && slip.contains("WHITE BREAD 700G") && slip.contains("WHITE SUGAR 2KG") && slip.contains("74.97"));
        App.clickDialog(R.id.core_msg_ok);
        assertTrue(t.isFinishing());
        assertEquals("", docNo());
        assertTrue(lines(t).isEmpty());
    }

    @Test
    public void accountSaleIsSavedAtOnceWithItsNumberAndPrinted() throws Exception {
        TerminalActivity t = accountSale("ACC001");
        printer(t, false);
        add(t, "1003", "1");
        done(t, R.id.btnPay);
        App.until(() -> App.dialogText().contains("Saved : POSASL 200001"));
        assertFalse(App.started(t, PayTerminalActivity.class));
        App.clickDialog(R.id.core_msg_ok);
        assertTrue(t.isFinishing());
        DOCHeader h = GLOBAL_SESSION.connection.GetDocHeader("genTill", "TIL", "ADMIN", "", "POSASL", "200001");
        assertNotNull(h);
        assertEquals("ACC001", h.ACCOUNT);
        String slip = App.printer.lastJobText();
        assertTrue(slip, slip.contains("200001") && slip.contains("WHITE SUGAR 2KG"));
    }

    @Test
    public void cashSaleIsPaidThenSavedWithItsNumberAndPrinted() throws Exception {
        TerminalActivity t = cashSale("");
        printer(t, false);
        add(t, "1001", "2");
        add(t, "1003", "1");
        done(t, R.id.btnPay);
        payCash(t, "80");
        App.until(() -> App.dialogText().contains("Saved : POSCSH 100001"));
        String msg = App.dialogText();
        assertTrue(msg, msg.contains("Change: 5.03"));
        DOCHeader h = GLOBAL_SESSION.connection.GetDocHeader("genTill", "TIL", "ADMIN", "", "POSCSH", "100001");
        assertEquals(74.97f, h.TOTALINCL, 0.001f);
        String slip = App.printer.lastJobText();
        assertTrue(slip, slip.contains("100001") && slip.contains("WHITE BREAD 700G") && slip.contains("74.97"));
    }

    @Test
    public void slipsWaitForTheCutPromptWhenAskedTo() throws Exception {
        TerminalActivity t = cashSale("");
        printer(t, true);
        add(t, "1001", "1");
        int jobs = App.printer.jobs().size();
        done(t, R.id.btnPark);
        App.until(() -> App.dialogText().contains("Please Cut The Receipt!!"));
        assertEquals(jobs + 1, App.printer.jobs().size());
        assertFalse(App.dialogText().contains("Document Parked"));
        App.clickDialog(R.id.btnYes);
        App.until(() -> App.dialogText().contains("Document Parked"));
    }

    @Test
    public void voidEmptiesTheTrolleyAndBackKeepsTheDocument() throws Exception {
        TerminalActivity t = cashSale("");
        add(t, "1001", "1");
        App.click(t, R.id.btnBack);
        assertTrue(App.dialogText().contains("Select Closing Method:"));
        App.clickDialog(R.id.btnYes);
        assertTrue(t.isFinishing());
        assertEquals("", docNo());
        assertTrue(lines(t).isEmpty());

        TerminalActivity t2 = nextCashSale();
        add(t2, "1002", "1");
        String kept = docNo();
        App.click(t2, R.id.btnBack);
        App.clickDialog(R.id.btnNo);
        assertTrue(t2.isFinishing());
        assertEquals(kept, docNo());
        assertEquals(1, lines(t2).size());
        // the menu's next sale starts afresh; the kept document resumes when the till screen is built again
        TerminalActivity again = Robolectric.buildActivity(TerminalActivity.class, t2.getIntent()).setup().get();
        App.until(() -> !App.busy(again));
        assertEquals(kept, docNo());
        assertEquals("21.49", total(again));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void headerCarriesLineTotalsAndVatAndTheNumberSeriesMovesOnAfterASale() throws Exception {
        TerminalActivity t = accountSale("ACC001");
        add(t, "1001", "2");
        add(t, "1002", "1");
        assertEquals("48.99", total(t));
        done(t, R.id.btnPay);
        App.until(() -> App.dialogText().contains("Saved : POSASL 200001"));
        App.clickDialog(R.id.core_msg_ok);
        DOCHeader h = GLOBAL_SESSION.connection.GetDocHeader("genTill", "TIL", "ADMIN", "", "POSASL", "200001");
        float lines = 0;
        for (DOCDetails d : GLOBAL_SESSION.connection.GetDocumentDetails("genTill", "TIL", "ADMIN", "", "POSASL", "200001"))
            lines += d.LINETOTAL;
        // bread 15.99, and the combo's bread 14.00 and milk 19.00: VAT 2.09 + 1.83 + 2.48
        assertEquals(48.99f, h.TOTALINCL, 0.001f);
        assertEquals(lines, h.TOTALINCL, 0.005f);
        assertEquals(6.40f, h.TOTALVAT, 0.001f);
        assertEquals(42.59f, h.TOTALEXCL, 0.001f);
        assertEquals(48.99f, h.TOTALTAXABLE, 0.001f);

        App.result(t, main);
        TerminalActivity t2 = accountSaleFromMenu("ACC001");
        add(t2, "1001", "1");
        done(t2, R.id.btnPay);
        App.until(() -> App.dialogText().contains("Saved : POSASL 200002"));
    }

    @Test
    public void parkedSaleIsReadBackByImportAndClosedWhenSold() throws Exception {
        TerminalActivity t = cashSale("");
        add(t, "1001", "2");
        add(t, "1003", "1");
        done(t, R.id.btnPark);
        App.until(() -> App.dialogText().contains("Document Parked : 500001"));
        App.clickDialog(R.id.core_msg_ok);

        TerminalActivity t2 = nextCashSale();
        importDoc(t2, R.id.btnPackSale, "500001");
        assertEquals("74.97", total(t2));
        done(t2, R.id.btnPay);
        payCash(t2, "74.97");
        App.until(() -> App.dialogText().contains("Saved : POSCSH 100001"));
        assertTrue(GLOBAL_SESSION.connection.SearchParkSales("genTill", "TIL", "ADMIN", "", new String[]{"POSCSH"}, "500001", new String[0], 1, 12, false).isEmpty());
        assertEquals(2, GLOBAL_SESSION.connection.GetDocumentDetails("genTill", "TIL", "ADMIN", "", "POSCSH", "100001").size());
    }

    // ---------------------------------------------------------------------------------- helpers

    /** Signs in as ADMIN and starts a cash sale, with the loyalty card typed or ("") the no-card button. */
    private TerminalActivity cashSale(String card) throws Exception {
        main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnNewCashSale);
        if (card.isEmpty()) {
            App.clickDialog(R.id.buttonClear);
        } else {
            App.typeDialog(R.id.txtUser, card);
            App.clickDialog(R.id.button);
        }
        return terminal();
    }

    /** Back on the main menu after the till closed, another cash sale (no loyalty card). */
    private TerminalActivity nextCashSale() {
        App.result(till, main);
        App.click(main, R.id.btnNewCashSale);
        App.clickDialog(R.id.buttonClear);
        return terminal();
    }

    private TerminalActivity accountSale(String account) throws Exception {
        main = App.menu("ADMIN", "1234");
        return accountSaleFromMenu(account);
    }

    private TerminalActivity accountSaleFromMenu(String account) {
        App.click(main, R.id.btnNewAccSale);
        App.until(() -> App.started(main, SelectDebtorActivity.class));
        SelectDebtorActivity deb = App.next(main, SelectDebtorActivity.class);
        pick(deb, account);
        App.result(deb, main);
        App.clickDialog(R.id.btnProceed);
        return terminal();
    }

    private TerminalActivity terminal() {
        App.until(() -> App.started(main, TerminalActivity.class));
        till = App.next(main, TerminalActivity.class);
        App.until(() -> !App.busy(till));
        return till;
    }

    /** Types a code in the stock field, presses Enter and confirms the quantity dialog. */
    private static void add(TerminalActivity t, String code, String qty) {
        String before = total(t);
        TextView edt = t.findViewById(R.id.edtStockcode);
        edt.setText(code);
        edt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        App.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtQty) != null);
        App.typeDialog(R.id.txtQty, qty);
        App.clickDialog(R.id.button);
        App.until(() -> !App.busy(t) && !total(t).equals(before));
    }

    private static String total(TerminalActivity t) {
        return ((TextView) t.findViewById(R.id.txtTotal)).getText().toString();
    }

    /** The Menu button beside the total (trolley rows carry an edit button with the same id). */
    private static void openMenu(TerminalActivity t) {
        ((View) t.findViewById(R.id.txtTotal).getParent()).findViewById(R.id.btnEdit).performClick();
        App.until(() -> !App.busy(t));
    }

    /** Opens the document menu and clicks one of its buttons. */
    private static void menu(TerminalActivity t, int button) {
        openMenu(t);
        App.clickDialog(button);
    }

    /** Menu, Settings: a network receipt printer on the stand-in, with or without the cut prompt. */
    private static void printer(TerminalActivity t, boolean cut) {
        menu(t, R.id.btnSettings);
        SettingsActivity set = App.next(t, SettingsActivity.class);
        ((Spinner) set.findViewById(R.id.core_spPrinterType)).setSelection(0);
        App.type(set, R.id.core_edtPrinterIP, "127.0.0.1");
        App.type(set, R.id.core_edtPrinterPort, String.valueOf(App.printer.port()));
        ((CheckBox) set.findViewById(R.id.core_chkCut)).setChecked(cut);
        App.click(set, R.id.core_btnSave);
        App.result(set, t);
    }

    /** Menu, Import, a source button; picks the document in the list and waits for its lines. */
    private static void importDoc(TerminalActivity t, int source, String docNo) {
        menu(t, R.id.btnImport);
        App.clickDialog(source);
        SelectDocumentActivity sel = App.next(t, SelectDocumentActivity.class);
        pick(sel, docNo);
        App.result(sel, t);
        App.until(() -> !App.busy(t));
    }

    private static void pick(Activity list, String text) {
        App.until(() -> !App.busy(list));
        App.clickRow(list, text);
    }

    /** Done, then Park or Pay in the end-of-sale dialog. */
    private static void done(TerminalActivity t, int button) {
        App.click(t, R.id.btnDone);
        App.until(() -> !App.busy(t));
        App.clickDialog(button);
    }

    /** Pay: types the cash on the payment screen, finishes it and hands the tendered document back. */
    private static void payCash(TerminalActivity t, String amount) {
        App.until(() -> App.started(t, PayTerminalActivity.class));
        PayTerminalActivity pay = App.next(t, PayTerminalActivity.class);
        App.until(() -> !App.busy(pay));
        EditText cash = pay.findViewById(R.id.tender1Cost);
        cash.setText(amount);
        cash.onEditorAction(EditorInfo.IME_ACTION_DONE);
        App.until(() -> !App.busy(pay));
        App.click(pay, R.id.btnDone);
        App.until(pay::isFinishing);
        App.result(pay, t);
    }

    private String docNo() {
        return main.getSharedPreferences("genTill", 0).getString("CURRENT_DOCNO", "");
    }

    private static List<TrolleyItem> lines(Activity a) {
        return new SQLliteDB(a).getTrolleyItems("ASC", true);
    }
}
