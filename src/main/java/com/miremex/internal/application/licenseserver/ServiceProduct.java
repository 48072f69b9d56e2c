/*
 * Product description nested in ServiceInfo and read from JSON by Gson. All fields are strings and
 * stay null when the reply leaves them out.
 */
package com.miremex.internal.application.licenseserver;

public class ServiceProduct
{

    private String productName;
    private String version;
    private String vendor;
    private String edition;
    private String build;
    private String label;

    /**
     * Gson does not call this constructor when parsing; it only serves for building values in
     * code.
     */
    public ServiceProduct(String productName, String version, String vendor, String edition, String build, String label)
    {
        this.productName = productName;
        this.version = version;
        this.vendor = vendor;
        this.edition = edition;
        this.build = build;
        this.label = label;
    }

    public String getProductName()
    {
        return productName;
    }

    public String getVersion()
    {
        return version;
    }

    public String getVendor()
    {
        return vendor;
    }

    public String getEdition()
    {
        return edition;
    }

    public String getBuild()
    {
        return build;
    }

    public String getLabel()
    {
        return label;
    }
}
