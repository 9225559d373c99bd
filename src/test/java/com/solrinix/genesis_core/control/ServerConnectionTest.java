/*
 * Checks ServerConnection and GLOBAL_SESSION.mzansi end to end. Each test signs in to a new
 * install through App, builds a cash sale with sale() and saves it, then reads back what the
 * server and the local database hold. The second test points the saved profile at a port where
 * nothing listens and re-initialises the session. It then checks that calls fail with a message
 * instead of returning a value.
 */
package com.solrinix.genesis_core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gentill.App;
import com.solrinix.gentill.MainActivity;
import com.solrinix.gentill.control.LocalUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Rules of the server client (GLOBAL_SESSION.connection / mzansi) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    private static final String APP = "genTill", MOD = "TIL";
    private ServerConnection con;
    private MainActivity main;

    /**
     * Waits until the main screen's message view is gone before reading GLOBAL_SESSION.connection,
     * so the tests use the connection left once sign-in has finished.
     */
    private void signIn(String user, String pwd) throws Exception {
        main = App.signIn(user, pwd);
        App.until(() -> !main.MessageView.isShown());
        con = GLOBAL_SESSION.connection;
    }

    /** A cash sale of 2 x 1001 and 1 x 1002 on till 1, priced from the downloaded stock file. */
    private static DOCHeader sale(List<TrolleyItem> items, String docNo) {
        // Running sum of the line totals including tax, rounded to two places only once at the
        // end.
        float incl = 0;
        for (String[] c : new String[][]{{"1001", "2"}, {"1002", "1"}}) {
            // Each code must exist in the stock file for company 01, branch 01, because get(0)
            // throws when the lookup is empty. The quantity string is parsed into a float, 2 and
            // then 1.
            TrolleyItem t = Utils.GetTrolleyItem(GLOBAL_SESSION.myDB.getSTKMasters(c[0], "01", "01").get(0), "01", "I", "POSCSH",
                    Float.parseFloat(c[1]));
            // The price is set first because the line total is worked out from it.
            LocalUtility.CalculatePrice(t);
            LocalUtility.CalculateLineTotal_LITE(t);
            items.add(t);
            incl += t.getLineTotalIncl();
        }
        DOCHeader d = new DOCHeader();
        d.CO = "01";
        d.BRANCH = "01";
        d.TXTP = "POSCSH";
        d.DOCNO = docNo;
        d.ACCOUNT = "CASH";
        d.NAME = "CASH SALES";
        d.TILLNO = "1";
        d.CASHUPNUMBER = 15;
        // A float sum such as 53.469997 becomes 53.47, the value the server assertions later
        // expect.
        d.TOTALINCL = Utils.sg_RoundTo(incl, 2);
        // Final total and cash tender both equal the total, so the sale is fully paid in cash.
        d.FINALTOTAL = d.TOTALINCL;
        d.CASH = d.TOTALINCL;
        return d;
    }

    @Test
    public void saleIsSavedUnderANumberOfItsSeriesOnTheServerAndLocally() throws Exception {
        signIn("CASHIER", "4321");
        LocalDB db = GLOBAL_SESSION.myDB;
        List<TrolleyItem> items = new ArrayList<>();
        // The number GenerateDocNo proposes is only a starting value; the assertion below expects
        // the save to replace it with 100001.
        DOCHeader doc = sale(items, db.GenerateDocNo("01", "01", "POSCSH", "1", "CASH", 0f));
        TempPayments cash = new TempPayments();
        cash.CO = "01";
        cash.BRANCH = "01";
        cash.TXTP = "POSCSH";
        // The payment is held under DOCNO -1 until the sale gets its number; after the save it is
        // looked up under 100001.
        cash.DOCNO = "-1";
        cash.TILLNO = "1";
        cash.PAYCODE = "CA";
        cash.LINENO = 1;
        cash.AMOUNT = doc.TOTALINCL;
        db.updateTempPayment(cash);
        SparseArray<String> r = GLOBAL_SESSION.mzansi.SaveSale(doc, items, db.getTempPayment("01", "01", "POSCSH", "-1"),
                new ArrayList<>(), new ArrayList<>(), "CASH", 0, "N", "1", "CASHIER");
        // Key 0 of the reply holds the result code, "0" on success, and key 1 holds the text shown
        // when the assertion fails.
        assertEquals(Utils.Number_Map_String(r, 1), "0", Utils.Number_Map_String(r, 0));
        // SaveSale writes the number it finally used back into the header it was given.
        assertEquals("100001", doc.DOCNO);

        DOCHeader server = con.GetDocHeader(APP, MOD, "CASHIER", "", "POSCSH", "100001");
        assertEquals(53.47f, server.TOTALINCL, 0.001f);
        // Two detail lines, one per stock code, even though three units were sold.
        assertEquals(2, server.DETAILLINES);
        assertEquals(2, con.GetDocumentDetails(APP, MOD, "CASHIER", "", "POSCSH", "100001").size());
        // GetSQLResult answers with a JSON object whose RESULT array holds one object per row.
        JSONObject pays = con.GetSQLResult(APP, MOD, "CASHIER", "", "SELECT PAYCODE, AMOUNT FROM TEMPPAYMENTS WHERE DOCNO = '100001'");
        assertEquals(1, pays.getJSONArray("RESULT").length());
        assertEquals(53.47, pays.getJSONArray("RESULT").getJSONObject(0).getDouble("AMOUNT"), 0.001);

        // The same sale is stored locally too, under the server's number rather than the proposed
        // one.
        assertEquals(53.47f, db.getDOCHeader_DOCNO("01", "01", "100001", "POSCSH").TOTALINCL, 0.001f);
        assertEquals(2, db.getDOCDetails("01", "01", "POSCSH", "100001").size());
        assertEquals("CA", db.getTempPayment("01", "01", "POSCSH", "100001").get(0).PAYCODE);

        // A number the server already holds is replaced by the next one of the series; none is taken twice
        for (String[] no : new String[][]{{"100000", "100002"}, {"", "100003"}}) {
            List<TrolleyItem> more = new ArrayList<>();
            DOCHeader next = sale(more, no[0]);
            // These saves pass null for the payments and both lists, where the first save passed
            // empty lists.
            GLOBAL_SESSION.mzansi.SaveSale(next, more, null, null, null, "CASH", 0, "N", "1", "CASHIER");
            // 100000 is already held, so it becomes 100002; an empty number also takes the next
            // free one, 100003.
            assertEquals(no[1], next.DOCNO);
        }
    }

    @Test
    public void failuresLeaveTheirMessageInErrorMessage() throws Exception {
        signIn("ADMIN", "1234");
        JSONObject bad = con.GetSQLResult(APP, MOD, "ADMIN", "", "SELECT * FROM NO_SUCH_TABLE");
        assertEquals("E-0006", bad.getString("CODE"));
        assertTrue(bad.getString("MESSAGE"), bad.getString("MESSAGE").contains("NO_SUCH_TABLE"));
        // The failure's message is kept in ErrorMessage, and the successful GetDebtor after it is
        // expected to leave ErrorMessage empty.
        assertEquals(bad.getString("MESSAGE"), con.ErrorMessage.toString());
        assertEquals("ACC001", con.GetDebtor(APP, MOD, "ADMIN", "", "ACC001").Account);
        assertEquals("", con.ErrorMessage.toString());

        int closed;
        // Binding port 0 lets the system choose a free port, and closing it at once leaves a port
        // where nothing listens, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ConnectionProfile p = GLOBAL_SESSION.myDB.getActiveProfile();
        p.ServerURL = "http://127.0.0.1:" + closed + "/";
        GLOBAL_SESSION.myDB.saveProfile(p);
        // The session is re-initialised from the saved profile, and the test then reads
        // GLOBAL_SESSION.connection afresh instead of the con captured at sign-in.
        GLOBAL_SESSION.ini(main, APP);
        // A refused connection yields null instead of a debtor and leaves a non-empty
        // ErrorMessage.
        assertNull(GLOBAL_SESSION.connection.GetDebtor(APP, MOD, "ADMIN", "", "ACC001"));
        assertFalse(GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty());
        DOCHeader doc = sale(new ArrayList<>(), "-3");
        SparseArray<String> r = GLOBAL_SESSION.mzansi.SaveSale(doc, new ArrayList<>(), null, null, null, "CASH", 0, "N", "1", "ADMIN");
        // The save must report a code other than "0" and leave the header's DOCNO at the -3 it was
        // given.
        assertFalse("0".equals(Utils.Number_Map_String(r, 0)));
        assertEquals("-3", doc.DOCNO);
    }
}
