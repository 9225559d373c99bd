/*
 * Exercises the payment screen reached from a one-item sale of product 1001 at 15.99. A test may
 * set qty and backOffice before calling pay, which signs in as ADMIN with those statements, skips
 * the card app's start-up call, optionally sets terminal id T0001, then rings up the sale and
 * opens PayTerminalActivity. Amounts go in through enter, which imitates the keyboard's Done key.
 * Results are read from the screen, from the dialogs shown, from the payment rows kept in the
 * local database (stored) and from the DOCHEADER returned on finish. saved hands that result back
 * to the till and then to the main menu, so back-office checks made after it see the saved sale.
 */
package com.solrinix.gentill.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.R;
import com.talvonor.emv.sdk.indent.ConfigLaunchActivity;
import com.talvonor.emv.sdk.indent.TransactionLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import standin.PaymentAppStandIn;

/** Jobs 54-67: the payment screen, reached from a cash sale (or return) of a loaf of bread at 15.99 (qty 1). */
@RunWith(RobolectricTestRunner.class)
public class PayTerminalTest {
    private MainActivity main;
    private TerminalActivity terminal;
    private PayTerminalActivity pay;
    /**
     * The quantity sale rings up. It must be set before pay; the default 1 gives a due of 15.99.
     */
    private String qty = "1";
    /**
     * SQL run on the back office at sign-in; it stays empty unless a test sets it before calling
     * pay.
     */
    private String[] backOffice = {};
    /** An extra tender SNAPSCAN (row 6) allowed for the ADMIN group, limit 100 over the due. */
    private static final String[] SNAPSCAN = {"INSERT INTO SYSTENDER (TENDERTYPE, TENDERDESC, DisplaySeq, TenderForm) VALUES ('SS', 'SNAPSCAN', 6, 'SS')",
            "UPDATE SYSUSERGROUP SET AllowTenderType1 = 'Y', TenderType1 = 'SS', LimitTenderType1 = 100 WHERE GroupCode = 'ADMIN'"};

    /**
     * Signs in (the card app is not answered at start-up); with wizzit, sets the card terminal id T0001 in the
     * admin menu and the card app accepts the configuration. Then rings up 1001 and presses Pay.
     */
    private PayTerminalActivity pay(boolean wizzit, boolean cashReturn, String vipCard) throws Exception {
        // Signs in with the test's back-office statements applied.
        main = App.signIn("ADMIN", "1234", "1", backOffice);
        App.until(() -> App.started(main, ConfigLaunchActivity.class));
        // Takes the card app's launch request without answering it, so start-up carries on.
        shadowOf(App.next(main, ConfigLaunchActivity.class)).getNextStartedActivityForResult();
        if (wizzit) {
            App.click(main, R.id.btnAdmin);
            // Waits until the admin dialog shows the card settings button.
            App.until(() -> App.showing(R.id.btnCardSettings));
            App.clickDialog(R.id.btnCardSettings);
            Dialog card = ShadowDialog.getLatestDialog();
            ((TextView) card.findViewById(R.id.edtCardTerminalID)).setText("T0001");
            card.findViewById(R.id.button).performClick();
            App.until(() -> App.started(main, ConfigLaunchActivity.class));
            // The card app must report that it answered the configuration request.
            assertTrue(PaymentAppStandIn.answerNext(App.next(main, ConfigLaunchActivity.class)));
        }
        return sale(cashReturn, vipCard);
    }

    /** From the main menu: a cash sale (or return) of 1001, then Pay. */
    private PayTerminalActivity sale(boolean cashReturn, String vipCard) {
        // A return starts from its own button; a sale passes the loyalty card number, or an empty
        // string when there is none.
        if (cashReturn) App.click(main, R.id.btnNewCashReturn);
        else App.cashSale(main, vipCard == null ? "" : vipCard);
        terminal = App.till(main);
        App.add(terminal, "1001", qty);
        App.done(terminal, R.id.btnPay);
        // Pay starts the payment screen asynchronously, so the test waits before building it.
        App.until(() -> App.started(terminal, PayTerminalActivity.class));
        pay = App.next(terminal, PayTerminalActivity.class);
        // settle waits until App.busy is false, meaning the screen has finished loading.
        settle(pay);
        return pay;
    }

