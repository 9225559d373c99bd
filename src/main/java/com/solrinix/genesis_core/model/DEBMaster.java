/*
 * Serializable record of one account's details, with public mutable fields and no behaviour. Every
 * String starts as "" rather than null, so readers can call string methods before any value is
 * assigned. The floats start at 0.
 */
package com.solrinix.genesis_core.model;

public class DEBMaster implements java.io.Serializable {
    public String Account = "";
    public String AccountType = "";
    /**
     * Balance and CreditLimit are plain floats that default to 0; nothing here ties them to each
     * other.
     */
    public float Balance;
    /**
     * The business and postal addresses each take four free-text lines plus a separate post code
     * field.
     */
    public String BusAddress1 = "";
    public String BusAddress2 = "";
    public String BusAddress3 = "";
    public String BusAddress4 = "";
    public String BusPostCode = "";
    public String Category = "";
    public String CellPhone = "";
    public String Contact = "";
    public float CreditLimit;
    public String DebtorType = "";
    public String Email = "";
    public String Fax = "";
    public String GroupCode = "";
    public String LimitChk = "";
    public String Name = "";
    public String PostAddress1 = "";
    public String PostAddress2 = "";
    public String PostAddress3 = "";
    public String PostAddress4 = "";
    public String PostCode = "";
    public String PreAuthInd = "";
    public String SaleType = "";
    public String Status = "";
    public String Telephone = "";
    public String Telephone2 = "";
    public String VATIndicator = "";
    public String VATNumber = "";
}
