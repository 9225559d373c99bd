/*
 * Serializable header of one COMBONO per CO and BRANCH, holding float cost and sell amounts in
 * Excl and Incl pairs.
 */
package com.solrinix.genesis_core.model;

public class PROMO_COMBO_HDR implements java.io.Serializable {
    public String BRANCH = "";
    public String CO = "";
    public String COMBONO = "";
    public float COSTEXCL;
    public float COSTINCL;
    public float DEFSELLEXCL;
    public float DEFSELLINCL;
    public String DESCRIPTION = "";
    public float MAXCUST;
    public float SELLEXCL;
    public float SELLINCL;
}
