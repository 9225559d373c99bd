-- Stand-in for the back-office server: seed data (company 01, branch 01, till 1; users ADMIN/1234 and CASHIER/4321).
INSERT INTO SYSCOMPANY (CO, COREGNO, COVATNO) VALUES ('01', '2020/123456/07', '4123456789');
INSERT INTO SYSBRANCH (CO, Branch, BranchCategory, BRName, BRBusAddress1, BRBusAddress2, BRBusAddress3, BRBusAddress4,
    BRPostAddress1, BRPostAddress2, BRPostAddress3, BRPostAddress4, BRTel, BRFax, BREmail)
VALUES ('01', '01', 'RETAIL', 'MAIN STORE', '12 Main Street', 'Central', 'Springfield', '0001',
    'PO Box 12', 'Central', 'Springfield', '0001', '011 555 0100', '011 555 0101', 'store@example.com');
INSERT INTO POSTILLMASTER (TILLNO, NAME, STATUS, CASHUPNO, AdminTill, UNLOCKKEY, RELIEFTILL) VALUES
    ('1', 'TILL ONE', 'O', 15, 'N', '1111', 'N'),
    ('2', 'TILL TWO', 'X', 7, 'N', '2222', 'N'),
    ('9', 'ADMIN TILL', 'O', 3, 'Y', '9999', 'Y');

INSERT INTO SYSUSERAUTH (USERCODE, USERNAME, PASSWORD, USERGROUP, USERSUPER, CO, BRANCH, TILLNO, PRICECODE) VALUES
    ('ADMIN', 'ADMINISTRATOR', '1234', 'ADMIN', 'Y', '01', '01', '1', '01'),
    ('CASHIER', 'JOHN CASHIER', '4321', 'TILL', 'N', '01', '01', '1', '01');
