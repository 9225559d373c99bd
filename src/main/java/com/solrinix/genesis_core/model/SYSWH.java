/*
 * Pairs a WH code with WHNAME. Two instances are equal, and hash alike, when their WH codes match,
 * whatever their names.
 */
package com.solrinix.genesis_core.model;

import java.util.Objects;

public class SYSWH implements java.io.Serializable {
    public String WH = "";
    public String WHNAME = "";

    @Override
    public String toString() {
        // WH "01" with WHNAME "Main" prints as "01 - Main".
        return WH + " - " + WHNAME;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SYSWH && Objects.equals(WH, ((SYSWH) o).WH);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(WH);
    }
}
