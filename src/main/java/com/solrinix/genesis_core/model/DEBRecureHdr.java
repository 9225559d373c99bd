/*
 * Serializable header keyed by Account and DocNo, with last-generation date and time stored as
 * strings and float totals.
 */
package com.solrinix.genesis_core.model;

public class DEBRecureHdr implements java.io.Serializable {
    public String Account = "";
    public String DocNo = "";
    public String LastGenDate = "";
    public String LastGenTime = "";
    public String Name = "";
    public float TotalExcl;
    public float TotalIncl;
}
