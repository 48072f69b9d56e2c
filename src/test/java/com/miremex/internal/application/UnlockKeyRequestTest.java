/*
 * Checks the text format of unlock-key requests from UnlockKeyRequestCreator and
 * LicenseRequestBuilder, and the product-type mappings in LicenseHelper and LicenseUtils.
 * assertRequest checks a request in four steps: it removes the line breaks, strips the framing
 * strings, Base64-decodes the rest, and walks length-prefixed blocks. It then compares the block
 * count with the gzipped size of the same empty RData, so both builders must gzip the XML form of
 * the data before splitting it into blocks.
 */
package com.miremex.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.ui.LicenseRequestBuilder;
import com.miremex.ui.LicenseUtils;
import com.xj.miremex.application.RData;
import de.schlichtherle.util.ObfuscatedString;
import de.schlichtherle.xml.PersistenceService;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class UnlockKeyRequestTest {

    private static final String BEGIN = new ObfuscatedString(new long[] { 6923473998801160655L, -3523963404994123005L }).toString();
    private static final String END = new ObfuscatedString(new long[] { -3810729024272580661L, 7616358832986937300L }).toString();

    /** Checks the framing, the line length and the length-prefixed blocks of one request. */
    static void assertRequest(String request) throws Exception {
        for (String line : request.split("\n")) {
            // Every line, the framing lines included, is at most 40 characters; the message names
            // the offending line.
            assertTrue(line.length() <= 40, line);
        }
        String text = request.replace("\n", "");
        assertTrue(text.startsWith(BEGIN) && text.endsWith(END));
        byte[] body = Base64.getDecoder().decode(text.substring(BEGIN.length(), text.length() - END.length()));
        int blocks = 0;
        // The first byte sets the block size that every later prefix must repeat. Each block is
        // one length byte followed by that many bytes, and the loop steps over one such block at a
        // time.
        int blockSize = body[0] & 0xFF;
        for (int i = 0; i < body.length; i += 1 + blockSize) {
            assertEquals(blockSize, body[i] & 0xFF);
            blocks++;
        }
        // Integer division shows that the blocks fill the body exactly: with 129-byte blocks,
        // three blocks need a 387-byte body.
        assertEquals(1 + blockSize, body.length / blocks);
        int zipped = UnlockKeyRequestCreator.gzip(PersistenceService.store2ByteArray(new RData())).length;
        // Each block carries at most 117 bytes of the gzipped data, so the count is a ceiling
        // division: 300 zipped bytes give (300 + 116) / 117 = 3 blocks.
        assertEquals((zipped + 116) / 117, blocks);
    }

    @Test
    void createRequestFramesEncryptedBlocks() throws Exception {
        assertRequest(UnlockKeyRequestCreator.createRequest(new RData()));
    }

    @Test
    void createKeyRequestFramesEncryptedBlocks() throws Exception {
        assertRequest(LicenseRequestBuilder.createKeyRequest(new RData()));
    }

    @Test
    void productTypesMapToLicenseTypes() {
        assertEquals(32768, LicenseHelper.getLicenseType(LicenseHelper.PRODUCT_UNIVERSITY));
        assertEquals(4, LicenseHelper.getLicenseType(LicenseHelper.PRODUCT_PROFESSIONAL));
        // PRODUCT_PLE has no license type and is refused rather than mapped to a default.
        assertThrows(IllegalArgumentException.class, () -> LicenseHelper.getLicenseType(LicenseHelper.PRODUCT_PLE));
    }

    @Test
    void productTypesMapToMemoryLimits() {
        assertEquals(4L, LicenseUtils.getMemoryLimit(LicenseUtils.PRODUCT_TYPE_LITE));
        assertEquals(32L * 1024, LicenseUtils.getMemoryLimit(LicenseUtils.PRODUCT_TYPE_PRO));
        assertEquals(7L * 1024 * 1024 * 1024, LicenseUtils.getMemoryLimit(LicenseUtils.PRODUCT_TYPE_ENTERPRISE));
        // A constant that is not a product type is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> LicenseUtils.getMemoryLimit(LicenseUtils.DEFAULT_KEY_LENGTH));
    }
}
