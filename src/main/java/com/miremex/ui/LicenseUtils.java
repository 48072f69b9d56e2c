/*
 * Holds shared constants: names built from long arrays when the class loads, and numeric product
 * type codes. Two deprecated helpers use them to lease a license from a server. requestLicense
 * reads a hardware hash and maps the product type to a limit with getMemoryLimit. It then passes
 * both to LicenseApi.leaseLicense and rethrows any failure unchecked.
 */
package com.miremex.ui;

import com.miremex.internal.application.licenseserver.Key;
import com.miremex.internal.application.licenseserver.LicenseApi;
import com.xj.miremex.internal.hi.HIA;
import de.schlichtherle.util.ObfuscatedString;

import java.util.Map;

import javax.xml.bind.DatatypeConverter;

public class LicenseUtils {
    public static final String LICENSE_PROPERTY = new ObfuscatedString(new long[]{-1743150641855856412L, -1903221573098572199L,
            -5743933027622509830L}).toString();
    public static final String KEY_PROPERTY = new ObfuscatedString(new long[]{8446432729936395157L, 3592958628186010091L}).toString();
    public static final String SPECIAL_KEY_TYPE = new ObfuscatedString(new long[]{4151879218695128357L, 6170445652130276941L}).toString();
    public static final String ROOT_CERTIFICATE_STORE = new ObfuscatedString(new long[]{-3569604434732664660L, 8149671320140734337L,
            6274574073420746263L}).toString();
    public static final String PRODUCT_PROPERTY = new ObfuscatedString(new long[]{-5170296307040063489L, -1054572061766777359L,
            -2097671598432758941L}).toString();

    /**
     * These three codes are the only values getMemoryLimit accepts, and any other value fails
     * there.
     */
    public static final int PRODUCT_TYPE_PRO = 1232;
    public static final int PRODUCT_TYPE_LITE = 74;
    public static final int PRODUCT_TYPE_ENTERPRISE = 2000;
    public static final int DEFAULT_KEY_LENGTH = 56;

    @Deprecated
    public static Key requestLicense(ProductInfo productInfo, String server, int port, Map<String, String> properties) {
        try {
            HIA hia = HIA.createInstance();
            // The null check throws into the catch below, so a missing hardware reply reaches the
            // caller as a plain Exception.
            if (hia == null) {
                throw new Exception("hwinfo: Unexpected null reply received");//there wasn't any result
            }
            byte[] hash = hia.getHash();

            // An unsupported product type throws IllegalArgumentException here, before any server
            // contact.
            long ltype = getMemoryLimit(productInfo.getProductType());

            Key key = LicenseApi.leaseLicense(productInfo, server, port, ltype,
                    DatatypeConverter.printHexBinary(hash), properties);
            if (key == null || key.hasError()) {
                // An error reply becomes an Exception whose message is the error number and text
                // joined by ": ".
                throw new Exception(key == null ? "license: Unexpected null reply received" : String.format("%s: %s", key.getErrno(), key.getError()));
            }
            return key;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Deprecated
    public static long getMemoryLimit(int productType){
        switch (productType){
            case PRODUCT_TYPE_LITE: return 4L;
            case PRODUCT_TYPE_PRO: return 32L * 1024L;
            // The long arithmetic matters here: 7 * 1024^3 = 7516192768 exceeds Integer.MAX_VALUE,
            // so int math would overflow. The results are 4 for lite, 32768 for pro and 7516192768
            // for enterprise.
            case PRODUCT_TYPE_ENTERPRISE: return 7L * 1024L * 1024L * 1024;
            default: throw new IllegalArgumentException("Unsupported product type!");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Rethrows the caught Exception unchecked, unchanged.
        throw (T) thrown;
    }
}
