/*
 * Holds fixed settings for one license operation: key-store and trust-store paths with their
 * passwords, a product, a numeric product type and a version string. Callers read them through
 * getters, and the user-agent header is built from the product and version each time it is asked
 * for.
 */
package com.miremex.internal.application;

import com.miremex.internal.application.licenseserver.Product;

public abstract class AbstractLicenseContext {

	private final String keyStorePath;
	private final String keyStorePassword;
	private final String trustStorePath;
	private final String trustStorePassword;
	private final Product product;
	private final int productType;
	private final String productVersion;

	public AbstractLicenseContext(String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword, 
			Product product, int productType, String productVersion) {
		this.keyStorePath = keyStorePath;
		this.keyStorePassword = keyStorePassword;
		this.trustStorePath = trustStorePath;
		this.trustStorePassword = trustStorePassword;
		this.product = product;
		this.productType = productType;
		this.productVersion = productVersion;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getTrustStorePath() {
		return trustStorePath;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public int getProductType() {
		return productType;
	}
	
	/**
	 * Fills productVersion into the product's HTTP header format string. The product must be
	 * non-null here, otherwise this throws NullPointerException.
	 */
	public String getUserAgentHeader() {
		return String.format(product.getHttpHeaderFormat(), productVersion);
	}
}
