/*
 * Robolectric tests of the stock list opened from the admin dialog or from the till, and of the
 * promotions screen opened from the till menu. They check paging, search by typed text and by
 * scanner, picking an item back into the sale, the info and image dialogs, and downloads that
 * bring in rows added in the back office. stockManager and promotions log in each time and store
 * the menu in main. type and the filter in the picker tests both use the two-argument
 * setSelection, so a single selection event reloads the list.
 */
package com.solrinix.gentill.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 68-73: the stock list (search, paging, pick, info and images, download) and the promotions screen. */
@RunWith(RobolectricTestRunner.class)
public class StockAndPromotionsTest {
    private MainActivity main;

    @Test
    public void stockSearchPagesByEnterPagerAndScanner() throws Exception {
        // The list shows 12 items a page over two pages, and page two still includes the
        // discontinued kettle.
        ViewItemsActivity v = stockManager();
        assertEquals("1/2", App.text(v, R.id.txtFooter));
        assertEquals(12, App.rows(v));
        App.page(v, "2");
        assertEquals("2/2", App.text(v, R.id.txtFooter));
        assertTrue(App.list(v), App.list(v).contains("5106 - BAKED BEANS 410G") && App.list(v).contains("9001 - DISCONTINUED KETTLE"));
        // Lower-case "coffee" matches the upper-case description, so the search ignores case.
        App.search(v, R.id.edtWords, "coffee");
        assertEquals(1, App.rows(v));
        assertTrue(App.list(v), App.list(v).contains("5105 - INSTANT COFFEE 200G"));
        // A scan writes the barcode into the search field and filters just as typing does.
        App.scan(v, "6001234500024");
        App.until(() -> !App.busy(v));
        assertEquals("6001234500024", App.text(v, R.id.edtWords));
        assertEquals(1, App.rows(v));
        assertTrue(App.list(v), App.list(v).contains("1002 - FULL CREAM MILK 1L"));
    }

    @Test
    public void pickingAnItemReturnsItToTheTill() throws Exception {
        main = App.menu("ADMIN", "1234");
        App.cashSale(main, "");
        TerminalActivity t = App.till(main);
        // A "?" in the stock code field opens the stock list as a picker, with the header "Select
        // Stock".
        App.search(t, R.id.edtStockcode, "?");
        ViewItemsActivity v = App.next(t, ViewItemsActivity.class);
        App.until(() -> !App.busy(v));
        assertEquals("Select Stock", App.text(v, R.id.txtHeader));
        App.search(v, R.id.edtWords, "rice");
        App.clickRow(v, "LONG GRAIN RICE");
        assertTrue(v.isFinishing());
        Intent r = shadowOf(v).getResultIntent();
        assertEquals("0", r.getStringExtra("Status"));
        assertEquals("5101", ((StkMaster) r.getSerializableExtra("STKMASTER")).StockCode);
        // Delivering the result to the till adds the item, and the till then shows its full
        // description in a dialog.
        App.result(v, t);
        App.until(() -> App.dialogText().contains("LONG GRAIN RICE 1KG"));
    }

    @Test
    public void stockInfoShowsBarcodesBalancesAndImages() throws Exception {
        int pictures = App.images();
        ViewItemsActivity v = stockManager();
        RecyclerView l = v.findViewById(R.id.lstEvents);
        // In the stock manager the first row's select button opens the info dialog instead of
        // returning the item.
        l.getChildAt(0).findViewById(R.id.btnSelect).performClick();
        App.until(() -> App.dialogText().contains("Stock Code: 1001"));
        String info = App.dialogText();
        // Both the alternate code and the second barcode are listed with the asterisk label.
        assertTrue(info, info.contains("Barcode*: 1001ALT") && info.contains("Barcode*: 6009990001001"));
        ListView balances = ShadowDialog.getLatestDialog().findViewById(R.id.lstBalance);
        assertEquals(2, balances.getAdapter().getCount());
        // Tapping the main picture opens a second dialog whose pager holds two images.
        App.clickDialog(R.id.picMain);
        App.until(() -> App.dialogText().contains("CODE: 1001"));
        ViewPager images = ShadowDialog.getLatestDialog().findViewById(R.id.viewPage);
        assertEquals(2, images.getAdapter().getCount());
        App.imagesKeepTheLoginOutOfTheURL(pictures);
    }

    @Test
    public void downloadRefreshesTheLocalStockFile() throws Exception {
        ViewItemsActivity v = stockManager();
        // The item is added to the back office after the list has loaded, so the search finds
        // nothing until Download refreshes the local file.
        App.backOffice("INSERT INTO STKMASTER (StockCode, LinkCode, Barcode, Description1, Incl, Excl, PackSize, Units) VALUES (?, '', ?, ?, ?, ?, 'EA', 1)",
                "5201", "6005550005201", "GARDEN PEAS 410G", 14.99, 13.03);
        App.search(v, R.id.edtWords, "peas");
        assertEquals(0, App.rows(v));
        App.click(v, R.id.btnDownload);
        // The wait also needs the row, since the list can stop being busy before it is filled.
        App.until(() -> !App.busy(v) && App.rows(v) == 1);
        assertTrue(App.list(v), App.list(v).contains("5201 - GARDEN PEAS 410G"));
    }

