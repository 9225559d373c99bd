/*
 * Serializable holder of one user group's allow flags, float limits, group type and four tender
 * type codes. Every field is public and can be read or set directly. Strings start as "" and
 * floats as 0, so an unfilled instance reads as empty rather than null.
 */
package com.solrinix.genesis_core.model;

public class SysUserGroup implements java.io.Serializable {
    public String GroupCode = "";
    public String AllowCash = "";
    public String AllowCheques = "";
    public String AllowCreditCards = "";
    public String AllowSaleGroup = "";
    public String AllowTenderType1 = "";
    public String AllowTenderType2 = "";
    public String AllowTenderType3 = "";
    public String AllowTenderType4 = "";
    public String AllowTransfers = "";
    public String AllowVouchers = "";
    public String GroupType = "";
    /**
     * The limits are plain floats: nothing here enforces a range, a sign or a number of decimals.
     */
    public float LimitCash;
    public float LimitCheques;
    public float LimitTenderType1;
    public float LimitTenderType2;
    public float LimitTenderType3;
    public float LimitTenderType4;
    public float LimitTransfers;
    public float LimitVouchers;
    public String TenderType1 = "";
    public String TenderType2 = "";
    public String TenderType3 = "";
    public String TenderType4 = "";
}
