/*
 * Serializable record holding a single AttachScale string, initially empty.
 */
package com.solrinix.genesis_core.model;

public class SysTillReg implements java.io.Serializable {
    public String AttachScale = "";
}
