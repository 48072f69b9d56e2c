package com.xj.miremex.internal.hi;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;

/**
 * Stand-in for the host's hardware-information component. The hash is a SHA-256 digest of this
 * machine's network hardware addresses.
 */
public class HIA {

    private final byte[] hash;

    private HIA(byte[] hash) {
        this.hash = hash;
    }

    /**
     * Returns null when no hardware address can be read.
     */
    public static HIA createInstance() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            boolean found = false;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = ni.getHardwareAddress();
                if (address != null && address.length > 0 && !ni.isLoopback()) {
                    digest.update(address);
                    found = true;
                }
            }
            return found ? new HIA(digest.digest()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] getHash() {
        return hash;
    }
}
