/*
 * Pairs a RepCode with a RepName and SalesCategory. Two instances are equal, and hash alike, when
 * their RepCode values match.
 */
package com.solrinix.genesis_core.model;

import java.util.Objects;

public class SysSalesRep implements java.io.Serializable {
    public String RepCode = "";
    public String RepName = "";
    public String SalesCategory = "";

    @Override
    public String toString() {
        // RepCode "R1" with RepName "Ann" prints as "R1 - Ann".
        return RepCode + " - " + RepName;
    }

    @Override
    public boolean equals(Object o) {
        // Name and category play no part in equality, so two reps with the same code count as
        // duplicates in sets.
        return o instanceof SysSalesRep && Objects.equals(RepCode, ((SysSalesRep) o).RepCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(RepCode);
    }
}
