/*
 * Ties each of two products to a version format string from LSConstants; the string has one %s
 * slot, and callers fill it to build an HTTP header value.
 */
package com.miremex.internal.application.licenseserver;

public enum Product {

    AL(LSConstants.MIREMEX_VERSION),
    ALX(LSConstants.ALX_VERSION);

    private final String format;

    Product(String format) {
        this.format = format;
    }

    /**
     * @return http header for the product
     */
    public String getHttpHeaderFormat() {
        return format;
    }

}
