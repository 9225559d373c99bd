/*
 * Serializable record of one stock line within a COMBONO, holding quantities and cost and sell
 * floats in Excl and Incl pairs.
 */
package com.solrinix.genesis_core.model;

public class PROMO_COMBO_PRICE implements java.io.Serializable {
    /**
     * RecID is an int that defaults to 0 until it is assigned.
     */
    public int RecID;
    public String COMBONO = "";
    public float COSTEXCL;
    public float COSTINCL;
    public float DEFSELLEXCL;
    public float DEFSELLINCL;
    public String DESCRIPTION = "";
    public float GRIDQTY;
    public String LINKCODE = "";
    public float QUANTITY;
    public float SELLEXCL;
    public float SELLINCL;
    public String STATUS = "";
    public String STOCKCODE = "";
    public String VARIANTCODE = "";
}