    /** Each pause of the stock list lets go of the network check it bound at its resume. */
    @Test
    public void pausingTheStockListUnbindsTheNetworkCheck() throws Exception {
        main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnAdmin);
        App.clickDialog(R.id.btnStockManager);
        // Counted before the activity is built, to serve as the baseline.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        // The activity is built from the intent main started, with a controller so the test can
        // drive pause and resume itself.
        ActivityController<ViewItemsActivity> v = Robolectric.buildActivity(ViewItemsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        App.until(() -> !App.busy(v.get()));
        // Two resumes bind and two pauses unbind, so the count returns to the baseline; one
        // missing unbind would leave it one higher.
        v.pause().resume().pause();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void promotionsListEachTypeAndSearch() throws Exception {
        int pictures = App.images();
        PromotionsActivity p = promotions();
        // The first type lists nothing for this member.
        assertEquals(0, App.rows(p));
        type(p, 1);
        assertTrue(App.list(p), App.rows(p) == 1 && App.list(p).contains("TSHIRT"));
        type(p, 2);
        assertEquals(2, App.rows(p));
        App.search(p, R.id.edtWord, "MILK");
        assertTrue(App.list(p), App.rows(p) == 1 && App.list(p).contains("FULL CREAM MILK 1L"));
        type(p, 4);
        // Under type 4 a scanned stock code finds reward RW01.
        App.scan(p, "1001");
        assertTrue(App.list(p), App.rows(p) == 1 && App.list(p).contains("RW01"));
        App.imagesKeepTheLoginOutOfTheURL(pictures);
    }

    @Test
    public void syncDownloadsThePromotionsAgain() throws Exception {
        PromotionsActivity p = promotions();
        type(p, 4);
        assertEquals(1, App.rows(p));
        // A second reward is added in the back office, so only Sync can bring it in.
        App.backOffice("INSERT INTO POSVIPREWARDDET (RewardCode, STOCKCODE, LINKCODE, DESCRIPTION1, FROMQTY, TOQTY, Points) VALUES (?, ?, '', ?, 1, 999, 3)",
                "RW02", "1002", "FULL CREAM MILK 1L");
        App.click(p, R.id.btnSync);
        App.until(() -> !App.busy(p));
        // The dialog text is added to the message to show why a sync failed.
        assertTrue(App.list(p) + App.dialogText(), App.rows(p) == 2 && App.list(p).contains("RW02"));
    }

    /** The stock list matches parts of codes, link codes, barcodes, alternate barcodes and descriptions, nothing else. */
    @Test
    public void stockSearchRules() throws Exception {
        ViewItemsActivity v = stockManager();
        // Eight digits match 7 items, all on one page, so the footer reads "1/1".
        App.search(v, R.id.edtWords, "60012345");
        assertEquals("1/1", App.text(v, R.id.txtFooter));
        assertEquals(7, App.rows(v));
        App.search(v, R.id.edtWords, "blu-m");
        assertTrue(App.list(v), App.rows(v) == 1 && App.list(v).contains("BLU-M - T-SHIRT BLUE MEDIUM"));
        App.search(v, R.id.edtWords, "1001ALT");
        assertTrue(App.list(v), App.rows(v) == 1 && App.list(v).contains("1001 - WHITE BREAD 700G"));
        // SUP01 matches nothing, as it is none of the searched fields.
        App.search(v, R.id.edtWords, "SUP01");
        assertEquals(0, App.rows(v));
    }

    /** An account's contract prices and suppliers; each type's search matches its codes and descriptions only. */
    @Test
    public void promotionSearchRules() throws Exception {
        main = App.menu("ADMIN", "1234");
        // On an account sale the first type lists ACC001's one contract price, WHITE SUGAR 2KG.
        App.accountSale(main, R.id.btnNewAccSale, "ACC001 - ACME TRADING", null);
        PromotionsActivity p = promotions(App.till(main));
        assertTrue(App.list(p), App.rows(p) == 1 && App.list(p).contains("WHITE SUGAR 2KG"));
        // "bread" finds nothing here, while the code CPR001 finds the contract price.
        App.search(p, R.id.edtWord, "bread");
        assertEquals(0, App.rows(p));
        App.search(p, R.id.edtWord, "CPR001");
        assertEquals(1, App.rows(p));
        type(p, 3);
        assertTrue(App.list(p), App.rows(p) == 1 && App.list(p).contains("ACC001"));
        // Type 2 lists nothing at first, yet "C001" then matches two rows.
        type(p, 2);
        assertEquals(0, App.rows(p));
        App.search(p, R.id.edtWord, "C001");
        assertEquals(2, App.rows(p));
    }

    // ---------------------------------------------------------------------------------- helpers

    /** Admin menu -> Stock Items. */
    private ViewItemsActivity stockManager() throws Exception {
        // Logs in each time and replaces main.
        main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnAdmin);
        App.clickDialog(R.id.btnStockManager);
        ViewItemsActivity v = App.next(main, ViewItemsActivity.class);
        App.until(() -> !App.busy(v));
        assertEquals("View Stock", App.text(v, R.id.txtHeader));
        return v;
    }

    /** Till menu -> Promotions (on a cash sale of the loyalty member when no till is given). */
    private PromotionsActivity promotions() throws Exception {
        main = App.menu("ADMIN", "1234");
        App.cashSale(main, "9000000001");
        return promotions(App.till(main));
    }

    /**
     * Opens the promotions screen from an existing till; the no-argument form first starts a cash
     * sale with the loyalty card.
     */
    private PromotionsActivity promotions(TerminalActivity t) {
        App.tillMenu(t, R.id.btnPromotions);
        PromotionsActivity p = App.next(t, PromotionsActivity.class);
        App.idle();
        return p;
    }

    /**
     * Changing the type reloads the list; App.idle lets that reload run before rows are counted.
     */
    private static void type(PromotionsActivity p, int position) {
        ((Spinner) p.findViewById(R.id.spTypes)).setSelection(position, false);
        App.idle();
    }
}
