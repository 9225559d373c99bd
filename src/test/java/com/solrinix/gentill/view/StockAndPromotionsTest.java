package com.solrinix.gentill.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 68-73: the stock list (search, paging, pick, info and images, download) and the promotions screen. */
@RunWith(RobolectricTestRunner.class)
public class StockAndPromotionsTest {
    private MainActivity main;

    @Test
    public void stockSearchPagesByEnterPagerAndScanner() throws Exception {
        ViewItemsActivity v = stockManager();
        assertEquals("1/2", footer(v));
        assertEquals(12, rows(v));
        page(v, "2");
        assertEquals("2/2", footer(v));
        assertTrue(list(v), list(v).contains("5106 - BAKED BEANS 410G") && list(v).contains("9001 - DISCONTINUED KETTLE"));
        search(v, R.id.edtWords, "coffee");
        assertEquals(1, rows(v));
        assertTrue(list(v), list(v).contains("5105 - INSTANT COFFEE 200G"));
        App.scan(v, "6001234500024");
        App.until(() -> !App.busy(v));
        assertEquals("6001234500024", text(v, R.id.edtWords));
        assertEquals(1, rows(v));
        assertTrue(list(v), list(v).contains("1002 - FULL CREAM MILK 1L"));
    }

    @Test
    public void pickingAnItemReturnsItToTheTill() throws Exception {
        TerminalActivity t = cashSale("");
        search(t, R.id.edtStockcode, "?");
        ViewItemsActivity v = App.next(t, ViewItemsActivity.class);
        App.until(() -> !App.busy(v));
        assertEquals("Select Stock", text(v, R.id.txtHeader));
        search(v, R.id.edtWords, "rice");
        App.clickRow(v, "LONG GRAIN RICE");
        assertTrue(v.isFinishing());
        Intent r = shadowOf(v).getResultIntent();
        assertEquals("0", r.getStringExtra("Status"));
        assertEquals("5101", ((StkMaster) r.getSerializableExtra("STKMASTER")).StockCode);
        App.result(v, t);
        App.until(() -> App.dialogText().contains("LONG GRAIN RICE 1KG"));
    }

    @Test
    public void stockInfoShowsBarcodesBalancesAndImages() throws Exception {
        ViewItemsActivity v = stockManager();
        RecyclerView l = v.findViewById(R.id.lstEvents);
        l.getChildAt(0).findViewById(R.id.btnSelect).performClick();
        App.until(() -> App.dialogText().contains("Stock Code: 1001"));
        String info = App.dialogText();
        assertTrue(info, info.contains("Barcode*: 1001ALT") && info.contains("Barcode*: 6009990001001"));
        ListView balances = ShadowDialog.getLatestDialog().findViewById(R.id.lstBalance);
        assertEquals(2, balances.getAdapter().getCount());
        App.clickDialog(R.id.picMain);
        App.until(() -> App.dialogText().contains("CODE: 1001"));
        ViewPager images = ShadowDialog.getLatestDialog().findViewById(R.id.viewPage);
        assertEquals(2, images.getAdapter().getCount());
    }

    @Test
    public void downloadRefreshesTheLocalStockFile() throws Exception {
        ViewItemsActivity v = stockManager();
        App.backOffice("INSERT INTO STKMASTER (StockCode, LinkCode, Barcode, Description1, Incl, Excl, PackSize, Units) VALUES (?, '', ?, ?, ?, ?, 'EA', 1)",
                "5201", "6005550005201", "GARDEN PEAS 410G", 14.99, 13.03);
        search(v, R.id.edtWords, "peas");
        assertEquals(0, rows(v));
        App.click(v, R.id.btnDownload);
        App.until(() -> !App.busy(v) && rows(v) == 1);
        assertTrue(list(v), list(v).contains("5201 - GARDEN PEAS 410G"));
    }

    @Test
    public void promotionsListEachTypeAndSearch() throws Exception {
        PromotionsActivity p = promotions();
        assertEquals(0, rows(p));
        type(p, 1);
        assertTrue(list(p), rows(p) == 1 && list(p).contains("TSHIRT"));
        type(p, 2);
        assertEquals(2, rows(p));
        search(p, R.id.edtWord, "MILK");
        assertTrue(list(p), rows(p) == 1 && list(p).contains("FULL CREAM MILK 1L"));
        type(p, 4);
        App.scan(p, "1001");
        assertTrue(list(p), rows(p) == 1 && list(p).contains("RW01"));
    }

    @Test
    public void syncDownloadsThePromotionsAgain() throws Exception {
        PromotionsActivity p = promotions();
        type(p, 4);
        assertEquals(1, rows(p));
        App.backOffice("INSERT INTO POSVIPREWARDDET (RewardCode, STOCKCODE, LINKCODE, DESCRIPTION1, FROMQTY, TOQTY, Points) VALUES (?, ?, '', ?, 1, 999, 3)",
                "RW02", "1002", "FULL CREAM MILK 1L");
        App.click(p, R.id.btnSync);
        App.until(() -> !App.busy(p));
        assertTrue(list(p) + App.dialogText(), rows(p) == 2 && list(p).contains("RW02"));
    }

