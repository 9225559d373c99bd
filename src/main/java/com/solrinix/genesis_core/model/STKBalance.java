/*
 * Serializable record of the float ONHAND for one stock and link code in warehouse WH.
 */
package com.solrinix.genesis_core.model;

public class STKBalance implements java.io.Serializable {
    public String WH = "";
    public String STOCKCODE = "";
    public String LINKCODE = "";
    public float ONHAND;
}
