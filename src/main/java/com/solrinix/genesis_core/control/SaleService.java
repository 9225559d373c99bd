package com.solrinix.genesis_core.control;

import android.util.SparseArray;

import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TempSerials;
import com.solrinix.genesis_core.model.TrolleyImports;
import com.solrinix.genesis_core.model.TrolleyItem;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Posts finished sales to the back-office server (the class behind GLOBAL_SESSION.mzansi) through the
 * ServerConnection's SQL endpoint, and keeps a local copy under the final DOCNO for slip printing.
 */
public class SaleService {

    private final ServerConnection connection;

    public SaleService(ServerConnection connection) {
        this.connection = connection;
    }

    /**
     * Saves a sale or return. DOCNO: kept when the till already numbered the document and the server does not hold it
     * yet (the server series is moved past it), otherwise the next number of the branch's TXTP series; it is written
     * back into doc. Posts lines (DOCDETAILS), payments, serials, vouchers, the header, consumed imports (parked sales closed, recurring invoices
     * stamped), the pre-auth usage, the debtor's current balance and the member's points (earned and redeemed); then stores header, lines,
     * payments, serials and created vouchers in GLOBAL_SESSION.myDB. [0] "0" + [1] message, or an error code.
     */
    public SparseArray<String> SaveSale(DOCHeader doc, List<TrolleyItem> items, List<TempPayments> payments, List<TempSerials> serials,
                                        List<TrolleyImports> imports, String debtorGroupCode, int preauthRecId, String emptiesTill,
                                        String appVersion, String userCode) {
        ServerConnection c = connection;
        String oldDocNo = doc.DOCNO;
        try {
            String key = " WHERE CO = ? AND BRANCH = ? AND TXTP = ? AND DOCNO = ?";
            // A number the server already holds (another till, same local series) is replaced by the next server number
            if (doc.DOCNO != null && !doc.DOCNO.isEmpty()
                    && c.rows("SELECT DOCNO FROM DOCHEADER" + key, doc.CO, doc.BRANCH, doc.TXTP, doc.DOCNO).length() > 0)
                doc.DOCNO = "";
            if (doc.DOCNO == null || doc.DOCNO.isEmpty()) doc.DOCNO = c.nextNumber(doc.CO, doc.BRANCH, doc.TXTP);
            else c.claimNumber(doc.CO, doc.BRANCH, doc.TXTP, doc.DOCNO);
            if (doc.DOCNO.isEmpty()) {
                doc.DOCNO = oldDocNo;
                return ServerConnection.status("E-0005", "No " + doc.TXTP + " Number Series For Branch " + doc.BRANCH);
            }
            ServerConnection.stamp(doc, appVersion, userCode);
            List<DOCDetails> lines = ServerConnection.lines(doc, items);
            doc.DETAILLINES = lines.size();
            Date now = new Date();
            String today = Utils.dateFormat.format(now), time = Utils.timeFormat.format(now);

            // The header goes in last: rows of an attempt that failed before it are left-overs and are replaced
            Object[] k = {doc.CO, doc.BRANCH, doc.TXTP, doc.DOCNO};
            for (String t : new String[]{"DOCDETAILS", "TEMPPAYMENTS", "TEMPSERIALS"}) c.exec("DELETE FROM " + t + key, k);
            for (DOCDetails d : lines) c.insert("DOCDETAILS", d, null);

            List<TempPayments> pays = payments == null ? new ArrayList<>() : payments;
            List<POSVoucher> created = new ArrayList<>();
            // The member's points that the till-written vouchers used, at the payment screen's rate (VIP_Param 2 % a point)
            float redeemed = 0, percent = Utils.String2Float(Utils.Number_Map_String(GLOBAL_SESSION.VIP_Param, 2));
            for (TempPayments p : pays) {
                p.DOCNO = doc.DOCNO;
                if ("VC".equalsIgnoreCase(p.PAYCODE)) {
                    if (p.VOUCHERNO == null || p.VOUCHERNO.isEmpty()) {
                        // A voucher written by the till itself (loyalty redemption): issued and paid by this document
                        POSVoucher v = new POSVoucher();
                        v.CO = doc.CO;
                        v.VOUCHERBRANCH = doc.BRANCH;
                        v.VOUCHERNO = c.nextNumber(doc.CO, doc.BRANCH, "POSVRR");
                        if (v.VOUCHERNO.isEmpty()) v.VOUCHERNO = doc.DOCNO + "-" + p.LINENO;
                        v.VOUCHERTYPE = "V";
                        v.VOUCHERTXTP = "POSVRR";
                        v.AMOUNT = p.AMOUNT;
                        v.STATUS = p.STATUS;
                        v.DOCTXTP = doc.TXTP;
                        v.DOCNO = doc.DOCNO;
                        v.TILLNO = doc.TILLNO;
                        v.ACCOUNT = doc.ACCOUNT;
                        v.NAME = p.VOUCHNAME;
                        v.IDNO = doc.Vipno;
                        v.DESCRIPTION = "LOYALTY POINTS REDEEMED";
                        v.DATECREATED = today;
                        v.VOUCHEREXPDATE = p.VOUCHEREXPDATE;
                        v.PAIDDATE = today;
                        v.PAIDTILLNO = doc.TILLNO;
                        v.PAIDTXTP = doc.TXTP;
                        v.PAIDDOCNO = doc.DOCNO;
                        v.CASHED = "N";
                        v.DTOUSER = userCode == null ? "" : userCode;
                        v.DTODATE = today;
                        v.DTOTIME = time;
                        c.insert("POSVOUCHER", v, null);
                        p.VOUCHERNO = v.VOUCHERNO;
                        created.add(v);
                        if (percent > 0) redeemed += p.AMOUNT * 100 / percent;
                    } else {
                        c.exec("UPDATE POSVOUCHER SET STATUS = 'P', PAIDDATE = ?, PAIDTILLNO = ?, PAIDTXTP = ?, PAIDDOCNO = ? WHERE VOUCHERNO = ?",
                                today, doc.TILLNO, doc.TXTP, doc.DOCNO, p.VOUCHERNO);
                    }
                }
                c.insert("TEMPPAYMENTS", p, "RecID");
            }
            List<TempSerials> sers = serials == null ? new ArrayList<>() : serials;
            for (TempSerials t : sers) {
                t.DOCNO = doc.DOCNO;
                c.insert("TEMPSERIALS", t, null);
            }
            c.insert("DOCHEADER", doc, null);
            for (TrolleyImports i : imports == null ? new ArrayList<TrolleyImports>() : imports) {
                if ("POSPRK".equalsIgnoreCase(i.TxTp))
                    c.exec("UPDATE PARKHEADER SET STATUS = '9' WHERE CO = ? AND BRANCH = ? AND DOCNO = ? AND (TXTP = ? OR ? = '')",
                            doc.CO, doc.BRANCH, i.DocNo, i.DocTxTp, i.DocTxTp);
                else if ("DEBRIN".equalsIgnoreCase(i.TxTp))
                    c.exec("UPDATE DEBRECUREHDR SET LastGenDate = ?, LastGenTime = ? WHERE DocNo = ?", today, time, i.DocNo);
            }
            if (preauthRecId > 0)
                c.exec("UPDATE DEBPREAUTH SET TOTALUSED = TOTALUSED + ? WHERE RecID = ?", doc.TOTALINCL, preauthRecId);
            float balance = "POSASL".equalsIgnoreCase(doc.TXTP) ? doc.TOTALINCL : "POSART".equalsIgnoreCase(doc.TXTP) ? -doc.TOTALINCL : 0;
            if (balance != 0 && c.exec("UPDATE DEBBALANCE SET DCurr = DCurr + ? WHERE Account = ?", balance, doc.ACCOUNT) == 0)
                c.exec("INSERT INTO DEBBALANCE (Account, DCurr) VALUES (?, ?)", doc.ACCOUNT, balance);
            if (doc.Vipno != null && !doc.Vipno.isEmpty() && (doc.points_acquired != 0 || redeemed != 0))
                c.exec("UPDATE VIPMEMBERS SET GAIN_POINTS = GAIN_POINTS + ?, BALANCE_POINTS = BALANCE_POINTS + ? - ?, SWIPES = SWIPES + 1"
                        + " WHERE VIPNo = ?", doc.points_acquired, doc.points_acquired, redeemed, doc.Vipno);

            LocalDB db = GLOBAL_SESSION.myDB;
            if (db != null) {
                db.saveRows("DOCHEADER", new JSONArray().put(JSONObjectConvert.Object2JSON(doc)));
                db.saveRows("DOCDETAILS", JSONObjectConvert.List2JSON(lines));
                db.saveRows("TEMPPAYMENTS", JSONObjectConvert.List2JSON(pays));
                db.saveRows("TEMPSERIALS", JSONObjectConvert.List2JSON(sers));
                db.saveRows("POSVOUCHER", JSONObjectConvert.List2JSON(created));
            }
            return ServerConnection.status("0", "Saved : <b>" + doc.TXTP + " " + doc.DOCNO + "</b>");
        } catch (Exception e) {
            e.printStackTrace();
            doc.DOCNO = oldDocNo;
            return ServerConnection.status("E-0006", e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