    /** The stock list matches parts of codes, link codes, barcodes, alternate barcodes and descriptions, nothing else. */
    @Test
    public void stockSearchRules() throws Exception {
        ViewItemsActivity v = stockManager();
        search(v, R.id.edtWords, "60012345");
        assertEquals("1/1", footer(v));
        assertEquals(7, rows(v));
        search(v, R.id.edtWords, "blu-m");
        assertTrue(list(v), rows(v) == 1 && list(v).contains("BLU-M - T-SHIRT BLUE MEDIUM"));
        search(v, R.id.edtWords, "1001ALT");
        assertTrue(list(v), rows(v) == 1 && list(v).contains("1001 - WHITE BREAD 700G"));
        search(v, R.id.edtWords, "SUP01");
        assertEquals(0, rows(v));
    }

    /** An account's contract prices and suppliers; each type's search matches its codes and descriptions only. */
    @Test
    public void promotionSearchRules() throws Exception {
        main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnNewAccSale);
        SelectDebtorActivity d = App.next(main, SelectDebtorActivity.class);
        App.until(() -> !App.busy(d));
        App.clickRow(d, "ACC001 - ACME TRADING");
        App.result(d, main);
        App.clickDialog(R.id.btnProceed);
        PromotionsActivity p = promotions(till());
        assertTrue(list(p), rows(p) == 1 && list(p).contains("WHITE SUGAR 2KG"));
        search(p, R.id.edtWord, "bread");
        assertEquals(0, rows(p));
        search(p, R.id.edtWord, "CPR001");
        assertEquals(1, rows(p));
        type(p, 3);
        assertTrue(list(p), rows(p) == 1 && list(p).contains("ACC001"));
        type(p, 2);
        assertEquals(0, rows(p));
        search(p, R.id.edtWord, "C001");
        assertEquals(2, rows(p));
    }

    // ---------------------------------------------------------------------------------- helpers

    /** Admin menu -> Stock Items. */
    private ViewItemsActivity stockManager() throws Exception {
        main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnAdmin);
        App.clickDialog(R.id.btnStockManager);
        ViewItemsActivity v = App.next(main, ViewItemsActivity.class);
        App.until(() -> !App.busy(v));
        assertEquals("View Stock", text(v, R.id.txtHeader));
        return v;
    }

    /** A cash sale with the loyalty card typed, or ("") the no-card button. */
    private TerminalActivity cashSale(String card) throws Exception {
        main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnNewCashSale);
        if (card.isEmpty()) {
            App.clickDialog(R.id.buttonClear);
        } else {
            App.typeDialog(R.id.txtUser, card);
            App.clickDialog(R.id.button);
        }
        return till();
    }

    private TerminalActivity till() {
        App.until(() -> App.started(main, TerminalActivity.class));
        TerminalActivity t = App.next(main, TerminalActivity.class);
        App.until(() -> !App.busy(t) && !main.getSharedPreferences("genTill", 0).getString("CURRENT_DOCNO", "").isEmpty());
        return t;
    }

    /** Till menu -> Promotions (on a cash sale of the loyalty member when no till is given). */
    private PromotionsActivity promotions() throws Exception {
        return promotions(cashSale("9000000001"));
    }

    private PromotionsActivity promotions(TerminalActivity t) {
        App.click(t, R.id.btnEdit);
        App.clickDialog(R.id.btnPromotions);
        PromotionsActivity p = App.next(t, PromotionsActivity.class);
        App.idle();
        return p;
    }

    private static void type(PromotionsActivity p, int position) {
        ((Spinner) p.findViewById(R.id.spTypes)).setSelection(position, false);
        App.idle();
    }

    /** Types the text and presses Enter in the field. */
    private static void search(Activity a, int field, String text) {
        TextView f = a.findViewById(field);
        f.setText(text);
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        App.until(() -> !App.busy(a));
    }

    private static void page(Activity a, String label) {
        ViewGroup pager = a.findViewById(R.id.pagePager);
        View b = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TextView) pager.getChildAt(i)).getText().toString().equals(label)) b = pager.getChildAt(i);
        assertNotNull("no page button " + label, b);
        b.performClick();
        App.until(() -> !App.busy(a));
    }

    private static int rows(Activity a) {
        App.idle();
        RecyclerView l = a.findViewById(R.id.lstEvents);
        return l.getVisibility() != View.VISIBLE || l.getAdapter() == null ? 0 : l.getAdapter().getItemCount();
    }

    /** The text of every row of the list, as each row shows it. */
    private static String list(Activity a) {
        RecyclerView l = a.findViewById(R.id.lstEvents);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) l.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows(a); i++) {
            RecyclerView.ViewHolder h = ad.createViewHolder(l, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            sb.append(App.tree(h.itemView, ""));
        }
        return sb.toString();
    }

    private static String footer(Activity a) {
        return text(a, R.id.txtFooter);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
