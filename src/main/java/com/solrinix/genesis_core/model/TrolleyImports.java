/*
 * Serializable record of one imported document; SQLliteDB reads it and upserts it keyed on TxTp,
 * DocTxTp and DocNo.
 */
package com.solrinix.genesis_core.model;

public class TrolleyImports implements java.io.Serializable {
    public String Account = "";
    public String DocNo = "";
    public String DocTxTp = "";
    public String TillNo = "";
    public String TxTp = "";
}
