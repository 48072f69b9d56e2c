/*
 * Immutable value object holding seven constructor arguments for one product. Four getters each
 * return a stored string field as wired below, getProductType returns the numeric code, and only
 * formatMessage reads product and productVersion.
 */
package com.miremex.ui;

import com.miremex.internal.application.licenseserver.ProductType;

public abstract class ProductInfo {
    private final String keyStorePath;
    private final String keyStorePassword;
    private final String trustStorePath;
    private final String trustStorePassword;
    private final ProductType product;
    private final int productType;
    private final String productVersion;

    public ProductInfo(String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword, ProductType product, int productType, String productVersion) {
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.trustStorePath = trustStorePath;
        this.trustStorePassword = trustStorePassword;
        this.product = product;
        this.productType = productType;
        this.productVersion = productVersion;
    }

    /**
     * Returns the first constructor argument, keyStorePath. The next three getters likewise return
     * the second, third and fourth arguments.
     */
    public String getProductName() {
        return keyStorePath;
    }

    public String getProductCode() {
        return keyStorePassword;
    }

    public String getDescription() {
        return trustStorePath;
    }

    public String getVersion() {
        return trustStorePassword;
    }

    public int getProductType() {
        return productType;
    }

    /**
     * The product's pattern is the format string and productVersion is its argument. A null
     * product throws NullPointerException.
     */
    public String formatMessage() {
        // For example, a pattern of "v%s" with productVersion "2" gives "v2". A null
        // productVersion is printed as "null".
        return String.format(product.getPattern(), productVersion);
    }
}
