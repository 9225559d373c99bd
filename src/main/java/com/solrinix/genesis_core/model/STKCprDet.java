/*
 * Serializable record of a CPRNO price for one stock and link code over a FROMQTY to TOQTY float
 * range.
 */
package com.solrinix.genesis_core.model;

public class STKCprDet implements java.io.Serializable {
    public String CPRNO = "";
    public String DESCRIPTION1 = "";
    public float FROMQTY;
    public String LINKCODE = "";
    public float PRICEEXCL;
    public float PRICEINCL;
    public String STOCKCODE = "";
    public float TOQTY;
}
