/*
 * Serializable record linking a STOCKCODE and LINKCODE to an extra BARCODE string.
 */
package com.solrinix.genesis_core.model;

public class STKAltBarcodes implements java.io.Serializable {
    public String STOCKCODE = "";
    public String LINKCODE = "";
    public String BARCODE = "";
}
