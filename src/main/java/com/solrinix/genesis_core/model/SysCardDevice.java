/*
 * Serializable record of a card device's SerialNo and Status; both start empty.
 */
package com.solrinix.genesis_core.model;

public class SysCardDevice implements java.io.Serializable {
    public String SerialNo = "";
    public String Status = "";
}
