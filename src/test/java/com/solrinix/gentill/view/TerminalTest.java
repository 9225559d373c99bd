/*
 * Runs the till screen's everyday work under Robolectric and then pins its pricing, VAT and
 * quantity rules to exact totals. Each case signs in through `App.signIn`, where it may also run
 * back-office SQL to shape the data, and then opens a cash or account sale from `main`. Items are
 * entered through the stock code field, scanned or added with a quantity, and the results are read
 * from the total field, the stored trolley lines, the trolley's list rows and the dialog text. The
 * helpers at the end wait for background work to settle before every read, because the till loads
 * and reprices lines asynchronously.
 */
package com.solrinix.gentill.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.PROMO_CONTRACT_SUPPLIER;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.R;
import com.solrinix.gentill.control.SQLliteDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

/** Jobs 27-42 of the till screen (job 35, the scale, stays as the code leaves it), then the pricing and quantity rules. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    /**
     * Set only by `signIn`; `cashSale()` signs in as ADMIN itself when no case has done so, and
     * `account` and `till()` need it already set.
     */
    private MainActivity main;

    // ------------------------------------------------------------------------------------------ jobs

    @Test
    public void accountSaleOpensAGreenNumberedDocumentThatBackKeepsForTheNextSale() throws Exception {
        signIn("ADMIN", "1234");
        TerminalActivity t = account(R.id.btnNewAccSale, "ACC001", null);
        assertEquals("ACCOUNT SALE", App.text(t, R.id.txtHeader));
        // An account sale paints the top bar green, and a return (later case) paints it red.
        assertEquals(t.getColor(R.color.colorGreen), ((ColorDrawable) t.findViewById(R.id.pageTop).getBackground()).getColor());
        String docNo = App.pref("CURRENT_DOCNO");
        assertFalse(docNo.isEmpty());
        // The document is written to the local database as soon as the sale opens, before any line
        // is added.
        assertNotNull(GLOBAL_SESSION.myDB.getDOCHeader_DOCNO("01", "01", docNo, "POSASL"));
        App.click(t, R.id.btnBack);
        // No on the closing prompt keeps the document, so reopening the same account must give
        // back the same number.
        App.clickDialog(R.id.btnNo);
        assertTrue(t.isFinishing());
        App.result(t, main);
        TerminalActivity again = account(R.id.btnNewAccSale, "ACC001", null);
        assertEquals(docNo, App.pref("CURRENT_DOCNO"));
    }

    @Test
    public void overLimitAccountAndHeldDefaultAccountCloseTheTillWithAMessage() throws Exception {
        // The first statement makes ACC001 over its limit; the other two put the user's default
        // account on hold, so a cash sale, which uses that default, also fails.
        signIn("ADMIN", "1234", "UPDATE DEBBALANCE SET DOver = 4000 WHERE Account = 'ACC001'",
                "UPDATE DEBMASTER SET SaleType = 'B' WHERE Account = 'ACC002'",
                "UPDATE SYSUSER SET DEFACCOUNT = 'ACC002' WHERE USERCODE = 'ADMIN'");
        TerminalActivity t = account(R.id.btnNewAccSale, "ACC001", null);
        App.until(() -> App.dialogText().contains("CREDIT LIMIT EXCEEDED"));
        App.clickDialog(R.id.core_msg_ok);
        assertTrue(t.isFinishing());
        App.result(t, main);
        TerminalActivity cash = cashSale();
        // The cash sale's till is already closing when it returns, and the hold message only shows
        // once its result reaches the menu.
        assertTrue(cash.isFinishing());
        App.result(cash, main);
        assertTrue(App.dialogText(), App.dialogText().contains("Debtor Account ACC002's Status is Hold."));
    }

    @Test
    public void openingAnAccountSaleLoadsTheDebtorsPromotions() throws Exception {
        signIn("ADMIN", "1234");
        // The promotion contracts are empty before the sale, so the single contract found
        // afterwards must come from opening ACC001.
        assertTrue(GLOBAL_SESSION.myDB.getPROMO_CONTRACT_SUPPLIERS_SEARCH("").isEmpty());
        TerminalActivity t = account(R.id.btnNewAccSale, "ACC001", null);
        App.until(() -> !App.busy(t));
        List<PROMO_CONTRACT_SUPPLIER> contracts = GLOBAL_SESSION.myDB.getPROMO_CONTRACT_SUPPLIERS_SEARCH("");
        assertEquals(1, contracts.size());
        assertEquals("CPR001 ACC001", contracts.get(0).CPRNO + " " + contracts.get(0).ACCOUNT);
        assertEquals(2, GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE("C001").size());
    }

    @Test
    public void preAuthorisedAccountSaleOpensOnlyWithTheOtpTheServerSent() throws Exception {
        // These settings switch on pre-authorisation for ACC001, so the till asks for an OTP
        // before the sale can open.
        signIn("ADMIN", "1234", "UPDATE SYSPARAM SET PARAMVALUE = 'Y' WHERE PARAMID = 102",
                "UPDATE SYSCOPARAM SET PARAMVALUE = 'Y' WHERE PARAMID = 21",
                "UPDATE SYSCOPARAM SET PARAMVALUE = 'B' WHERE PARAMID = 74",
                "UPDATE DEBMASTER SET PreAuthInd = 'Y' WHERE Account = 'ACC001'");
        TerminalActivity t = account(R.id.btnNewAccSale, "ACC001", null);
        App.until(() -> App.showing(R.id.btnGenerateOTP));
        Dialog otp = App.dialog();
        otp.findViewById(R.id.btnGenerateOTP).performClick();
        App.until(() -> App.dialogText().contains("OTP Sent"));
        App.clickDialog(R.id.core_msg_ok);
        // The OTP is read back from the back office's open pre-authorisation row, which is the
        // value the server sent.
        String sent = App.backOfficeValue("SELECT OTP FROM DEBPREAUTH WHERE ACCOUNT = ? AND STATUS = 'O'", "ACC001");
        assertEquals(6, sent.length());
        ((TextView) otp.findViewById(R.id.txtOTP)).setText("X" + sent);
        otp.findViewById(R.id.button).performClick();
        App.until(() -> App.dialogText().contains("Authorisation No./ PIN is INVALID"));
        App.clickDialog(R.id.core_msg_ok);
        ((TextView) otp.findViewById(R.id.txtOTP)).setText(sent);
        otp.findViewById(R.id.button).performClick();
        // The right OTP closes the dialog and leaves an empty, open sale with a 0.00 total.
        App.until(() -> !otp.isShowing() && App.text(t, R.id.txtTotal).equals("0.00"));
        assertFalse(t.isFinishing());
    }

    @Test
    public void accountReturnLoadsTheInvoiceLinesAndRefusesItemsNotOnIt() throws Exception {
        signIn("ADMIN", "1234");
        TerminalActivity t = account(R.id.btnNewAccReturn, "ACC001", "100000");
        // The return loads the invoice's two lines, worth the same 53.47 the import case sees.
        App.until(() -> App.total(t).equals("53.47"));
        assertEquals(t.getColor(R.color.colorRed), ((ColorDrawable) t.findViewById(R.id.pageTop).getBackground()).getColor());
        // The invoice is recorded as the trolley's import, and items are then checked against it.
        assertEquals("100000", new SQLliteDB(t).getTrolleyImports().get(0).DocNo);
        enter(t, "1003");
        // 1003 is not on invoice 100000, so it is refused and the line count stays at 2.
        App.until(() -> App.dialogText().contains("Stock [1003/] Not Found On Document[100000/"));
        assertEquals(2, App.lines(t).size());
    }

    @Test
    public void scannedOrTypedItemsAreAddedAndArchivedOrUnknownOnesRefused() throws Exception {
        TerminalActivity t = cashSale();
        // The scanned barcode resolves to bread at 15.99; passing null to `qty` accepts the
        // dialog's default quantity.
        App.scan(t, "6001234500017");
        App.qty(t, null);
        assertEquals("15.99", App.total(t));
        enter(t, "9001");
        // An archived item is refused by name and a code that matches nothing is refused by the
        // code typed, and neither adds a line.
        App.until(() -> App.dialogText().contains("The Stock Item[DISCONTINUED KETTLE] is ARCHIVED. Cannot be Sold!!"));
        App.clickDialog(R.id.core_msg_ok);
        enter(t, "NOSUCH");
        App.until(() -> App.dialogText().contains("Sorry, Product[NOSUCH] Not Found!!"));
        App.clickDialog(R.id.core_msg_ok);
        enter(t, "1003");
        App.qty(t, null);
        // The sugar at 42.99 joins the bread: 15.99 + 42.99 = 58.98.
        assertEquals("58.98", App.total(t));
    }

    @Test
    public void severalMatchesAreBrowsedAndTheChosenOneAdded() throws Exception {
        TerminalActivity t = cashSale();
        enter(t, "3001");
        // Code 3001 matches more than one item, so a results list opens instead of the quantity
        // dialog.
        App.until(() -> App.showing(R.id.lstResults));
        ListView list = App.dialog().findViewById(R.id.lstResults);
        assertEquals(2, list.getAdapter().getCount());
        // Choosing the second row adds that item, and the line's link code shows which variant was
        // taken.
        list.getAdapter().getView(1, null, list).findViewById(R.id.core_stk_select).performClick();
        App.qty(t, null);
        assertEquals("RED-M", App.lines(t).get(0).getLinkCode());
    }

    /** A user group that may sell one sale group only: its items sell, browsed or typed, and the others are refused. */
    @Test
    public void aUserGroupLimitedToOneSaleGroupSellsOnlyItsItems() throws Exception {
        // Only items in sale group WEAR may be sold, and both 1001 and 3001 are placed in it here.
        signIn("ADMIN", "1234", "UPDATE SYSUSERGROUP SET AllowSaleGroup = 'WEAR' WHERE GroupCode = 'ADMIN'",
                "UPDATE STKMASTER SET SaleGroup = 'WEAR' WHERE StockCode IN ('1001', '3001')");
        TerminalActivity t = cashSale();
        enter(t, "3001");
        App.until(() -> App.showing(R.id.lstResults));
        ListView list = App.dialog().findViewById(R.id.lstResults);
        list.getAdapter().getView(1, null, list).findViewById(R.id.core_stk_select).performClick();
        App.qty(t, null);
        App.add(t, "1001", null);
        assertEquals(2, App.lines(t).size());
        // 1002 stays outside WEAR, so it is refused and the two lines already added remain.
        enter(t, "1002");
        App.until(() -> App.dialogText().contains("Allowed Sales Only to Group : WEAR"));
        assertEquals(2, App.lines(t).size());
    }

    @Test
    public void questionMarkOpensTheStockListAndThePickedItemIsAdded() throws Exception {
        TerminalActivity t = cashSale();
        enter(t, "?");
        // A question mark opens the stock list screen, whose picked row is handed back to the till
        // as the item to add.
        ViewItemsActivity pick = App.next(t, ViewItemsActivity.class);
        App.search(pick, R.id.edtWords, "SUGAR");
        App.clickRow(pick, "WHITE SUGAR 2KG");
        assertTrue(pick.isFinishing());
        App.result(pick, t);
        App.qty(t, null);
        // The picked sugar sells at 42.99, the total for a single unit.
        assertEquals("42.99", App.total(t));
    }

    @Test
    public void quantityDialogStepsTheQuantityAndRefusesZero() throws Exception {
        TerminalActivity t = cashSale();
        enter(t, "1001");
        App.until(() -> App.showing(R.id.txtQty));
        Dialog d = App.dialog();
        d.findViewById(R.id.btnQtyAdd).performClick();
        d.findViewById(R.id.btnQtyAdd).performClick();
        d.findViewById(R.id.btnQtyMinus).performClick();
        // The dialog opened at 1 here, and two steps up and one down leave 2.
        assertEquals(2f, Float.parseFloat(((TextView) d.findViewById(R.id.txtQty)).getText().toString()), 0f);
        ((TextView) d.findViewById(R.id.txtQty)).setText("0");
        d.findViewById(R.id.button).performClick();
        // A zero quantity sets an error on the field and keeps the dialog open instead of adding a
        // line.
        assertEquals("Please Enter Quantity!", String.valueOf(((TextView) d.findViewById(R.id.txtQty)).getError()));
        assertTrue(d.isShowing());
        ((TextView) d.findViewById(R.id.txtQty)).setText("2");
        d.findViewById(R.id.button).performClick();
        // Two breads at 15.99 give 31.98.
        App.until(() -> App.total(t).equals("31.98"));
        assertEquals(2f, App.lines(t).get(0).getQuantity(), 0f);
    }

    @Test
    public void tileItemsAreSoldInWholeBoxesAndKitItemsNeedTheirStructure() throws Exception {
        // The inserted tile is sold per M2 in boxes of 0.5, with its own stock balance so the sale
        // is allowed.
        signIn("ADMIN", "1234", "INSERT INTO STKMASTER (StockCode, Barcode, Description1, Incl, Excl, OnHand, PackSize, SellDecimal,"
                + " Units, TileItem, SQMBOX) VALUES ('6001', '6001', 'FLOOR TILE 600X600', 100, 86.96, 500, 'M2', 2, 1, 'Y', 0.5)",
                "INSERT INTO STKBALANCE (WH, STOCKCODE, LINKCODE, ONHAND) VALUES ('01', '6001', '', 500)");
        TerminalActivity t = cashSale();
        enter(t, "6001");
        App.until(() -> App.showing(R.id.txtQty));
        // A tile item shows the box section in the quantity dialog.
        assertEquals(View.VISIBLE, App.dialog().findViewById(R.id.vwBox).getVisibility());
        App.qty(t, "3.3"); // 0.5 m2 a box: 3.3 / 0.5 = 6.6, so 7 boxes, which hold 7 x 0.5 = 3.5
        assertEquals(3.5f, App.lines(t).get(0).getQuantity(), 0.001);
        assertEquals(7, App.lines(t).get(0).getNOOFBOX());

        App.add(t, "4001", "1");
        assertEquals("4001", App.lines(t).get(0).getStockCode());
        // Deleting 4001's kit structure in the back office means the next entry is refused, and
        // the line already there keeps quantity 1.
        App.backOffice("DELETE FROM STKKITMASTER WHERE StockCode = '4001'");
        enter(t, "4001");
        App.qty(t, "1");
        App.until(() -> App.dialogText().contains("This KIT Item has not KIT Structure Defined!!"));
        assertEquals(1f, App.lines(t).get(0).getQuantity(), 0.001);
    }

    @Test
    public void editingALineChangesItsQuantity() throws Exception {
        TerminalActivity t = cashSale();
        App.add(t, "1001", "1");
        // The edit button reopens the quantity dialog filled with the line's current quantity, and
        // the new quantity replaces it: 4 x 15.99 = 63.96, still one line.
        row(t, 0).findViewById(R.id.btnEdit).performClick();
        App.until(() -> App.showing(R.id.txtQty));
        assertEquals(1f, Float.parseFloat(((TextView) App.dialog().findViewById(R.id.txtQty)).getText().toString()), 0f);
        App.qty(t, "4");
        assertEquals("63.96", App.total(t));
        assertEquals(1, App.lines(t).size());
    }

    @Test
    public void deleteTakesOffOneUnitThenTheLine() throws Exception {
        TerminalActivity t = cashSale();
        App.add(t, "1001", "2");
        // Each delete removes one unit: 2 breads at 31.98 drop to 15.99, and the last one empties
        // the trolley and shows the empty form.
        row(t, 0).findViewById(R.id.btnDelete).performClick();
        App.until(() -> App.total(t).equals("15.99"));
        row(t, 0).findViewById(R.id.btnDelete).performClick();
        App.until(() -> App.total(t).equals("0.00"));
        assertTrue(App.lines(t).isEmpty());
        assertEquals(View.VISIBLE, t.findViewById(R.id.EmptyForm).getVisibility());
    }

    @Test
    public void comboLineOpensItsPartsAndRemovingOnePartGivesTheOthersBack() throws Exception {
        TerminalActivity t = cashSale();
        App.add(t, "1001", "2");
        App.add(t, "1002", "1");
        assertEquals("48.99", App.total(t));
        // Bread and milk are merged into one line marked COMBO, so index 0 is the combo.
        assertEquals("COMBO", App.lines(t).get(0).getPromotionType());
        row(t, 0).findViewById(R.id.btnInfo).performClick();
        App.until(() -> App.showing(R.id.lstItems));
        ListView parts = App.dialog().findViewById(R.id.lstItems);
        assertEquals(2, parts.getAdapter().getCount());
        // Removing the milk part breaks the combo and gives its bread back, so 2 breads remain on
        // one line at 31.98.
        parts.getAdapter().getView(1, null, parts).findViewById(R.id.btnDelete).performClick();
        App.until(() -> !App.total(t).equals("48.99") && !App.busy(t));
        assertEquals("31.98", App.total(t));
        assertEquals("1001", App.lines(t).get(0).getStockCode());
        assertEquals(2f, App.lines(t).get(0).getQuantity(), 0.001);
        assertEquals(1, App.lines(t).size());
    }

    /** A part the server no longer knows keeps the combo whole: the parts found are not given back beside it. */
    @Test
    public void comboPartsComeBackOnlyWhenEveryPartIsFound() throws Exception {
        // Adds sugar as a third part of combo C001, so bread, milk and sugar make one combo line.
        signIn("ADMIN", "1234", "INSERT INTO PROMO_COMBO_PRICE (COMBONO, VARIANTCODE, STOCKCODE, LINKCODE, DESCRIPTION, QUANTITY, SELLINCL,"
                + " SELLEXCL, DEFSELLINCL, DEFSELLEXCL, COSTINCL, COSTEXCL) VALUES ('C001', '', '1003', '', 'WHITE SUGAR 2KG', 1, 40.00, 34.78, 42.99, 37.38, 33.10, 28.78)");
        TerminalActivity t = cashSale();
        App.add(t, "1001", "1");
        App.add(t, "1002", "1");
        App.add(t, "1003", "1");
        assertEquals(1, App.lines(t).size());
        assertEquals("COMBO", App.lines(t).get(0).getPromotionType());
        // Sugar is deleted from the server's stock after the combo is built, so it cannot be found
        // when the parts are given back.
        App.backOffice("DELETE FROM STKMASTER WHERE StockCode = '1003'");
        row(t, 0).findViewById(R.id.btnInfo).performClick();
        App.until(() -> App.showing(R.id.lstItems));
        ListView parts = App.dialog().findViewById(R.id.lstItems);
        // Steps through the rows until one's text contains MILK, because the order of the parts is
        // not fixed.
        int milk = 0;
        while (!App.tree(parts.getAdapter().getView(milk, null, parts), "").contains("MILK")) milk++;
        parts.getAdapter().getView(milk, null, parts).findViewById(R.id.btnDelete).performClick();
        App.until(() -> App.dialogText().contains("Failed To Find Stock Item: <b>WHITE SUGAR 2KG") || App.dialogText().contains("Failed To Find Stock Item: WHITE SUGAR 2KG"));
        // The lookup for sugar fails, so the combo stays one COMBO line and none of its parts
        // comes back on its own.
        assertEquals(1, App.lines(t).size());
        assertEquals("COMBO", App.lines(t).get(0).getPromotionType());
    }

    @Test
    public void aComboTakesFromALineOnlyWhatEarlierLinesLeftItShort() throws Exception {
        // 5101 and 5102 share variant GRAIN, and combo C002 takes any 2 units of that variant for
        // 50.
        signIn("ADMIN", "1234", "UPDATE STKMASTER SET Variant = 'GRAIN' WHERE StockCode IN ('5101', '5102')",
                "INSERT INTO PROMO_COMBO_HDR (CO, BRANCH, COMBONO, DESCRIPTION, MAXCUST, SELLINCL, SELLEXCL) VALUES ('01', '01', 'C002', 'TWO GRAINS', 0, 50, 43.48)",
                "INSERT INTO PROMO_COMBO_PRICE (COMBONO, VARIANTCODE, DESCRIPTION, QUANTITY, DEFSELLINCL, DEFSELLEXCL) VALUES ('C002', 'GRAIN', 'RICE OR MAIZE', 2, 32.99, 28.69)");
        TerminalActivity t = cashSale();
        App.add(t, "5101", "1");
        App.add(t, "5102", "2");
        // 50 for the combo plus 32.99 for the maize meal left over gives 82.99.
        assertEquals("82.99", App.total(t)); // the combo takes the rice and one maize meal; the other maize meal is sold on its own
    }

    @Test
    public void stockInfoShowsCodesBarcodesAndBalanceAndItsImageOpensTheSlider() throws Exception {
        TerminalActivity t = cashSale();
        enter(t, "1001");
        // The quantity dialog for 1001 offers an info button, which opens the stock details.
        App.until(() -> App.showing(R.id.btnInfo));
        // Images already loaded are counted so that the last check only inspects those this case
        // loads.
        int pictures = App.images();
        App.clickDialog(R.id.btnInfo);
        App.until(() -> App.showing(R.id.lstBalance));
        String info = App.dialogText();
        // The details list the stock code and every barcode of 1001, with one row of balance.
        assertTrue(info, info.contains("Stock Code: 1001") && info.contains("Barcode*: 1001ALT") && info.contains("Barcode*: 6009990001001"));
        assertEquals(1, ((ListView) App.dialog().findViewById(R.id.lstBalance)).getAdapter().getCount());
        App.clickDialog(R.id.picMain);
        App.until(() -> App.showing(R.id.viewPage));
        // The main picture opens a two-page slider captioned with the stock code.
        assertEquals(2, ((ViewPager) App.dialog().findViewById(R.id.viewPage)).getAdapter().getCount());
        assertTrue(App.dialogText().contains("CODE: 1001"));
        App.imagesKeepTheLoginOutOfTheURL(pictures);
    }

    @Test
    public void swipeDownRedrawsTheTrolleyFromTheStore() throws Exception {
        TerminalActivity t = cashSale();
        App.add(t, "1001", "1");
        // Clearing the local trolley leaves the screen showing 15.99 until a refresh reads the
        // store again.
        new SQLliteDB(t).clearTrolley();
        assertEquals("15.99", App.total(t));
        // Only the swipe reloads the list from the store, so the total falls to 0.00 and the empty
        // form shows.
        swipeDown(t.findViewById(R.id.swiperefresh));
        App.until(() -> App.total(t).equals("0.00"));
        assertEquals(View.VISIBLE, t.findViewById(R.id.EmptyForm).getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheRowsQuantityFieldRepricesTheLineAndDeleteRemovesItWhole() throws Exception {
        TerminalActivity t = cashSale();
        App.add(t, "1001", "1");
        // On a tablet layout each row has its own quantity field, and Enter reprices the line: 3 x
        // 15.99 = 47.97.
        TextView q = row(t, 0).findViewById(R.id.txtQty);
        q.setText("3");
        q.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        App.until(() -> App.total(t).equals("47.97"));
        assertEquals(3f, App.lines(t).get(0).getQuantity(), 0f);
        // The row's plus button adds one unit, giving 4 for 63.96.
        row(t, 0).findViewById(R.id.btnQtyAdd).performClick();
        App.until(() -> App.total(t).equals("63.96"));
        View r = row(t, 0);
        assertEquals("4 63.96", ((TextView) r.findViewById(R.id.txtQty)).getText() + " " + ((TextView) r.findViewById(R.id.txtCost)).getText());
        // On a tablet the delete button takes off the whole line rather than one unit.
        r.findViewById(R.id.btnDelete).performClick();
        App.until(() -> App.total(t).equals("0.00"));
        assertTrue(App.lines(t).isEmpty());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletATileRowsBoxesFollowItsSquareMetres() throws Exception {
        // The same tile with boxes of 1.44 M2; one box costs 1.44 x 100 = 144.00.
        signIn("ADMIN", "1234", "INSERT INTO STKMASTER (StockCode, Barcode, Description1, Incl, Excl, OnHand, PackSize, SellDecimal,"
                + " Units, TileItem, SQMBOX) VALUES ('6001', '6001', 'FLOOR TILE 600X600', 100, 86.96, 500, 'M2', 2, 1, 'Y', 1.44)",
                "INSERT INTO STKBALANCE (WH, STOCKCODE, LINKCODE, ONHAND) VALUES ('01', '6001', '', 500)");
        TerminalActivity t = cashSale();
        App.add(t, "6001", "1");
        ((TextView) row(t, 0).findViewById(R.id.txtQty)).setText("2.5"); // 2.5 / 1.44 = 1.74: 2 boxes, 2.88 m2
        // Enter on the boxes field makes the row read the square metres typed above and round up
        // to whole boxes.
        row(t, 0).findViewById(R.id.txtNoBox).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        App.until(() -> !App.total(t).equals("144.00") && !App.busy(t));
        assertEquals("2.88 2", App.lines(t).get(0).getQuantity() + " " + App.lines(t).get(0).getNOOFBOX());
        // One more box gives 3 x 1.44 = 4.32 M2.
        row(t, 0).findViewById(R.id.btnBoxAdd).performClick();
        App.until(() -> !App.total(t).equals("288.00") && !App.busy(t));
        assertEquals("4.32 3", App.lines(t).get(0).getQuantity() + " " + App.lines(t).get(0).getNOOFBOX());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletAComboRowCannotBeSteppedAndARowReusedForAPlainLineDropsTheSaleIcon() throws Exception {
        // The combo of bread and milk sits at index 1 because the newest line, the sugar, comes
        // first.
        TerminalActivity t = cashSale();
        App.add(t, "1001", "1");
        App.add(t, "1002", "1");
        App.add(t, "1003", "1");
        View combo = row(t, 1);
        // A combo row's plus button is disabled and its cost field shows the sale icon on top.
        assertFalse(combo.findViewById(R.id.btnQtyAdd).isEnabled());
        assertNotNull(((TextView) combo.findViewById(R.id.txtCost)).getCompoundDrawables()[1]);
        RecyclerView list = t.findViewById(R.id.lstEvents);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.getChildViewHolder(combo), 0); // reused for the sugar
        App.idle();
        assertNull(((TextView) combo.findViewById(R.id.txtCost)).getCompoundDrawables()[1]);
        assertTrue(combo.findViewById(R.id.btnQtyAdd).isEnabled());
    }

    // ----------------------------------------------------------------------------------------- rules

    @Test
    public void inclusivePricesGiveLineTotalsAndVatAtTheItemsRate() throws Exception {
        TerminalActivity t = cashSale();
        App.add(t, "1001", "2");
        App.add(t, "1003", "3");
        // 2 breads at 15.99 and 3 sugars at 42.99: 31.98 + 128.97 = 160.95.
        assertEquals("160.95", App.total(t));
        TrolleyItem sugar = App.lines(t).get(0), bread = App.lines(t).get(1);
        // VAT is taken out of the inclusive price at 15%: 31.98 x 15 / 115 = 4.17, leaving 27.81
        // exclusive.
        assertEquals("31.98 4.17 27.81", money(bread.getLineTotalIncl(), bread.getLineVAT(), bread.getLineTotalExcl()));
        // The same rule for the sugar: 128.97 x 15 / 115 = 16.82, leaving 112.15 exclusive.
        assertEquals("128.97 16.82 112.15", money(sugar.getLineTotalIncl(), sugar.getLineVAT(), sugar.getLineTotalExcl()));
    }

    @Test
    public void priceGridGivesContractVariantTierAndComboPrices() throws Exception {
        signIn("ADMIN", "1234");
        TerminalActivity t = account(R.id.btnNewAccSale, "ACC001", null);
        App.add(t, "1003", "1");
        // For ACC001 the sugar sells at its contract price of 39.99, not 42.99.
        assertEquals("39.99", App.total(t));
        App.add(t, "6001234500048", "1");
        // The next two barcodes add 99.00 and then 81.00 at their grid prices.
        assertEquals("138.99", App.total(t));
        App.add(t, "6001234500055", "1");
        assertEquals("219.99", App.total(t));
        App.add(t, "1001", "1");
        App.add(t, "1002", "1");
        // Bread with milk forms the combo at 14.00 + 19.00 = 33.00.
        assertEquals("252.99", App.total(t));
    }

    @Test
    public void aCashierMayNotSellMoreSugarThanIsOnHand() throws Exception {
        signIn("CASHIER", "4321");
        TerminalActivity t = cashSale();
        enter(t, "1003");
        // The sugar's stock allows 40; 41 would leave a negative balance, so the line is refused
        // and the trolley stays empty.
        App.qty(t, "41");
        App.until(() -> App.dialogText().contains("The Net Result of the Quantity is not Allowed to be Negative."));
        App.clickDialog(R.id.core_msg_ok);
        assertTrue(App.lines(t).isEmpty());
        App.qty(t, "40");
        // 40 sugars at 42.99 give 1719.60.
        assertEquals("1719.60", App.total(t));
    }

    /** Returns are left out of the negative-stock rule: the cashier takes back more sugar than is on hand. */
    @Test
    public void aCashierMayTakeBackMoreSugarThanIsOnHand() throws Exception {
        signIn("CASHIER", "4321");
        App.click(main, R.id.btnNewCashReturn);
        // The return button opens the till directly, so only the till helper is needed.
        TerminalActivity t = till();
        enter(t, "1003");
        App.qty(t, "41");
        // The quantity of 41 is accepted on the return.
        assertEquals(41f, App.lines(t).get(0).getQuantity(), 0.001);
    }

    // --------------------------------------------------------------------------------------- helpers

    private void signIn(String user, String pwd, String... backOffice) throws Exception {
        main = App.signIn(user, pwd, "1", backOffice);
        App.until(() -> !App.busy(main));
        // Pops every activity sign-in started from the shadow's queues, so later checks of started
        // screens only see what the till starts.
        ShadowActivity s = shadowOf(main);
        while (s.getNextStartedActivityForResult() != null || s.getNextStartedActivity() != null) ;
    }

    private TerminalActivity cashSale() throws Exception {
        // Signs in as ADMIN only when no case has signed in, so cases that set up data keep their
        // session.
        if (main == null) signIn("ADMIN", "1234");
        App.cashSale(main, "");
        return till();
    }

    /** Account sale or return of {@code acc} (with the invoice to return). */
    private TerminalActivity account(int button, String acc, String invoice) {
        // `invoice` is null for a sale and names the invoice to be returned for a return.
        App.accountSale(main, button, acc, invoice);
        return till();
    }

    /** The till screen once loaded, closed, or asking for the OTP or showing a message. */
    private TerminalActivity till() {
        // The till counts as ready once it is closing, shows the OTP or message dialog, or has
        // settled with a total, which covers every way a sale can open.
        return App.till(main, t -> t.isFinishing() || App.showing(R.id.btnGenerateOTP) || App.showing(R.id.core_msg_ok)
                || !App.busy(t) && !App.total(t).isEmpty());
    }

    private static void enter(TerminalActivity t, String code) {
        // Types the code into the stock code field and runs its search, the same path as typing at
        // the till.
        App.search(t, R.id.edtStockcode, code);
    }

    private static View row(TerminalActivity t, int i) {
        // Layout runs first so the list has its rows; `getChildAt` counts visible rows, which
        // match trolley order only while every line fits on screen.
        App.idle();
        View v = ((RecyclerView) t.findViewById(R.id.lstEvents)).getChildAt(i);
        assertNotNull("no trolley row " + i, v);
        return v;
    }

    /** A finger drags the list down and lets go; Robolectric does not run the spinner's animation, whose end calls the listener. */
    private static void swipeDown(SwipeRefreshLayout v) throws Exception {
        // Builds one gesture on a shared start time: a press near the top, moves every 40 pixels
        // down to 1000, then a release.
        long t0 = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1000; y += 40) v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + y, MotionEvent.ACTION_MOVE, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        // Releasing far enough down must start the spinner, which shows the gesture was taken as a
        // pull-to-refresh.
        assertTrue(v.isRefreshing());
        // The refresh listener is read from the layout by reflection and called directly, and the
        // idle step then lets the reload run.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
        App.idle();
    }

    private static String money(float... v) {
        StringBuilder sb = new StringBuilder();
        // Each value is written with two decimals in the root locale, so the separator is always a
        // dot, and the values are joined by single spaces.
        for (float f : v) sb.append(sb.length() == 0 ? "" : " ").append(String.format(java.util.Locale.ROOT, "%.2f", f));
        return sb.toString();
    }
}
