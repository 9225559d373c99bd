/*
 * Serializable record of a till: TILLNO, NAME, STATUS and related strings, plus an int CASHUPNO
 * that defaults to 0.
 */
package com.solrinix.genesis_core.model;

public class POSTillMaster implements java.io.Serializable {
    public String AdminTill = "";
    public int CASHUPNO;
    public String NAME = "";
    public String RELIEFTILL = "";
    public String STATUS = "";
    public String TILLNO = "";
    public String UNLOCKKEY = "";
}
