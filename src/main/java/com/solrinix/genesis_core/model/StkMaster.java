/*
 * Serializable record of one stock item, with public fields and no behaviour. Codes, barcodes,
 * descriptions and settings are strings that start as "". Prices, cost, on-hand quantity and units
 * are floats starting at 0.
 */
package com.solrinix.genesis_core.model;

public class StkMaster implements java.io.Serializable {
    public String AltBarcode = "";
    public float AvgCostIncl;
    public String Barcode = "";
    public String Description1 = "";
    /**
     * Excl and Incl are stored separately; nothing here derives one from the other.
     */
    public float Excl;
    public float Incl;
    public String LinkCode = "";
    public String NegativeQty = "";
    public float OnHand;
    public String PackSize = "";
    public String SaleGroup = "";
    public String ScaleItem = "";
    public String ScaleType = "";
    /**
     * SellDecimal is an int that defaults to 0.
     */
    public int SellDecimal;
    public float SQMBOX;
    public String Status = "";
    public String StockCode = "";
    public String StockType = "";
    public String SupplierCode = "";
    public String TileItem = "";
    public float Units;
    public String Variant = "";
}
