/*
 * Holds one trolley line, which SQLliteDB copies to and from my_trolley columns by reflection
 * through its ITEM table. For each mapped name, SQLliteDB first looks for a public field and
 * otherwise for a get/set pair, so the names here are part of the storage contract. If a name
 * stops matching, that column is written as "" and is never read back. No error is raised when
 * that happens. The getters and setters only store and return values: they do no checking,
 * rounding or sign handling. Strings start as "" and numbers as 0, and reading from the store
 * turns NULL text columns into "".
 */
package com.solrinix.genesis_core.model;

/** Trolley line (table my_trolley in control/db.java); bean properties, stored by SQLliteDB. */
public class TrolleyItem implements java.io.Serializable, Cloneable {
    /**
     * This is the only public field, so SQLliteDB's Prop finds it through getField and needs no
     * accessors. If it is made private, getFreeItem and setFreeItem must be added, or the column
     * will silently stop loading.
     */
    public String FreeItem = "";

    private float AvgCostExcl;
    private float AvgCostIncl;
    private String Barcode = "";
    private String Branch = "";
    private float CASES;
    /**
     * Stored in the COLUMN_CHANGEPRICE column, not in a column named after this field.
     */
    private String ChangeSelling = "";
    private String CO = "";
    private int CostDecimal;
    private float CostExcl;
    private float CostIncl;
    private String DEBDeal = "";
    private String Description1 = "";
    private String Description2 = "";
    /**
     * A stored value of 'N' leaves the line out of open-line queries, so it is never merged into
     * and getNormalItems skips it. NULL or any other value counts as open.
     */
    private String Editable = "";
    /**
     * Excl and Incl map to COLUMN_PriceExcl and COLUMN_PriceIncl. Price, Price01, Excl01 and
     * Incl01 each have their own columns.
     */
    private float Excl;
    private float Excl01;
    private String FreeDescription01 = "";
    private String FreeLinkCode = "";
    private float FreePerQty;
    private float FreeQuantity;
    private String FreeStockCode = "";
    private float FreeStockQty;
    private float Incl;
    private float Incl01;
    /**
     * Stored in COLUMN_DiscountValue.
     */
    private float LineDiscount;
    private float LineTotal;
    private float LineTotalCostExcl;
    private float LineTotalCostIncl;
    private float LineTotalExcl;
    private float LineTotalIncl;
    private float LineVAT;
    private String LinkCode = "";
    private float LinkQty;
    private int LoyaltyPnts;
    private float MiscGP;
    private String NegativeQty = "";
    private int NOOFBOX;
    private float OldExcl;
    private float OldIncl;
    private float OldPrice;
    private float OnHand;
    private float PALETTES;
    /**
     * Any non-empty PIN makes updateTrolleyItem insert a new line instead of merging. Null and ""
     * behave the same, because args() binds null as "" and the SQL compares IFNULL(pin, '').
     */
    private String Pin = "";
    private float Price;
    private float Price01;
    private String PriceChange = "";
    private String PriceCode = "";
    private float Profit;
    /**
     * Stored in COLUMN_MAX.
     */
    private float PromoMaxQuantity;
    private String Promotion = "";
    private String PromotionCode = "";
    private String PromotionNo = "";
    /**
     * "COMBO" (matched in any case in Java, exactly in SQL) marks a combo line. Such a line is
     * never merged. getComboQuantity sums these lines per PromotionNo.
     */
    private String PromotionType = "";
    private int QtyDecimal;
    /**
     * updateTrolleyItem overwrites the stored quantity with this value rather than adding to it.
     * The svp_Sum_* and combo methods sum this column.
     */
    private float Quantity;
    private float RebAvgAmnt;
    /**
     * This is the database row id. values() never writes it. updateTrolleyItem sets it from the
     * row it wrote, and updateTrolleyItem_ID uses it as the WHERE key. A value of 0 or less means
     * the line is unsaved, both for svp_Sum_Item_Quantity and for updateTrolleyItem_Editable.
     */
    private int RecID;
    private String SalesRep = "";
    /**
     * "Y" (any case) stops the line from being merged with an existing one. Lines whose stored
     * value is 'Y' are also left out of the merge lookup.
     */
    private String ScaleItem = "";
    private int SellDecimal;
    /**
     * This value is part of the merge key. It is bound as text, so 0 is bound as "0" and matched
     * against the stored column.
     */
    private int SplitCode;
    private float SplitPriceExcl;
    private float SplitPriceIncl;
    private float SplitRemQty;
    private int SplitUnits;
    private float SQMBOX;
    private String StockCode = "";
    private String StockType = "";
    private String TILEGRADE = "";
    private String TileItem = "";
    private String TILESIZE = "";
    private String TrueMiscItem = "";
    /**
     * Stored in COLUMN_PackUnit.
     */
    private float Units;
    /**
     * Variant queries select lines by this code. An empty or null value makes
     * svp_Sum_Variant_Quantity return 0 without querying.
     */
    private String Variant = "";
    private String VATCode = "";
    private float VATRate;
    private float WEIGHT;
    private String WH = "";

