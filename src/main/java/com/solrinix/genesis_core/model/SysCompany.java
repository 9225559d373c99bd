/*
 * Serializable record of a CO with its COREGNO and COVATNO strings.
 */
package com.solrinix.genesis_core.model;

public class SysCompany implements java.io.Serializable {
    public String CO = "";
    public String COREGNO = "";
    public String COVATNO = "";
}
