/*
 * Builds a form-encoded string of key=value pairs joined by &, used as the POST body for license
 * calls.
 */
package com.miremex.internal.application.licenseserver;

import java.net.URLEncoder;
import java.util.Map;

public class QueryBuilder
{

    private StringBuffer query = new StringBuffer();

    public QueryBuilder()
    {
    }

    /**
     * The given string is appended as-is, without encoding, and later parameters follow it after
     * an &.
     */
    public QueryBuilder(final String queryString)
    {
        this();
        this.query.append(queryString);
    }

    public QueryBuilder(final Object key, final Object value)
    {
        this();
        this.appendParam(key, value);
    }

    /**
     * Adds & only when the buffer is not blank, then URL-encodes key and value as UTF-8. For
     * example, on an empty builder, (ltype, 5) then (hwi, a b) give ltype=5&hwi=a+b. A null key or
     * value throws NullPointerException.
     */
    public synchronized QueryBuilder appendParam(final Object key, Object value)
    {
        try
        {
            if (!"".equals(this.query.toString().trim()))
            {
                this.query.append("&");
            }
            this.query.append(URLEncoder.encode(key.toString(), "UTF-8"));
            this.query.append("=");
            this.query.append(URLEncoder.encode(value.toString(), "UTF-8"));
            return this;
        }
        catch (Throwable exx)
        {
            throw sneakyThrow(exx);
        }
    }

    @Override
    public String toString()
    {
        return this.query.toString();
    }

    /**
     * Parameters come out in the map's iteration order; a null map throws.
     */
    public static QueryBuilder fromMap(Map<String, String> params)
    {
        QueryBuilder queryBuilder = new QueryBuilder();
        for (Map.Entry<String, String> parm : params.entrySet())
        {
            queryBuilder.appendParam(parm.getKey(), parm.getValue());
        }
        return queryBuilder;
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
