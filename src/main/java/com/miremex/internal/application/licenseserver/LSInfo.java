/*
 * Describes a team license server as LSManager.getLicenseServerInfo returns it, filled by Gson
 * from the first element of a JSON array. It carries the owner, company, product and edition, an
 * option list, the seat quantity and the taken count, support and activation expiry dates, a
 * not-before date, a lease period, expiry and dongle flags, and an ExtendedLSInfo with buyer
 * details. The options list and Date objects are stored and returned by reference, so every holder
 * shares the same instances.
 */
package com.miremex.internal.application.licenseserver;

import java.util.Date;
import java.util.List;

/**
 * The info about the team license server
 */
public class LSInfo {

    /**
     * Gson fills these fields by their names, so renaming a field changes the JSON key it reads; a
     * key that is missing from the response leaves its field null, zero or false.
     */
    private String owner;
    private String company;
    private String product;
    private String edition;
    private List<String> options;
    private int quantity;
    private Date supExpDate;
    private Date actExpDate;
    private Date notBefore;
    private long licLeasePer;
    private int taken;
    private boolean isActivationExpired;
    private boolean isSupportExpired;
    private boolean isDongle;
    private ExtendedLSInfo extended;

    /**
     * Gson creates instances without calling this constructor, so it only runs when code builds an
     * LSInfo directly.
     */
    public LSInfo(String owner, String company, String product, String edition, List<String> options, int quantity, Date supExpDate,
                  Date actExpDate, Date notBefore, long licLeasePer, int taken, boolean isActivationExpired, boolean isSupportExpired,
                  boolean isDongle, ExtendedLSInfo extended) {
        this.owner = owner;
        this.company = company;
        this.product = product;
        this.edition = edition;
        this.options = options;
        this.quantity = quantity;
        this.supExpDate = supExpDate;
        this.actExpDate = actExpDate;
        this.notBefore = notBefore;
        this.licLeasePer = licLeasePer;
        this.taken = taken;
        this.isActivationExpired = isActivationExpired;
        this.isSupportExpired = isSupportExpired;
        this.isDongle = isDongle;
        this.extended = extended;
    }

    public String getOwner() {
        return owner;
    }

    public String getCompany() {
        return company;
    }

    public String getProduct() {
        return product;
    }

    public String getEdition() {
        return edition;
    }

    public List<String> getOptions() {
        return options;
    }

    public int getQuantity() {
        return quantity;
    }

    public Date getSupExpDate() {
        return supExpDate;
    }

    public Date getActExpDate() {
        return actExpDate;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public long getLicLeasePer() {
        return licLeasePer;
    }

    public int getTaken() {
        return taken;
    }

    public boolean isActivationExpired() {
        return isActivationExpired;
    }

    public boolean isSupportExpired() {
        return isSupportExpired;
    }

    public boolean isDongle() {
        return isDongle;
    }

    public ExtendedLSInfo getExtended() {
        return extended;
    }
}
