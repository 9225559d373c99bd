/*
 * Serializable record of one document line, identified by CO, BRANCH, TXTP, DOCNO and the int
 * LINENO; price, quantity and totals are floats.
 */
package com.solrinix.genesis_core.model;

public class DOCDetails implements java.io.Serializable {
    public String CO = "";
    public String BRANCH = "";
    public String TXTP = "";
    public String DOCNO = "";
    public int LINENO;
    public String BARCODE = "";
    public String DESCRIPTION1 = "";
    /**
     * LINETOTAL is stored alongside PRICE and QUANTITY, not computed from them here.
     */
    public float LINETOTAL;
    public String LINKCODE = "";
    public float PRICE;
    public String PROMOTIONCODE = "";
    public float QUANTITY;
    public String STOCKCODE = "";
    public float VATRATE;
    public float WEIGHT;
}
