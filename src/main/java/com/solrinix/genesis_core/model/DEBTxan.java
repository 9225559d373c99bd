/*
 * Serializable record of one account transaction, with a float Amount, a DrCr string, and a date
 * kept as text.
 */
package com.solrinix.genesis_core.model;

public class DEBTxan implements java.io.Serializable {
    public float Amount;
    public String Details = "";
    public String DocNo = "";
    public String DrCr = "";
    public String Reference = "";
    public String TranDate = "";
}