INSERT INTO SYSUSER (USERCODE, DEFACCOUNT, DEFSALESREP, DEFWH, SUPERCARDNO, AllowCash, AllowCheques, AllowCreditCards,
    AllowTransfers, AllowVouchers, AllowTenderType1, AllowTenderType2, AllowTenderType3, AllowTenderType4) VALUES
    ('ADMIN', 'CASH', '01', '01', '&&SUPER&&', 'Y', 'Y', 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N'),
    ('CASHIER', 'CASH', '02', '', '', 'Y', 'N', 'Y', 'N', 'Y', 'N', 'N', 'N', 'N');
INSERT INTO SYSUSERGROUP (GroupCode, GroupType, AllowSaleGroup, AllowCash, AllowCheques, AllowCreditCards, AllowTransfers,
    AllowVouchers, AllowTenderType1, AllowTenderType2, AllowTenderType3, AllowTenderType4, LimitCash, LimitCheques,
    LimitTransfers, LimitVouchers) VALUES
    ('ADMIN', 'A', '', 'Y', 'Y', 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N', 999999, 999999, 999999, 999999),
    ('TILL', 'T', '', 'Y', 'N', 'Y', 'N', 'Y', 'N', 'N', 'N', 'N', 50000, 0, 0, 5000);

INSERT INTO SYSTXTP (TxTp, TxTpDesc, DrCr) VALUES
    ('POSCSH', 'CASH SALE', 'D'), ('POSASL', 'ACCOUNT SALE', 'D'), ('POSCSR', 'CASH RETURN', 'C'),
    ('POSART', 'ACCOUNT RETURN', 'C'), ('POSPRK', 'PARKED SALE', 'D'), ('MODUNA', 'UNALLOCATED RETURN', 'C'),
    ('DEBSOR', 'SALES ORDER', 'D'), ('DEBQOT', 'QUOTATION', 'D'), ('DEBRIN', 'RECURRING INVOICE', 'D');
INSERT INTO SYSTENDER (TENDERTYPE, TENDERDESC, DisplaySeq, TenderForm) VALUES
    ('CA', 'CASH', 1, 'CA'), ('CR', 'CREDIT CARD', 2, 'CR'), ('CQ', 'CHEQUE', 3, 'CQ'), ('TR', 'TRANSFER', 4, 'TR'),
    ('VC', 'VOUCHER', 5, 'VC');
-- Number = the next number to issue (same meaning in the till's local SYSNUMBERS)
INSERT INTO SYSNUMBERS (CO, BRANCH, TXTP, Number) VALUES
    ('01', '01', 'POSCSH', 100001), ('01', '01', 'POSASL', 200001), ('01', '01', 'POSCSR', 300001),
    ('01', '01', 'POSART', 400001), ('01', '01', 'POSPRK', 500001), ('01', '01', 'MODUNA', 600001),
    ('01', '01', 'POSVRR', 700001), ('01', '01', 'POSTIL', 1), ('01', '01', 'POSRRN', 1),
    ('01', '01', 'DEBINV', 800001), ('01', '01', 'GLGJNL', 1);
INSERT INTO SYSSALESREP (RepCode, RepName, SalesCategory) VALUES ('01', 'HOUSE', 'A'), ('02', 'MARY SMITH', 'A');
INSERT INTO SYSWH (WH, WHNAME) VALUES ('01', 'MAIN WAREHOUSE'), ('02', 'BACK STORE');

INSERT INTO SYSCOPARAM (CO, PARAMID, PARAMVALUE) VALUES
    ('01', 2, 'Y'), ('01', 3, '01'), ('01', 21, 'N'), ('01', 22, 'N'), ('01', 63, '0'), ('01', 73, 'Y'), ('01', 74, 'N'),
    ('01', 76, 'CASH');
INSERT INTO SYSBRPARAM (CO, BRANCH, PARAMID, PARAMVALUE) VALUES
    ('01', '01', 1, '01'), ('01', '01', 6, '01'), ('01', '01', 13, ''), ('01', '01', 41, 'N'), ('01', '01', 101, 'N'),
    ('01', '01', 107, ''), ('01', '01', 108, ''), ('01', '01', 109, 'TAX INVOICE'), ('01', '01', 124, '70'),
    ('01', '01', 162, 'MAIN STORE'), ('01', '01', 163, ''), ('01', '01', 164, '710'), ('01', '01', 165, '710'),
    ('01', '01', 166, '2'), ('01', '01', 167, '500000'), ('01', '01', 168, 'N'), ('01', '01', 169, 'N');
INSERT INTO SYSPARAM (PARAMID, PARAMVALUE) VALUES (102, 'N');
INSERT INTO VIPPARAM (CO, PARAMID, PARAMVALUE) VALUES ('01', 1, '<b>Loyalty Points</b>'), ('01', 2, '1'), ('01', 3, '1');
INSERT INTO SYSUSERPARAM (USERCODE, MODULE, PARAMID, PARAMVALUE) VALUES
    ('ADMIN', 'SYS', 1, 'Y'), ('ADMIN', 'SYS', 13, 'Y'), ('ADMIN', 'SYS', 27, 'N'), ('ADMIN', 'SYS', 34, ''),
    ('ADMIN', 'TIL', 3, 'Y'), ('ADMIN', 'TIL', 34, ''), ('ADMIN', 'TIL', 40, 'Y'), ('ADMIN', 'TIL', 59, '999'),
    ('CASHIER', 'SYS', 1, 'Y'), ('CASHIER', 'SYS', 13, 'N'), ('CASHIER', 'SYS', 27, 'N'), ('CASHIER', 'SYS', 34, ''),
    ('CASHIER', 'TIL', 3, 'N'), ('CASHIER', 'TIL', 34, ''), ('CASHIER', 'TIL', 40, 'N'), ('CASHIER', 'TIL', 59, '50');
-- Module access: Y = allowed, S = needs a supervisor, N = no access
INSERT INTO SYSGROUPACCESS (GroupCode, MODULE, PARAMID, PARAMVALUE) VALUES
    ('ADMIN', 'TIL', 3, 'Y'), ('ADMIN', 'TIL', 4, 'Y'), ('ADMIN', 'TIL', 5, 'Y'), ('ADMIN', 'TIL', 33, 'Y'),
    ('ADMIN', 'TIL', 36, 'Y'), ('ADMIN', 'TIL', 47, 'Y'), ('ADMIN', 'TIL', 48, 'Y'), ('ADMIN', 'TIL', 52, 'Y'),
    ('ADMIN', 'TIL', 53, 'Y'),
    ('TILL', 'TIL', 3, 'Y'), ('TILL', 'TIL', 4, 'Y'), ('TILL', 'TIL', 5, 'S'), ('TILL', 'TIL', 33, 'N'),
    ('TILL', 'TIL', 36, 'Y'), ('TILL', 'TIL', 47, 'Y'), ('TILL', 'TIL', 48, 'Y'), ('TILL', 'TIL', 52, 'S'),
    ('TILL', 'TIL', 53, 'Y');
INSERT INTO SYSTILACCESS (CO, BRANCH, PARAMID, PARAMVALUE) VALUES ('01', '01', 85, 'Y');

INSERT INTO STKMASTER (StockCode, LinkCode, Barcode, AltBarcode, Description1, Status, ScaleItem, ScaleType, Incl, Excl,
    AvgCostIncl, OnHand, PackSize, SellDecimal, SupplierCode, Units) VALUES
    ('1001', '', '6001234500017', '1001ALT', 'WHITE BREAD 700G', '', 'N', '', 15.99, 13.90, 11.50, 120, 'EA', 2, 'SUP01', 1),
    ('1002', '', '6001234500024', '', 'FULL CREAM MILK 1L', '', 'N', '', 21.49, 18.69, 16.00, 80, 'EA', 2, 'SUP01', 1),
    ('1003', '', '6001234500031', '', 'WHITE SUGAR 2KG', '', 'N', '', 42.99, 37.38, 33.10, 40, 'EA', 2, 'SUP02', 1),
    ('2001', '', '2001', '', 'BANANAS PER KG', '', 'Y', 'W', 24.99, 21.73, 15.00, 35.5, 'KG', 3, 'SUP03', 1),
    ('3001', 'RED-M', '6001234500048', '', 'T-SHIRT RED MEDIUM', '', 'N', '', 99.00, 86.09, 55.00, 12, 'EA', 2, 'SUP04', 1),
    ('3001', 'BLU-M', '6001234500055', '', 'T-SHIRT BLUE MEDIUM', '', 'N', '', 99.00, 86.09, 55.00, 9, 'EA', 2, 'SUP04', 1),
    ('4001', '', '6001234500062', '', 'BREAKFAST HAMPER (KIT)', '', 'N', '', 149.00, 129.57, 90.00, 5, 'EA', 2, 'SUP01', 1),
    ('9001', '', '6001234500079', '', 'DISCONTINUED KETTLE', 'X', 'N', '', 299.00, 260.00, 200.00, 0, 'EA', 2, 'SUP05', 1);
UPDATE STKMASTER SET StockType = 'K' WHERE StockCode = '4001';
-- Plain stock so the stock list (12 a page) has two pages
INSERT INTO STKMASTER (StockCode, LinkCode, Barcode, Description1, Incl, Excl, AvgCostIncl, OnHand, PackSize, SellDecimal,
    SupplierCode, Units) VALUES
    ('5101', '', '6005550005101', 'LONG GRAIN RICE 1KG', 24.99, 21.73, 18.00, 30, 'EA', 2, 'SUP02', 1),
    ('5102', '', '6005550005102', 'MAIZE MEAL 2.5KG', 32.99, 28.69, 25.00, 25, 'EA', 2, 'SUP02', 1),
    ('5103', '', '6005550005103', 'SUNFLOWER OIL 750ML', 38.49, 33.47, 30.00, 20, 'EA', 2, 'SUP02', 1),
    ('5104', '', '6005550005104', 'ROOIBOS TEA 80S', 29.99, 26.08, 22.00, 15, 'EA', 2, 'SUP02', 1),
    ('5105', '', '6005550005105', 'INSTANT COFFEE 200G', 64.99, 56.51, 48.00, 10, 'EA', 2, 'SUP02', 1),
    ('5106', '', '6005550005106', 'BAKED BEANS 410G', 17.49, 15.21, 12.00, 40, 'EA', 2, 'SUP02', 1);
-- T-shirts share the variant TSHIRT; sugar may not be sold below what is on hand
UPDATE STKMASTER SET Variant = 'TSHIRT' WHERE StockCode = '3001';
UPDATE STKMASTER SET NegativeQty = 'N' WHERE StockCode = '1003';
INSERT INTO STKALTBARCODES (STOCKCODE, LINKCODE, BARCODE) VALUES ('1001', '', '1001ALT'), ('1001', '', '6009990001001');
INSERT INTO STKBALANCE (WH, STOCKCODE, LINKCODE, ONHAND) VALUES
    ('01', '1001', '', 100), ('02', '1001', '', 20), ('01', '1002', '', 80), ('01', '1003', '', 40), ('01', '2001', '', 35.5),
    ('01', '3001', 'RED-M', 12), ('01', '3001', 'BLU-M', 9), ('01', '4001', '', 5);
INSERT INTO STKKITMASTER (CO, Branch, StockCode, ChildStockCode, ChildLinkCode, Quantity) VALUES
    ('01', '01', '4001', '1001', '', 1), ('01', '01', '4001', '1002', '', 2), ('01', '01', '4001', '1003', '', 1);
INSERT INTO STKIMAGE (STOCKCODE, LINKCODE, IMAGENO) VALUES ('1001', '', 1), ('1001', '', 2), ('3001', 'RED-M', 1);

INSERT INTO DEBMASTER (Account, Name, Status, SaleType, AccountType, DebtorType, Category, VATIndicator, VATNumber,
    GroupCode, LimitChk, CreditLimit, Balance, PreAuthInd, Contact, Telephone, Telephone2, CellPhone, Fax, Email,
    BusAddress1, BusAddress2, BusAddress3, BusAddress4, BusPostCode, PostAddress1, PostAddress2, PostAddress3,
    PostAddress4, PostCode) VALUES
    ('CASH', 'CASH SALES', 'O', 'C', 'BF', 'C', 'CASH', 'I', '', 'CASH', 'N', 0, 0, 'N', '', '', '', '', '', '',
     '', '', '', '', '', '', '', '', '', ''),
    ('ACC001', 'ACME TRADING', 'O', 'B', 'BF', 'T', 'TRADE', 'I', '4987654321', 'TRADE', 'Y', 5000, 1500, 'N',
     'PETER ACME', '011 555 0200', '', '082 555 0200', '011 555 0201', 'accounts@acme.example', '5 Industrial Road',
     'Northgate', 'Springfield', '', '0002', 'PO Box 55', 'Northgate', 'Springfield', '', '0002'),
    ('ACC002', 'BETA STORES', 'H', 'A', 'OI', 'T', 'TRADE', 'I', '', 'TRADE', 'Y', 1000, 0, 'N', 'SUE BETA', '011 555 0300',
     '', '', '', '', '9 Market Street', 'Southgate', 'Springfield', '', '0003', '', '', '', '', '');
INSERT INTO DEBBALANCE (Account, DCurr, D030, D060, D090, D120, D150, D180, DOver) VALUES
    ('ACC001', 1000, 500, 0, 0, 0, 0, 0, 0);
INSERT INTO DEBRECUREHDR (DocNo, Account, Name, TotalExcl, TotalIncl, LastGenDate, LastGenTime) VALUES
    ('RI0001', 'ACC001', 'ACME TRADING', 186.90, 214.90, '', '');
INSERT INTO DEBRECUREDETL (DocNo, StockCode, LinkCode, Description1, Quantity, Excl, Incl) VALUES
    ('RI0001', '1002', '', 'FULL CREAM MILK 1L', 10, 18.69, 21.49);

INSERT INTO VIPMEMBERS (VIPNo, VIPCardNo, Name, Status, CellNo, EMail, Gender, BirthDate, Address1, Area, Suburb,
    PostCode, DEBAccount, SourceBranch, BALANCE_POINTS, GAIN_POINTS, SWIPES) VALUES
    ('VIP0001', '9000000001', 'JANE DOE', 'A', '083 555 0400', 'jane@example.com', 'F', '1990/05/17', '3 Oak Lane',
     'Springfield', 'Central', '0001', '', '01', 250, 400, 12);
INSERT INTO POSVOUCHER (CO, VOUCHERBRANCH, VOUCHERNO, VOUCHERTYPE, STATUS, AMOUNT, VOUCHEREXPDATE, DATECREATED,
    DESCRIPTION, PENSIONNO, BASEVOUCHERNO, BASEVOUCHERAMNT, CASHED) VALUES
    ('01', '01', 'V1001', 'V', 'U', 50, '2099/12/31', '2024/01/10', 'GIFT VOUCHER', '', '', 0, 'N'),
    ('01', '01', 'V1002', 'P', 'U', 100, '2099/12/31', '2024/01/10', 'PENSION VOUCHER', '8001015009087', '', 0, 'N'),
    ('01', '01', 'V1003', 'V', 'R', 20, '2099/12/31', '2024/01/10', 'REDEEMED VOUCHER', '', '', 0, 'N');

INSERT INTO PROMO_COMBO_HDR (CO, BRANCH, COMBONO, DESCRIPTION, MAXCUST, SELLINCL, SELLEXCL, DEFSELLINCL, DEFSELLEXCL,
    COSTINCL, COSTEXCL) VALUES ('01', '01', 'C001', 'BREAD AND MILK COMBO', 0, 33.00, 28.70, 37.48, 32.59, 27.50, 23.91);
INSERT INTO PROMO_COMBO_PRICE (COMBONO, VARIANTCODE, STOCKCODE, LINKCODE, DESCRIPTION, QUANTITY, SELLINCL, SELLEXCL,
    DEFSELLINCL, DEFSELLEXCL, COSTINCL, COSTEXCL) VALUES
    ('C001', '', '1001', '', 'WHITE BREAD 700G', 1, 14.00, 12.17, 15.99, 13.90, 11.50, 10.00),
    ('C001', '', '1002', '', 'FULL CREAM MILK 1L', 1, 19.00, 16.52, 21.49, 18.69, 16.00, 13.91);
INSERT INTO PROMO_VARIANT_PRICE (VARIANTCODE, VARIANTPROMO, FROMQTY, TOQTY, PERQTY, PRICEINCL, PRICEEXCL) VALUES
    ('TSHIRT', 1, 2, 999, 1, 90.00, 78.26);
INSERT INTO PROMO_CONTRACT_SUPPLIER (CPRNO, ACCOUNT) VALUES ('CPR001', 'ACC001');
INSERT INTO STKCPRDET (CPRNO, STOCKCODE, LINKCODE, DESCRIPTION1, FROMQTY, TOQTY, PRICEINCL, PRICEEXCL) VALUES
    ('CPR001', '1003', '', 'WHITE SUGAR 2KG', 1, 999, 39.99, 34.77);
INSERT INTO POSVIPREWARDDET (RewardCode, STOCKCODE, LINKCODE, DESCRIPTION1, FROMQTY, TOQTY, Points) VALUES
    ('RW01', '1001', '', 'WHITE BREAD 700G', 1, 999, 5);

-- One earlier cash sale on till 1 (cash-up 15) and one open sales order
INSERT INTO DOCHEADER (CO, BRANCH, TXTP, DOCNO, ACCOUNT, NAME, TILLNO, CASHUPNUMBER, TRANDATE, TRANTIME, DETAILS, STATUS,
    SERVERSTATUS, DRCR, SALESREP, WH, DETAILLINES, TOTALINCL, TOTALEXCL, TOTALVAT, TOTALTAXABLE, FINALTOTAL, CASH, PAID,
    TENDERED, TENDERCHANGE, VATINDICATOR, DTOUSER) VALUES
    ('01', '01', 'POSCSH', '100000', 'CASH', 'CASH SALES', '1', 15, '2024/01/15', '10:15:00', 'CASH SALE', '0', 'Y', 'D',
     '01', '01', 2, 53.47, 46.50, 6.97, 53.47, 53.47, 60.00, 53.47, 60.00, 6.53, 'I', 'ADMIN'),
    ('01', '01', 'DEBSOR', 'SO0001', 'ACC001', 'ACME TRADING', '', 0, '2024/01/12', '09:00:00', 'SALES ORDER', '0', 'Y', 'D',
     '01', '01', 1, 42.99, 37.38, 5.61, 42.99, 42.99, 0, 0, 0, 0, 'I', 'ADMIN');
INSERT INTO DOCDETAILS (CO, BRANCH, TXTP, DOCNO, LINENO, STOCKCODE, LINKCODE, BARCODE, DESCRIPTION1, QUANTITY, PRICE,
    LINETOTAL, VATRATE, WEIGHT, PROMOTIONCODE) VALUES
    ('01', '01', 'POSCSH', '100000', 1, '1001', '', '6001234500017', 'WHITE BREAD 700G', 2, 15.99, 31.98, 15, 0, ''),
    ('01', '01', 'POSCSH', '100000', 2, '1002', '', '6001234500024', 'FULL CREAM MILK 1L', 1, 21.49, 21.49, 15, 0, ''),
    ('01', '01', 'DEBSOR', 'SO0001', 1, '1003', '', '6001234500031', 'WHITE SUGAR 2KG', 1, 42.99, 42.99, 15, 0, '');
INSERT INTO TEMPPAYMENTS (CO, BRANCH, TXTP, DOCNO, TILLNO, LINENO, PAYCODE, AMOUNT, TRANDATE, CASHUPNUMBER, STATUS) VALUES
    ('01', '01', 'POSCSH', '100000', '1', 1, 'CA', 60.00, '2024/01/15', '15', '0');

-- A parked sale on till 1 (cash-up 15)
INSERT INTO PARKHEADER (CO, BRANCH, TXTP, DOCNO, ACCOUNT, NAME, TILLNO, CASHUPNUMBER, TRANDATE, TRANTIME, DETAILS, STATUS,
    DRCR, SALESREP, WH, DETAILLINES, TOTALINCL, TOTALEXCL, TOTALVAT, TOTALTAXABLE, FINALTOTAL, VATINDICATOR, DTOUSER) VALUES
    ('01', '01', 'POSCSH', '500000', 'CASH', 'CASH SALES', '1', 15, '2024/01/15', '11:30:00', 'PARK SALE', '0', 'D', '01',
     '01', 1, 42.99, 37.38, 5.61, 42.99, 42.99, 'I', 'ADMIN');
INSERT INTO PARKDETAILS (CO, BRANCH, TXTP, DOCNO, LINENO, STOCKCODE, LINKCODE, BARCODE, DESCRIPTION1, QUANTITY, PRICE,
    LINETOTAL, VATRATE, WEIGHT, PROMOTIONCODE) VALUES
    ('01', '01', 'POSCSH', '500000', 1, '1003', '', '6001234500031', 'WHITE SUGAR 2KG', 1, 42.99, 42.99, 15, 0, '');
