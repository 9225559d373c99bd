/*
 * Serializable record of one price row for a Code. It holds a FromQty to ToQty float range, Excl
 * and Incl prices, and promotion and deal strings.
 */
package com.solrinix.genesis_core.model;

public class PriceGrid implements java.io.Serializable {
    public String Code = "";
    public String DealUser = "";
    public String DebDeal = "";
    public String Description = "";
    public String FreeDescr = "";
    /**
     * The Free fields name a stock code, link code and description alongside float FreeQty and
     * FreePer values.
     */
    public String FreeLCode = "";
    public float FreePer;
    public float FreeQty;
    public String FreeStCode = "";
    public float FromQty;
    public float Max_Cust;
    public float PriceExcl;
    public float PriceIncl;
    public String PromoCode = "";
    public String PromoNo = "";
    public String Prty = "";
    public String Scale_Contract = "";
    public float ToQty;
}
