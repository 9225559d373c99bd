/*
 * Serializable record of a TxTp code with its description and DrCr string.
 */
package com.solrinix.genesis_core.model;

public class SysTxTp implements java.io.Serializable {
    public String DrCr = "";
    public String TxTp = "";
    public String TxTpDesc = "";
}
