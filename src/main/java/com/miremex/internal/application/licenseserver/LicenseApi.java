/*
 * Client-side calls to the license server. Each method either builds a URL-encoded form body with
 * QueryBuilder or sends no body, hands the request to LicenseHttpClient, and parses the returned
 * text with Gson into an Error subclass or a list. The caller's params map goes first and the
 * fixed parameters are appended after it, so a key present in both is sent twice. No method
 * catches anything, so transport and parse failures reach the caller unchecked.
 */
package com.miremex.internal.application.licenseserver;

import static com.miremex.internal.application.licenseserver.LicenseConstants.*;

import com.miremex.ui.ProductInfo;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public class LicenseApi
{

    /**
     * Lease length added only when the caller's params lack a days entry.
     */
    private static final int DEFAULT_DAYS = 180;

    public static final String EMPTY_JSON = "{}";

    public static License requestLicense(ProductInfo productInfo, String server, int port, final long ltype, String compID, final String hostname, Map<String, String> params)
    {
        // Body order is caller params, then ltype, then hwi from compID, then message from
        // hostname. For example, empty params with ltype 3, compID A1 and hostname pc give
        // ltype=3&hwi=A1&message=pc.
        QueryBuilder query = QueryBuilder.fromMap(params)//
                .appendParam(PARAM_LTYPE, ltype)//
                .appendParam(PARAM_HWI, compID)//
                .appendParam(PARAM_MESSAGE, hostname);
                
        String rsp = LicenseHttpClient.sendPostRequest(productInfo, server, port, PATH_GET_LICENSE, query);
        return new GsonBuilder().create().fromJson(rsp, License.class);
    }

    public static Error dropLicense(ProductInfo productInfo, String server, int port, final long ltype, String compID, Map<String, String> params)
    {
        QueryBuilder query = QueryBuilder.fromMap(params)//
                .appendParam(PARAM_HWI, compID)//
                .appendParam(PARAM_LTYPE, ltype);
                
        String rsp = LicenseHttpClient.sendPostRequest(productInfo, server, port, PATH_DROP_LICENSE, query);
        return new GsonBuilder().create().fromJson(rsp, Error.class);
    }

    public static Key leaseLicense(ProductInfo productInfo, String server, int port, final long ltype, String compID, Map<String, String> params)
    {
        QueryBuilder query = QueryBuilder.fromMap(params)//
                .appendParam(PARAM_LTYPE, ltype)//
                .appendParam(PARAM_HWI, compID);

        // Checks the caller's map, not the built query, so a days value given in params is kept
        // and the default is not added.
        if (!params.containsKey(PARAM_DAYS))
            query.appendParam(PARAM_DAYS, DEFAULT_DAYS);

        String rsp = LicenseHttpClient.sendPostRequest(productInfo, server, port, PATH_LEASE_LICENSE, query);
        return new GsonBuilder().create().fromJson(rsp, Key.class);
    }

    public static LicenseType getLicenseType(ProductInfo productInfo, String server, int port, final long ltype)
    {
        String rsp = LicenseHttpClient.sendPostRequest(productInfo, server, port, PATH_GET_TYPE, new QueryBuilder(PARAM_LTYPE, ltype));
        return new GsonBuilder().create().fromJson(rsp, LicenseType.class);
    }

    public static LicenseCount getLicenseCount(ProductInfo productInfo, String server, int port)
    {
        return new GsonBuilder().create().fromJson(
                LicenseHttpClient.sendGetRequest(productInfo, server, port, PATH_LICENSE_COUNT), LicenseCount.class);
    }

    public static List<ProjectInfo> getProjects(ProductInfo productInfo, String server, int port)
    {
        return new GsonBuilder().create().fromJson(LicenseHttpClient.sendGetRequest(productInfo, server, port, PATH_PROJECTS),
                new TypeToken<List<ProjectInfo>>()
                {
                }.getType());
    }

    public static ServiceInfo getService(ProductInfo productInfo, String server, int port)
    {
        List<ServiceInfo> services = new GsonBuilder().create()
                .fromJson(LicenseHttpClient.sendGetRequest(productInfo, server, port, PATH_SERVICES), new TypeToken<List<ServiceInfo>>()
                {
                }.getType());
        // Only the first listed service is returned; a null or empty list gives null.
        return services != null && !services.isEmpty() ? services.get(0) : null;
    }

}
