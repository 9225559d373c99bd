/*
 * Serializable record of one tender, with an int DisplaySeq defaulting to 0 and three strings.
 */
package com.solrinix.genesis_core.model;

public class SysTender implements java.io.Serializable {
    public int DisplaySeq;
    public String TENDERDESC = "";
    public String TenderForm = "";
    public String TENDERTYPE = "";
}
