/*
 * Serializable record of one DEBPREAUTH row, keyed by CO, BRANCH, TILLNO and ACCOUNT strings; it
 * also holds float amounts.
 */
package com.solrinix.genesis_core.model;

public class DEBPREAUTH implements java.io.Serializable {
    public String CO = "";
    public String BRANCH = "";
    public String TILLNO = "";
    public String ACCOUNT = "";
    public String TXTP = "";
    public String TRANDATE = "";
    public String STATUS = "";
    public String AUTHNO = "";
    public String HQAUTHNO = "";
    public float OPENTOBUY;
    public String OTP = "";
    /**
     * RecID is an int that defaults to 0 until it is assigned.
     */
    public int RecID;
    public float TOTALUSED;
}
