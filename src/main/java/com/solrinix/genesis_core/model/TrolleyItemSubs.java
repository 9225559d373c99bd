/*
 * Public-field row of my_trolley_sub that SQLliteDB maps through its SUB table by field name.
 * Item_RecID ties each sub-line to its parent trolley line, and deleteTrolley removes all
 * sub-lines with the parent's RecID in the same transaction as the line.
 */
package com.solrinix.genesis_core.model;

public class TrolleyItemSubs implements java.io.Serializable {
    public String BARCODE = "";
    public float CASES;
    public String COMBONO = "";
    public float COSTEXCL;
    public float COSTINCL;
    public String DESCRIPTION1 = "";
    public String DESCRIPTION2 = "";
    public float EXCL;
    public float INCL;
    /**
     * Holds the RecID of the parent my_trolley row. getTrolleyItemSubs and getTrolleyItemSub
     * filter on it.
     */
    public int Item_RecID;
    public String LINKCODE = "";
    public int NOOFBOX;
    public float PALETTES;
    public String PRICECODE = "";
    public String PROMOCODE = "";
    public String PROMONO = "";
    public float QUANTITY;
    public String SPLITCODE = "";
    public float SQMBOX;
    public String STATUS = "";
    public String STOCKCODE = "";
    public String STOCKTYPE = "";
    public String SUBTYPE = "";
    public String TILEGRADE = "";
    public String TILESIZE = "";
    public float UNITS;
    public String VARIANTCODE = "";
    public String VATCODE = "";
    public float VATRATE;
    public float WEIGHT;
}
