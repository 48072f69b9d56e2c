/*
 * Shared names for the license client: form parameter keys, request paths, header names,
 * user-agent formats, and the Server header name that POST replies must carry.
 */
package com.miremex.internal.application.licenseserver;

public class LicenseConstants
{

    /**
     * 24 * 3600 * 1000 = 86,400,000, computed in int arithmetic. It fits well below
     * Integer.MAX_VALUE before it is widened to long.
     */
    public static final long MILLIS_PER_DAY = 24 * 3600 * 1000;

    public static final String EMPTY = "";

    public static final int DEFAULT_PORT = 8443;

    public static final String PARAM_LTYPE = "ltype";
    public static final String PARAM_HWI = "hwi";
    public static final String PARAM_DAYS = "days";

    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_USER = "user";
    public static final String PARAM_HOST = "host";
    public static final String PARAM_COMPUTER = "computer";
    public static final String PARAM_HOSTNAME = "hostname";

    /**
     * Format strings with one %s placeholder each, reached through ProductType.
     */
    public static final String AL_USER_AGENT_FORMAT = "MireMex/%s";
    public static final String ALCLOUD_USER_AGENT_FORMAT = "ALCloud/%s";
    public static final String ALX_USER_AGENT_FORMAT = "anyLogistix/%s";

    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_SERVER = "Server";

    /**
     * LicenseHttpClient.parseServerHeader rejects any POST reply whose Server header name part
     * differs from this value.
     */
    public static final String EXPECTED_SERVER_NAME = "TeamLicenseServer";

    public static final String PATH_GET_LICENSE = "/GetLicense";
    public static final String PATH_DROP_LICENSE = "/DropLicense";
    public static final String PATH_LEASE_LICENSE = "/LeaseLicense";
    public static final String PATH_GET_TYPE = "/GetType";
    public static final String PATH_LICENSE_COUNT = "/api/ALXService/license-count";
    public static final String PATH_PROJECTS = "/project/ALXService";
    public static final String PATH_SERVICES = "/service/ALXService";
}
