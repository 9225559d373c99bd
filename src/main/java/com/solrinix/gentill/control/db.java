/*
 * Defines the SQLite schema for three tables, my_trolley, my_trolley_sub and my_trolley_imports,
 * and creates or rebuilds it through SQLiteOpenHelper. Each table and column name is a public
 * string constant, and the DDL strings are built from those constants, so changing one value
 * changes the schema. Each table's DDL is a single constant holding a CREATE TABLE followed by its
 * CREATE INDEX statements, joined by semicolons. onCreate splits and runs these strings. onUpgrade
 * drops all three tables and calls onCreate, so an upgrade discards every row instead of migrating
 * it.
 */
package com.solrinix.gentill.control;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The names are static, so they can be read without an instance. An instance is needed only to
 * open the database file.
 */
public class db extends SQLiteOpenHelper {

    /**
     * A non-null name makes SQLiteOpenHelper use a file of that name in the app's database
     * directory. The rows therefore persist across launches until onUpgrade drops the tables or
     * the app's data is cleared.
     */
    private static final String DATABASE_NAME = "temp.db";
    /**
     * SQLiteOpenHelper keeps this number in the file's user_version. A file with no schema
     * (version 0) gets onCreate, and a file with a lower stored version gets onUpgrade. An edit to
     * the DDL strings reaches existing installs only if this value is raised, for example from 3
     * to 4.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Nothing is opened here. Creation or upgrade happens on the first getWritableDatabase or
     * getReadableDatabase call, on the thread that makes it. The null factory selects the default
     * cursor factory.
     */
    public db(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
	
	/**
	 * SQLiteOpenHelper wraps this call in a transaction. If any statement throws, the version is
	 * not recorded and the next open runs onCreate again.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("PRAGMA TEMP_STORE  = MEMORY");
		// A positive cache_size counts pages, not bytes. At a 4096-byte page size, 100000 pages
		// permit about 400 MB of cache, which SQLite fills only as pages are read.
		database.execSQL("PRAGMA CACHE_SIZE  = 100000");
		// execSQL runs one statement, so each table's string is run a statement at a time.
		for (String sql : DATABASE_Trolley.split(";")) database.execSQL(sql);
		// Splitting leaves a leading space before each CREATE INDEX, which SQLite ignores. Java's
		// split also drops trailing empty strings, so a semicolon at the very end of a DDL string
		// would not add an empty statement. No column carries a REFERENCES clause, so the order of
		// these loops does not matter.
		for (String sql : DATABASE_Trolley_sub.split(";")) database.execSQL(sql);
		for (String sql : DATABASE_TrolleyImports.split(";")) database.execSQL(sql);
	}

	/**
	 * oldVersion and newVersion are not read. An upgrade from 1 or from 2 to 3 takes the same
	 * drop-and-recreate path.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS lets the drop succeed on a file where a table was never created. Dropping an
		// AUTOINCREMENT table also deletes its sqlite_sequence row, so _recid numbering restarts
		// at 1 in the rebuilt table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_Trolley);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_Trolley_Sub);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TrolleyImports);
		// The tables and their indexes are rebuilt by the same statements a fresh install uses,
		// after the drops above have removed the old indexes with their tables.
		onCreate(db);
		
	}
	
	/**
	 * These five columns make up my_trolley_imports, all VARCHAR(50) not null. Like TrolleyID,
	 * SUBTYPE, COMBONO and FreeItem, each uses its own constant name as the column name, while
	 * most other columns start with an underscore.
	 */
	public static final String COLUMN_TXTP ="COLUMN_TXTP";
	public static final String COLUMN_DOCTXTP ="COLUMN_DOCTXTP";
	public static final String COLUMN_DOCNO ="COLUMN_DOCNO";
	public static final String COLUMN_ACCOUNT ="COLUMN_ACCOUNT";
	public static final String COLUMN_TILLNO ="COLUMN_TILLNO";
	
	/**
	 * The index name is built from this value as idx_my_trolley_imports, so renaming the table
	 * renames its index too.
	 */
	public static final String TABLE_TrolleyImports = "my_trolley_imports";		
	
	/**
	 * Index names append to this value: idx_my_trolley, then idx_my_trolley1 through
	 * idx_my_trolley4. Tables and indexes share one namespace per database, so distinct table
	 * names keep the three tables' index names apart.
	 */
	public static final String TABLE_Trolley = "my_trolley";
	/**
	 * _recid is the INTEGER PRIMARY KEY of all three tables, which makes it the rowid. With
	 * AUTOINCREMENT, a value is never handed out twice, even after the row holding the largest one
	 * is deleted.
	 */
	public static final String COLUMN_RECID ="_recid";
	
	
	/**
	 * Appears only in my_trolley_sub, as a nullable INT with its own index, idx_my_trolley_sub1,
	 * for lookups by this value.
	 */
	public static final String COLUMN_TrolleyID ="COLUMN_TrolleyID";
	/**
	 * SQLite does not enforce VARCHAR lengths. A VARCHAR(2) column gets TEXT affinity and stores a
	 * longer string unchanged, so any length limit must be kept by the code that writes the row.
	 */
	public static final String COLUMN_SUBTYPE ="COLUMN_SUBTYPE";
	public static final String COLUMN_COMBONO ="COLUMN_COMBONO";
	
	
	public static final String COLUMN_StockType="_stocktype";
	/**
	 * StockCode, LinkCode and Barcode, in that order, are the key columns of indexes in both
	 * trolley tables. A lookup that filters on the stock code first can use them, but one on the
	 * barcode alone cannot.
	 */
	public static final String COLUMN_StockCode="_stockcode";
	public static final String COLUMN_SERIAL = "_serial";
	public static final String COLUMN_PriceCode = "_pricecode";
	/**
	 * SQLite matches column names without regard to case. A new constant whose value differs from
	 * an existing one only by case, such as "_salesrep", would name the same column and make
	 * CREATE TABLE fail as a duplicate.
	 */
	public static final String COLUMN_SALESREP = "_SalesRep";
	public static final String COLUMN_LinkCode = "_linkcode";	
	
	public static final String COLUMN_DIMENSIONS = "_DIMENSIONS";	
	public static final String COLUMN_DRCR = "_DRCR";		
	public static final String COLUMN_Barcode = "_barcode";		
	public static final String COLUMN_Description1 = "_desc1";
	public static final String COLUMN_Description2 = "_desc2";
	
	public static final String COLUMN_PINTYPE = "_pintype";
	public static final String COLUMN_PIN = "_pin";
	public static final String COLUMN_PIN_Header = "_textheader";
	public static final String COLUMN_PIN_Body = "_textbody";
	public static final String COLUMN_PIN_Help = "_texthelp";
	public static final String COLUMN_PIN_Footer = "_textfooter";
	
	
	public static final String COLUMN_Rounding = "_rounding";
	public static final String COLUMN_DiscountType = "_discType";
	public static final String COLUMN_PROMONO = "_PROMONO";
	public static final String COLUMN_PromoType = "_promoType";
	public static final String COLUMN_Promo = "_promo";
	public static final String COLUMN_PromoCode = "_promoCode";
	public static final String COLUMN_DiscountValue = "_discvalue";
	/**
	 * _qty is the last column of both trolley tables and is not null in each. It has an index
	 * alone and one paired with _recid; the pair can serve a filter on quantity that is also
	 * ordered by _recid.
	 */
	public static final String COLUMN_Quantity = "_qty";
	public static final String COLUMN_FreeQuantity = "_freeqty";
	
	public static final String COLUMN_MUP = "_mup";
	public static final String COLUMN_GP = "_gp";
	public static final String COLUMN_DiscP = "_discp";
	public static final String COLUMN_DiscV = "_discv";
	public static final String COLUMN_MaxDiscP = "_maxdiscp";
	public static final String COLUMN_MaxDiscV = "_maxdiscv";
	public static final String COLUMN_MinGP = "_mingp";
	/**
	 * Declared float in my_trolley but INT in my_trolley_sub. A value of 2.0 written to the INT
	 * column is stored as integer 2, while the float column keeps 2.0. A value of 2.5 stays 2.5 in
	 * both.
	 */
	public static final String COLUMN_PackUnit ="_packunit";
	public static final String COLUMN_PackSize = "_packsize";
	
	
	public static final String COLUMN_RebAvgAmnt="_RebAvgAmnt";
	public static final String COLUMN_BINLOCATION="_BINLOCATION";
	public static final String COLUMN_FreeStockCode="_FreeStockCode";
	public static final String COLUMN_FreeLinkCode="_FreeLinkCode";
	public static final String COLUMN_FreeDescription01="_FreeDescription01";
	public static final String COLUMN_TILESIZE="_TILESIZE";
	public static final String COLUMN_STATUS="_status";
	public static final String COLUMN_TILEGRADE="_TILEGRADE";
	public static final String COLUMN_NOOFBOX="_NOOFBOX";
	public static final String COLUMN_CASES="_CASES";
	
	public static final String COLUMN_CUSTOM_VATRATE="_CUSTOM_VATRATE";
	public static final String COLUMN_PROMOFROMQTY="_PromoFromQTY";
	public static final String COLUMN_PROMOTOQTY="_PromoToQTY";
	
	public static final String COLUMN_KIT_FUNCTION="_KIT_FUNCTION";
	public static final String COLUMN_OrdItemUnits="_OrdItemUnits";
	public static final String COLUMN_VarPromCount="_VarPromCount";
	public static final String COLUMN_VarPromMulti="_VarPromMulti";
	public static final String COLUMN_SINGLES="_SINGLES";
	public static final String COLUMN_ONLAYBYE="_ONLAYBYE";
	public static final String COLUMN_ONDISPATCH="_ONDISPATCH";
	public static final String COLUMN_AVAILABLE="_AVAILABLE";
	
	
	public static final String COLUMN_EDITABLE="_EDITABLE";
	public static final String COLUMN_SerialTrack="_SerialTrack";
	public static final String COLUMN_Variant="_Variant";
	public static final String COLUMN_SerialCount="_SerialCount";
	public static final String COLUMN_OnHand="_OnHand";
	public static final String COLUMN_NegativeQty="_NegativeQty";
	

	
	public static final String COLUMN_Supervisor2="_Supervisor2";
	public static final String COLUMN_ScaleValue="_ScaleValue";
	public static final String COLUMN_ScaleLine="_ScaleLine";
	public static final String COLUMN_ScaleType="_ScaleType";
	public static final String COLUMN_ScaleItem="_scaleitem";
	
	public static final String COLUMN_EXCL01="_Excl01";
	public static final String COLUMN_INCL01="_Incl01";
	public static final String COLUMN_PRICE01="_Price01";
	
	public static final String COLUMN_SplitQty="_SplitQty";
	public static final String COLUMN_SplitRemQty="_SplitRemQty";
	public static final String COLUMN_SplitUnits="_SplitUnits";
	public static final String COLUMN_SplitPriceExcl="_SplitPriceExcl";
	public static final String COLUMN_SplitPriceIncl="_SplitPriceIncl";
	
	public static final String COLUMN_PickQty="_PickQty";
	public static final String COLUMN_PickBox="_PickBox";
	
	public static final String COLUMN_LoyaltyPnts="_LoyaltyPnts";
	
	/**
	 * Used by both trolley tables and not null in each, so every insert into either table must
	 * supply it.
	 */
	public static final String COLUMN_VATRATE="_vatrate";
	public static final String COLUMN_PriceExcl="_priceexcl";
	public static final String COLUMN_PriceIncl="_priceincl";
	public static final String COLUMN_PRICE="_PRICE";
	public static final String COLUMN_VATCODE="_vatcode";
	public static final String COLUMN_MiscGP="_MiscGP";
	
	public static final String COLUMN_CostExcl="_costexcl";
	public static final String COLUMN_CostIncl="_costincl";
	public static final String COLUMN_BasePrice="_BasePrice";
	
	public static final String COLUMN_PROFIT="_Profit";
	public static final String COLUMN_AVGCOSTINCL="_AvgCostIncl";
	public static final String COLUMN_AVGCOSTEXCL="_AvgCostExcl";
	
	public static final String COLUMN_PromoIncl="_promoincl";
	public static final String COLUMN_PromoExcl="_promoexcl";
	
	public static final String COLUMN_RebAmnt="_RebAmnt";
	
	
	/**
	 * FLOAT and float columns get REAL affinity, so an integer such as 5 written to them is read
	 * back as 5.0.
	 */
	public static final String COLUMN_LINEVAT="_LineVAT";
	public static final String COLUMN_LINETOTALEXCL="_LineTotalExcl";
	public static final String COLUMN_LINETOTALINCL="_LineTotalIncl";
	public static final String COLUMN_LINETOTALCOSTEXCL="_LineTotalCostExcl";
	public static final String COLUMN_LINETOTALCOSTINCL="_LineTotalCostIncl";
	public static final String COLUMN_LINETOTAL="_LineTotal";
	/**
	 * INT gives integer affinity just as INTEGER does. Only the exact spelling INTEGER PRIMARY KEY
	 * makes a rowid alias, which is why _recid is declared INTEGER.
	 */
	public static final String COLUMN_SELLDECIMAL="_SellDecimal";
	public static final String COLUMN_COSTDECIMAL="_CostDecimal";
	public static final String COLUMN_QTYDECIMAL="_QtyDecimal";
	public static final String COLUMN_QTYINVOICE="_QTYInvoice";
	public static final String COLUMN_DEBDeal="_DEBDeal";
	public static final String COLUMN_SellBelow="_SellBelow";
	public static final String COLUMN_Dept="_Dept";
	public static final String COLUMN_SubDept="_SubDept";
	public static final String COLUMN_SaleGroup="_SaleGroup";
	public static final String COLUMN_SQMBOX="_SQMBOX";
	public static final String COLUMN_PALETTES="_PALETTES";
	public static final String COLUMN_LINEWEIGHT="_LINEWEIGHT";
	public static final String COLUMN_WEIGHT="_WEIGHT";
	public static final String COLUMN_TrueMiscItem="_TrueMiscItem";
	public static final String COLUMN_DEBDEALEXCL="_DebDealExcl";
	public static final String COLUMN_DEBDEALINCL="_DebDealIncl";
	public static final String COLUMN_TileItem="_TileItem";
	/**
	 * Its column name is the constant's own name with no underscore. SQL written by hand must use
	 * that exact text.
	 */
	public static final String COLUMN_FreeItem="COLUMN_FreeItem";
	public static final String COLUMN_OLD_PRICE="_OLD_PRICE";
	public static final String COLUMN_OLD_EXCL="_OLD_EXCL";
	public static final String COLUMN_OLD_INCL="_OLD_INCL";
	
	public static final String COLUMN_CHANGEPRICE="_CHANGEPRICE";
	public static final String COLUMN_PriceChange ="_PriceChange";
	
	public static final String COLUMN_BaseType="_BaseType";
	public static final String COLUMN_BaseRef="_BaseRef";
	public static final String COLUMN_BasePriceCode="_BasePriceCode";
	public static final String COLUMN_SPLITCODE="_SplitCode";
	public static final String COLUMN_QTYBalance="_QTYBalance";
	public static final String COLUMN_QTYRETURNED="_QTYRETURNED";
	
	
	public static final String COLUMN_REFERENCE="_reference";
	public static final String COLUMN_AuthoriseCode="_AuthoriseCode";
	
	public static final String COLUMN_SUPERVISOR="_SUPERVISOR";
	public static final String COLUMN_BRANCH="_branch";
	/**
	 * _co and _branch lead the first two my_trolley indexes. SQLite uses an index only from its
	 * leftmost column, so a query on _branch alone can use neither.
	 */
	public static final String COLUMN_CO="_co";
	public static final String COLUMN_WH="_wh";
	public static final String COLUMN_DispatchBox="_DispatchBox";
	public static final String COLUMN_DispatchBranch="_DispatchBranch";
	public static final String COLUMN_FreeStockQty="_FreeStockQty";
	public static final String COLUMN_FreePerQty="_FreePerQty";
	public static final String COLUMN_MAX="_max";


	/**
	 * All columns are not null, so an insert must supply all five. The index covers TXTP, DOCTXTP
	 * and DOCNO in that order. A query giving TXTP, or TXTP with DOCTXTP, can use it, but one
	 * giving only DOCNO or ACCOUNT cannot.
	 */
	public static final String DATABASE_TrolleyImports = "create table if not exists "+ TABLE_TrolleyImports + "(" + COLUMN_RECID + " INTEGER  primary key AUTOINCREMENT, " + COLUMN_TXTP + " VARCHAR(50) not null," + COLUMN_DOCTXTP + " VARCHAR(50) not null," + COLUMN_DOCNO + " VARCHAR(50) not null," + COLUMN_ACCOUNT + " VARCHAR(50) not null," + COLUMN_TILLNO + "  VARCHAR(50)   not null); CREATE INDEX idx_" + TABLE_TrolleyImports + " ON " + TABLE_TrolleyImports + " (" + COLUMN_TXTP + "," + COLUMN_DOCTXTP + "," + COLUMN_DOCNO+")";

    /**
     * Every column up to and including _rounding, except _wh, is not null with no DEFAULT, as is
     * the closing _qty. An insert that leaves any of these out fails with a constraint error. The
     * columns between _rounding and _qty may be null. The first index, on company, branch and the
     * three item codes, also covers filters on company alone. idx_my_trolley2 starts at the stock
     * code for lookups that give no company or branch.
     */
    public static final String DATABASE_Trolley = "create table if not exists "+ TABLE_Trolley + "(" + COLUMN_RECID + " INTEGER  primary key AUTOINCREMENT, " + COLUMN_ScaleValue + " FLOAT not null,"+ COLUMN_FreeItem + " VARCHAR(2) not null," + COLUMN_TileItem + " VARCHAR(2) not null," + COLUMN_EDITABLE + " VARCHAR(10) not null," + COLUMN_ScaleLine + " VARCHAR(10) not null," + COLUMN_ScaleItem + " VARCHAR(10) not null," + COLUMN_ScaleType + " VARCHAR(10) not null," + COLUMN_KIT_FUNCTION + " VARCHAR(10) not null," + COLUMN_OrdItemUnits + " INTEGER not null,"  + COLUMN_VarPromCount + " INTEGER not null,"  + COLUMN_VarPromMulti + " INTEGER not null," + COLUMN_SINGLES + " INTEGER not null,"  + COLUMN_ONLAYBYE + " float not null,"  + COLUMN_ONDISPATCH + " float not null,"  + COLUMN_AVAILABLE + " float not null,"+ COLUMN_OLD_PRICE + " float not null," + COLUMN_OLD_EXCL + " float not null," + COLUMN_OLD_INCL + " float not null," + COLUMN_SplitRemQty + " float not null," + COLUMN_PriceChange + " VARCHAR(10) not null," + COLUMN_CO + " VARCHAR(10) not null," + COLUMN_BRANCH + " VARCHAR(10) not null," + COLUMN_AuthoriseCode + " VARCHAR(50) not null," + COLUMN_CHANGEPRICE + " VARCHAR(10) not null," + COLUMN_BaseType + " VARCHAR(50) not null," + COLUMN_BaseRef + " VARCHAR(50) not null," + COLUMN_BasePriceCode + " VARCHAR(50) not null," + COLUMN_DEBDEALEXCL + " float not null," + COLUMN_DEBDEALINCL + " float not null," + COLUMN_BasePrice + " float not null," + COLUMN_DispatchBox + " INTEGER not null," + COLUMN_DispatchBranch + " VARCHAR(50) not null," + COLUMN_QTYBalance + " float not null," + COLUMN_QTYRETURNED + " float not null," + COLUMN_SUPERVISOR + " VARCHAR(50) not null," + COLUMN_Supervisor2 + " VARCHAR(50) not null," + COLUMN_FreeStockQty + " float not null," + COLUMN_FreePerQty +" float not null," + COLUMN_RebAvgAmnt + " float not null," + COLUMN_BINLOCATION + " VARCHAR(50) not null," + COLUMN_FreeStockCode + " VARCHAR(20) not null," + COLUMN_FreeLinkCode + " VARCHAR(20) not null," + COLUMN_FreeDescription01 + " VARCHAR(50) not null," + COLUMN_PriceIncl + " float not null," + COLUMN_PriceExcl + " float not null," + COLUMN_PRICE + " float not null," + COLUMN_EXCL01 + " float not null," + COLUMN_INCL01+ " float not null," + COLUMN_PRICE01 + " float not null," + COLUMN_VATRATE + " float not null," + COLUMN_VATCODE + " VARCHAR(50) not null," + COLUMN_MAX + " float not null," + COLUMN_RebAmnt +" float not null," + COLUMN_CostExcl + " float not null," + COLUMN_CostIncl + " float not null," + COLUMN_PromoIncl + " float not null," + COLUMN_PromoExcl + " float not null," + COLUMN_CUSTOM_VATRATE + " float not null," + COLUMN_PROMOFROMQTY +" float not null," + COLUMN_PROMOTOQTY + " float not null," + COLUMN_DiscountValue + " float not null," + COLUMN_Description1 + " VARCHAR(50) not null," + COLUMN_Description2 + " VARCHAR(50)  not null," + COLUMN_StockType + " VARCHAR(1) not null,"+ COLUMN_StockCode + " VARCHAR(25) not null," + COLUMN_Barcode + " VARCHAR(50)  not null," + COLUMN_PriceCode + " VARCHAR(25)  not null," + COLUMN_LinkCode + " VARCHAR(25) not  null," + COLUMN_WH + " VARCHAR(25)  ," + COLUMN_MUP + " float  not null," + COLUMN_GP + " float  not null," + COLUMN_DiscP + " float  not null," + COLUMN_DiscV + " float  not null," + COLUMN_MaxDiscP + " float  not null," + COLUMN_MaxDiscV + " float  not null," + COLUMN_MinGP + " float  not null," + COLUMN_Rounding + " VARCHAR(10)  not null," + COLUMN_DiscountType + " VARCHAR(25) ," + COLUMN_PromoType+ " VARCHAR(25)  ," + COLUMN_Promo + " VARCHAR(25) ," + COLUMN_PromoCode + " VARCHAR(25)   ," + COLUMN_PROMONO + " VARCHAR(25)   ," + COLUMN_STATUS + " VARCHAR(1)  ," + COLUMN_PackSize + " VARCHAR(25) ," + COLUMN_PackUnit + " float  ," + COLUMN_PIN + " VARCHAR(100)  ," + COLUMN_PINTYPE + " VARCHAR(100)  ," + COLUMN_REFERENCE + " VARCHAR(100)  ," + COLUMN_SERIAL + " VARCHAR(100)  ," + COLUMN_PIN_Header + " VARCHAR(100)  ," + COLUMN_PIN_Body + " VARCHAR(100)  ," + COLUMN_PIN_Help+ " VARCHAR(100)  ," + COLUMN_PIN_Footer + " VARCHAR(100)  ," + COLUMN_SALESREP + " VARCHAR(100)  ," + COLUMN_LINEVAT + " FLOAT  ," + COLUMN_LINETOTALEXCL + " FLOAT  ," + COLUMN_LINETOTALINCL + " FLOAT  ," + COLUMN_LINETOTALCOSTEXCL + " FLOAT  ," + COLUMN_LINETOTALCOSTINCL + " FLOAT  ," + COLUMN_PROFIT + " FLOAT  ," + COLUMN_AVGCOSTINCL + " FLOAT  ," + COLUMN_AVGCOSTEXCL + " FLOAT  ," + COLUMN_LINETOTAL + " FLOAT  ," + COLUMN_QTYDECIMAL + " INT  ," + COLUMN_COSTDECIMAL + " INT  ," + COLUMN_SELLDECIMAL + " INT  ," + COLUMN_QTYINVOICE + " FLOAT  ," + COLUMN_DEBDeal + " VARCHAR(100)  ," + COLUMN_SellBelow + " VARCHAR(100)  ," + COLUMN_TrueMiscItem + " VARCHAR(100)  ," + COLUMN_Dept + " VARCHAR(100)  ," + COLUMN_SubDept + " VARCHAR(100)  ," + COLUMN_SaleGroup + " VARCHAR(100)  ," + COLUMN_DIMENSIONS + " FLOAT  ," + COLUMN_DRCR + " VARCHAR(100)  ," + COLUMN_SQMBOX + " FLOAT  ," + COLUMN_TILESIZE + " VARCHAR(100)  ," + COLUMN_TILEGRADE + " VARCHAR(100)  ," + COLUMN_NOOFBOX+ " INT  ," + COLUMN_CASES + " FLOAT  ," + COLUMN_PALETTES+ " FLOAT  ," + COLUMN_WEIGHT+ " FLOAT  ," + COLUMN_LINEWEIGHT + " FLOAT  ," + COLUMN_MiscGP + " FLOAT  ," + COLUMN_FreeQuantity + " float   ," + COLUMN_SPLITCODE + " INT   ," + COLUMN_LoyaltyPnts + " INT   ," + COLUMN_SplitQty + " INT   ," + COLUMN_SplitUnits + " INT   ," + COLUMN_SplitPriceExcl + " float   ," + COLUMN_SplitPriceIncl + " float   ," + COLUMN_PickQty + " float   ," + COLUMN_PickBox + " INT   ," + COLUMN_SerialTrack + "  VARCHAR(100)   ," + COLUMN_Variant + "  VARCHAR(100)   ," + COLUMN_SerialCount + " INT   ," + COLUMN_OnHand + " float   ," + COLUMN_NegativeQty + "  VARCHAR(100)   ," + COLUMN_Quantity + " float  not null); CREATE INDEX idx_"+TABLE_Trolley+" ON "+TABLE_Trolley+" ("+COLUMN_CO+","+COLUMN_BRANCH+","+COLUMN_StockCode+","+COLUMN_LinkCode+","+COLUMN_Barcode+")"+"; CREATE INDEX idx_"+TABLE_Trolley+"1 ON "+TABLE_Trolley+" "+"("+COLUMN_CO+","+COLUMN_BRANCH+")"+"; CREATE INDEX idx_"+TABLE_Trolley+"3 ON "+TABLE_Trolley+" "+"("+COLUMN_Quantity+")"+"; CREATE INDEX idx_"+TABLE_Trolley+"4 ON "+TABLE_Trolley+" "+"("+COLUMN_Quantity+","+COLUMN_RECID+")"+"; CREATE INDEX idx_"+TABLE_Trolley+"2 ON "+TABLE_Trolley+" "+"("+COLUMN_StockCode+","+COLUMN_LinkCode+","+COLUMN_Barcode+")";

    /**
     * Must stay declared above DATABASE_Trolley_sub. A static initializer may not refer by simple
     * name to a field declared after it.
     */
    public static final String TABLE_Trolley_Sub = "my_trolley_sub";
    /**
     * Apart from TrolleyID, SUBTYPE and COMBONO, this table reuses my_trolley's column constants,
     * so renaming one renames the column in both tables. Columns from SUBTYPE through LinkCode,
     * plus the closing _qty, are not null. TrolleyID and the columns between LinkCode and _qty may
     * be null.
     */
    public static final String DATABASE_Trolley_sub = "create table if not exists "+ TABLE_Trolley_Sub + "(" + COLUMN_RECID + " INTEGER  primary key AUTOINCREMENT, " + COLUMN_TrolleyID + " INT  ," + COLUMN_SUBTYPE + " VARCHAR(2) not null," + COLUMN_COMBONO + " VARCHAR(2) not null,"  + COLUMN_VATRATE + " float not null," + COLUMN_VATCODE + " VARCHAR(50) not null," + COLUMN_CostExcl + " float not null," + COLUMN_CostIncl + " float not null," + COLUMN_Description1 + " VARCHAR(50) not null," + COLUMN_Description2 + " VARCHAR(50)  not null," + COLUMN_StockType + " VARCHAR(1) not null,"+ COLUMN_StockCode + " VARCHAR(25) not null," + COLUMN_Barcode + " VARCHAR(50)  not null," + COLUMN_PriceCode + " VARCHAR(25)  not null," + COLUMN_LinkCode + " VARCHAR(25) not  null," + COLUMN_PromoCode + " VARCHAR(25)   ," + COLUMN_PROMONO + " VARCHAR(25)   ," + COLUMN_STATUS + " VARCHAR(1)  ," + COLUMN_PackUnit + " INT  ," + COLUMN_SQMBOX + " FLOAT  ," + COLUMN_TILESIZE + " VARCHAR(100)  ," + COLUMN_TILEGRADE + " VARCHAR(100)  ," + COLUMN_NOOFBOX+ " INT  ," + COLUMN_CASES + " FLOAT  ," + COLUMN_PALETTES+ " FLOAT  ," + COLUMN_WEIGHT+ " FLOAT  ," + COLUMN_PriceIncl + " FLOAT  ," + COLUMN_PriceExcl + " FLOAT  ," + COLUMN_SPLITCODE + " INT   ," + COLUMN_Variant + "  VARCHAR(100)   ," + COLUMN_Quantity + " float  not null); CREATE INDEX idx_"+TABLE_Trolley_Sub+" ON "+TABLE_Trolley_Sub+" "+"("+COLUMN_StockCode+","+COLUMN_LinkCode+","+COLUMN_Barcode+")"+"; CREATE INDEX idx_"+TABLE_Trolley_Sub+"1 ON "+TABLE_Trolley_Sub+" "+"("+COLUMN_TrolleyID+")"+"; CREATE INDEX idx_"+TABLE_Trolley_Sub+"3 ON "+TABLE_Trolley_Sub+" "+"("+COLUMN_Quantity+")"+"; CREATE INDEX idx_"+TABLE_Trolley_Sub+"4 ON "+TABLE_Trolley_Sub+" "+"("+COLUMN_Quantity+","+COLUMN_RECID+")"+"; CREATE INDEX idx_"+TABLE_Trolley_Sub+"2 ON "+TABLE_Trolley_Sub+" "+"("+COLUMN_StockCode+","+COLUMN_LinkCode+","+COLUMN_Barcode+")";
    
	
}
