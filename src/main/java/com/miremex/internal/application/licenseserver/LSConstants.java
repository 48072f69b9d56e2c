/*
 * Shared constants for talking to the team license server: POST form parameter names, product
 * header format strings, HTTP header names and the request paths that LSManager sends through
 * LSHttpsClient.
 */
package com.miremex.internal.application.licenseserver;

public class LSConstants {

    /**
     * Computed in int arithmetic as 86,400,000 and then widened to long; the product fits in an
     * int, so nothing overflows.
     */
    public static final long DAY_PERIOD_MSEC = 24 * 60 * 60 * 1000; // one day in milliseconds

    public static final String DEFAULT_LICENSE_SERVER_URL = "";
    public static final int DEFAULT_LICENSE_SERVER_PORT = 8443;


    // Post
    public static final String LICENSE_TYPE = "ltype";
    public static final String HARDWARE_INFORMATION = "hwi";
    public static final String DAYS = "days";
    public static final String MESSAGE_TO_SIGN = "message";
    public static final String USER = "user";
    public static final String HOST = "host";
    public static final String COMPUTER = "computer";

    /**
     * Each format has a single %s slot; Product hands these out as its HTTP header formats.
     */
    public static final String MIREMEX_VERSION = "MireMex/%s";
    public static final String ALX_VERSION = "anyLogistix/%s";

    // Header
    public static final String USER_AGENT_HEADER = "User-Agent";
    public static final String SERVER_HEADER = "Server";
    /**
     * LSHttpsClient only accepts a Server response header whose part before the slash equals this
     * name.
     */
    public static final String TEAM_LICENSE_SERVER_NAME = "TeamLicenseServer";

    //Commands
    public static final String GET_LICENSE_COMMAND = "/GetLicense";
    public static final String DROP_LECENSE_COMMAND = "/DropLicense";
    public static final String LEASE_LICENSE_COMMAND = "/LeaseLicense";
    public static final String LICENSE_TYPE_COMMAND = "/GetType";
    public static final String COUNTS_COMMAND = "/api/ALXService/license-count";
    public static final String LICENSES_LIST_COMMAND = "/project/ALXService";
    public static final String LS_INFO_COMMAND = "/service/ALXService";


}
