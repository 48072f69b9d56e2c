/*
 * Tests how AbstractLicensing builds TrueLicense managers. TestLicensing supplies key store,
 * cipher and license parameters from resource key stores loaded beside the class, and each test
 * creates managers through it. The tests then check how a key from another alias, a short cipher
 * password, a swapped parameter set, or a foreign, expired or unreadable dongleless store is
 * refused. The subclass's fields are read only when a parameter is built, so a test must change a
 * field before it creates the manager or extracts the certificate.
 */
package com.miremex.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.IllegalPasswordException;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.xml.GenericCertificateIntegrityException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;
import javax.xml.bind.DatatypeConverter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractLicensingTest {

    /**
     * Serves as both the store password and the private-key password of every entry in keys.jks.
     */
    private static final String PWD = "storepass1";

    /** A caller's subclass over the test's key stores: keys.jks holds the keys "dsa", "foreign", "rsa" and "ca". */
    static class TestLicensing extends AbstractLicensing {
        /**
         * Read by the CipherParam lambda at each call, so changing it affects only managers
         * created afterwards.
         */
        String cipherPwd = "cipherpass1";
        String donglelessPwd = PWD;
        /**
         * Holds the last argument handed to createDonglelessKeyStoreParam, so a test can check
         * what the manager passed through.
         */
        String donglelessStore;

        @Override
        public KeyStoreParam createKeyStoreParam(String alias) {
            // Only the dongleless CA alias is renamed, to the "ca" entry; every other alias is
            // looked up unchanged.
            return new DefaultKeyStoreParam(getClass(), "keys.jks", LicenseHelper.PUBLIC_DONGLELESS_CA_ALIAS.equals(alias) ? "ca" : alias, PWD, PWD);
        }

        @Override
        public KeyStoreParam createDonglelessKeyStoreParam(String publicKeyStore) {
            donglelessStore = publicKeyStore;
            // The argument is recorded but not used for loading; the entry always comes from
            // other.jks. The null key password gives a parameter without a private key, which can
            // only verify.
            return new DefaultKeyStoreParam(getClass(), "other.jks", "dongleless", donglelessPwd, null);
        }

        @Override
        public CipherParam createCipherParam() {
            return () -> cipherPwd;
        }

        @Override
        public LicenseParam createLicenseParam(KeyStoreParam keyStoreParam, CipherParam cipherParam) {
            // The subject "subject" must match the one set in content(), because TrueLicense
            // refuses a licence whose subject differs from the parameter's.
            return new DefaultLicenseParam("subject", Preferences.userRoot().node("com/miremex/test"), keyStoreParam, cipherParam);
        }
    }

    private final TestLicensing licensing = new TestLicensing();

    /**
     * Minimal content that TrueLicense accepts for create: subject, holder, issuer, consumer type
     * and an amount of 1.
     */
    private static LicenseContent content() {
        LicenseContent content = new LicenseContent();
        content.setSubject("subject");
        content.setHolder(new X500Principal("CN=holder"));
        content.setIssuer(new X500Principal("CN=issuer"));
        content.setConsumerType("User");
        content.setConsumerAmount(1);
        return content;
    }

    /**
     * Returns the resource's bytes as uppercase hex, the text form that
     * extractDonglelessCertificate takes. A missing resource gives a null stream and so a
     * NullPointerException.
     */
    private static String hex(String resource) throws IOException {
        try (InputStream in = AbstractLicensingTest.class.getResourceAsStream(resource)) {
            return DatatypeConverter.printHexBinary(in.readAllBytes());
        }
    }

    @Test
    void createLicenseManagerChoosesTheKeyStoreByAlias() throws Exception {
        assertEquals("dsa", licensing.createLicenseManager("dsa", "ignored").getLicenseParam().getKeyStoreParam().getAlias());
        LicenseManager dongleless = licensing.createLicenseManager(LicenseHelper.PUBLIC_FLOATING_DONGLELESS_LICENSE_KEY, "publicStore");
        assertEquals("dongleless", dongleless.getLicenseParam().getKeyStoreParam().getAlias());
        assertEquals("publicStore", licensing.donglelessStore);

        // A three-letter password has no digit and is too short, so TrueLicense's password policy
        // rejects it as the manager is created, not later at signing.
        licensing.cipherPwd = "abc";
        assertThrows(IllegalPasswordException.class, () -> licensing.createLicenseManager("dsa", null));
    }

    @Test
    void managerRefusesLicenceKeyOfAnotherKeyStore(@TempDir File dir) throws Exception {
        File key = new File(dir, "foreign.lic");
        // Signed with the private key of "foreign"; installing it under "dsa" fails the signature
        // check against the dsa public key.
        Files.write(key.toPath(), licensing.createLicenseManager("foreign", null).create(content()));
        LicenseManager manager = licensing.createLicenseManager("dsa", null);
        assertThrows(GenericCertificateIntegrityException.class, () -> manager.install(key));
    }

    @Test
    void algorithmManagerSignsWithTheCurrentKeyStore() throws Exception {
        LicenseManager manager = licensing.createLicenseManagerWithAlgorithm("rsa", "SHA256withRSA");
        assertTrue(manager.create(content()).length > 0);
        // The manager is kept, but its parameters now point at the DSA entry. The following
        // SHA256withRSA signing then fails with InvalidKeyException, which shows that the key is
        // fetched from the current parameters at signing time.
        manager.setLicenseParam(licensing.createLicenseParam(licensing.createKeyStoreParam("dsa"), licensing.createCipherParam()));
        assertThrows(InvalidKeyException.class, () -> manager.create(content()));
    }

    @Test
    void unknownAlgorithmFailsOnlyWhenSigningStarts() throws Exception {
        // Building the manager does not check the algorithm name; the unknown name surfaces as an
        // AssertionError on the first create.
        LicenseManager manager = licensing.createLicenseManagerWithAlgorithm("rsa", "NoSuchAlgorithm");
        assertThrows(AssertionError.class, () -> manager.create(content()));
    }

    @Test
    void donglelessCertificateIsCheckedAgainstTheCallersCa() throws Exception {
        String foreign = hex("other.jks");
        // other.jks holds a certificate that the "ca" entry did not sign, so both extraction
        // methods fail on the signature check.
        assertThrows(SignatureException.class, () -> licensing.extractDonglelessCertificate(foreign));
        assertThrows(SignatureException.class, () -> licensing.extractDongllessCertificateFingerprint(foreign));
        assertThrows(CertificateExpiredException.class, () -> licensing.extractDonglelessCertificate(hex("expired.jks")));
        assertThrows(IllegalArgumentException.class, () -> licensing.extractDonglelessCertificate("not hex"));
        // The store is read with the password from createDonglelessKeyStoreParam. KeyStore.load
        // reports a wrong password as an IOException, even for a store that is otherwise well
        // formed.
        licensing.donglelessPwd = "wrongpass1";
        assertThrows(IOException.class, () -> licensing.extractDonglelessCertificate(foreign));
    }
}
