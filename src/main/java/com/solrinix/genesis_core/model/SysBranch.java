/*
 * Serializable record of one Branch under a CO, with its category, name, contact strings, and
 * business and postal address lines. Every field starts as an empty string.
 */
package com.solrinix.genesis_core.model;

public class SysBranch implements java.io.Serializable {
    public String Branch = "";
    public String BranchCategory = "";
    /**
     * The business and postal addresses each take four free-text lines.
     */
    public String BRBusAddress1 = "";
    public String BRBusAddress2 = "";
    public String BRBusAddress3 = "";
    public String BRBusAddress4 = "";
    public String BREmail = "";
    public String BRFax = "";
    public String BRName = "";
    public String BRPostAddress1 = "";
    public String BRPostAddress2 = "";
    public String BRPostAddress3 = "";
    public String BRPostAddress4 = "";
    public String BRTel = "";
    public String CO = "";
}
