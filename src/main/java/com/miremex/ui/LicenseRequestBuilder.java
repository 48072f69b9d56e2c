/*
 * Turns an RData object into a text key request. The object is serialized by PersistenceService,
 * gzip-compressed, encrypted chunk by chunk with a built-in public key, Base64-encoded, framed by
 * fixed prefix and suffix strings, and wrapped into 40-character lines. The BouncyCastle provider
 * is registered before key and cipher lookups, because those lookups name a provider. Helpers
 * rethrow failures unchecked, and only createKeyRequest turns them into a logged null result.
 */
package com.miremex.ui;

import com.xj.miremex.application.RData;
import de.schlichtherle.util.ObfuscatedString;
import de.schlichtherle.xml.PersistenceService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseRequestBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseRequestBuilder.class);

    private static final int LINE_LENGTH = 40;

    /**
     * Guards one-time registration. It is checked once without the lock and again inside it, so
     * two threads that both pass the first check still add the provider only once.
     */
    private static boolean providerRegistered = false;


    private static void registerSecurityProvider() {
        if (providerRegistered) return;
        synchronized (LicenseRequestBuilder.class) {
            if (providerRegistered) return;
            Security.addProvider(new BouncyCastleProvider());
            providerRegistered = true;
        }
    }

    private static PublicKey loadPublicKey() {
        registerSecurityProvider();
        // The key text is Base64 of an X.509-encoded public key, decoded by parsePublicKey. A
        // fresh key is parsed on every call, with no caching.
        return parsePublicKey(new ObfuscatedString(new long[]{-1560890075762219748L, -5509581043004641436L, -2255824837888159479L,
                -5933934026581462565L, -7419307700033920376L, 5572619585005380989L, -5458851176343641483L,
                -6361654867675673842L, -3819690026426207660L, 502552496283495254L, -1465545812850941242L,
                7869835792316296700L, 2531259248028763731L, -8305251253787815467L, -4862537875479470548L,
                1749769954350337507L, -9196037454442340608L, -8136213679676705759L, -2162825557789009517L,
                8811784347843194647L, 41542519113671943L, 238745778812482211L, -6250847991920947040L,
                5208802321631058275L, -1813786493177964573L, 4343880015557463442L, 4863791903329060693L,
                -4348874845314781734L}).toString());

    }

    private static void encryptStream(InputStream in, OutputStream out, PublicKey key) {
        registerSecurityProvider();
        try {
            Cipher cipher = Cipher.getInstance(new ObfuscatedString(new long[]{1320066956719109129L, -4216337074797139061L,
                    6415747684488811562L, -6499462895902023679L}).toString(),
                    new ObfuscatedString(new long[]{5652166214855405173L, -8043524596883375431L}).toString());
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Each read fills at most 117 bytes and each chunk is encrypted by its own doFinal
            // call. A short read only yields a shorter chunk, and a read returning 0 or -1 ends
            // the loop.
            byte[] inBuf = new byte[117];
            int inLen;
            while ((inLen = in.read(inBuf)) > 0) {
                byte[] outBuf = cipher.doFinal(inBuf, 0, inLen);
                // the block length is written as a single byte
                if (outBuf.length > 255) {
                    throw new IllegalStateException(new ObfuscatedString(new long[]{-1983635354954353500L, -6099440045705333982L,
                            -2300074079797909507L, -6855829780881229411L}).toString());
                }
                // write(int) keeps the low 8 bits, which is why the check above caps the length at
                // 255. For example, a 128-byte block is written as the single byte 128 followed by
                // the 128 bytes.
                out.write(outBuf.length);
                out.write(outBuf);
            }
        }
        catch (Throwable e) {
            // IOException and cipher setup errors reach the caller unchecked.
            throw sneakyThrow(e);
        }
    }

    public static String encodeBase64(byte[] source) {
        try {
            // The Base64 bytes are decoded back to text with the charset named by the second
            // argument.
            return new String(Base64.encodeBase64(source),
                    new ObfuscatedString(new long[]{2289433862107956473L, 4736473096573410099L}).toString());
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static byte[] encrypt(final byte[] source) throws IOException {
        // Doubles keep the capacity estimate below from truncating. For a 1000-byte source, 1000 /
        // 117 * 128 + 100 is about 1194.02, cast to 1194. This only sizes the buffer, which grows
        // if the estimate is short.
        final double INPUT_BLOCK = 117;
        final double OUTPUT_BLOCK = 128;

        //encrypt in memory
        ByteArrayOutputStream result = new ByteArrayOutputStream((int)(source.length / INPUT_BLOCK * OUTPUT_BLOCK + 100));
        encryptStream(new ByteArrayInputStream(source), result, loadPublicKey());
        result.close();
        return result.toByteArray();
    }

    public static byte[] gzip(final byte[] source) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(result);
        out.write(source);
        // finish writes the gzip trailer into result without closing it. Reading result before
        // finish would give an incomplete stream.
        out.finish();
        result.close();
        return result.toByteArray();
    }

    private static PublicKey parsePublicKey(String pem) {
        try {
            registerSecurityProvider();
            // Base64.decodeBase64 turns the key text into the DER bytes that X509EncodedKeySpec
            // expects.
            final KeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(pem.getBytes()));
            final KeyFactory keyFactory = KeyFactory.getInstance(
                    new ObfuscatedString(new long[]{6509980123814657076L, 3719709187561964793L}).toString(),
                    new ObfuscatedString(new long[]{794972548023904015L, -229746700093565036L}).toString());
            return keyFactory.generatePublic(keySpec);
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static String wrapBase64Lines(String str)  {
        // Reserves roughly one extra character per line for newlines. For example, 100 characters
        // give a capacity of 100 * 42 / 40 = 105.
        StringBuilder result = new StringBuilder(str.length() * (LINE_LENGTH + 2) / LINE_LENGTH);
        int i0 = 0, i1 = Math.min(str.length(), LINE_LENGTH);
        // i0 to i1 is the current slice, and a newline is added only when text remains, so there
        // is no trailing newline. For example, 90 characters become lines of 40, 40 and 10, and an
        // empty string gives an empty result.
        while(i0 < str.length()) {
            result.append(str.substring(i0, i1));
            i0 = i1;
            i1 = Math.min(str.length(), i0 + LINE_LENGTH);
            if (i0 < str.length())
                result.append("\n");
        }
        return result.toString();
    }

    public static String createKeyRequest(final RData in) {
        try {
            // Compression runs on the serialized bytes before encryption, because ciphertext would
            // not shrink under gzip.
            byte[] encrypted = encrypt(gzip(PersistenceService.store2ByteArray(in)));
            // The prefix and suffix are joined to the Base64 body before wrapping, so they share
            // lines with it.
            return wrapBase64Lines(new ObfuscatedString(new long[]{6923473998801160655L, -3523963404994123005L}).toString()
                    + encodeBase64(encrypted)
                    + new ObfuscatedString(new long[]{-3810729024272580661L, 7616358832986937300L}).toString());
        } catch (Throwable e) {
            // Every failure, including an unsupported cipher or a bad key, ends here, so callers
            // must handle a null request.
            LOG.error("Key request creation is failed", e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same erased cast as in CertificateVerifier: the throwable leaves unchanged.
        throw (T) thrown;
    }
}
