/*
 * Serializable record tying a stock and link code to float Points over a FROMQTY to TOQTY range.
 */
package com.solrinix.genesis_core.model;

public class POSVIPRewardDet implements java.io.Serializable {
    public String DESCRIPTION1 = "";
    public float FROMQTY;
    public String LINKCODE = "";
    public float Points;
    public String RewardCode = "";
    public String STOCKCODE = "";
    public float TOQTY;
}
