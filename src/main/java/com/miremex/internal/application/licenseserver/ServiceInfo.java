/*
 * Service record from the services reply, parsed by Gson in LicenseApi.getService, which keeps
 * only the first entry of the returned list. It holds connection data, lifecycle dates, seat
 * limits, status flags and a nested ServiceProduct. All are filled by matching JSON keys to field
 * names.
 */
package com.miremex.internal.application.licenseserver;

import java.util.Date;
import java.util.List;

public class ServiceInfo
{

    private String serviceId;
    private String serviceName;
    private String host;
    private String region;
    private List<String> tags;
    /**
     * Primitive fields take 0 or false when the JSON omits them, unlike the object fields, which
     * stay null.
     */
    private int port;

    /**
     * Gson parses these with its default Date handling, so the JSON text must be in a format that
     * handling accepts.
     */
    private Date createdDate;
    private Date expiryDate;
    private Date modifiedDate;

    private long seats;
    private int maxUsers;

    private boolean active;
    private boolean trial;
    private boolean enabled;

    /**
     * Nested object parsed the same way from the product key.
     */
    private ServiceProduct product;

    /**
     * Gson bypasses this constructor when parsing, since the class has no no-argument constructor.
     * It only serves for building values in code.
     */
    public ServiceInfo(String serviceId, String serviceName, String host, String region, List<String> tags, int port, Date createdDate, Date expiryDate,
            Date modifiedDate, long seats, int maxUsers, boolean active, boolean trial, boolean enabled, ServiceProduct product)
    {
        super();
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.host = host;
        this.region = region;
        this.tags = tags;
        this.port = port;
        this.createdDate = createdDate;
        this.expiryDate = expiryDate;
        this.modifiedDate = modifiedDate;
        this.seats = seats;
        this.maxUsers = maxUsers;
        this.active = active;
        this.trial = trial;
        this.enabled = enabled;
        this.product = product;
    }

    public String getServiceId()
    {
        return serviceId;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getHost()
    {
        return host;
    }

    public String getRegion()
    {
        return region;
    }

    public List<String> getTags()
    {
        return tags;
    }

    public int getPort()
    {
        return port;
    }

    public Date getCreatedDate()
    {
        return createdDate;
    }

    public Date getExpiryDate()
    {
        return expiryDate;
    }

    public Date getModifiedDate()
    {
        return modifiedDate;
    }

    public long getSeats()
    {
        return seats;
    }

    public int getMaxUsers()
    {
        return maxUsers;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isTrial()
    {
        return trial;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public ServiceProduct getProduct()
    {
        return product;
    }

}
