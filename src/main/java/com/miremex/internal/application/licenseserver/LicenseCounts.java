/*
 * Holds the two numbers from the license count request, total seats and free seats, which Gson
 * fills from keys named total and free. Either one stays null when its key is missing.
 */
package com.miremex.internal.application.licenseserver;

/**
 * The DTO for MireMex Team license server
 *
 */
public class LicenseCounts {
    private final Integer total;
    private final Integer free;

    public LicenseCounts(Integer total, Integer free) {
        this.total = total;
        this.free = free;
    }

    public Integer getTotal() {
        return total;
    }

    public Integer getFree() {
        return free;
    }
}
