/*
 * Checks receipt, voucher and drawer output as the local printer server receives it. setUp signs
 * in as ADMIN, picks a printer type, and sets the slip's rule character and totals width through
 * the admin dialog. It then loads sale 100000 together with the till, branch, company and rep
 * records the slip builders need, and builds a MyPrinter on the menu's service and callback. Each
 * test counts the printer's jobs before printing, and job waits for exactly one more, so jobs
 * printed during sign-in are skipped.
 */
package com.solrinix.gentill.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.ServerConnection;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Printer types and slip rules: the slips of LitePrinter / MyPrinter as they reach the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    /** Positions in the printer set-up's type list. */
    private static final int NET = 0, SUNMI = 1, HK716 = 7;
    /**
     * These fields are filled by setUp and passed to the slip builders: the menu, the printer, the
     * sale's header and lines, and the till, branch, company and rep records.
     */
    private MainActivity main;
    private MyPrinter printer;
    private DOCHeader doc;
    private List<DOCDetails> lines;
    private POSTillMaster till;
    private SysBranch branch;
    private SysCompany company;
    private SysSalesRep rep;

    /** Signs in, sets the printer (type list position) and the slip up in the admin menu, and loads the earlier sale 100000. */
    private void setUp(int printerType, String lineChar, int width) throws Exception {
        main = App.menu("ADMIN", "1234");
        App.printerSetUp(main, printerType);
        App.click(main, R.id.btnAdmin);
        App.clickDialog(R.id.btnSlipSettings);
        App.typeDialog(R.id.edtReceiptLineChar, lineChar);
        App.typeDialog(R.id.edtReceiptTotals, String.valueOf(width));
        // The button saves the slip settings, and core_msg_ok then closes the message that
        // follows.
        App.clickDialog(R.id.button);
        App.clickDialog(R.id.core_msg_ok);
        ServerConnection c = GLOBAL_SESSION.connection;
        doc = c.GetDocHeader("genTill", "TIL", "ADMIN", "", "POSCSH", "100000");
        lines = c.GetDocumentDetails("genTill", "TIL", "ADMIN", "", "POSCSH", "100000");
        till = GLOBAL_SESSION.myDB.getPOSTILL("01", "01", "1");
        branch = GLOBAL_SESSION.myDB.getSysBranch("01", "01");
        company = GLOBAL_SESSION.myDB.getSysCompany("01");
        rep = GLOBAL_SESSION.myDB.getSalesReps("01");
        // The printer is built after the type was chosen, on the main screen's print service and
        // callback.
        printer = new MyPrinter(main, main.woyouService, main.callback);
    }

    /** Text of the next print job after {@code before} jobs. */
    private static List<String> job(int before) throws Exception {
        // Waits up to 10 seconds for job number before+1, then splits the last job's text into
        // lines for matching.
        assertTrue("no print job", App.printer.waitForJobs(before + 1, 10000));
        return Arrays.asList(App.printer.lastJobText().split("\n"));
    }

    private static String row(List<String> text, String label) {
        // Lines are matched on their trimmed start, but the untrimmed line is returned so its
        // length and padding can be checked; a miss prints the whole slip.
        for (String l : text) if (l.trim().startsWith(label)) return l;
        throw new AssertionError("no row " + label + " in\n" + String.join("\n", text));
    }

    @Test
    public void netSaleSlipFitsTotalsAndRulesToTheSlipWidth() throws Exception {
        setUp(NET, "=", 40);
        int before = App.printer.jobs().size();
        StringBuilder slip = LitePrinter.Sale_Slip(1, doc.TOTALVAT, "N", doc, lines, till, branch, company, rep, "", GLOBAL_SESSION.PRINTER_DEVICE);
        // A result map whose CODE is "0" means the print was accepted.
        assertEquals("0", Utils.Map_String(printer.Print_Raw_Slip(doc.DOCNO, slip, null), "CODE"));
        List<String> text = job(before);

        // A full rule is the line character repeated to the width, here 40 "=".
        assertTrue(text.contains(Utils.CharReplicate("=", 40)));
        assertTrue(text.contains("WHITE BREAD 700G"));
        assertEquals("Code: 1001/6001234500017   | 2 @ 15.99  31.98", row(text, "Code: 1001/").trim());
        String[][] totals = {{"Sub Total....:", "46.50"}, {"V.A.T........:", "6.97"}, {"Final Total..:", "53.47"},
                {"TENDERED CASH:", "60.00"}, {"C H A N G E :", "6.53"}};
        for (String[] t : totals) {
            String r = row(text, t[0]);
            // Each total row fills the width exactly: the label, a space, then the amount
            // right-aligned in 12 columns, for example "Sub Total....:" + " " + "       46.50".
            assertEquals(r, 40, r.length());
            assertTrue(r, r.endsWith(t[0] + " " + String.format("%12s", t[1])));
        }
        assertTrue(row(text, "Total Items").endsWith(String.format("%12s", "3.00")));
        assertTrue(text.contains("[BARCODE {B611000000000]"));
        // The slip ends with the cut first and the drawer kick right after it.
        assertTrue(String.join("\n", text).contains("[CUT]\n[DRAWER 0]"));
    }

    @Test
    public void voucherSlipGoesOutThroughTheBuiltInPrinter() throws Exception {
        setUp(SUNMI, "-", 32);
        int before = App.printer.jobs().size();
        StringBuilder slip = printer.MyVoucher(0, "Y", GLOBAL_SESSION.connection.GetPOSVoucher("genTill", "TIL", "ADMIN", "V1001"),
                till, branch, company, rep, GLOBAL_SESSION.PRINTER_DEVICE);
        // The voucher goes out through the built-in service path, yet its text still reaches the
        // same printer server, which is where it is read.
        assertEquals("0", Utils.Map_String(printer.Print_Woyou_Slip("V1001", slip, null), "CODE"));
        List<String> text = job(before);
        assertTrue(text.containsAll(Arrays.asList("V O U C H E R", "RE-PRINT", Utils.CharReplicate("-", 32),
                "Voucher No. : V1001", "Rep         : 01[HOUSE]", "AMOUNT: 50.00")));
        assertTrue(String.join("\n", text).contains("[BARCODE V1001]"));
    }

    @Test
    public void drawerKickReachesThePrinterThroughTheBuiltInService() throws Exception {
        setUp(SUNMI, "-", 40);
        // The drawer kick is checked for two printer types; the second is chosen in the printer
        // set-up before its pass.
        for (int device : new int[]{SUNMI, HK716}) {
            if (device != SUNMI) App.printerSetUp(main, device);
            int before = App.printer.jobs().size();
            LocalUtility.OpenDrawer_ACTION(main);
            // The failure message is the current printer type, so a failing pass can be told
            // apart.
            assertEquals(GLOBAL_SESSION.PRINTER_DEVICE, "[DRAWER 0]", job(before).get(0).trim());
        }
    }
}
