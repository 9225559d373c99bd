/*
 * Robolectric tests that drive the debtor and document pickers, the document preview and the
 * debtor and loyalty profile screens through the App helpers. They check the visible text, row
 * counts, the paging footer and the result intent each picker hands back. Each test logs in with
 * App.menu and seeds extra back-office rows where a second page is needed. It reads App.images()
 * before the screens open and passes that count to App.imagesKeepTheLoginOutOfTheURL at the end.
 * The main field is shared by the tests and the sale helpers, so a login must come before any sale
 * started on it.
 */
package com.solrinix.gentill.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 74-78: the debtor and document pickers, the document preview and the debtor and loyalty profiles (jobs 44, 46, 47 open them). */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * JUnit 4 makes a new instance for each test, so this starts null in every test; cashSale logs
     * in only while it is still null and reuses it after that.
     */
    private MainActivity main;

    @Test
    public void debtorPickerPagesFiltersAndReturnsTheDebtor() throws Exception {
        main = App.menu("ADMIN", "1234");
        // Twelve more open debtors make the list longer than one page; page one then shows 12 rows
        // and page two 3, so the list holds 15 debtors in pages of 12.
        for (int i = 1; i <= 12; i++)
            App.backOffice("INSERT INTO DEBMASTER (Account, Name, Status, SaleType, AccountType) VALUES (?, ?, 'O', 'A', 'BF')",
                    "D" + (100 + i), "PAGING CUSTOMER " + i);
        // Taken before the picker opens, so the final check covers the images this screen loads.
        int pictures = App.images();
        App.click(main, R.id.btnNewAccSale);
        SelectDebtorActivity d = App.next(main, SelectDebtorActivity.class);
        // The list loads in the background, so rows and the footer are only read once the screen
        // stops being busy.
        App.until(() -> !App.busy(d));
        assertEquals("Select Debtor", App.text(d, R.id.txtHeader));
        assertEquals("1/2", App.text(d, R.id.txtFooter));
        assertEquals(12, App.rows(d));
        App.page(d, "2");
        assertEquals("2/2", App.text(d, R.id.txtFooter));
        assertEquals(3, App.rows(d));
        // The search below runs under the filter at position 2 rather than the one shown first,
        // and still finds exactly one debtor for "acme".
        filter(d, 2);
        App.search(d, R.id.edtWords, "acme");
        assertEquals(1, App.rows(d));
        // Clicking a row finishes the picker instead of opening anything, and the result carries
        // Status "0", TXTP "POSASL" and the chosen DEBMaster.
        App.clickRow(d, "ACC001 - ACME TRADING");
        assertTrue(d.isFinishing());
        Intent r = shadowOf(d).getResultIntent();
        assertEquals("0", r.getStringExtra("Status"));
        assertEquals("POSASL", r.getStringExtra("TXTP"));
        assertEquals("ACC001", ((DEBMaster) r.getSerializableExtra("DEBMASTER")).Account);
        App.imagesKeepTheLoginOutOfTheURL(pictures);
    }

    @Test
    public void documentPickerListsEachImportSourceAndReturnsTheDocument() throws Exception {
        // An empty card takes the no-card path, so the till has no loyalty member.
        TerminalActivity t = cashSale("");
        // Twelve POSCSH invoices on till 1, cash-up 15, numbered 100001 to 100012; with the seeded
        // 100000 the invoice source lists 13, which is 12 on page one and 1 on page two.
        for (int i = 1; i <= 12; i++)
            App.backOffice("INSERT INTO DOCHEADER (CO, BRANCH, TXTP, DOCNO, ACCOUNT, NAME, TILLNO, CASHUPNUMBER, TRANDATE, TRANTIME, STATUS)"
                    + " VALUES ('01', '01', 'POSCSH', ?, 'CASH', 'CASH SALES', '1', 15, '2024/01/16', '09:00:00', '0')", String.valueOf(100000 + i));
        // sources and shown are parallel arrays: each import button is paired with the one
        // document number its single row must show.
        int[] sources = {R.id.btnOrder, R.id.btRecurringInvoice, R.id.btnPackSale};
        String[] shown = {"SO0001", "RI0001", "500000"};
        int pictures = App.images();
        for (int i = 0; i < sources.length; i++) {
            SelectDocumentActivity s = App.imports(t, sources[i]);
            assertEquals(1, App.rows(s));
            assertTrue(App.list(s), App.list(s).contains(shown[i]));
            // Backing out and delivering the result to the till returns control to it, so the next
            // import button can be pressed on the same till.
            s.onBackPressed();
            App.result(s, t);
        }
        SelectDocumentActivity s = App.imports(t, R.id.btnInvoice);
        assertEquals("1/2", App.text(s, R.id.txtFooter));
        assertEquals(12, App.rows(s));
        App.page(s, "2");
        assertEquals(1, App.rows(s));
        // 100000 sits on page two, after the twelve added invoices.
        App.clickRow(s, "100000");
        Intent r = shadowOf(s).getResultIntent();
        assertEquals("0", r.getStringExtra("Status"));
        // DOC_TYPE names the source the document came from, here the invoice button.
        assertEquals("INVOICE", r.getStringExtra("DOC_TYPE"));
        assertEquals("100000", ((DOCHeader) r.getSerializableExtra("DOCHEADER")).DOCNO);
        App.imagesKeepTheLoginOutOfTheURL(pictures);
    }

    /** Also job 44 (menu Preview): the header, the lines and the sub total, VAT and total. */
    @Test
    public void previewShowsTheHeaderAndLines() throws Exception {
        TerminalActivity t = accountSale();
        App.add(t, "1002", null);
        int pictures = App.images();
        App.tillMenu(t, R.id.btnHeader);
        DOCHEADERActivity p = App.next(t, DOCHEADERActivity.class);
        // Non-breaking spaces become plain spaces and runs of spaces collapse to one, so the
        // contains checks do not depend on how the display pads its columns.
        String doc = App.text(p, R.id.txtDisplay).replace('\u00a0', ' ').replaceAll(" +", " ");
        // The expected number is read from the CURRENT_DOCNO preference rather than fixed.
        String docNo = App.pref("CURRENT_DOCNO");
        assertTrue(doc, doc.contains("Number: " + docNo) && doc.contains("Cash Up: 15") && doc.contains("Till: 1"));
        assertTrue(doc, doc.contains("Account: ACC001 - ACME TRADING"));
        assertTrue(doc, doc.contains("FULL CREAM MILK 1L") && doc.contains("Code: 1002/6001234500024"));
        // (?s) lets .* cross line breaks and \.+ matches the dot leaders after each label; the
        // three amounts agree, since 18.69 + 2.80 = 21.49.
        assertTrue(doc, doc.matches("(?s).*Sub Total\\.+: 18\\.69.*V\\.A\\.T\\.+: 2\\.80.*Final Total\\.+: 21\\.49.*"));
        App.imagesKeepTheLoginOutOfTheURL(pictures);
    }

    /** Also job 46 (menu Account). */
    @Test
    public void debtorProfileShowsTheAccount() throws Exception {
        TerminalActivity t = accountSale();
        int pictures = App.images();
        App.tillMenu(t, R.id.btnAccount);
        DebtorProfileActivity p = App.next(t, DebtorProfileActivity.class);
        String info = App.text(p, R.id.txtDisplay);
        assertTrue(info, info.contains("Account: ACC001") && info.contains("Name: ACME TRADING") && info.contains("Contact: PETER ACME"));
        assertTrue(info, info.contains("Physical Address: 5 Industrial Road, Northgate, Springfield, 0002"));
        assertTrue(info, info.contains("Credit Limit: 5000.00") && info.contains("Balance: 1500.00"));
        App.imagesKeepTheLoginOutOfTheURL(pictures);
    }

    /** Also job 47 (menu Loyalty). */
    @Test
    public void loyaltyProfileShowsTheMember() throws Exception {
        // Typing this card number starts the sale with a loyalty member, which the VIP profile
        // then shows.
        TerminalActivity t = cashSale("9000000001");
        int pictures = App.images();
        App.tillMenu(t, R.id.btnVIP);
        VIPProfileActivity p = App.next(t, VIPProfileActivity.class);
        String info = App.text(p, R.id.txtDisplay);
        assertTrue(info, info.contains("Number: VIP0001") && info.contains("Name: JANE DOE") && info.contains("Card No: 9000000001"));
        assertTrue(info, info.contains("Balance Points: 250"));
        App.imagesKeepTheLoginOutOfTheURL(pictures);
    }

    /** Debtor search by one column or all of them; document search by number, account and name. */
    @Test
    public void pickerSearchRules() throws Exception {
        main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnNewAccSale);
        SelectDebtorActivity d = App.next(main, SelectDebtorActivity.class);
        App.until(() -> !App.busy(d));
        // Under the filter shown first, "peter" still finds ACC001 even though it is not in the
        // account code or the name.
        App.search(d, R.id.edtWords, "peter");
        assertTrue(App.list(d), App.rows(d) == 1 && App.list(d).contains("ACC001"));
        // Under filter 1 the same word matches nothing, while "acc00" then matches two debtors.
        filter(d, 1);
        assertEquals(0, App.rows(d));
        App.search(d, R.id.edtWords, "acc00");
        assertEquals(2, App.rows(d));
        filter(d, 3);
        App.search(d, R.id.edtWords, "sue");
        assertTrue(App.list(d), App.rows(d) == 1 && App.list(d).contains("ACC002"));
        // The result must be delivered to main before cashSale below starts a sale from it.
        d.onBackPressed();
        App.result(d, main);

        // main is already set, so this reuses the login made above.
        TerminalActivity t = cashSale("");
        SelectDocumentActivity s = App.imports(t, R.id.btnOrder);
        App.search(s, R.id.edtWords, "acme");
        assertEquals(1, App.rows(s));
        App.search(s, R.id.edtWords, "SO0001");
        assertEquals(1, App.rows(s));
        // An invoice number does not match under the order source, so the search only covers
        // documents of that source.
        App.search(s, R.id.edtWords, "100000");
        assertEquals(0, App.rows(s));
    }

    // ---------------------------------------------------------------------------------- helpers

    /** A cash sale with the loyalty card typed, or ("") the no-card button. */
    private TerminalActivity cashSale(String card) throws Exception {
        if (main == null) main = App.menu("ADMIN", "1234");
        App.cashSale(main, card);
        return App.till(main);
    }

    /** Account sale of ACC001: picked in the debtor list, then Proceed on the account form. */
    private TerminalActivity accountSale() throws Exception {
        main = App.menu("ADMIN", "1234");
        // ACC001 is picked by the text of its row in the debtor list.
        App.accountSale(main, R.id.btnNewAccSale, "ACC001 - ACME TRADING", null);
        return App.till(main);
    }

    /** Picks a filter as the spinner's list does (one selection event; Robolectric's one-argument form adds another). */
    private static void filter(SelectDebtorActivity d, int position) {
        ((Spinner) d.findViewById(R.id.spFilter)).setSelection(position, false);
        // Changing the filter reloads the list, so the wait keeps the next search from reading a
        // stale list.
        App.until(() -> !App.busy(d));
    }
}
