/*
 * Used and total license counts parsed by Gson from the license-count reply. Either count stays
 * null when the JSON leaves it out.
 */
package com.miremex.internal.application.licenseserver;

public class LicenseCount
{

    private final Integer used;
    private final Integer total;

    public LicenseCount(Integer used, Integer total)
    {
        this.used = used;
        this.total = total;
    }

    public Integer getUsed()
    {
        return used;
    }

    public Integer getTotal()
    {
        return total;
    }
}
