/*
 * Represents one license entry from the license list request, as parsed by Gson: an id, hardware
 * information, user and computer names, expiry and lease timestamps, and a state string. The
 * fields use boxed types, so a missing JSON key stays null instead of becoming zero. As with
 * LSInfo, there are no setters, and Gson fills the fields by name without calling the constructor.
 */
package com.miremex.internal.application.licenseserver;

/**
 * The DTO for MireMex Team license server
 *
 */
public class LicenseInfo {
    private Long id;
    private String hwi;
    private String user;
    private String computer;
    private Long expireTimestamp;
    private Long leasedTimestamp;
    private String state;

    /**
     * The constructor of DTO
     * @param id
     * @param hwi hardware information
     * @param user
     * @param computer
     * @param expireTimestamp
     * @param leasedTimestamp
     * @param state
     */
    public LicenseInfo(Long id, String hwi, String user, String computer, Long expireTimestamp, Long leasedTimestamp, String state) {
        this.id = id;
        this.hwi = hwi;
        this.user = user;
        this.computer = computer;
        this.expireTimestamp = expireTimestamp;
        this.leasedTimestamp = leasedTimestamp;
        this.state = state;
    }

    public Long getId() {
        return id;
    }

    public String getHwi() {
        return hwi;
    }

    public String getUser() {
        return user;
    }

    public String getComputer() {
        return computer;
    }

    public Long getExpireTimestamp() {
        return expireTimestamp;
    }

    public Long getLeasedTimestamp() {
        return leasedTimestamp;
    }

    public String getState() {
        return state;
    }

}