    private static void settle(Activity a) {
        App.until(() -> !App.busy(a));
    }

    /** Types an amount into a tender field and presses Done on the keyboard. */
    private void enter(int field, String amount) {
        EditText e = pay.findViewById(field);
        e.setText(amount);
        // Done runs the field's editor action, and settle then waits for the work it starts.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(pay);
    }

    private String text(int id) {
        return App.text(pay, id);
    }

    private static String dialogs() {
        // Idles first so that dialogs queued on the main looper are shown before they are read.
        App.idle();
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) sb.append(App.tree(d.getWindow().getDecorView(), ""));
        return sb.toString();
    }

    private DOCHeader finished() {
        // A finished sale returns RESULT_OK with Status "0" and CODE "SALE", plus a DOCHEADER
        // holding the tender totals that callers check.
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        Intent r = shadowOf(pay).getResultIntent();
        assertEquals("0", r.getStringExtra("Status"));
        assertEquals("SALE", r.getStringExtra("CODE"));
        return (DOCHeader) r.getSerializableExtra("DOCHEADER");
    }

    /** Hands the finished payment back to the till, which saves the sale; back on the main menu. */
    private void saved() {
        App.result(pay, terminal);
        // Waits for the till's save message for the new document, then closes it.
        App.until(() -> App.dialogText().contains("Saved : POSCSH 100001"));
        App.clickDialog(R.id.core_msg_ok);
        // The till's result goes back to the main menu.
        App.result(terminal, main);
    }

    private List<TempPayments> stored() {
        // Payment rows are keyed by the document the screen was started with: its company, branch,
        // type and number.
        DOCHeader d = (DOCHeader) pay.getIntent().getSerializableExtra("DOCUMENT");
        return GLOBAL_SESSION.myDB.getTempPayment(d.CO, d.BRANCH, d.TXTP, d.DOCNO);
    }

    @Test
    public void job54_showsTheAmountDueAndTheAllowedTenders() throws Exception {
        qty = "2";
        backOffice = SNAPSCAN;
        pay(false, false, null);
        // A qty of 2 gives 2 x 15.99 = 31.98 due; nothing is paid yet, so the balance equals the
        // due.
        assertEquals("31.98", text(R.id.dueCost));
        assertEquals("31.98", text(R.id.balanceCost));
        String rows = App.tree(pay.findViewById(R.id.pageMain), "");
        for (String t : new String[]{"CASH", "CREDIT CARD", "CHEQUE", "TRANSFER", "VOUCHER", "SNAPSCAN"})
            assertTrue(t, rows.contains('"' + t + '"'));
        assertEquals(View.GONE, pay.findViewById(R.id.rowTender7).getVisibility()); // no payment app
        // Done stays disabled while a balance is left.
        assertFalse(pay.findViewById(R.id.btnDone).isEnabled());
        // The customer display shows Total with the due on a later line.
        App.until(() -> App.printer.displayText().matches("(?s)Total.*\\n\\s*31\\.98"));
    }

    @Test
    public void job54_cashReturnOffersOnlyCashPrefilledAndCappedAtTheRefund() throws Exception {
        pay(false, true, null);
        assertEquals("CASH", text(R.id.tender1Desc));
        // On a return, cash is filled in with the refund, so the balance is zero at once.
        assertEquals("15.99", text(R.id.tender1Cost));
        assertEquals("0.00", text(R.id.balanceCost));
        assertEquals(View.GONE, pay.findViewById(R.id.rowTender2).getVisibility());
        // 20 is typed, yet CASH comes back as 15.99 with 0 change: the refund is capped.
        enter(R.id.tender1Cost, "20");
        pay.findViewById(R.id.btnDone).performClick();
        assertTrue(pay.isFinishing());
        DOCHeader doc = (DOCHeader) shadowOf(pay).getResultIntent().getSerializableExtra("DOCHEADER");
        assertEquals(15.99f, doc.CASH, 0.001);
        assertEquals(0f, doc.TENDERCHANGE, 0.001);
    }

    @Test
    public void job55_cashOverTheDueGivesChangeShownOnTheCustomerDisplay() throws Exception {
        pay(false, false, null);
        enter(R.id.tender1Cost, "20");
        assertEquals("0.00", text(R.id.balanceCost));
        assertTrue(pay.findViewById(R.id.btnDone).isEnabled());
        pay.findViewById(R.id.btnDone).performClick();
        DOCHeader doc = finished();
        // 20 - 15.99 = 4.01 change; CASH books the due and TENDERED the amount handed over.
        assertEquals(4.01f, doc.TENDERCHANGE, 0.001);
        assertEquals(15.99f, doc.CASH, 0.001);
        assertEquals(20f, doc.TENDERED, 0.001);
        App.until(() -> App.printer.displayText().matches("(?s)Change.*\\n\\s*4\\.01"));
    }

    @Test
    public void job55_withACentStepTheRoundedDuePaysExactlyAndOnlyTheRoundingUpIsBooked() throws Exception {
        // Company parameter 63 set to 5 is the step the test name refers to; 15.99 rounds to
        // 16.00, so 16 pays exactly and 0.01 is booked as rounding up.
        backOffice = new String[]{"UPDATE SYSCOPARAM SET PARAMVALUE = '5' WHERE CO = '01' AND PARAMID = 63"};
        pay(false, false, null);
        enter(R.id.tender1Cost, "16");
        pay.findViewById(R.id.btnDone).performClick();
        assertFalse(dialogs(), dialogs().contains("Balance!!"));
        DOCHeader doc = finished();
        assertEquals(0f, doc.TENDERCHANGE, 0.001);
        assertEquals(0.01f, doc.ROUNDINGUP, 0.001);
        assertEquals(0f, doc.ROUNDINGDOWN, 0.001);
        // 16.00 - 0.01 + 0 = 15.99, the sale's TOTALINCL.
        assertEquals(doc.TOTALINCL, doc.CASH - doc.ROUNDINGUP + doc.ROUNDINGDOWN, 0.001);
    }

    @Test
    public void tenderLimits_amountsBeyondTheGroupLimitPlusTheDueAreRefused() throws Exception {
        pay(false, false, null);
        // Fields and their expected errors pair up by index.
        int[] fields = {R.id.tender1Cost, R.id.tender3Cost, R.id.tender4Cost};
        String[] errors = {"Cash Limit EXCEEDED", "Cheques Limit EXCEEDED", "Transfers Limit EXCEEDED"};
        for (int i = 0; i < fields.length; i++) {
            // 1000016 lies above the group limit plus the 15.99 due; 1000014, entered further
            // down, lies below it and is accepted.
            enter(fields[i], "1000016");
            assertTrue(errors[i] + dialogs(), dialogs().contains(errors[i]));
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals("15.99", text(R.id.balanceCost));
            ((EditText) pay.findViewById(fields[i])).setText("0");
        }
        enter(R.id.tender1Cost, "1000014");
        // An accepted overpayment leaves a zero balance.
        assertEquals("0.00", text(R.id.balanceCost));
    }

    @Test
    public void job57_transferPaysTheSale() throws Exception {
        pay(false, false, null);
        enter(R.id.tender4Cost, "15.99");
        assertEquals("0.00", text(R.id.balanceCost));
        pay.findViewById(R.id.btnDone).performClick();
        assertFalse(dialogs(), dialogs().contains("Balance!!"));
        assertEquals(15.99f, finished().TRANSFERS, 0.001);
    }

    @Test
    public void job58_cardKeyedByHandTakesTheBalanceAndIsStored() throws Exception {
        pay(false, false, null);
        enter(R.id.tender1Cost, "5");
        // Tapping the card description fills in what is left: 15.99 - 5 = 10.99.
        pay.findViewById(R.id.tender2Desc).performClick();
        assertEquals("10.99", text(R.id.tender2Cost));
        enter(R.id.tender2Cost, "10.99");
        assertEquals("0.00", text(R.id.balanceCost));
        // Only one row is kept, the card's; the cash typed earlier adds none.
        List<TempPayments> rows = stored();
        assertEquals(1, rows.size());
        assertEquals("CR", rows.get(0).PAYCODE);
        assertEquals(10.99f, rows.get(0).AMOUNT, 0.001);
    }

    @Test
    public void job60_cardThroughThePaymentAppIsStoredWithItsReferences() throws Exception {
        // Branch parameter 163 holds the merchant id that the card row must carry.
        backOffice = new String[]{"UPDATE SYSBRPARAM SET PARAMVALUE = '000000012345' WHERE PARAMID = 163"};
        pay(true, false, null);
        pay.findViewById(R.id.tender6Desc).performClick();
        // the launch screen turns while the payment app is open: one payment is asked for
        ActivityController<TransactionLaunchActivity> app = Robolectric.buildActivity(TransactionLaunchActivity.class, shadowOf(pay).getNextStartedActivityForResult().intent).setup();
        // recreate imitates the turn; the check below confirms the payment app was asked for only
        // one payment.
        app.recreate();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard output is captured while the payment app answers, so the log can be searched
        // afterwards.
        System.setOut(new PrintStream(log, true));
        try {
            assertTrue(PaymentAppStandIn.answerNext(app.get()));
            assertNull(shadowOf(app.get()).getNextStartedActivityForResult());
            App.idle();
        } finally {
            // Output is restored in finally, even when an assert fails.
            System.setOut(out);
        }
        // The last four digits of the masked card number must not appear in anything printed.
        assertFalse("the card's data is kept out of the log", log.toString().contains("0119"));
        assertEquals("15.99", text(R.id.tender6Cost));
        TempPayments card = stored().get(0);
        assertEquals("CR", card.PAYCODE);
        assertEquals(15.99f, card.AMOUNT, 0.001);
        assertEquals("476173******0119", card.CARDNO);
        assertFalse(card.CCRRN.isEmpty());
        assertEquals("MAIN STORE", card.CCEMVAppLabel);
        assertEquals("000000012345", card.CCMerchantID);
        assertEquals("T0001", card.CCTerminalID);
        assertEquals(15.99f, finished().CREDITCARDS, 0.001);
    }

    @Test
    public void job61_extraTenderIsStoredUnderItsCodeWithinItsLimit() throws Exception {
        backOffice = SNAPSCAN;
        pay(false, false, null);
        // 120 exceeds the limit of 100 over the 15.99 due, so it is refused and the balance stays
        // at 15.99.
        enter(R.id.tender6Cost, "120");
        assertTrue(dialogs(), dialogs().contains("SNAPSCAN Limit EXCEEDED"));
        assertEquals("15.99", text(R.id.balanceCost));
        enter(R.id.tender6Cost, "15.99");
        assertEquals("0.00", text(R.id.balanceCost));
        // The row is kept under the tender's own code, SS.
        assertEquals("SS", stored().get(0).PAYCODE);
        pay.findViewById(R.id.btnDone).performClick();
        // The group's first extra tender slot totals into TENDERAMOUNT1.
        assertEquals(15.99f, finished().TENDERAMOUNT1, 0.001);
    }

    /** Job 61 on the third extra tender (row 8): the typed amount pays the sale. */
    @Test
    public void job61_thirdExtraTenderPaysTheSale() throws Exception {
        // Three extra tenders are added, and the group's third slot takes MP, which shows as row 8
        // and totals into TENDERAMOUNT3.
        backOffice = new String[]{"INSERT INTO SYSTENDER (TENDERTYPE, TENDERDESC, DisplaySeq, TenderForm) VALUES ('SS', 'SNAPSCAN', 6, 'SS'), ('ZP', 'ZAPPER', 7, 'ZP'), ('MP', 'MOBIPAY', 8, 'MP')",
                "UPDATE SYSUSERGROUP SET AllowTenderType3 = 'Y', TenderType3 = 'MP', LimitTenderType3 = 100 WHERE GroupCode = 'ADMIN'"};
        pay(false, false, null);
        enter(R.id.tender8Cost, "15.99");
        assertEquals("0.00", text(R.id.balanceCost));
        pay.findViewById(R.id.btnDone).performClick();
        assertEquals(15.99f, finished().TENDERAMOUNT3, 0.001);
    }

    private Dialog vouchers() {
        pay.findViewById(R.id.tender5Desc).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void voucher(Dialog d, String no) {
        ((EditText) d.findViewById(R.id.edtVoucher)).setText(no);
        // btn1 submits the typed voucher number.
        d.findViewById(R.id.btn1).performClick();
        settle(pay);
    }

    @Test
    public void job62_scannedVoucherPaysAndClosesTheSale() throws Exception {
        pay(false, false, null);
        Dialog d = vouchers();
        EditText no = d.findViewById(R.id.edtVoucher);
        no.requestFocus();
        no.setText("V1001");
        // Enter on the focused voucher field submits it the way a scanner would, with no button
        // press.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle(pay);
        assertFalse(d.isShowing());
        DOCHeader doc = finished();
        assertEquals(50f, doc.VOUCHERS, 0.001);
        // The voucher is worth 50, so 50 - 15.99 = 34.01 change.
        assertEquals(34.01f, doc.TENDERCHANGE, 0.001);
        assertEquals("V1001", stored().get(0).VOUCHERNO);
        saved();
        // Once the sale is saved, the voucher's status is P and it carries the paying document's
        // number.
        assertEquals("P 100001", App.backOfficeValue("SELECT STATUS || ' ' || PAIDDOCNO FROM POSVOUCHER WHERE VOUCHERNO = 'V1001'"));
        sale(false, null);
        // A second sale offering the same voucher is refused as already paid.
        voucher(vouchers(), "V1001");
        assertTrue(dialogs(), dialogs().contains("VOUCHER ENTERED IS PAID"));
    }

    @Test
    public void voucherRules_refusedUnlessUnusedUnexpiredMinimumMetAndPensionCardMatches() throws Exception {
        // V1004 has expired, and V1005 needs a minimum buy of 100, above the 15.99 sale.
        backOffice = new String[]{"INSERT INTO POSVOUCHER (CO, VOUCHERNO, VOUCHERTYPE, STATUS, AMOUNT, VOUCHEREXPDATE, DOCTXTP,"
                + " BASEVOUCHERNO, BASEVOUCHERAMNT) VALUES ('01', 'V1004', 'V', 'U', 20, '2020/06/30', '', '', 0),"
                + " ('01', 'V1005', 'V', 'U', 10, '2099/12/31', 'POSVVO', 'MINBUY', 100)"};
        pay(false, false, null);
        Dialog d = vouchers();
        String[][] refused = {{"V1003", "Reversed"}, {"V1004", "EXPIRED"}, {"V1005", "Minimum Buy Value Of R 100.00"},
                {"V9999", "NOT FOUND"}};
        for (String[] r : refused) {
            voucher(d, r[0]);
            assertTrue(r[0] + dialogs(), dialogs().contains(r[1]));
            ShadowDialog.getLatestDialog().dismiss();
        }
        voucher(d, "V1002");
        // V1002 asks for a pension card number; a mismatch is refused and stores nothing, and a
        // match pays 100.
        Dialog pension = ShadowDialog.getLatestDialog();
        ((EditText) pension.findViewById(R.id.txtInput)).setText("7001015009081");
        pension.findViewById(R.id.button).performClick();
        settle(pay);
        assertTrue(dialogs(), dialogs().contains("Pension Card Could not be Validated"));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(stored().isEmpty());
        voucher(d, "V1002");
        pension = ShadowDialog.getLatestDialog();
        ((EditText) pension.findViewById(R.id.txtInput)).setText("8001015009087");
        pension.findViewById(R.id.button).performClick();
        settle(pay);
        assertEquals(100f, finished().VOUCHERS, 0.001);
    }

    @Test
    public void job63_loyaltyPointsAreRedeemedUpToTheirValueOnceAndTakenOffTheMember() throws Exception {
        // VIP parameter 2 is set to 2 and the member gets 1200 points. The screen values them at
        // 24.00, and redeeming 15.00 takes 750 points, so one point is worth 0.02 here.
        backOffice = new String[]{"UPDATE VIPPARAM SET PARAMVALUE = '2' WHERE PARAMID = 2",
                "UPDATE VIPMEMBERS SET BALANCE_POINTS = 1200, GAIN_POINTS = 0 WHERE VIPNo = 'VIP0001'"};
        pay(false, false, "9000000001");
        pay.findViewById(R.id.btnRedeem).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText amount = d.findViewById(R.id.edtRedeem);
        assertEquals("24.00", ((TextView) d.findViewById(R.id.edtMyPoints)).getText().toString());
        // The redeem amount is pre-filled with the due.
        assertEquals("15.99", amount.getText().toString());
        amount.setText("25.00");
        d.findViewById(R.id.button).performClick();
        // An amount above the points' value is refused with an error that names 24.00.
        assertTrue(String.valueOf(amount.getError()).contains("24.00"));
        amount.setText("15.00");
        d.findViewById(R.id.button).performClick();
        settle(pay);
        // 15.99 - 15.00 leaves 0.99.
        assertEquals("0.99", text(R.id.balanceCost));
        TempPayments row = stored().get(0);
        assertEquals("VC", row.PAYCODE);
        // The redemption row uses code VC and line number 999.
        assertEquals(999, row.LINENO);
        assertEquals(15f, row.AMOUNT, 0.001);
        pay.findViewById(R.id.btnRedeem).performClick();
        // A second redemption on the same payment is refused.
        assertTrue(dialogs(), dialogs().contains("Already Redeemed"));
        ShadowDialog.getLatestDialog().dismiss();
        enter(R.id.tender1Cost, "0.99");
        pay.findViewById(R.id.btnDone).performClick();
        saved();
        float earned = Float.parseFloat(App.backOfficeValue("SELECT GAIN_POINTS FROM VIPMEMBERS WHERE VIPNo = 'VIP0001'"));
        // After saving, the balance is 1200 minus the 750 redeemed plus whatever the sale earned.
        assertEquals(1200 - 750 + earned, Float.parseFloat(App.backOfficeValue("SELECT BALANCE_POINTS FROM VIPMEMBERS WHERE VIPNo = 'VIP0001'")), 0.001);
    }

    @Test
    public void job64_clearRemovesEveryPayment() throws Exception {
        pay(false, false, null);
        enter(R.id.tender1Cost, "5");
        enter(R.id.tender2Cost, "10.99");
        assertFalse(stored().isEmpty());
        // Clear removes the kept rows and zeroes the fields, so the full 15.99 is due again.
        pay.findViewById(R.id.btnClear).performClick();
        App.idle();
        assertTrue(stored().isEmpty());
        assertEquals("0.00", text(R.id.tender1Cost));
        assertEquals("0.00", text(R.id.tender2Cost));
        assertEquals("15.99", text(R.id.balanceCost));
    }

    @Test
    public void job65_finishingHandsTheBalancedDocumentBackToTheTill() throws Exception {
        pay(false, false, null);
        enter(R.id.tender1Cost, "10");
        // 10 cash + 5.99 cheque = 15.99 exactly, the document's total.
        enter(R.id.tender3Cost, "5.99");
        pay.findViewById(R.id.btnDone).performClick();
        DOCHeader doc = finished();
        assertEquals(10f, doc.CASH, 0.001);
        assertEquals(5.99f, doc.CHEQUES, 0.001);
        assertEquals(15.99f, doc.TENDERED, 0.001);
        assertEquals(15.99f, doc.TOTALINCL, 0.001);
    }

    @Test
    public void job66_backCancelsAndLeavesTheTillAsItWas() throws Exception {
        pay(false, false, null);
        // Back cancels the payment; the till stays open with its total of 15.99.
        pay.findViewById(R.id.btnBack).performClick();
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        App.result(pay, terminal);
        assertFalse(terminal.isFinishing());
        assertEquals("15.99", ((TextView) terminal.findViewById(R.id.txtTotal)).getText().toString());
    }

    @Test
    public void job67_declinedCardShowsItsError() throws Exception {
        pay(true, false, null);
        // Cash already covers the due before the card is tried; the payment app's answer is shown
        // as CODE 13, and the card field stays at 0.00.
        enter(R.id.tender1Cost, "15.99");
        pay.findViewById(R.id.tender6Desc).performClick();
        TransactionLaunchActivity app = App.next(pay, TransactionLaunchActivity.class);
        assertTrue(PaymentAppStandIn.answerNext(app));
        settle(pay);
        assertTrue(dialogs(), dialogs().contains("CODE: 13"));
        assertEquals("0.00", text(R.id.tender6Cost));
    }
}
