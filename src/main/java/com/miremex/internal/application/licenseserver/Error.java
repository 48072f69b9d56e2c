/*
 * Base result of every server call: a non-null errno marks a failure, and the subclasses add the
 * fields that each call returns.
 */
package com.miremex.internal.application.licenseserver;

public class Error
{

    protected String errno;

    protected String error;

    public boolean hasError()
    {
        return errno != null;
    }

    public String getErrno()
    {
        return errno;
    }

    public String getError()
    {
        return error;
    }

    @Override
    public String toString()
    {
        return String.format("errno: %s, error: %s", errno, error);
    }
}
