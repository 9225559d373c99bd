/*
 * Serializable record of one USERCODE with its defaults and Allow settings. Every field is a
 * String starting as "", so unset values read as empty text.
 */
package com.solrinix.genesis_core.model;

public class SysUser implements java.io.Serializable {
    public String AllowCash = "";
    public String AllowCheques = "";
    public String AllowCreditCards = "";
    /**
     * AllowTenderType1 to 4 sit alongside TenderType1 to 4, one pair per numbered slot.
     */
    public String AllowTenderType1 = "";
    public String AllowTenderType2 = "";
    public String AllowTenderType3 = "";
    public String AllowTenderType4 = "";
    public String AllowTransfers = "";
    public String AllowVouchers = "";
    public String DEFACCOUNT = "";
    public String DEFSALESREP = "";
    public String DEFWH = "";
    public String SUPERCARDNO = "";
    public String TenderType1 = "";
    public String TenderType2 = "";
    public String TenderType3 = "";
    public String TenderType4 = "";
    public String USERCODE = "";
}
