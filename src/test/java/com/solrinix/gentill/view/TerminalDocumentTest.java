/*
 * Drives the till's document menu end to end through Robolectric and then checks the saving rules
 * those flows rely on. Each case signs in as ADMIN, opens a cash or account sale from the main
 * menu and gets the TerminalActivity back from a helper that also remembers it in `till`. The sale
 * is then pushed through the menu, import, park or pay, and results are read back from the dialog
 * text, the printer's job list, the `CURRENT_DOCNO` preference and the server connection. Screens
 * that a step starts must be handed back with `App.result` before the till can go on, so the
 * helpers keep that order.
 */
package com.solrinix.gentill.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs 43-53 (44, 46 and 47 in PickersTest): the till's document menu and its screens, imports, park, pay, slips and leaving; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class TerminalDocumentTest {
    /**
     * The main menu from the latest sign-in; `nextCashSale` and `accountSaleFromMenu` start their
     * next sale from it rather than signing in again.
     */
    private MainActivity main;
    /**
     * The till screen the last sale opened, set only by `terminal()`, so `nextCashSale` can return
     * its result to the menu before opening another sale.
     */
    private TerminalActivity till;

    @Test
    public void menuRecomputesLoyaltyPointsAndShowsTheSummary() throws Exception {
        TerminalActivity t = cashSale("9000000001");
        // Two breads give the line its points; the assertion below expects 10 on that first line
        // once the menu recomputes them.
        App.add(t, "1001", "2");
        App.tillMenu(t);
        String menu = App.dialogText();
        // The summary must name the current document number, read from the same preference the
        // till writes, so the menu and the stored state agree.
        assertTrue(menu, menu.contains("Document No: " + docNo()));
        assertTrue(menu, menu.contains("Loyalty Member: VIP0001 [JANE DOE]"));
        assertTrue(menu, menu.contains("CASH SALE " + docNo()));
        assertEquals(10, App.lines(t).get(0).getLoyaltyPnts());
    }

    @Test
    public void promotionsOpenFromTheMenu() throws Exception {
        TerminalActivity t = cashSale("");
        App.tillMenu(t, R.id.btnPromotions);
        PromotionsActivity promo = App.next(t, PromotionsActivity.class);
        // The promotions screen loads in the background, so its header is read only once it is no
        // longer busy.
        App.until(() -> !App.busy(promo));
        assertEquals("Promotions", App.text(promo, R.id.txtHeader));
    }

    @Test
    public void settingsFromTheTillSetTheReceiptPrinter() throws Exception {
        TerminalActivity t = cashSale("");
        // Passing false turns the cut prompt off, so saving shows "Settings Saved" straight away.
        printer(t, false);
        assertTrue(App.dialogText().contains("Settings Saved"));
        SparseArray<String> stored = GLOBAL_SESSION.myDB.getSettings();
        // The four stored settings, joined with spaces, must match what the printer helper typed
        // on the settings screen.
        assertEquals("NET 127.0.0.1 " + App.printer.port() + " N", stored.get(20) + " " + stored.get(21) + " " + stored.get(22) + " " + stored.get(28));
    }

    @Test
    public void importCopiesInvoiceAndRecurringLinesAndRefusesAnOrder() throws Exception {
        TerminalActivity t = cashSale("");
        importDoc(t, R.id.btnInvoice, "100000");
        // Totals add up across imports, so the recurring invoice's lines are added to the 53.47
        // already there (268.37 - 53.47 = 214.90).
        assertEquals("53.47", App.total(t));
        importDoc(t, R.id.btRecurringInvoice, "RI0001");
        assertEquals("268.37", App.total(t));
        importDoc(t, R.id.btnOrder, "SO0001");
        // An order source is refused, and dismissing the message closes the till.
        assertTrue(App.dialogText(), App.dialogText().contains("Document Not Supported!!"));
        App.clickDialog(R.id.core_msg_ok);
        assertTrue(t.isFinishing());
    }

    @Test
    public void parkSendsTheSaleToTheServerAndPrintsTheParkSlip() throws Exception {
        TerminalActivity t = cashSale("");
        printer(t, false);
        App.add(t, "1001", "2");
        App.add(t, "1003", "1");
        // Jobs are counted first so the assertion proves that parking adds exactly one slip.
        int jobs = App.printer.jobs().size();
        App.done(t, R.id.btnPark);
        App.until(() -> App.dialogText().contains("Document Parked : 500001"));
        List<DOCHeader> parked = GLOBAL_SESSION.connection.SearchParkSales("genTill", "TIL", "ADMIN", "", new String[]{"POSCSH"}, "500001", new String[0], 1, 12, false);
        // 2 breads at 15.99 plus one sugar at 42.99: 31.98 + 42.99 = 74.97.
        assertEquals(74.97f, parked.get(0).TOTALINCL, 0.001f);
        assertEquals(jobs + 1, App.printer.jobs().size());
        String slip = App.printer.lastJobText();
        assertTrue(slip, slip.contains("500001") && slip.contains("WHITE BREAD 700G") && slip.contains("WHITE SUGAR 2KG") && slip.contains("74.97"));
        App.clickDialog(R.id.core_msg_ok);
        assertTrue(t.isFinishing());
        // After parking, the current document number is cleared and the trolley is emptied, so the
        // next sale starts fresh.
        assertEquals("", docNo());
        assertTrue(App.lines(t).isEmpty());
    }

    @Test
    public void accountSaleIsSavedAtOnceWithItsNumberAndPrinted() throws Exception {
        TerminalActivity t = accountSale("ACC001");
        printer(t, false);
        App.add(t, "1003", "1");
        App.done(t, R.id.btnPay);
        App.until(() -> App.dialogText().contains("Saved : POSASL 200001"));
        // An account sale skips the payment screen and is saved as soon as Pay is pressed.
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
        App.add(t, "1001", "2");
        App.add(t, "1003", "1");
        App.done(t, R.id.btnPay);
        // Tendering 80 against 74.97 leaves 5.03, which the saved message must show as change.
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
        // With the cut prompt on, the slip prints first and the parked message waits until the
        // cashier answers the prompt.
        printer(t, true);
        App.add(t, "1001", "1");
        int jobs = App.printer.jobs().size();
        App.done(t, R.id.btnPark);
        App.until(() -> App.dialogText().contains("Please Cut The Receipt!!"));
        assertEquals(jobs + 1, App.printer.jobs().size());
        assertFalse(App.dialogText().contains("Document Parked"));
        // Yes on the cut prompt lets the flow go on to the parked message.
        App.clickDialog(R.id.btnYes);
        App.until(() -> App.dialogText().contains("Document Parked"));
    }

    @Test
    public void voidEmptiesTheTrolleyAndBackKeepsTheDocument() throws Exception {
        TerminalActivity t = cashSale("");
        App.add(t, "1001", "1");
        // Back asks how to close: Yes voids the sale, and No (the second half) keeps it.
        App.click(t, R.id.btnBack);
        assertTrue(App.dialogText().contains("Select Closing Method:"));
        App.clickDialog(R.id.btnYes);
        assertTrue(t.isFinishing());
        assertEquals("", docNo());
        assertTrue(App.lines(t).isEmpty());

        TerminalActivity t2 = nextCashSale();
        App.add(t2, "1002", "1");
        // The number is taken while the second sale is open so it can be compared after closing
        // with No.
        String kept = docNo();
        App.click(t2, R.id.btnBack);
        App.clickDialog(R.id.btnNo);
        assertTrue(t2.isFinishing());
        assertEquals(kept, docNo());
        assertEquals(1, App.lines(t2).size());
        // the menu's next sale starts afresh; the kept document resumes when the till screen is built again
        TerminalActivity again = Robolectric.buildActivity(TerminalActivity.class, t2.getIntent()).setup().get();
        // The rebuilt screen reloads the kept document in the background, so its total is read
        // only after it goes idle.
        App.until(() -> !App.busy(again));
        assertEquals(kept, docNo());
        assertEquals("21.49", App.total(again));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void headerCarriesLineTotalsAndVatAndTheNumberSeriesMovesOnAfterASale() throws Exception {
        TerminalActivity t = accountSale("ACC001");
        App.add(t, "1001", "2");
        App.add(t, "1002", "1");
        // Two breads with one milk make a combo: 15.99 for the spare bread plus 14.00 + 19.00 for
        // the combo gives 48.99.
        assertEquals("48.99", App.total(t));
        App.done(t, R.id.btnPay);
        App.until(() -> App.dialogText().contains("Saved : POSASL 200001"));
        App.clickDialog(R.id.core_msg_ok);
        DOCHeader h = GLOBAL_SESSION.connection.GetDocHeader("genTill", "TIL", "ADMIN", "", "POSASL", "200001");
        float lines = 0;
        for (DOCDetails d : GLOBAL_SESSION.connection.GetDocumentDetails("genTill", "TIL", "ADMIN", "", "POSASL", "200001"))
            lines += d.LINETOTAL;
        // bread 15.99, and the combo's bread 14.00 and milk 19.00: VAT 2.09 + 1.83 + 2.48
        assertEquals(48.99f, h.TOTALINCL, 0.001f);
        // The header's total must match the sum of the stored line totals, within half a cent for
        // float rounding.
        assertEquals(lines, h.TOTALINCL, 0.005f);
        assertEquals(6.40f, h.TOTALVAT, 0.001f);
        // Exclusive total is the inclusive total less VAT: 48.99 - 6.40 = 42.59.
        assertEquals(42.59f, h.TOTALEXCL, 0.001f);
        assertEquals(48.99f, h.TOTALTAXABLE, 0.001f);

        // The first till must hand its result back to the menu before a second account sale can
        // open from it.
        App.result(t, main);
        TerminalActivity t2 = accountSaleFromMenu("ACC001");
        App.add(t2, "1001", "1");
        App.done(t2, R.id.btnPay);
        // The account sale series moves from 200001 to 200002, so each saved sale takes the next
        // number.
        App.until(() -> App.dialogText().contains("Saved : POSASL 200002"));
    }

    @Test
    public void parkedSaleIsReadBackByImportAndClosedWhenSold() throws Exception {
        TerminalActivity t = cashSale("");
        App.add(t, "1001", "2");
        App.add(t, "1003", "1");
        App.done(t, R.id.btnPark);
        App.until(() -> App.dialogText().contains("Document Parked : 500001"));
        App.clickDialog(R.id.core_msg_ok);

        TerminalActivity t2 = nextCashSale();
        // The parked document is found by its park number through the park-sale import button and
        // brings back the same 74.97.
        importDoc(t2, R.id.btnPackSale, "500001");
        assertEquals("74.97", App.total(t2));
        App.done(t2, R.id.btnPay);
        // Tendering exactly 74.97 pays the sale with no change.
        payCash(t2, "74.97");
        App.until(() -> App.dialogText().contains("Saved : POSCSH 100001"));
        // Once it is sold, the park record no longer turns up in the park search, and the sale
        // keeps both lines (bread and sugar).
        assertTrue(GLOBAL_SESSION.connection.SearchParkSales("genTill", "TIL", "ADMIN", "", new String[]{"POSCSH"}, "500001", new String[0], 1, 12, false).isEmpty());
        assertEquals(2, GLOBAL_SESSION.connection.GetDocumentDetails("genTill", "TIL", "ADMIN", "", "POSCSH", "100001").size());
    }

    // ---------------------------------------------------------------------------------- helpers

    /** Signs in as ADMIN and starts a cash sale, with the loyalty card typed or ("") the no-card button. */
    private TerminalActivity cashSale(String card) throws Exception {
        // Each cash sale signs in again and replaces `main`, so helpers that rely on the menu use
        // this fresh one.
        main = App.menu("ADMIN", "1234");
        App.cashSale(main, card);
        return terminal();
    }

    /** Back on the main menu after the till closed, another cash sale (no loyalty card). */
    private TerminalActivity nextCashSale() {
        // The previous till's result goes back to the menu first; without it the menu cannot start
        // the next sale.
        App.result(till, main);
        App.cashSale(main, "");
        return terminal();
    }

    /**
     * Signs in and opens a new account sale for `account` through the shared menu path.
     */
    private TerminalActivity accountSale(String account) throws Exception {
        main = App.menu("ADMIN", "1234");
        return accountSaleFromMenu(account);
    }

    /**
     * Uses the current `main` without signing in, so a second sale can follow the first in the
     * same session; there is no return invoice, so null is passed.
     */
    private TerminalActivity accountSaleFromMenu(String account) {
        App.accountSale(main, R.id.btnNewAccSale, account, null);
        return terminal();
    }

    /**
     * Assigns and returns in one step, so every helper that opens a till leaves it in the field
     * for `nextCashSale`.
     */
    private TerminalActivity terminal() {
        return till = App.till(main);
    }

    /** Menu, Settings: a network receipt printer on the stand-in, with or without the cut prompt. */
    private static void printer(TerminalActivity t, boolean cut) {
        // Settings opens from the till's own menu, and the till must get the settings screen's
        // result back once it is saved.
        App.tillMenu(t, R.id.btnSettings);
        SettingsActivity set = App.next(t, SettingsActivity.class);
        ((Spinner) set.findViewById(R.id.core_spPrinterType)).setSelection(0);
        App.type(set, R.id.core_edtPrinterIP, "127.0.0.1");
        // The port comes from the printer object the tests inspect, so slips sent to it can be
        // read back with `jobs()` and `lastJobText()`.
        App.type(set, R.id.core_edtPrinterPort, String.valueOf(App.printer.port()));
        ((CheckBox) set.findViewById(R.id.core_chkCut)).setChecked(cut);
        App.click(set, R.id.core_btnSave);
        // Hands the settings screen's result back to the till so the till resumes before the next
        // step.
        App.result(set, t);
    }

    /** Menu, Import, a source button; picks the document in the list and waits for its lines. */
    private static void importDoc(TerminalActivity t, int source, String docNo) {
        // Opens the document picker for the chosen source, picks the row whose text holds `docNo`,
        // returns the result and waits until the till has loaded the lines.
        SelectDocumentActivity sel = App.imports(t, source);
        App.clickRow(sel, docNo);
        App.result(sel, t);
        App.until(() -> !App.busy(t));
    }

    /** Pay: types the cash on the payment screen, finishes it and hands the tendered document back. */
    private static void payCash(TerminalActivity t, String amount) {
        // The payment screen starts only after Pay has been handled, so the helper waits for the
        // start before fetching it.
        App.until(() -> App.started(t, PayTerminalActivity.class));
        PayTerminalActivity pay = App.next(t, PayTerminalActivity.class);
        App.until(() -> !App.busy(pay));
        EditText cash = pay.findViewById(R.id.tender1Cost);
        cash.setText(amount);
        // The done action on the first tender's field is what applies the typed cash; the helper
        // then waits for the screen to settle before pressing Done.
        cash.onEditorAction(EditorInfo.IME_ACTION_DONE);
        App.until(() -> !App.busy(pay));
        App.click(pay, R.id.btnDone);
        // Done closes the payment screen on its own, and only then is its result handed to the
        // till so the sale can be saved.
        App.until(pay::isFinishing);
        App.result(pay, t);
    }

    /**
     * Reads the till's current document number from the shared preference; it is empty once a sale
     * is voided or parked.
     */
    private static String docNo() {
        return App.pref("CURRENT_DOCNO");
    }
}
