package com.solrinix.genesis_core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TrolleyImports;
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
import java.util.Arrays;
import java.util.List;

/** Rules of the server client (GLOBAL_SESSION.connection / mzansi) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    private static final String APP = "genTill", MOD = "TIL";
    private static final String[] SALES = {"POSASL", "POSCSH", "POSCSR", "POSART", "DEBQOT", "DEBSOR"};
    private ServerConnection con;
    private MainActivity main;

    private void signIn(String user, String pwd) throws Exception {
        main = App.signIn(user, pwd);
        App.until(() -> !main.MessageView.isShown());
        con = GLOBAL_SESSION.connection;
    }

    /** A cash sale of 2 x 1001 and 1 x 1002 on till 1, priced from the downloaded stock file. */
    private static DOCHeader sale(List<TrolleyItem> items, String docNo) {
        float incl = 0;
        for (String[] c : new String[][]{{"1001", "2"}, {"1002", "1"}}) {
            TrolleyItem t = Utils.GetTrolleyItem(GLOBAL_SESSION.myDB.getSTKMasters(c[0], "01", "01").get(0), "01", "I", "POSCSH",
                    Float.parseFloat(c[1]));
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
        d.TOTALINCL = Utils.sg_RoundTo(incl, 2);
        d.FINALTOTAL = d.TOTALINCL;
        d.CASH = d.TOTALINCL;
        return d;
    }

    private static String nos(List<?> l) {
        List<String> out = new ArrayList<>();
        for (Object o : l) out.add(o instanceof DEBMaster ? ((DEBMaster) o).Account : ((DOCHeader) o).DOCNO);
        return String.join(" ", out);
    }

    @Test
    public void searchesArePagedAndFilteredByTheChosenField() throws Exception {
        signIn("ADMIN", "1234");
        assertEquals("ACC001 ACC002", nos(con.SearchDebtors(APP, MOD, "ADMIN", "", "ALL", "", "01", false, 1, 2, true)));
        assertEquals(1, con.PAGE_NUM);
        assertEquals(2, con.TOTAL_PAGES);
        assertEquals("CASH", nos(con.SearchDebtors(APP, MOD, "ADMIN", "", "ALL", "", "01", false, 2, 2, true)));
        assertEquals(2, con.PAGE_NUM);
        assertEquals("ACC001", nos(con.SearchDebtors(APP, MOD, "ADMIN", "", "Name", "acme", "01", false, 1, 10, true)));
        assertEquals("", nos(con.SearchDebtors(APP, MOD, "ADMIN", "", "Account", "acme", "01", false, 1, 10, true)));
        assertEquals("ACC001", nos(con.SearchDebtors(APP, MOD, "ADMIN", "", "ALL", "peter", "01", false, 1, 10, true)));

        assertEquals("100000", nos(con.SearchInvoices(APP, MOD, "ADMIN", "", new String[]{"POSASL", "POSCSH", "POSCSR", "POSART"},
                "", new String[]{"9"}, "", 1, 10, true)));
        assertEquals(1, con.TOTAL_PAGES);
        assertEquals("", nos(con.SearchInvoices(APP, MOD, "ADMIN", "", new String[]{"POSCSH"}, "ACME", new String[]{"9"}, "", 1, 10, true)));
        assertEquals(0, con.TOTAL_PAGES);
    }

    @Test
    public void parkIsNumberedReadBackAndClosedByTheSaleThatImportsIt() throws Exception {
        signIn("CASHIER", "4321");
        List<TrolleyItem> items = new ArrayList<>();
        DOCHeader park = sale(items, "");
        SparseArray<String> r = con.ParkDocument(APP, MOD, park, items, new ArrayList<>(), new ArrayList<>(), "1", "CASHIER");
        assertEquals(Utils.Number_Map_String(r, 1), "0", Utils.Number_Map_String(r, 0));
        assertEquals("500001", park.DOCNO);

        assertEquals("500001", nos(con.SearchParkSales(APP, MOD, "CASHIER", "", SALES, "500001", new String[]{}, 1, 10, true)));
        List<DOCDetails> lines = con.GetParkSaleDetails(APP, MOD, "CASHIER", "", "POSCSH", "500001");
        assertEquals(2, lines.size());
        assertEquals("1001", lines.get(0).STOCKCODE);
        assertEquals(2f, lines.get(0).QUANTITY, 0.001f);
        assertEquals(31.98f, lines.get(0).LINETOTAL, 0.001f);

        TrolleyImports imp = new TrolleyImports();
        imp.TxTp = "POSPRK";
        imp.DocTxTp = "POSCSH";
        imp.DocNo = "500001";
        List<TrolleyItem> again = new ArrayList<>();
        DOCHeader doc = sale(again, "");
        r = GLOBAL_SESSION.mzansi.SaveSale(doc, again, new ArrayList<>(), new ArrayList<>(), Arrays.asList(imp), "CASH", 0, "N", "1", "CASHIER");
        assertEquals(Utils.Number_Map_String(r, 1), "0", Utils.Number_Map_String(r, 0));
        assertEquals("", nos(con.SearchParkSales(APP, MOD, "CASHIER", "", SALES, "500001", new String[]{}, 1, 10, true)));
    }

    @Test
    public void saleIsSavedUnderANumberOfItsSeriesOnTheServerAndLocally() throws Exception {
        signIn("CASHIER", "4321");
        LocalDB db = GLOBAL_SESSION.myDB;
        List<TrolleyItem> items = new ArrayList<>();
        DOCHeader doc = sale(items, db.GenerateDocNo("01", "01", "POSCSH", "1", "CASH", 0f));
        TempPayments cash = new TempPayments();
        cash.CO = "01";
        cash.BRANCH = "01";
        cash.TXTP = "POSCSH";
        cash.DOCNO = "-1";
        cash.TILLNO = "1";
        cash.PAYCODE = "CA";
        cash.LINENO = 1;
        cash.AMOUNT = doc.TOTALINCL;
        db.updateTempPayment(cash);
        SparseArray<String> r = GLOBAL_SESSION.mzansi.SaveSale(doc, items, db.getTempPayment("01", "01", "POSCSH", "-1"),
                new ArrayList<>(), new ArrayList<>(), "CASH", 0, "N", "1", "CASHIER");
        assertEquals(Utils.Number_Map_String(r, 1), "0", Utils.Number_Map_String(r, 0));
        assertEquals("100001", doc.DOCNO);

        DOCHeader server = con.GetDocHeader(APP, MOD, "CASHIER", "", "POSCSH", "100001");
        assertEquals(53.47f, server.TOTALINCL, 0.001f);
        assertEquals(2, server.DETAILLINES);
        assertEquals(2, con.GetDocumentDetails(APP, MOD, "CASHIER", "", "POSCSH", "100001").size());
        JSONObject pays = con.GetSQLResult(APP, MOD, "CASHIER", "", "SELECT PAYCODE, AMOUNT FROM TEMPPAYMENTS WHERE DOCNO = '100001'");
        assertEquals(1, pays.getJSONArray("RESULT").length());
        assertEquals(53.47, pays.getJSONArray("RESULT").getJSONObject(0).getDouble("AMOUNT"), 0.001);

        assertEquals(53.47f, db.getDOCHeader_DOCNO("01", "01", "100001", "POSCSH").TOTALINCL, 0.001f);
        assertEquals(2, db.getDOCDetails("01", "01", "POSCSH", "100001").size());
        assertEquals("CA", db.getTempPayment("01", "01", "POSCSH", "100001").get(0).PAYCODE);

        // A number the server already holds is replaced by the next one of the series; none is taken twice
        for (String[] no : new String[][]{{"100000", "100002"}, {"", "100003"}}) {
            List<TrolleyItem> more = new ArrayList<>();
            DOCHeader next = sale(more, no[0]);
            GLOBAL_SESSION.mzansi.SaveSale(next, more, null, null, null, "CASH", 0, "N", "1", "CASHIER");
            assertEquals(no[1], next.DOCNO);
        }
    }

    @Test
    public void failuresLeaveTheirMessageInErrorMessage() throws Exception {
        signIn("ADMIN", "1234");
        JSONObject bad = con.GetSQLResult(APP, MOD, "ADMIN", "", "SELECT * FROM NO_SUCH_TABLE");
        assertEquals("E-0006", bad.getString("CODE"));
        assertTrue(bad.getString("MESSAGE"), bad.getString("MESSAGE").contains("NO_SUCH_TABLE"));
        assertEquals(bad.getString("MESSAGE"), con.ErrorMessage.toString());
        assertEquals("ACC001", con.GetDebtor(APP, MOD, "ADMIN", "", "ACC001").Account);
        assertEquals("", con.ErrorMessage.toString());

        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ConnectionProfile p = GLOBAL_SESSION.myDB.getActiveProfile();
        p.ServerURL = "http://127.0.0.1:" + closed + "/";
        GLOBAL_SESSION.myDB.saveProfile(p);
        GLOBAL_SESSION.ini(main, APP);
        assertNull(GLOBAL_SESSION.connection.GetDebtor(APP, MOD, "ADMIN", "", "ACC001"));
        assertFalse(GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty());
        DOCHeader doc = sale(new ArrayList<>(), "-3");
        SparseArray<String> r = GLOBAL_SESSION.mzansi.SaveSale(doc, new ArrayList<>(), null, null, null, "CASH", 0, "N", "1", "ADMIN");
        assertFalse("0".equals(Utils.Number_Map_String(r, 0)));
        assertEquals("-3", doc.DOCNO);
    }

    @Test
    public void loadParametersFillsTheParameterMapsOfTheUser() throws Exception {
        signIn("CASHIER", "4321");
        GLOBAL_SESSION.myDB.clearTable("PARAMS");
        GLOBAL_SESSION.LoadLocalParameters(main, APP, MOD, "CASHIER", "");
        assertEquals(0, GLOBAL_SESSION.CO_Param.size());
        List<String> status = new ArrayList<>();
        con.LoadParameters(APP, MOD, "CASHIER", "", status::add);
        assertEquals("", con.ErrorMessage.toString());
        assertTrue(status.contains("Loading Parameters..."));
        assertEquals("01", GLOBAL_SESSION.CO_Param.get(3));
        assertEquals("TAX INVOICE", GLOBAL_SESSION.BR_Param.get(109));
        assertEquals("N", GLOBAL_SESSION.SYS_Param.get(102));
        assertEquals("1", GLOBAL_SESSION.VIP_Param.get(2));
        assertEquals("Y", GLOBAL_SESSION.TIL_Access.get(85));
        assertEquals("N", GLOBAL_SESSION.USER_Param.get(13));
        assertEquals("50", GLOBAL_SESSION.USER_TIL_Param.get(59));
        assertEquals("S", GLOBAL_SESSION.MOD_Access.get(5));
        assertEquals("S", Utils.Number_Map_String(GLOBAL_SESSION.CheckUserAccess(5), 0));
        assertEquals("1", Utils.Number_Map_String(GLOBAL_SESSION.CheckUserAccess(33), 0));
        assertEquals(9, GLOBAL_SESSION.myDB.getTXTPs("", "").size());
    }
}
