/*
 * Serializable record pairing an ACCOUNT with a CPRNO; both start as empty strings.
 */
package com.solrinix.genesis_core.model;

public class PROMO_CONTRACT_SUPPLIER implements java.io.Serializable {
    public String ACCOUNT = "";
    public String CPRNO = "";
}
