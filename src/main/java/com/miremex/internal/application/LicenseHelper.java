/*
 * Holds alias constants and product codes, and leases a license key from a license server.
 * getServerKey hashes local hardware information, maps the context's product type to a license
 * type, and passes both with host, port, computer and user to LSManager. A null or error reply is
 * turned into a thrown Exception.
 */
package com.miremex.internal.application;

import com.miremex.internal.application.licenseserver.Key;
import com.miremex.internal.application.licenseserver.LSManager;
import de.schlichtherle.util.ObfuscatedString;
import com.xj.miremex.internal.hi.HIA;

import javax.xml.bind.DatatypeConverter;

public class LicenseHelper {
    /**
     * These strings are decoded once, when the class is initialized. AbstractLicensing compares
     * aliases against the dongleless floating and CA constants.
     */
    public static final String PUBLIC_KEY =
        new ObfuscatedString(new long[] { -1743150641855856412L, -1903221573098572199L, -5743933027622509830L }).toString();

    public static final String PUBLIC_FLOATING_LICENSE_KEY =
        new ObfuscatedString(new long[] { 8446432729936395157L, 3592958628186010091L }).toString();

    public static final String PUBLIC_FLOATING_DONGLELESS_LICENSE_KEY =
        new ObfuscatedString(new long[] { 4151879218695128357L, 6170445652130276941L }).toString();

    public static final String PUBLIC_DONGLELESS_CA_ALIAS =
        new ObfuscatedString(new long[] { -3569604434732664660L, 8149671320140734337L, 6274574073420746263L })
                .toString();

    public static final String PUBLIC_DONGLELESS_INNER_ALIAS =
        new ObfuscatedString(new long[] { -5170296307040063489L, -1054572061766777359L, -2097671598432758941L })
                .toString();


    public static final int PRODUCT_UNIVERSITY = 1232;
    public static final int PRODUCT_PROFESSIONAL = 74;
    public static final int PRODUCT_PLE = 56;

    public static Key getServerKey(AbstractLicenseContext licenseContext, String host, int port, String computer,
            String user) throws Exception {
        HIA hwInfoAcc = HIA.createInstance();

        // A null accessor stops the lease before any server call is made.
        if (hwInfoAcc == null) {
            throw new Exception("hwinfo: Unexpected null reply received");
        }
        byte[] hwInfo = hwInfoAcc.getHash();

        // The hardware hash is sent as uppercase hex. getLicenseType is evaluated first, so an
        // unsupported product type throws before any lease attempt.
        Key key = LSManager.leaseLicense(licenseContext, host, port, getLicenseType(licenseContext.getProductType()),
                DatatypeConverter.printHexBinary(hwInfo), computer, user);
        // For an error reply, the message joins errno and error text. For example, errno 5 with
        // error "expired" becomes "5: expired".
        if (key == null || key.hasError()) {
            throw new Exception(key == null ? "license: Unexpected null reply received"
                    : String.format("%s: %s", key.getErrno(), key.getError()));
        }
        return key;
    }

    /**
     * Only two codes are mapped: 1232 gives 32768 and 74 gives 4. PRODUCT_PLE (56) and any other
     * value throw IllegalArgumentException.
     */
    public static long getLicenseType(int productType) {
        switch (productType) {
            case PRODUCT_UNIVERSITY:
                return 32768;

            case PRODUCT_PROFESSIONAL:
                return 4;

            default:
                throw new IllegalArgumentException("Unsupported product type!");
        }
    }
}
