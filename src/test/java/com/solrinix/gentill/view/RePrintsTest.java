package com.solrinix.gentill.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 79-82: reprints of the current cash-up's invoices and park slips, and the printer and slip settings there. */
@RunWith(RobolectricTestRunner.class)
public class RePrintsTest {
    private MainActivity main;

    @Test
    public void reprintsAnInvoiceOfTheCashUp() throws Exception {
        int pictures = App.images();
        RePrintsActivity r = reprints(R.id.btnReprint);
        assertEquals("Invoice Re-Prints", App.text(r, R.id.txtHeader));
        netPrinter(r);
        // 100000 is the seeded cash sale of the till's current cash-up.
        String slip = print(r, "100000 - CASH SALES");
        assertTrue(slip, slip.contains("RE-PRINT") && slip.contains("100000"));
        assertTrue(slip, slip.contains("WHITE BREAD 700G") && slip.contains("FULL CREAM MILK 1L"));
        // The three amounts agree: 31.98 + 21.49 = 53.47.
        assertTrue(slip, slip.contains("31.98") && slip.contains("21.49") && slip.contains("53.47"));
        App.imagesKeepTheLoginOutOfTheURL(pictures);
    }

    @Test
    public void reprintsAParkSlipOfTheCashUp() throws Exception {
        RePrintsActivity r = reprints(R.id.btnReprintPark);
        assertEquals("Park Sale Re-Prints", App.text(r, R.id.txtHeader));
        netPrinter(r);
        String slip = print(r, "500000 - CASH SALES");
        assertTrue(slip, slip.contains("PARK SALE") && slip.contains("500000"));
        assertTrue(slip, slip.contains("WHITE SUGAR 2KG") && slip.contains("42.99"));
    }

    @Test
    public void printerAndSlipSettingsAreSavedFromTheReprints() throws Exception {
        RePrintsActivity r = reprints(R.id.btnReprint);
        netPrinter(r);
        // The test page that netPrinter printed names the printer's address and port.
        assertTrue(App.printer.lastJobText(), App.printer.lastJobText().contains("NETWORK PRINTER 127.0.0.1:" + App.printer.port()));

        // Sets the slip options: "=" as the line character, 32 for the totals field and the cut
        // switch on, then saves them with the dialog's button.
        App.click(r, R.id.subSlip);
        App.typeDialog(R.id.edtReceiptLineChar, "=");
        App.typeDialog(R.id.edtReceiptTotals, "32");
        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.swtCutReceipt)).setChecked(true);
        App.clickDialog(R.id.button);
        assertTrue(App.dialogText(), App.dialogText().contains("Settings are saved!!"));
        // Closing and reopening the dialog shows that the values were stored, not just left in the
        // open dialog's fields.
        ShadowDialog.getLatestDialog().dismiss();
        App.click(r, R.id.subSlip);
        assertEquals("=", dialogField(R.id.edtReceiptLineChar));
        assertEquals("32", dialogField(R.id.edtReceiptTotals));
        assertTrue(((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.swtCutReceipt)).isChecked());
    }

    /** The list holds the till's cash-up only, 12 a page, and the search narrows it. */
    @Test
    public void reprintListRules() throws Exception {
        main = App.menu("ADMIN", "1234");
        // Thirteen invoices numbered 100001 to 100013; only 100013 goes to cash-up 14, the rest to
        // 15. With the seeded 100000 the list shows 12 + 1 = 13 rows, so 100013 is left out.
        for (int i = 1; i <= 13; i++)
            App.backOffice("INSERT INTO DOCHEADER (CO, BRANCH, TXTP, DOCNO, ACCOUNT, NAME, TILLNO, CASHUPNUMBER, TRANDATE, TRANTIME, STATUS)"
                    + " VALUES ('01', '01', 'POSCSH', ?, 'CASH', 'CASH SALES', '1', ?, '2024/01/16', '09:00:00', '0')", String.valueOf(100000 + i), i == 13 ? 14 : 15);
        App.click(main, R.id.btnAdmin);
        App.clickDialog(R.id.btnReprint);
        RePrintsActivity r = App.next(main, RePrintsActivity.class);
        App.until(() -> !App.busy(r));
        assertEquals("1/2", App.text(r, R.id.txtFooter));
        assertEquals(12, App.rows(r));
        App.page(r, "2");
        assertEquals("2/2", App.text(r, R.id.txtFooter));
        assertEquals(1, App.rows(r));
        App.search(r, R.id.edtWords, "100012");
        assertEquals(1, App.rows(r));
        // 100013 is in cash-up 14, so even a search by its exact number finds nothing.
        App.search(r, R.id.edtWords, "100013");
        assertEquals(0, App.rows(r));
    }

    // ---------------------------------------------------------------------------------- helpers

    /** Admin menu -> one of the reprint buttons. */
    private RePrintsActivity reprints(int button) throws Exception {
        // Each call logs in again and replaces main.
        main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnAdmin);
        App.clickDialog(button);
        RePrintsActivity r = App.next(main, RePrintsActivity.class);
        App.until(() -> !App.busy(r));
        return r;
    }

    /** The screen's printer settings: network printer on the stand-in's port; the test page must print. */
    private static void netPrinter(RePrintsActivity r) {
        // Counted before saving, so exactly one new job, the test page, is expected.
        int jobs = App.printer.jobs().size();
        App.click(r, R.id.subPrinterSettings);
        App.typeDialog(R.id.edtPrinterIP, "127.0.0.1");
        App.typeDialog(R.id.edtPrinterPort, String.valueOf(App.printer.port()));
        App.clickDialog(R.id.button);
        // Saving and the test print finish in the background, so the wait is on the confirmation
        // text.
        App.until(() -> App.dialogText().contains("Printer Settings are saved!!"));
        assertEquals(jobs + 1, App.printer.jobs().size());
        ShadowDialog.getLatestDialog().dismiss();
        // Lets the work queued by the dismiss run before the caller goes on.
        App.idle();
    }

    /** Presses the print button of the row showing title; the slip the printer received. */
    private static String print(RePrintsActivity r, String title) throws Exception {
        int jobs = App.printer.jobs().size();
        RecyclerView l = r.findViewById(R.id.lstEvents);
        // Only rows now laid out are searched; App.tree flattens each row's text, and if several
        // rows match the last one wins.
        View row = null;
        for (int i = 0; i < l.getChildCount(); i++)
            if (App.tree(l.getChildAt(i), "").contains(title)) row = l.getChildAt(i);
        // On failure the message shows the whole list's text.
        assertNotNull(App.tree(l, ""), row);
        row.findViewById(R.id.btnPrint).performClick();
        App.until(() -> App.printer.jobs().size() > jobs);
        // The job can arrive before the screen reports it, so both the job count and the dialog
        // are waited for before the text is read.
        App.until(() -> App.dialogText().contains("Done Printing"));
        return App.printer.lastJobText();
    }

    /**
     * Reads a field of the newest dialog, which here is the one just reopened.
     */
    private static String dialogField(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
