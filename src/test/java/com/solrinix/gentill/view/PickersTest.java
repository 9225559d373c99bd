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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 74-78: the debtor and document pickers, the document preview and the debtor and loyalty profiles. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    private MainActivity main;

    @Test
    public void debtorPickerPagesFiltersAndReturnsTheDebtor() throws Exception {
        main = App.menu("ADMIN", "1234");
        for (int i = 1; i <= 12; i++)
            App.backOffice("INSERT INTO DEBMASTER (Account, Name, Status, SaleType, AccountType) VALUES (?, ?, 'O', 'A', 'BF')",
                    "D" + (100 + i), "PAGING CUSTOMER " + i);
        App.click(main, R.id.btnNewAccSale);
        SelectDebtorActivity d = App.next(main, SelectDebtorActivity.class);
        App.until(() -> !App.busy(d));
        assertEquals("Select Debtor", text(d, R.id.txtHeader));
        assertEquals("1/2", text(d, R.id.txtFooter));
        assertEquals(12, rows(d));
        page(d, "2");
        assertEquals("2/2", text(d, R.id.txtFooter));
        assertEquals(3, rows(d));
        filter(d, 2);
        search(d, R.id.edtWords, "acme");
        assertEquals(1, rows(d));
        App.clickRow(d, "ACC001 - ACME TRADING");
        assertTrue(d.isFinishing());
        Intent r = shadowOf(d).getResultIntent();
        assertEquals("0", r.getStringExtra("Status"));
        assertEquals("POSASL", r.getStringExtra("TXTP"));
        assertEquals("ACC001", ((DEBMaster) r.getSerializableExtra("DEBMASTER")).Account);
    }

    @Test
    public void documentPickerListsEachImportSourceAndReturnsTheDocument() throws Exception {
        TerminalActivity t = cashSale("");
        for (int i = 1; i <= 12; i++)
            App.backOffice("INSERT INTO DOCHEADER (CO, BRANCH, TXTP, DOCNO, ACCOUNT, NAME, TILLNO, CASHUPNUMBER, TRANDATE, TRANTIME, STATUS)"
                    + " VALUES ('01', '01', 'POSCSH', ?, 'CASH', 'CASH SALES', '1', 15, '2024/01/16', '09:00:00', '0')", String.valueOf(100000 + i));
        int[] sources = {R.id.btnOrder, R.id.btRecurringInvoice, R.id.btnPackSale};
        String[] shown = {"SO0001", "RI0001", "500000"};
        for (int i = 0; i < sources.length; i++) {
            SelectDocumentActivity s = imports(t, sources[i]);
            assertEquals(1, rows(s));
            assertTrue(list(s), list(s).contains(shown[i]));
            s.onBackPressed();
            App.result(s, t);
        }
        SelectDocumentActivity s = imports(t, R.id.btnInvoice);
        assertEquals("1/2", text(s, R.id.txtFooter));
        assertEquals(12, rows(s));
        page(s, "2");
        assertEquals(1, rows(s));
        App.clickRow(s, "100000");
        Intent r = shadowOf(s).getResultIntent();
        assertEquals("0", r.getStringExtra("Status"));
        assertEquals("INVOICE", r.getStringExtra("DOC_TYPE"));
        assertEquals("100000", ((DOCHeader) r.getSerializableExtra("DOCHEADER")).DOCNO);
    }

    @Test
    public void previewShowsTheHeaderAndLines() throws Exception {
        TerminalActivity t = accountSale();
        TextView edt = t.findViewById(R.id.edtStockcode);
        edt.setText("1002");
        edt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        App.until(() -> App.dialogText().contains("FULL CREAM MILK 1L") && !App.busy(t));
        App.clickDialog(R.id.button);
        App.until(() -> !App.busy(t) && text(t, R.id.txtTotal).contains("21.49"));
        menu(t, R.id.btnHeader);
        DOCHEADERActivity p = App.next(t, DOCHEADERActivity.class);
        String doc = text(p, R.id.txtDisplay).replace('\u00a0', ' ').replaceAll(" +", " ");
        String docNo = main.getSharedPreferences("genTill", 0).getString("CURRENT_DOCNO", "");
        assertTrue(doc, doc.contains("Number: " + docNo) && doc.contains("Cash Up: 15") && doc.contains("Till: 1"));
        assertTrue(doc, doc.contains("Account: ACC001 - ACME TRADING"));
        assertTrue(doc, doc.contains("FULL CREAM MILK 1L") && doc.contains("Code: 1002/6001234500024"));
        assertTrue(doc, doc.contains("Final Total..: 21.49"));
    }

    @Test
    public void debtorProfileShowsTheAccount() throws Exception {
        TerminalActivity t = accountSale();
        menu(t, R.id.btnAccount);
        DebtorProfileActivity p = App.next(t, DebtorProfileActivity.class);
        String info = text(p, R.id.txtDisplay);
        assertTrue(info, info.contains("Account: ACC001") && info.contains("Name: ACME TRADING") && info.contains("Contact: PETER ACME"));
        assertTrue(info, info.contains("Physical Address: 5 Industrial Road, Northgate, Springfield, 0002"));
        assertTrue(info, info.contains("Credit Limit: 5000.00") && info.contains("Balance: 1500.00"));
    }

    @Test
    public void loyaltyProfileShowsTheMember() throws Exception {
        TerminalActivity t = cashSale("9000000001");
        menu(t, R.id.btnVIP);
        VIPProfileActivity p = App.next(t, VIPProfileActivity.class);
        String info = text(p, R.id.txtDisplay);
        assertTrue(info, info.contains("VIP0001") && info.contains("Name: JANE DOE") && info.contains("Card No: 9000000001"));
        assertTrue(info, info.contains("Balance Points: 250"));
    }

    /** Debtor search by one column or all of them; document search by number, account and name. */
    @Test
    public void pickerSearchRules() throws Exception {
        main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnNewAccSale);
        SelectDebtorActivity d = App.next(main, SelectDebtorActivity.class);
        App.until(() -> !App.busy(d));
        search(d, R.id.edtWords, "peter");
        assertTrue(list(d), rows(d) == 1 && list(d).contains("ACC001"));
        filter(d, 1);
        assertEquals(0, rows(d));
        search(d, R.id.edtWords, "acc00");
        assertEquals(2, rows(d));
        filter(d, 3);
        search(d, R.id.edtWords, "sue");
        assertTrue(list(d), rows(d) == 1 && list(d).contains("ACC002"));
        d.onBackPressed();
        App.result(d, main);

        TerminalActivity t = cashSale("");
        SelectDocumentActivity s = imports(t, R.id.btnOrder);
        search(s, R.id.edtWords, "acme");
        assertEquals(1, rows(s));
        search(s, R.id.edtWords, "SO0001");
        assertEquals(1, rows(s));
        search(s, R.id.edtWords, "100000");
        assertEquals(0, rows(s));
    }

    // ---------------------------------------------------------------------------------- helpers

    /** A cash sale with the loyalty card typed, or ("") the no-card button. */
    private TerminalActivity cashSale(String card) throws Exception {
        if (main == null) main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnNewCashSale);
        if (card.isEmpty()) {
            App.clickDialog(R.id.buttonClear);
        } else {
            App.typeDialog(R.id.txtUser, card);
            App.clickDialog(R.id.button);
        }
        return till();
    }

    /** Account sale of ACC001: picked in the debtor list, then Proceed on the account form. */
    private TerminalActivity accountSale() throws Exception {
        main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnNewAccSale);
        SelectDebtorActivity d = App.next(main, SelectDebtorActivity.class);
        App.until(() -> !App.busy(d));
        App.clickRow(d, "ACC001 - ACME TRADING");
        App.result(d, main);
        App.clickDialog(R.id.btnProceed);
        return till();
    }

    private TerminalActivity till() {
        App.until(() -> App.started(main, TerminalActivity.class));
        TerminalActivity t = App.next(main, TerminalActivity.class);
        App.until(() -> !App.busy(t) && !main.getSharedPreferences("genTill", 0).getString("CURRENT_DOCNO", "").isEmpty());
        return t;
    }

    /** The till's menu button (trolley rows have an edit button of the same id), then one of the menu's buttons. */
    private static void menu(TerminalActivity t, int button) {
        menuButton(t.getWindow().getDecorView(), t.findViewById(R.id.lstEvents)).performClick();
        App.clickDialog(button);
    }

    private static View menuButton(View v, View list) {
        if (v == list) return null;
        if (v.getId() == R.id.btnEdit) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = menuButton(((ViewGroup) v).getChildAt(i), list);
            if (b != null) return b;
        }
        return null;
    }

    /** Till menu -> Import -> one source. */
    private static SelectDocumentActivity imports(TerminalActivity t, int source) {
        menu(t, R.id.btnImport);
        App.clickDialog(source);
        SelectDocumentActivity s = App.next(t, SelectDocumentActivity.class);
        App.until(() -> !App.busy(s));
        return s;
    }

    /** Picks a filter as the spinner's list does (one selection event; Robolectric's one-argument form adds another). */
    private static void filter(SelectDebtorActivity d, int position) {
        ((Spinner) d.findViewById(R.id.spFilter)).setSelection(position, false);
        App.until(() -> !App.busy(d));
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
    @SuppressWarnings("unchecked")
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

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
