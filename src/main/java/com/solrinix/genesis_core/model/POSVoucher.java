/*
 * Serializable record of one voucher and the documents it touches. All String fields start as "",
 * so unset values read as empty text, never null. The float amounts start at 0.
 */
package com.solrinix.genesis_core.model;

public class POSVoucher implements java.io.Serializable {
    public String ACCOUNT = "";
    public float AMOUNT;
    public float BASEVOUCHERAMNT;
    public String BASEVOUCHERNO = "";
    public String CASHED = "";
    public String CO = "";
    /**
     * Dates and times such as DATECREATED, PAIDDATE and VOUCHEREXPDATE are kept as strings;
     * nothing here checks their format.
     */
    public String DATECREATED = "";
    public String DESCRIPTION = "";
    public String DOCNO = "";
    public String DOCTXTP = "";
    public String DTODATE = "";
    public String DTOMACID = "";
    public String DTOTIME = "";
    public String DTOUSER = "";
    public String IDNO = "";
    public String NAME = "";
    /**
     * The PAID fields record the date, document, till and TXTP of a payment separately from the
     * creating DOCNO and DOCTXTP.
     */
    public String PAIDDATE = "";
    public String PAIDDOCNO = "";
    public String PAIDTILLNO = "";
    public String PAIDTXTP = "";
    public String PENSIONNO = "";
    public String PHONE = "";
    public String ReferenceNo = "";
    public String STATUS = "";
    public String TILLNO = "";
    public String VOUCHERBRANCH = "";
    public String VOUCHEREXPDATE = "";
    public String VOUCHERNO = "";
    public String VOUCHERTXTP = "";
    public String VOUCHERTYPE = "";
}
