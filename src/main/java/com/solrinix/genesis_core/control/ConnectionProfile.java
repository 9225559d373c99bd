/*
 * Data holder for one connection profile: server address, company name, primary database settings
 * and an active flag, with strings defaulting to empty.
 */
package com.solrinix.genesis_core.control;

/** One server connection profile (table PROFILES in LocalDB). */
public class ConnectionProfile implements java.io.Serializable {
    public int ID;
    public String NAME = "";
    public String ServerURL = "";
    public String CompanyName = "";
    public String Primary_DB_HOST = "";
    public String Primary_DB_PORT = "";
    public String Primary_DB_NAME = "";
    public String Primary_DB_USER = "";
    public String Primary_DB_PWD = "";
    public boolean ACTIVE;
}
