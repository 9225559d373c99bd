/*
 * Serializable record pairing an Account string with eight float amounts, D030 through DOver, all
 * starting at zero.
 */
package com.solrinix.genesis_core.model;

public class DEBBalance implements java.io.Serializable {
    public String Account = "";
    public float D030;
    public float D060;
    public float D090;
    public float D120;
    public float D150;
    public float D180;
    public float DCurr;
    public float DOver;
}
