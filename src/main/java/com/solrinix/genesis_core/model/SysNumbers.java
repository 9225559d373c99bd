/*
 * Serializable record of an int Number for one CO, BRANCH and TXTP; Number defaults to 0.
 */
package com.solrinix.genesis_core.model;

public class SysNumbers implements java.io.Serializable {
    public String CO = "";
    public String BRANCH = "";
    public String TXTP = "";
    public int Number;
}
