/*
 * Builds signature verifiers and loads certificates from key store settings that a subclass
 * supplies through the four abstract methods. The two factory methods pass a key store config and
 * a key source to createVerifier and wrap the result in a VerifierWrapper. The signature variant
 * caches one SignatureHolder per verifier for a fixed algorithm. loadCertificate decodes a JKS
 * store from hex text and checks its certificate against a root store's certificate and against
 * the current date. getCertificateFingerprint hashes the checked certificate with SHA-1.
 */
package com.miremex.ui;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.xml.bind.DatatypeConverter;

public abstract class CertificateVerifier {
    public abstract KeyStoreConfig getKeyStoreConfig(String productCode);
    public abstract KeyStoreConfig getSignKeyStoreConfig(String productCode);
    public abstract KeySource getKeySource();
    public abstract SignatureVerifier createVerifier(KeyStoreConfig keyStoreConfig, KeySource keySource);

    /**
     * When productCode equals SPECIAL_KEY_TYPE, the config comes from getSignKeyStoreConfig looked
     * up by keyVersion; otherwise keyVersion is not used at all.
     */
    public VerifierWrapper createLicenseVerifier(String productCode, String keyVersion) {
        SignatureVerifier verifier = createVerifier(
                LicenseUtils.SPECIAL_KEY_TYPE.equals(productCode) ? getSignKeyStoreConfig(keyVersion) : getKeyStoreConfig(productCode),
                getKeySource());
        return new VerifierWrapper(verifier);
    }

    public VerifierWrapper createSignatureVerifier(String productCode, final String algorithm) {
        SignatureVerifier verifier = createVerifier(getKeyStoreConfig(productCode), getKeySource());
        // The anonymous subclass adds a holder cache tied to the current verifier, so each wrapper
        // keeps its own algorithm and cache.
        return new VerifierWrapper(verifier) {
            private SignatureHolder signatureHolder;

            @Override
            public synchronized void setVerifier(SignatureVerifier verifier) {
                super.setVerifier(verifier);
                // Dropping the cached holder makes the next getSignatureHolder call build one from
                // the new verifier's key, so a holder for the old key is never reused.
                signatureHolder = null;
            }

            @Override
            protected synchronized SignatureHolder getSignatureHolder() {
                // Both overrides synchronize on this wrapper, so concurrent callers see a single
                // holder per verifier.
                if (signatureHolder == null) {
                    signatureHolder = new SignatureHolder(verifier.getKey()) {
                        @Override
                        protected Signature createSignature() {
                            try {
                                return Signature.getInstance(algorithm);
                            } catch (NoSuchAlgorithmException e) {
                                // An unknown algorithm name is reported as an unchecked
                                // AssertionError from createSignature rather than as a checked
                                // exception.
                                throw new AssertionError (e);
                            }
                        }
                    };
                }
                return signatureHolder;
            }
        };
    }

    public X509Certificate loadCertificate(String productCode) {
        try {
            KeyStoreConfig signKeyStoreConfig = getSignKeyStoreConfig(productCode);
            // productCode is parsed as hex and the decoded bytes are the key store itself, while
            // its password and alias come from the sign config for the same code. Text that is not
            // hex makes parseHexBinary throw IllegalArgumentException, which the catch rethrows
            // unchanged.
            byte[] keyStoreBytes = DatatypeConverter.parseHexBinary(productCode);

            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(new ByteArrayInputStream(keyStoreBytes), signKeyStoreConfig.getPassword().toCharArray());
            X509Certificate cert = (X509Certificate)keyStore.getCertificate(signKeyStoreConfig.getAlias());

            // The root certificate comes from a second store that the subclass opens as a stream,
            // looked up under the ROOT_CERTIFICATE_STORE code.
            KeyStoreConfig keyStoreConfig = getKeyStoreConfig(LicenseUtils.ROOT_CERTIFICATE_STORE);
            keyStore = KeyStore.getInstance("JKS");
            keyStore.load(keyStoreConfig.openStream(), keyStoreConfig.getPassword().toCharArray());
            final X509Certificate root = (X509Certificate)keyStore.getCertificate(keyStoreConfig.getAlias());
            // verify throws unless the root's key checks the signature on cert, and checkValidity
            // then rejects a certificate outside its validity window. A certificate is returned
            // only after both checks pass, and an alias missing from either store leaves a null
            // that fails here with NullPointerException.
            cert.verify(root.getPublicKey());
            cert.checkValidity();//verifies expiration date of certificate
            return cert;
        } catch (Throwable e) {
            // Checked exceptions such as KeyStoreException reach the caller unwrapped and
            // undeclared.
            throw sneakyThrow(e);
        }
    }

    public String getCertificateFingerprint(String productCode) throws NoSuchAlgorithmException, CertificateEncodingException {
        return sha1Fingerprint(loadCertificate(productCode));
    }

    private static String sha1Fingerprint(Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(cert.getEncoded());
        // The digest is 20 bytes, so the result is 40 uppercase hex characters.
        return DatatypeConverter.printHexBinary(md.digest());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast does nothing and the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