    /**
     * Accessor names must be exactly "get"/"set" plus the property name listed in SQLliteDB.ITEM,
     * including its case (for example getCASES for "CASES"), because Prop matches methods by
     * string.
     */
    public float getAvgCostExcl() { return AvgCostExcl; }
    public void setAvgCostExcl(float v) { AvgCostExcl = v; }
    public float getAvgCostIncl() { return AvgCostIncl; }
    public void setAvgCostIncl(float v) { AvgCostIncl = v; }
    public String getBarcode() { return Barcode; }
    public void setBarcode(String v) { Barcode = v; }
    public String getBranch() { return Branch; }
    public void setBranch(String v) { Branch = v; }
    public float getCASES() { return CASES; }
    public void setCASES(float v) { CASES = v; }
    public String getChangeSelling() { return ChangeSelling; }
    public void setChangeSelling(String v) { ChangeSelling = v; }
    public String getCO() { return CO; }
    public void setCO(String v) { CO = v; }
    public int getCostDecimal() { return CostDecimal; }
    public void setCostDecimal(int v) { CostDecimal = v; }
    public float getCostExcl() { return CostExcl; }
    public void setCostExcl(float v) { CostExcl = v; }
    public float getCostIncl() { return CostIncl; }
    public void setCostIncl(float v) { CostIncl = v; }
    public String getDEBDeal() { return DEBDeal; }
    public void setDEBDeal(String v) { DEBDeal = v; }
    public String getDescription1() { return Description1; }
    public void setDescription1(String v) { Description1 = v; }
    public String getDescription2() { return Description2; }
    public void setDescription2(String v) { Description2 = v; }
    public String getEditable() { return Editable; }
    public void setEditable(String v) { Editable = v; }
    public float getExcl() { return Excl; }
    public void setExcl(float v) { Excl = v; }
    public float getExcl01() { return Excl01; }
    public void setExcl01(float v) { Excl01 = v; }
    public String getFreeDescription01() { return FreeDescription01; }
    public void setFreeDescription01(String v) { FreeDescription01 = v; }
    public String getFreeLinkCode() { return FreeLinkCode; }
    public void setFreeLinkCode(String v) { FreeLinkCode = v; }
    public float getFreePerQty() { return FreePerQty; }
    public void setFreePerQty(float v) { FreePerQty = v; }
    public float getFreeQuantity() { return FreeQuantity; }
    public void setFreeQuantity(float v) { FreeQuantity = v; }
    public String getFreeStockCode() { return FreeStockCode; }
    public void setFreeStockCode(String v) { FreeStockCode = v; }
    public float getFreeStockQty() { return FreeStockQty; }
    public void setFreeStockQty(float v) { FreeStockQty = v; }
    public float getIncl() { return Incl; }
    public void setIncl(float v) { Incl = v; }
    public float getIncl01() { return Incl01; }
    public void setIncl01(float v) { Incl01 = v; }
    public float getLineDiscount() { return LineDiscount; }
    public void setLineDiscount(float v) { LineDiscount = v; }
    public float getLineTotal() { return LineTotal; }
    public void setLineTotal(float v) { LineTotal = v; }
    public float getLineTotalCostExcl() { return LineTotalCostExcl; }
    public void setLineTotalCostExcl(float v) { LineTotalCostExcl = v; }
    public float getLineTotalCostIncl() { return LineTotalCostIncl; }
    public void setLineTotalCostIncl(float v) { LineTotalCostIncl = v; }
    public float getLineTotalExcl() { return LineTotalExcl; }
    public void setLineTotalExcl(float v) { LineTotalExcl = v; }
    public float getLineTotalIncl() { return LineTotalIncl; }
    public void setLineTotalIncl(float v) { LineTotalIncl = v; }
    public float getLineVAT() { return LineVAT; }
    public void setLineVAT(float v) { LineVAT = v; }
    public String getLinkCode() { return LinkCode; }
    public void setLinkCode(String v) { LinkCode = v; }
    public float getLinkQty() { return LinkQty; }
    public void setLinkQty(float v) { LinkQty = v; }
    public int getLoyaltyPnts() { return LoyaltyPnts; }
    public void setLoyaltyPnts(int v) { LoyaltyPnts = v; }
    public float getMiscGP() { return MiscGP; }
    public void setMiscGP(float v) { MiscGP = v; }
    public String getNegativeQty() { return NegativeQty; }
    public void setNegativeQty(String v) { NegativeQty = v; }
    public int getNOOFBOX() { return NOOFBOX; }
    public void setNOOFBOX(int v) { NOOFBOX = v; }
    public float getOldExcl() { return OldExcl; }
    public void setOldExcl(float v) { OldExcl = v; }
    public float getOldIncl() { return OldIncl; }
    public void setOldIncl(float v) { OldIncl = v; }
    public float getOldPrice() { return OldPrice; }
    public void setOldPrice(float v) { OldPrice = v; }
    public float getOnHand() { return OnHand; }
    public void setOnHand(float v) { OnHand = v; }
    public float getPALETTES() { return PALETTES; }
    public void setPALETTES(float v) { PALETTES = v; }
    public String getPin() { return Pin; }
    public void setPin(String v) { Pin = v; }
    public float getPrice() { return Price; }
    public void setPrice(float v) { Price = v; }
    public float getPrice01() { return Price01; }
    public void setPrice01(float v) { Price01 = v; }
    public String getPriceChange() { return PriceChange; }
    public void setPriceChange(String v) { PriceChange = v; }
    public String getPriceCode() { return PriceCode; }
    public void setPriceCode(String v) { PriceCode = v; }
    public float getProfit() { return Profit; }
    public void setProfit(float v) { Profit = v; }
    public float getPromoMaxQuantity() { return PromoMaxQuantity; }
    public void setPromoMaxQuantity(float v) { PromoMaxQuantity = v; }
    public String getPromotion() { return Promotion; }
    public void setPromotion(String v) { Promotion = v; }
    public String getPromotionCode() { return PromotionCode; }
    public void setPromotionCode(String v) { PromotionCode = v; }
    public String getPromotionNo() { return PromotionNo; }
    public void setPromotionNo(String v) { PromotionNo = v; }
    public String getPromotionType() { return PromotionType; }
    public void setPromotionType(String v) { PromotionType = v; }
    public int getQtyDecimal() { return QtyDecimal; }
    public void setQtyDecimal(int v) { QtyDecimal = v; }
    public float getQuantity() { return Quantity; }
    public void setQuantity(float v) { Quantity = v; }
    public float getRebAvgAmnt() { return RebAvgAmnt; }
    public void setRebAvgAmnt(float v) { RebAvgAmnt = v; }
    public int getRecID() { return RecID; }
    public void setRecID(int v) { RecID = v; }
    public String getSalesRep() { return SalesRep; }
    public void setSalesRep(String v) { SalesRep = v; }
    public String getScaleItem() { return ScaleItem; }
    public void setScaleItem(String v) { ScaleItem = v; }
    public int getSellDecimal() { return SellDecimal; }
    public void setSellDecimal(int v) { SellDecimal = v; }
    public int getSplitCode() { return SplitCode; }
    public void setSplitCode(int v) { SplitCode = v; }
    public float getSplitPriceExcl() { return SplitPriceExcl; }
    public void setSplitPriceExcl(float v) { SplitPriceExcl = v; }
    public float getSplitPriceIncl() { return SplitPriceIncl; }
    public void setSplitPriceIncl(float v) { SplitPriceIncl = v; }
    public float getSplitRemQty() { return SplitRemQty; }
    public void setSplitRemQty(float v) { SplitRemQty = v; }
    public int getSplitUnits() { return SplitUnits; }
    public void setSplitUnits(int v) { SplitUnits = v; }
    public float getSQMBOX() { return SQMBOX; }
    public void setSQMBOX(float v) { SQMBOX = v; }
    public String getStockCode() { return StockCode; }
    public void setStockCode(String v) { StockCode = v; }
    public String getStockType() { return StockType; }
    public void setStockType(String v) { StockType = v; }
    public String getTILEGRADE() { return TILEGRADE; }
    public void setTILEGRADE(String v) { TILEGRADE = v; }
    public String getTileItem() { return TileItem; }
    public void setTileItem(String v) { TileItem = v; }
    public String getTILESIZE() { return TILESIZE; }
    public void setTILESIZE(String v) { TILESIZE = v; }
    public String getTrueMiscItem() { return TrueMiscItem; }
    public void setTrueMiscItem(String v) { TrueMiscItem = v; }
    public float getUnits() { return Units; }
    public void setUnits(float v) { Units = v; }
    public String getVariant() { return Variant; }
    public void setVariant(String v) { Variant = v; }
    public String getVATCode() { return VATCode; }
    public void setVATCode(String v) { VATCode = v; }
    public float getVATRate() { return VATRate; }
    public void setVATRate(float v) { VATRate = v; }
    public float getWEIGHT() { return WEIGHT; }
    public void setWEIGHT(float v) { WEIGHT = v; }
    public String getWH() { return WH; }
    public void setWH(String v) { WH = v; }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone gives a shallow field-by-field copy, which is complete here because every
        // field is a primitive or an immutable String. Declaring Cloneable is what keeps this call
        // from throwing. Callers must cast the result.
        return super.clone();
    }
}
