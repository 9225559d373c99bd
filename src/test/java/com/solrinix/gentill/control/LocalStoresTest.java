package com.solrinix.gentill.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LocalDB;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Rules of the two local stores: the trolley (SQLliteDB) and GLOBAL_SESSION.myDB. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private LocalDB store() {
        GLOBAL_SESSION.ini(ctx, "genTill");
        return GLOBAL_SESSION.myDB;
    }

    private static TrolleyItem line(String code, String scale, float qty) {
        StkMaster s = new StkMaster();
        s.StockCode = code;
        s.Barcode = "600" + code;
        s.Description1 = "ITEM " + code;
        s.ScaleItem = scale;
        s.Incl = 11.5f;
        s.Excl = 10f;
        s.Units = 1;
        return Utils.GetTrolleyItem(s, "01", "I", "POSCSH", qty);
    }

    /** As TerminalActivity adds an item: read the open line's quantity, add to it, write it back. */
    private static int add(SQLliteDB db, String code, String scale, float qty) {
        TrolleyItem open = "Y".equals(scale) ? null : db.getTrolleyItemEditable(code, "", "600" + code, 0, "");
        TrolleyItem t = line(code, scale, (open == null ? 0 : open.getQuantity()) + qty);
        if (open != null) t.setEditable(open.getEditable());
        return Integer.parseInt(Utils.Number_Map_String(db.updateTrolleyItem(t, true, true), 1));
    }

    @Test
    public void trolleyLineMergesIntoTheOpenLineOfTheSameItemOnly() {
        SQLliteDB db = new SQLliteDB(ctx);
        db.clearTrolley();
        int first = add(db, "1001", "N", 1);
        assertEquals(first, add(db, "1001", "N", 2));
        assertEquals(3f, db.getTrolleyItem_ID(first).getQuantity(), 0.001f);

        int other = add(db, "1002", "N", 1);
        assertTrue(other != first);
        assertTrue(add(db, "2001", "Y", 1.25f) != add(db, "2001", "Y", 0.5f));

        TrolleyItem closed = db.getTrolleyItem_ID(first);
        closed.setEditable("N");
        db.updateTrolleyItem_ID(closed);
        assertNull(db.getTrolleyItemEditable("1001", "", "6001001", 0, ""));
        int fresh = add(db, "1001", "N", 1);
        assertTrue(fresh != first);

        List<TrolleyItem> lines = db.getTrolleyItems("ASC", true);
        assertEquals(5, lines.size());
        assertEquals(3f, lines.get(0).getQuantity(), 0.001f);
        assertEquals(1f, db.getTrolleyItem_ID(fresh).getQuantity(), 0.001f);
        assertEquals(3f, db.svp_Sum_Item_Quantity(db.getTrolleyItem_ID(fresh)), 0.001f);
        assertEquals(3f, db.svp_Sum_Item_Quantity(line("1001", "N", 2)), 0.001f);
    }

    @Test
    public void tempPaymentIsInsertedThenUpdatedUnderItsRecID() {
        LocalDB s = store();
        TempPayments p = new TempPayments();
        p.CO = "01";
        p.BRANCH = "01";
        p.TXTP = "POSCSH";
        p.DOCNO = "-1";
        p.TILLNO = "1";
        p.PAYCODE = "CA";
        p.LINENO = 1;
        p.AMOUNT = 50f;
        assertTrue(s.updateTempPayment(p));
        int id = p.RecID;
        assertTrue(id > 0);

        TempPayments again = s.getTempPayment("POSCSH", "CA", "-1", "1", "01", "01");
        again.AMOUNT = 80f;
        assertTrue(s.updateTempPayment(again));
        List<TempPayments> rows = s.getTempPayment("01", "01", "POSCSH", "-1");
        assertEquals(1, rows.size());
        assertEquals(id, rows.get(0).RecID);
        assertEquals(80f, rows.get(0).AMOUNT, 0.001f);

        s.clearTempPayments("CA", "POSCSH", "-1", "01", "01", "1");
        assertTrue(s.getTempPayments("POSCSH", "CA", "-1", "01", "01").isEmpty());
    }

    @Test
    public void startUpDownloadGivesTheNextDocumentNumbersAndStockPages() throws Exception {
        MainActivity main = App.signIn("ADMIN", "1234");
        App.until(() -> !main.MessageView.isShown());
        LocalDB s = GLOBAL_SESSION.myDB;
        GLOBAL_SESSION.connection.UpdateSysNumber("genTill", "TIL", "ADMIN", "", "01", "01", new String[]{"POS", "DEB", "GLG"});
        assertEquals("100001", s.GenerateDocNo("01", "01", "POSCSH", "POS"));
        assertEquals("100002", s.GenerateDocNo("01", "01", "POSCSH", "1", "CASH", 10f));
        assertEquals("1", s.GenerateDocNo("01", "01", "POSRRN", "POS"));
        assertEquals("", s.GenerateDocNo("01", "01", "POSXXX", "POS"));
        assertEquals(-1, s.GenerateLocalDocNo("POS", "POSTIL", "01", "01").Number);
        assertEquals(-2, s.GenerateLocalDocNo("POS", "POSTIL", "01", "01").Number);

        int n = GLOBAL_SESSION.connection.GetSQLResult("genTill", "TIL", "ADMIN", "", "SELECT COUNT(*) AS N FROM STKMASTER")
                .getJSONArray("RESULT").getJSONObject(0).getInt("N");
        int pages = (n + 2) / 3;
        assertEquals(3, s.getSTKMasters("", "01", "01", 1, 3).size());
        assertEquals(1, s.PAGE_NUM);
        assertEquals(pages, s.TOTAL_PAGES);
        assertEquals(n - 3 * (pages - 1), s.getSTKMasters("", "01", "01", pages, 3).size());
        assertEquals(pages, s.PAGE_NUM);
        assertEquals("1003", codes(s.getSTKMasters("WHITE", "01", "01", 2, 1)));
        assertEquals(2, s.TOTAL_PAGES);
        assertEquals("3001/BLU-M 3001/RED-M", codes(s.getSTKMasters("T-SHIRT", "01", "01", 1, 3)));
        assertEquals(1, s.TOTAL_PAGES);
    }

    private static String codes(List<StkMaster> l) {
        StringBuilder sb = new StringBuilder();
        for (StkMaster m : l) sb.append(sb.length() == 0 ? "" : " ").append(m.StockCode).append(m.LinkCode.isEmpty() ? "" : "/" + m.LinkCode);
        return sb.toString();
    }

    @Test
    public void settingsFeedThePrinterFieldsOfTheSession() {
        LocalDB s = store();
        assertEquals("NET", GLOBAL_SESSION.PRINTER_DEVICE);
        assertTrue(GLOBAL_SESSION.SETTINGS.size() > 0);
        s.updateSetting(20, "CPCL_WIFI");
        s.updateSetting(21, "127.0.0.1");
        s.updateSetting(22, "9101");
        s.updateSetting(26, "=");
        s.updateSetting(27, "32");
        s.updateSetting(28, "Y");
        s.updateSetting(32, "127.0.0.1:9102");
        s.updateSetting(60, "Y");
        s.updateSetting(61, "T01");
        GLOBAL_SESSION.ini(ctx, "genTill");
        assertEquals("CPCL_WIFI", GLOBAL_SESSION.PRINTER_DEVICE);
        assertEquals("127.0.0.1", GLOBAL_SESSION.PRINTER_IP);
        assertEquals("9101", GLOBAL_SESSION.PRINTER_PORT);
        assertEquals("=", GLOBAL_SESSION.SLIP_LINE_CHAR);
        assertEquals(32, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
        assertTrue(GLOBAL_SESSION.ASK_TO_CUT_SLIP);
        assertEquals("127.0.0.1:9102", GLOBAL_SESSION.PRINTER_CPCL_WIFI_ADDRESS);
        assertTrue(GLOBAL_SESSION.CARD_TERMINAL_LIVE);
        assertEquals("T01", GLOBAL_SESSION.CARD_TERMINAL_ID);

        s.updateSetting(26, "");
        s.updateSetting(27, "");
        GLOBAL_SESSION.ini(ctx, "genTill");
        assertEquals("-", GLOBAL_SESSION.SLIP_LINE_CHAR);
        assertEquals(40, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
    }
}
