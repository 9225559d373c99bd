/*
 * Serializable record of one line under a DocNo: stock and link codes, a description, and float
 * Quantity, Excl and Incl values.
 */
package com.solrinix.genesis_core.model;

public class DEBRecureDetl implements java.io.Serializable {
    public String DocNo = "";
    public String StockCode = "";
    public String LinkCode = "";
    public String Description1 = "";
    public float Quantity;
    public float Excl;
    public float Incl;
}
