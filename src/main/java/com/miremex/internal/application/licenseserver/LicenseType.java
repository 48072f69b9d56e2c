/*
 * Server reply to a type query: the license type text for a numeric ltype, plus the inherited
 * errno and error fields.
 */
package com.miremex.internal.application.licenseserver;

public class LicenseType extends Error
{

    private String ltype;

    public String getLtype()
    {
        return ltype;
    }

    @Override
    public String toString()
    {
        return super.toString().concat(String.format(", ltype: %s", ltype));
    }
}
