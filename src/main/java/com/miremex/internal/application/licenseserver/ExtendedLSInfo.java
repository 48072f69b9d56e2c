/*
 * Holds the buyer details of a team license server: first and last name, email, order id, company
 * and product edition. Values are set once through the constructor and only read back through
 * getters, since no shown code changes them afterwards; LSInfo keeps one as its extended part.
 */
package com.miremex.internal.application.licenseserver;

/**
 * Extra info about the team license server
 *
 */
public class ExtendedLSInfo {

    private String firstName;
    private String lastName;
    private String email;
    private String orderId;
    private String company;
    private String productEdition;

    /**
     * Each argument may be null and is stored exactly as given.
     */
    public ExtendedLSInfo(String firstName, String lastName, String email, String orderId, String company,
                          String productEdition) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.orderId = orderId;
        this.company = company;
        this.productEdition = productEdition;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCompany() {
        return company;
    }

    public String getProductEdition() {
        return productEdition;
    }
}
