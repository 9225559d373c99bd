/*
 * Builds thermal-printer receipt jobs as StringBuilders that mix PrinterCommands control sequences
 * with slip text, one for a parked sale and one for a completed sale or credit note, and sends a
 * finished text job through the CPCL PrinterHelper. Both slip builders append in the order the
 * paper comes out: a reset and boxed title, the branch and company header, the document fields,
 * the item lines, totals, a barcode built from the document number, then line feeds and a cut.
 * Column widths come from the shared GLOBAL_SESSION settings SLIP_LINE_CHAR_TOTALS and
 * SLIP_LINE_CHAR, so every slip changes when those change. The builders only return text;
 * Print_CPCL is the only method here that talks to the printer, and it takes a plain String.
 */
package com.solrinix.gentill.control;

import android.util.SparseArray;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.PrinterCommands;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;

import cpcl.PrinterHelper;

import java.text.NumberFormat;
import java.util.List;

/**
 * Has only static methods and no fields, so calls share no state apart from the GLOBAL_SESSION
 * layout settings they read.
 */
public class LitePrinter {

    /**
     * Returns an empty builder when order is null; otherwise every section is appended in print
     * order, so moving a block moves it on paper. Any exception while building, for example from
     * reading a field of a null argument, is caught and printed, and the caller gets the text
     * appended so far, without the closing feed and cut and with no error flag.
     */
    public static StringBuilder Park_Slip(SysBranch BRA, SysCompany COM, POSTillMaster TILL, SysSalesRep REP,
                                          DOCHeader order, List<DOCDetails> ItemList, String Format) {

        StringBuilder sb = new StringBuilder();

        try {
            if (order != null) {
                sb.append(PrinterCommands.RESET());
                // The title style (MASTER_SELECT 16 with background mode 1) is switched on only
                // around the centred title and undone with BACKGROUND_MODE(0) and RESET, so the
                // header below prints in normal style.
                sb.append(PrinterCommands.MASTER_SELECT(16));
                sb.append(PrinterCommands.BACKGROUND_MODE(1));
                sb.append(PrinterCommands.V_ALIGN(1));
                String costext = "*** PARK SALE ***";
                // The title is padded by FullSizeString_CENTER to the session line width, so it
                // centres on any paper width set in GLOBAL_SESSION.
                sb.append(Utils.FullSizeString_CENTER(costext, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
                sb.append("\n");
                sb.append(PrinterCommands.V_ALIGN(0));
                sb.append(PrinterCommands.BACKGROUND_MODE(0));
                sb.append(PrinterCommands.RESET());
                // When BRA is null this whole block is skipped, including the registration and VAT
                // numbers, which are read from COM only inside it.
                if (BRA != null) {
                    sb.append(PrinterCommands.V_ALIGN(1));
                    if (!BRA.BRName.isEmpty()) {
                        sb.append(BRA.BRName);
                        sb.append("\n");
                    }
                    String address = "";
                    if (!BRA.BRBusAddress1.isEmpty()) {
                        address += BRA.BRBusAddress1;
                    }
                    if (!BRA.BRBusAddress2.isEmpty()) {
                        if (address.isEmpty()) {
                            address += BRA.BRBusAddress2;
                        } else {
                            address += "\n" + BRA.BRBusAddress2;
                        }
                    }
                    if (!BRA.BRBusAddress3.isEmpty()) {
                        if (address.isEmpty()) {
                            address += BRA.BRBusAddress3;
                        } else {
                            address += "\n" + BRA.BRBusAddress3;
                        }
                    }
                    if (!BRA.BRBusAddress4.isEmpty()) {
                        if (address.isEmpty()) {
                            address += BRA.BRBusAddress4;
                        } else {
                            address += "\n" + BRA.BRBusAddress4;
                        }
                    }
                    if (!address.isEmpty()) {
                        address = "Address: " + address + "\n";
                        sb.append(address);
                    }
                    if (!BRA.BRTel.isEmpty()) {
                        sb.append("Phone: ");
                        sb.append(BRA.BRTel);
                        sb.append("\n");
                    }
                    if (!BRA.BRFax.isEmpty()) {
                        sb.append("Fax: ");
                        sb.append(BRA.BRFax);
                        sb.append("\n");
                    }
                    if (!BRA.BREmail.isEmpty()) {
                        sb.append("Email: ");
                        sb.append(BRA.BREmail);
                        sb.append("\n");
                    }
                    if (!COM.COREGNO.isEmpty()) {
                        sb.append("Reg No: ");
                        sb.append(COM.COREGNO);
                        sb.append("\n");
                    }
                    if (!COM.COVATNO.isEmpty()) {
                        sb.append("VAT No: ");
                        sb.append(COM.COVATNO);
                        sb.append("\n");
                    }
                    sb.append(Utils.CharReplicate("*", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
                    sb.append("\n");
                    sb.append(PrinterCommands.V_ALIGN(0));
                }

                // Each document field prints only when its key field is non-empty, with the value
                // between bold on and bold off and the line ended by nextLine(1) instead of "\n".
                if (order != null) {
                    if (!order.DOCNO.isEmpty()) {
                        sb.append("Park No. :");
                        sb.append(new String(PrinterCommands.boldOn()));
                        sb.append(order.DOCNO);
                        sb.append(new String(PrinterCommands.boldOff()));
                        sb.append(new String(PrinterCommands.nextLine(1)));
                    }
                    // The date line is gated on TRANDATE alone; TRANTIME is appended as stored,
                    // even when empty.
                    if (!order.TRANDATE.isEmpty()) {
                        sb.append("Park Date  :");
                        sb.append(new String(PrinterCommands.boldOn()));
                        sb.append(order.TRANDATE);
                        sb.append(" ");
                        sb.append(order.TRANTIME);
                        sb.append(new String(PrinterCommands.boldOff()));
                        sb.append(new String(PrinterCommands.nextLine(1)));
                    }
                    if (!order.TILLNO.isEmpty()) {
                        sb.append("Till: ");
                        sb.append(new String(PrinterCommands.boldOn()));
                        sb.append(order.TILLNO);
                        sb.append("/");
                        sb.append(TILL.NAME);
                        sb.append(new String(PrinterCommands.boldOff()));
                        sb.append(new String(PrinterCommands.nextLine(1)));
                    }
                    // The rep line is gated on RepCode and shows the name in brackets after it;
                    // the customer line below is gated on NAME but prints ACCOUNT first, e.g.
                    // "Customer: C001[Smith]".
                    if (!REP.RepCode.isEmpty()) {
                        sb.append("Rep: ");
                        sb.append(new String(PrinterCommands.boldOn()));
                        sb.append(REP.RepCode);
                        sb.append("[");
                        sb.append(REP.RepName);
                        sb.append("]");
                        sb.append(new String(PrinterCommands.boldOff()));
                        sb.append(new String(PrinterCommands.nextLine(1)));
                    }

                    if (!order.NAME.isEmpty()) {
                        sb.append("Customer: ");
                        sb.append(new String(PrinterCommands.boldOn()));
                        sb.append(order.ACCOUNT);
                        sb.append("[");
                        sb.append(order.NAME);
                        sb.append("]");
                        sb.append(new String(PrinterCommands.boldOff()));
                        sb.append(new String(PrinterCommands.nextLine(1)));
                    }

                    if (!order.DETAILS.isEmpty()) {
                        sb.append("Reference: ");
                        sb.append(new String(PrinterCommands.boldOn()));
                        sb.append(order.DETAILS);
                        sb.append(new String(PrinterCommands.boldOff()));
                        sb.append(new String(PrinterCommands.nextLine(1)));
                    }
                }

                // The star rule after the header uses MASTER_SELECT(1) and the session line width,
                // so it spans the full slip.
                sb.append(PrinterCommands.MASTER_SELECT(1));
                sb.append(PrinterCommands.V_ALIGN(1));
                sb.append(Utils.CharReplicate("*", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
                sb.append("\n");
                sb.append(PrinterCommands.V_ALIGN(0));
                // "2" lists the items only, "3" adds VAT, quantity, price and total per line
                switch (Format.trim().toUpperCase()) {
                    // Format is trimmed and upper-cased before matching, so " 3 " selects the
                    // detailed layout; any value other than "2" or "3" prints no item lines, only
                    // the park value and barcode below.
                    case "2": {
                        sb.append(PrinterCommands.V_ALIGN(1));
                        sb.append("I T E M   D E T A I L S\n");
                        sb.append(PrinterCommands.V_ALIGN(0));
                        for (DOCDetails line : ItemList) {
                            String desc = line.DESCRIPTION1;
                            String Code = line.STOCKCODE;
                            // A non-empty LINKCODE replaces STOCKCODE as the printed item code;
                            // BARCODE is printed after " | " in every case, even when empty.
                            if (!line.LINKCODE.isEmpty()) {
                                Code = line.LINKCODE;
                            }
                            sb.append(desc)
                                    .append("\n")
                                    .append("Item Code: ")
                                    .append(Code)
                                    .append(" | ")
                                    .append(line.BARCODE)
                                    .append("\n");

                            sb.append(PrinterCommands.V_ALIGN(1));
                            // Item separators are a fixed 45 dashes, while the star rules above
                            // use SLIP_LINE_CHAR_TOTALS.
                            sb.append(Utils.CharReplicate("-", 45));
                            sb.append("\n");
                            sb.append(PrinterCommands.V_ALIGN(0));
                        }
                        break;
                    }
                    case "3": {
                        sb.append(PrinterCommands.V_ALIGN(1));
                        sb.append("I T E M   D E T A I L S\n");
                        sb.append(PrinterCommands.V_ALIGN(0));
                        for (DOCDetails line : ItemList) {
                            String desc = line.DESCRIPTION1;
                            String Code = line.STOCKCODE;
                            if (!line.LINKCODE.isEmpty()) {
                                Code = line.LINKCODE;
                            }
                            sb.append(desc)
                                    .append("\n")
                                    .append("Item Code: ")
                                    .append(Code)
                                    .append(" | ")
                                    .append(line.BARCODE)
                                    .append("\n");
                            sb.append(PrinterCommands.V_ALIGN(2));
                            // Math.round prints the VAT rate as a whole number, e.g. 15.0 shows as
                            // "15" and 14.5 as "15"; quantity goes through formatWeight, while
                            // price and LINETOTAL use formatDecimal, and LINETOTAL is printed as
                            // stored, not recomputed from quantity and price.
                            sb.append(Math.round(line.VATRATE));
                            sb.append("%  ");
                            sb.append(Utils.formatWeight(line.QUANTITY));
                            sb.append(" @ ");
                            sb.append(Utils.formatDecimal(line.PRICE));
                            sb.append("    ");
                            sb.append(Utils.formatDecimal(line.LINETOTAL));
                            sb.append("\n");
                            sb.append(PrinterCommands.V_ALIGN(1));
                            sb.append(Utils.CharReplicate("-", 45));
                            sb.append("\n");
                            sb.append(PrinterCommands.V_ALIGN(0));
                        }
                        break;
                    }
                }

                // The park value is the header's TOTALINCL, formatted and fitted to 12 characters
                // after the label in the MASTER_SELECT(8) style.
                sb.append(PrinterCommands.MASTER_SELECT(8));
                sb.append(PrinterCommands.V_ALIGN(2));
                sb.append("Park Value: ");
                sb.append(Utils.FullSizeString(Utils.formatDecimal(order.TOTALINCL), " ", 12));
                sb.append("\n");
                sb.append(new String(PrinterCommands.nextLine(1)));
                sb.append(PrinterCommands.V_ALIGN(0));
                sb.append(PrinterCommands.V_ALIGN(1));

                if (!order.DOCNO.isEmpty()) {
                    // Barcode data is "61" followed by DOCNO passed through FullSizeString_END
                    // with "0" and 10; Sale_Slip builds its barcode the same way, so both slip
                    // kinds stay consistent.
                    String Barcode = "61" + Utils.FullSizeString_END(order.DOCNO, "0", 10);
                    sb.append(new String(PrinterCommands.getPrintBarCode(Barcode, 4, 80, 3, 2)));
                    sb.append("\n");
                }

                sb.append(PrinterCommands.V_ALIGN(0));
                // Five line feeds advance the slip before the closing RESET, carriage return, the
                // chr(27) "P" chr(1) sequence and the cut.
                sb.append(new String(PrinterCommands.nextLine(5)));
                sb.append(PrinterCommands.RESET());
                sb.append(PrinterCommands.CARRIAGE_RETURN());

                sb.append(PrinterCommands.chr(27) + "P" + PrinterCommands.chr(1));
                sb.append(PrinterCommands.CUT_PAPER());

                sb.append(PrinterCommands.RESET());
            }
        } catch (Exception ex) {
            // Failures are only printed to the log; the returned builder holds whatever was
            // appended before the exception.
            ex.printStackTrace();
        }

        return sb;

    }

    /**
     * Builds the invoice or credit-note slip for a completed transaction: header, document fields,
     * item lines with locally computed amounts, totals, a line per tender type, item and weight
     * sums, an optional signature line and a barcode whose encoding depends on Model. The finally
     * block appends the reset, carriage return, chr(27) "P" chr(1) sequence and cut even when
     * building fails part way, and adds the drawer-open command for cash sales and cash refunds.
     */
    public static StringBuilder Sale_Slip(int Draw, float TenderAmount, String Reprint, DOCHeader Trans, List<DOCDetails> Details,
                                          POSTillMaster TILL, SysBranch BRA, SysCompany COM,
                                          SysSalesRep Rep, String CURC, String Model) {
        StringBuilder sb = new StringBuilder();
        try {
            String HDR = "";
            // TXTP is compared ignoring case: POSCSH and POSASL give "TAX INVOICE", POSCSR and
            // POSART give the credit-note title, and any other type leaves HDR empty, so a blank
            // padded band prints. Reprint "Y" is checked last, so it replaces either title.
            if (Trans.TXTP.equalsIgnoreCase("POSCSH") || Trans.TXTP.equalsIgnoreCase("POSASL")) {
                HDR = "TAX INVOICE";
            }
            if (Trans.TXTP.equalsIgnoreCase("POSCSR") || Trans.TXTP.equalsIgnoreCase("POSART")) {
                HDR = "*TAX CREDIT-NOTE*";
            }
            if (Reprint.equalsIgnoreCase("Y")) {
                HDR = " RE-PRINT";
            }
            sb.append(PrinterCommands.RESET());
            sb.append(PrinterCommands.MASTER_SELECT(16));
            sb.append(PrinterCommands.BACKGROUND_MODE(1));
            sb.append(PrinterCommands.V_ALIGN(1));

            sb.append(Utils.FullSizeString_CENTER(HDR, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
            sb.append("\n");
            sb.append(PrinterCommands.V_ALIGN(0));
            sb.append(PrinterCommands.BACKGROUND_MODE(0));
            sb.append(PrinterCommands.RESET());

            sb.append(PrinterCommands.MASTER_SELECT(8));
            sb.append(PrinterCommands.V_ALIGN(1));
            // DETAILS is centred under the title in the MASTER_SELECT(8) style and printed even
            // when empty, which gives a blank padded line.
            sb.append(Utils.FullSizeString_CENTER(Trans.DETAILS, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
            sb.append(PrinterCommands.RESET());
            sb.append("\n");
            sb.append(PrinterCommands.V_ALIGN(0));
            sb.append(PrinterCommands.RESET());

            sb.append("\n");
            sb.append(PrinterCommands.RESET());

            if (BRA != null) {
                sb.append(PrinterCommands.V_ALIGN(1));
                if (!BRA.BRName.isEmpty()) {
                    // Free-text values such as names and references go through Utils.Cp1252String
                    // on their getBytes() result, while codes, dates and numbers are appended as
                    // Java strings; new text fields should follow the same split.
                    sb.append(Utils.Cp1252String(BRA.BRName.getBytes()));
                    sb.append("\n");
                }
                // Address lines are joined exactly as in Park_Slip, skipping empty ones with no
                // leading newline, but labelled "Address : ".
                String address = "";
                if (!BRA.BRBusAddress1.isEmpty()) {
                    address += BRA.BRBusAddress1;
                }
                if (!BRA.BRBusAddress2.isEmpty()) {
                    if (address.isEmpty()) {
                        address += BRA.BRBusAddress2;
                    } else {
                        address += "\n" + BRA.BRBusAddress2;
                    }
                }
                if (!BRA.BRBusAddress3.isEmpty()) {
                    if (address.isEmpty()) {
                        address += BRA.BRBusAddress3;
                    } else {
                        address += "\n" + BRA.BRBusAddress3;
                    }
                }
                if (!BRA.BRBusAddress4.isEmpty()) {
                    if (address.isEmpty()) {
                        address += BRA.BRBusAddress4;
                    } else {
                        address += "\n" + BRA.BRBusAddress4;
                    }
                }
                if (!address.isEmpty()) {
                    sb.append("Address : ");
                    sb.append(address);
                    sb.append("\n");
                }
                if (!BRA.BRTel.isEmpty()) {
                    sb.append("Phone : ");
                    sb.append(BRA.BRTel);
                    sb.append("\n");
                }
                if (!BRA.BRFax.isEmpty()) {
                    sb.append("Fax : ");
                    sb.append(BRA.BRFax);
                    sb.append("\n");
                }
                if (!BRA.BREmail.isEmpty()) {
                    sb.append("Email : ");
                    sb.append(BRA.BREmail);
                    sb.append("\n");
                }
                if (!COM.COREGNO.isEmpty()) {
                    sb.append("Reg No : ");
                    sb.append(COM.COREGNO);
                    sb.append("\n");
                }
                if (!COM.COVATNO.isEmpty()) {
                    sb.append("VAT No : ");
                    sb.append(COM.COVATNO);
                    sb.append("\n");
                }

                sb.append(PrinterCommands.V_ALIGN(1));
                // This rule repeats SLIP_LINE_CHAR SLIP_LINE_CHAR_TOTALS times, so its character
                // is set by session state rather than fixed as in Park_Slip.
                String Space = Utils.CharReplicate(GLOBAL_SESSION.SLIP_LINE_CHAR, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
                sb.append(Space + "\n");
                sb.append(PrinterCommands.V_ALIGN(0));
            }

            sb.append(PrinterCommands.RESET());

            if (Trans != null) {
                if (!Trans.DOCNO.isEmpty()) {
                    sb.append("Document No. : ");
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    sb.append(Trans.DOCNO);
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }
                if (!Trans.REFERENCE.isEmpty()) {
                    sb.append("Reference : ");
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    sb.append(Utils.Cp1252String(Trans.REFERENCE.getBytes()));
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }

                // The till line needs both a non-null TILL and a non-empty TILLNO, and the rep
                // line below needs a non-null Rep with a non-empty RepCode; a missing object
                // simply drops its line.
                if (TILL != null) {
                    if (!Trans.TILLNO.isEmpty()) {
                        sb.append("Till : ");
                        sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                        sb.append(Trans.TILLNO);
                        sb.append("/");
                        sb.append(Utils.Cp1252String(TILL.NAME.getBytes()));
                        sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                        sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                    }
                }
                if (Rep != null) {
                    if (!Rep.RepCode.isEmpty()) {
                        sb.append("Rep : ");
                        sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                        sb.append(Rep.RepCode);
                        sb.append("[");
                        sb.append(Utils.Cp1252String(Rep.RepName.getBytes()));
                        sb.append("]");
                        sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                        sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                    }
                }
                if (!Trans.NAME.isEmpty()) {
                    sb.append("Customer : ");
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    sb.append(Trans.ACCOUNT);
                    sb.append("[");
                    sb.append(Utils.Cp1252String(Trans.NAME.getBytes()));
                    sb.append("]");
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }
                if (!Trans.TRANDATE.isEmpty()) {
                    sb.append("Time : ");
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    sb.append(Trans.TRANDATE);
                    sb.append(" ");
                    sb.append(Trans.TRANTIME);
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }
                // The loyalty number line appears only when Vipno is non-empty.
                if (!Trans.Vipno.isEmpty()) {
                    sb.append("Loyalty No : ");
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    sb.append(Trans.Vipno);
                    sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }
            }
            sb.append(PrinterCommands.MASTER_SELECT(0));
            sb.append(PrinterCommands.V_ALIGN(1));
            String Space = Utils.CharReplicate(GLOBAL_SESSION.SLIP_LINE_CHAR, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
            sb.append(Space);
            sb.append("\n");
            sb.append(PrinterCommands.V_ALIGN(0));
            sb.append(PrinterCommands.RESET());
            // QTY and WGT add up the raw float QUANTITY and WEIGHT of every detail line for the
            // summary printed after the tenders; a null Details list throws here and skips
            // straight to the closing block.
            float QTY = 0;
            float WGT = 0;
            for (DOCDetails line : Details) {
                QTY += line.QUANTITY;
                WGT += line.WEIGHT;
                String Code = line.STOCKCODE;
                String desc = line.DESCRIPTION1;
                if (!line.LINKCODE.isEmpty()) {
                    Code = line.LINKCODE;
                }
                float Qty = line.QUANTITY;
                float Price = line.PRICE;
                // Amount is recomputed as QUANTITY times PRICE with a default-locale NumberFormat
                // fixed at two decimals, not read from LINETOTAL; e.g. 3 × 2.5 gives "7.50", and
                // grouping follows the device locale, e.g. "1,234.50" in an English locale.
                NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMinimumFractionDigits(2);
                nf.setMaximumFractionDigits(2);
                String Amount = nf.format(Qty * Price);
                String line1 = "Code: " + Code + "/" + line.BARCODE;
                // Math.round prints quantity as a whole number, so 1.5 shows as 2 and 0.4 as 0,
                // while Amount uses the unrounded quantity; e.g. 0.4 at 10.00 prints "0 @ 10.00
                // 4.00".
                String line2 = " | " + Math.round(line.QUANTITY) + " @ "
                        + Utils.formatDecimal(line.PRICE) + "  " + Amount;
                sb.append(Utils.Cp1252String(desc.getBytes()));
                sb.append("\n");
                // Code and amounts share one line when they fit in 45 characters
                if (line1.length() + line2.length() <= 45) {
                    // Example: "Code: A1/600" is 12 characters and " | 2 @ 5.00  10.00" is 18, 30
                    // together, so they share a line; line1 is at most 29, so it goes to
                    // FullSizeString_END with width 45 − 18 = 27 and line2 to FullSizeString with
                    // width 16.
                    if (line1.length() <= 29) {
                        sb.append(Utils.FullSizeString_END(line1, " ", 45 - line2.length()));
                        line2 = Utils.FullSizeString((line2), " ", 16);
                        sb.append(line2);
                        sb.append("\n");
                    } else {
                        // When line1 is 30 characters or more but the pair still fits in 45, line2
                        // is fitted to whatever is left of SLIP_LINE_CHAR_TOTALS after line1.
                        sb.append(line1);
                        int left = GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS - line1.length();
                        line2 = Utils.FullSizeString(line2, " ", left);
                        sb.append(line2);
                        sb.append("\n");
                    }
                } else {
                    // When the pair is longer than 45, the code goes on its own line and the
                    // quantity, price and amount go on the next line under V_ALIGN(2).
                    sb.append(line1);
                    sb.append("\n");
                    sb.append(PrinterCommands.V_ALIGN(2));
                    sb.append(line2);
                    sb.append("\n");

                }
                sb.append(PrinterCommands.V_ALIGN(1));
                sb.append(Utils.CharReplicate("-", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
                sb.append("\n");
                sb.append(PrinterCommands.V_ALIGN(0));
            }

            sb.append(PrinterCommands.RESET());
            sb.append(PrinterCommands.V_ALIGN(1));
            sb.append(PrinterCommands.V_ALIGN(0));

            sb.append(PrinterCommands.MASTER_SELECT(8));
            sb.append(PrinterCommands.V_ALIGN(1));

            // Each total is formatted, fitted to 12 characters, then fitted with its label to the
            // line width; all three labels are 15 characters long, which keeps the amounts in one
            // column, so new labels should keep that length.
            String txtExcl = Utils.FullSizeString(Utils.formatDecimal(Trans.TOTALEXCL), " ", 12);
            sb.append(Utils.FullSizeString("Sub Total....: " + txtExcl, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
            sb.append("\n");

            String txtVat = Utils.FullSizeString(Utils.formatDecimal(Trans.TOTALVAT), " ", 12);
            sb.append(Utils.FullSizeString("V.A.T........: " + txtVat, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
            sb.append("\n");

            String txtIncl = Utils.FullSizeString(Utils.formatDecimal(Trans.TOTALINCL), " ", 12);
            sb.append(Utils.FullSizeString("Final Total..: " + txtIncl, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
            sb.append("\n");
            sb.append("\n");

            // Cash-only payment shows TENDERED, the amount handed over, e.g. 100.00 for an 85.00
            // sale, with the change line below; if any other tender is non-zero, CASH is shown
            // instead, e.g. 50.00 cash with 35.00 on card.
            if (Trans.CASH > 0) {
                if (Trans.VOUCHERS == 0 && Trans.CREDITCARDS == 0 && Trans.TENDERAMOUNT1 == 0 && Trans.TENDERAMOUNT2 == 0
                        && Trans.TENDERAMOUNT3 == 0 && Trans.TENDERAMOUNT4 == 0 && Trans.CHEQUES == 0 && Trans.TRANSFERS == 0) {
                    String txtCash = Utils.FullSizeString("TENDERED CASH: " + Utils.FullSizeString(Utils.formatDecimal(Trans.TENDERED), " ", 12),
                            " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
                    sb.append(txtCash);
                    sb.append("\n");
                } else {
                    String txtCash = Utils.FullSizeString("TENDERED CASH: " + Utils.FullSizeString(Utils.formatDecimal(Trans.CASH), " ", 12),
                            " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
                    sb.append(txtCash);
                    sb.append("\n");
                }
            }

            // Cheques, cards, vouchers and transfers each print only when positive; TENDERAMOUNT1
            // to TENDERAMOUNT4 are never printed here and only decide which cash figure appears
            // above.
            if (Trans.CHEQUES > 0) {
                String txtEFT = Utils.FullSizeString("TENDERED CHEQUES: " + Utils.FullSizeString(Utils.formatDecimal(Trans.CHEQUES), " ", 12),
                        " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
                sb.append(txtEFT);
                sb.append("\n");
            }

            if (Trans.CREDITCARDS > 0) {
                String txtEFT = Utils.FullSizeString("TENDERED CREDIT CARDS: " + Utils.FullSizeString(Utils.formatDecimal(Trans.CREDITCARDS), " ", 12),
                        " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
                sb.append(txtEFT);
                sb.append("\n");
            }

            if (Trans.VOUCHERS > 0) {
                String txtEFT = Utils.FullSizeString("TENDERED VOUCHERS: " + Utils.FullSizeString(Utils.formatDecimal(Trans.VOUCHERS), " ", 12),
                        " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
                sb.append(txtEFT);
                sb.append("\n");
            }

            if (Trans.TRANSFERS > 0) {
                String txtEFT = Utils.FullSizeString("TENDERED TRANSFERS : "
                                + Utils.FullSizeString(Utils.formatDecimal(Trans.TRANSFERS), " ", 12),
                        " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
                sb.append(txtEFT);
                sb.append("\n");
            }

            // The change line prints only when TENDERCHANGE is positive, so zero change is left
            // off the slip.
            if (Trans.TENDERCHANGE > 0) {
                String txtChange = Utils.FullSizeString("C H A N G E : " + Utils.FullSizeString(Utils.formatDecimal(Trans.TENDERCHANGE), " ", 12),
                        " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
                sb.append(txtChange);
                sb.append("\n");
            }

            sb.append(PrinterCommands.RESET());
            sb.append(PrinterCommands.V_ALIGN(0));

            sb.append(PrinterCommands.MASTER_SELECT(0));
            Space = Utils.CharReplicate(GLOBAL_SESSION.SLIP_LINE_CHAR, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
            sb.append(PrinterCommands.V_ALIGN(1));
            sb.append(Space);
            sb.append("\n");
            sb.append(PrinterCommands.V_ALIGN(0));

            sb.append(PrinterCommands.MASTER_SELECT(0));
            // Total Items prints the summed raw QTY through formatDecimal, so fractions are kept
            // here even though item lines round them; e.g. quantities 1.5 and 2 total 3.5.
            sb.append("Total Items  : ");
            sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
            sb.append(Utils.FullSizeString(Utils.formatDecimal(QTY), " ", 12));
            sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
            sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
            sb.append("Total Weight : ");
            sb.append(Utils.Cp1252String(PrinterCommands.boldOn()));
            sb.append(Utils.FullSizeString(Utils.formatWeight(WGT), " ", 12));
            sb.append(Utils.Cp1252String(PrinterCommands.boldOff()));
            sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));

            sb.append(PrinterCommands.MASTER_SELECT(0));
            sb.append(PrinterCommands.V_ALIGN(1));
            Space = Utils.CharReplicate(GLOBAL_SESSION.SLIP_LINE_CHAR, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
            sb.append(Space + "\n");
            sb.append(PrinterCommands.RESET());
            sb.append(PrinterCommands.RESET());
            sb.append(PrinterCommands.V_ALIGN(0));
            sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
            // Only account sales and account returns (POSASL, POSART) get a signature line.
            if (Trans.TXTP.equalsIgnoreCase("POSASL")
                    || Trans.TXTP.equalsIgnoreCase("POSART")) {
                sb.append("Signature : _____________________");
            }
            sb.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));

            sb.append(PrinterCommands.V_ALIGN(0));

            sb.append(PrinterCommands.V_ALIGN(1));
            if (!Trans.DOCNO.isEmpty()) {
                // Barcode data is "61" followed by DOCNO passed through FullSizeString_END with
                // "0" and 10, the same as on the park slip.
                String Barcode = "61" + Utils.FullSizeString_END(Trans.DOCNO, "0", 10);
                // Model is upper-cased, so "sunmi" matches too; for SUNMI the symbology comes from
                // getSumniBarcodeSymbology on DOCNO rather than on the prefixed Barcode string,
                // and every other model, including an empty one, uses PrintBarcode.
                switch (Model.toUpperCase()) {
                    case "SUNMI": {
                        int nBarCodeMode = Utils.getSumniBarcodeSymbology(Trans.DOCNO);
                        sb.append(new String(PrinterCommands.getPrintBarCode(Barcode, nBarCodeMode, 80, 3, 2)));
                        sb.append("\n");
                        break;

                    }
                    default: {
                        sb.append(new String(PrinterCommands.PrintBarcode(Barcode)));
                        sb.append("\n");
                    }
                }

            }

            sb.append(PrinterCommands.V_ALIGN(0));
            // Five line feeds run only when building succeeds; after a failure the finally block
            // still cuts, but without these feeds.
            sb.append(Utils.Cp1252String(PrinterCommands.nextLine(5)));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs after success or after the catch, so the printer is always reset and the paper
            // cut, even when a slip is incomplete.
            sb.append(PrinterCommands.RESET());
            sb.append(PrinterCommands.CARRIAGE_RETURN());

            sb.append(PrinterCommands.chr(27) + "P" + PrinterCommands.chr(1));
            sb.append(PrinterCommands.CUT_PAPER());
            // The drawer check reads Trans.TXTP again; its own try lets a failure here, such as a
            // null Trans, be ignored so the final RESET is still appended.
            try {
                // Cash sales and cash refunds open the drawer
                if (Trans.TXTP.equalsIgnoreCase("POSCSH") || Trans.TXTP.equalsIgnoreCase("POSCSR")) {
                    sb.append(PrinterCommands.OPEN_CASHDRAWER());
                }
            } catch (Exception ex) {
            }
            sb.append(PrinterCommands.RESET());
        }
        return sb;

    }

    /**
     * Sends printData as text through PrinterHelper.printText and reports the result as a
     * two-entry SparseArray: key 0 holds a status code and key 1 a message. Exceptions from
     * printText are caught and returned as data instead of being thrown.
     */
    public static SparseArray<String> Print_CPCL(String printData) throws Exception {
        SparseArray<String> returnData = new SparseArray<>();
        try {
            PrinterHelper.printText(printData);
            // On success the pair is "0" and "Ready"; callers tell success from failure by the
            // value at key 0.
            returnData.put(0, "0");
            returnData.put(1, "Ready");

        } catch (Exception e) {
            // On failure key 0 holds "EX" and key 1 the exception message, which can be null when
            // the exception has none.
            returnData.put(0, "EX");
            returnData.put(1, e.getMessage());
        }
        return returnData;
    }
}
