/*
 * Client-side calls to a team license server: each method builds a form query or picks a path,
 * sends it through LSHttpsClient, and maps the JSON reply with Gson onto License, Error, Key,
 * LicenseType, LicenseCounts, LicenseInfo or LSInfo. The get, drop, lease and type calls are
 * POSTs, so each one also refreshes the server protocol version stored in LSHttpsClient; counts,
 * the license list and server info are GETs. Error replies are parsed into the same target type,
 * so an error body that is still a JSON object gives an object with its unmatched fields unset
 * rather than an exception.
 */
package com.miremex.internal.application.licenseserver;

import com.miremex.internal.application.AbstractLicenseContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Offers the client-side API to interact with a team license server.
 */
public class LSManager {

    // 6 months expressed in days
    private static final int LEASE_PERIOD = 30*6;
    /**
     * An empty JSON object; parsing it gives an Error with no fields set.
     */
    public static final String DROP_OK = "{}";
    
    /**
     * QueryBuilder starts with the license type and appendParam chains hwi, message, computer and
     * user, in that order. The call throws if the Server header check in LSHttpsClient.post fails.
     */
    public static License getLicense(AbstractLicenseContext licenseContext, String host, int port, long licenseType, String hwi, String msg, String computer, String user) throws Exception {
        final String result = LSHttpsClient.post(
            licenseContext, host, port, LSConstants.GET_LICENSE_COMMAND,
            new QueryBuilder(LSConstants.LICENSE_TYPE, licenseType).appendParam(LSConstants.HARDWARE_INFORMATION, hwi)
                .appendParam(LSConstants.MESSAGE_TO_SIGN, msg).appendParam(LSConstants.COMPUTER, computer).appendParam(LSConstants.USER, user));
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(result, License.class);
    }

    /**
     * Sends only the license type, hardware information and user, and parses the reply as Error
     * whatever the status code.
     */
    public static Error dropLicense(AbstractLicenseContext licenseContext, String host, int port, long licenseType, String hwi, String user) throws Exception {
        final String result = LSHttpsClient.post(licenseContext, host, port, LSConstants.DROP_LECENSE_COMMAND,
            new QueryBuilder(LSConstants.LICENSE_TYPE, licenseType).appendParam(LSConstants.HARDWARE_INFORMATION, hwi).appendParam(LSConstants.USER, user));
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(result, Error.class);
    }

    /**
     * Always asks for LEASE_PERIOD, which is 180 days (30 × 6), through the days field; the caller
     * cannot choose the lease length.
     */
    public static Key leaseLicense(AbstractLicenseContext licenseContext, String host, int port, long licenseType, String hwi, String computer, String user) throws Exception {
        final String result = LSHttpsClient.post(
            licenseContext, host, port, LSConstants.LEASE_LICENSE_COMMAND,
            new QueryBuilder(LSConstants.LICENSE_TYPE, licenseType).appendParam(LSConstants.HARDWARE_INFORMATION, hwi).appendParam(LSConstants.DAYS, LEASE_PERIOD)
                .appendParam(LSConstants.COMPUTER, computer).appendParam(LSConstants.USER, user));
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(result, Key.class);
    }

    /**
     * Sends the client's license type and reads the server's answer back as a LicenseType.
     */
    public static LicenseType getServerLicenseType(AbstractLicenseContext licenseContext, String host, int port, long clientLicenseType) throws Exception {
        final String result = LSHttpsClient.post(licenseContext, host, port, LSConstants.LICENSE_TYPE_COMMAND,
            new QueryBuilder(LSConstants.LICENSE_TYPE, clientLicenseType));
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(result, LicenseType.class);
    }

    /**
     * A GET with no query; Gson maps the keys total and free of the reply object onto
     * LicenseCounts.
     */
    public static LicenseCounts licenseCounts(AbstractLicenseContext context, String host, int port) throws Exception {
        final Gson gson = new GsonBuilder().create();
        final String jsonResponse = LSHttpsClient.get(context, host, port, LSConstants.COUNTS_COMMAND);
        return gson.fromJson(jsonResponse, LicenseCounts.class);
    }

    public static List<LicenseInfo> getLicensesList(AbstractLicenseContext context, String host, int port) throws Exception {
        final Gson gson = new GsonBuilder().create();
        final String jsonResponse = LSHttpsClient.get(context, host, port, LSConstants.LICENSES_LIST_COMMAND);
        // The anonymous TypeToken keeps the List element type available at runtime, so Gson builds
        // LicenseInfo objects rather than maps; an empty body makes fromJson return null.
        return gson.fromJson(jsonResponse, new TypeToken<List<LicenseInfo>>() {
        }.getType());
    }

    public static LSInfo getLicenseServerInfo(AbstractLicenseContext context, String host, int port) throws Exception {
        final Gson gson = new GsonBuilder().create();
        final String jsonResponse = LSHttpsClient.get(context, host, port, LSConstants.LS_INFO_COMMAND);
        // The server answers with an array; only its first entry is used and any further entries
        // are ignored.
        final List<LSInfo> lsInfoList = gson.fromJson(jsonResponse, new TypeToken<List<LSInfo>>() {
        }.getType());
        if (lsInfoList != null && !lsInfoList.isEmpty()) {
            return lsInfoList.get(0);
        }
        // Null covers both an empty array and an empty reply, so callers must check for it.
        return null;
    }
}
