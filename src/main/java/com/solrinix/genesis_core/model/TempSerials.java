/*
 * Serializable record of seven public string fields, each starting as "" so that none reads null.
 */
package com.solrinix.genesis_core.model;

public class TempSerials implements java.io.Serializable {
    public String CO = "";
    public String BRANCH = "";
    public String TXTP = "";
    public String DOCNO = "";
    public String STOCKCODE = "";
    public String LINKCODE = "";
    public String SERIALNO = "";
}
