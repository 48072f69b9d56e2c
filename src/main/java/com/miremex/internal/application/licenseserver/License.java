/*
 * Server reply to a license request. Gson fills these private fields by matching JSON keys to
 * field names, so renaming a field stops it from being read.
 */
package com.miremex.internal.application.licenseserver;

public class License extends Error
{

    private String ldata;
    private String msg;
    private String mds;
    private String lli;

    public String getLdata()
    {
        return ldata;
    }

    public String getMsg()
    {
        return msg;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public String getMds()
    {
        return mds;
    }

    public String getLli()
    {
        return lli;
    }
    
    @Override
    public String toString()
    {
        return String.format("errno: %s, error: %s, ldata: %s, mds: %s, lli: %s", errno, error, ldata, mds, lli);
    }

}
