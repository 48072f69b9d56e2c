/*
 * Server reply to a lease request, holding the key and store text beside the inherited errno and
 * error fields that Gson fills from JSON.
 */
package com.miremex.internal.application.licenseserver;

public class Key extends Error
{

    private String key;
    private String publicStore;

    public String getKey()
    {
        return key;
    }

    public String getPublicStore()
    {
        return publicStore;
    }

    @Override
    public String toString()
    {
        return super.toString().concat(String.format(", key: %s\n\tStore:%s", key, publicStore));
    }

}
