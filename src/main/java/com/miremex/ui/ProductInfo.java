package com.miremex.ui;

import com.miremex.internal.application.licenseserver.ProductType;

/**
 * All fields are final and set only in the constructor.
 */
public abstract class ProductInfo {
    private final String productName;
    private final String productCode;
    private final String description;
    private final String version;
    private final ProductType licenseType;
    private final int productType;
    private final String messageFormat;

    public ProductInfo(String productName, String productCode, String description, String version, ProductType licenseType, int productType, String messageFormat) {
        this.productName = productName;
        this.productCode = productCode;
        this.description = description;
        this.version = version;
        this.licenseType = licenseType;
        this.productType = productType;
        this.messageFormat = messageFormat;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public int getProductType() {
        return productType;
    }

    /**
     * The license type's pattern is the format string and messageFormat is its argument. A null
     * licenseType throws NullPointerException.
     */
    public String formatMessage() {
        return String.format(licenseType.getPattern(), messageFormat);
    }
}
