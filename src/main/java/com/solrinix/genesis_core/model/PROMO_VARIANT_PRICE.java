/*
 * Serializable record of one VARIANTCODE price band over FROMQTY to TOQTY, with original and
 * current prices in Excl and Incl floats.
 */
package com.solrinix.genesis_core.model;

public class PROMO_VARIANT_PRICE implements java.io.Serializable {
    public int RecID;
    public float FROMQTY;
    public float ORIGSELLEXCL;
    public float ORIGSELLINCL;
    public float PERQTY;
    public float PRICEEXCL;
    public float PRICEINCL;
    public String STATUS = "";
    public float TOQTY;
    public float TOTAL_BUY_QTY;
    public String VARIANTCODE = "";
    /**
     * VARIANTPROMO and RecID are ints that default to 0.
     */
    public int VARIANTPROMO;
}
