/*
 * Serializable record of a member's contact details, card numbers, account, status and point
 * counts, all in public fields. Strings start as "" and numeric fields as 0. Nothing here checks,
 * trims or formats the values.
 */
package com.solrinix.genesis_core.model;

public class VIPMembers implements java.io.Serializable {
    public String Address1 = "";
    public String Address2 = "";
    public String Address3 = "";
    public String Address4 = "";
    public String Area = "";
    public float BALANCE_POINTS;
    public String BirthDate = "";
    public String CellNo = "";
    public String DEBAccount = "";
    public String EMail = "";
    public float GAIN_POINTS;
    public String Gender = "";
    public String Name = "";
    public String PostCode = "";
    public String SourceBranch = "";
    public String Status = "";
    public String Suburb = "";
    public int SWIPES;
    public String Telephone = "";
    public String VIPCardNo = "";
    public String VIPNo = "";
}
