/*
 * Maps each product kind to its User-Agent format. Each pattern has one %s placeholder, filled
 * through String.format.
 */
package com.miremex.internal.application.licenseserver;

import static com.miremex.internal.application.licenseserver.LicenseConstants.*;

public enum ProductType
{

    AL(AL_USER_AGENT_FORMAT), AC(ALCLOUD_USER_AGENT_FORMAT), ALX(ALX_USER_AGENT_FORMAT);

    private final String pattern;

    private ProductType(String pattern)
    {
        this.pattern = pattern;
    }

    public String getPattern()
    {
        return pattern;
    }
}
