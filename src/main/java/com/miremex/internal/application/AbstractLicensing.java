/*
 * Builds LicenseManager instances from parameters that subclasses supply through four factory
 * methods, and checks dongleless certificates carried in hex-encoded key stores.
 * createLicenseManager picks the dongleless or regular key-store parameter by alias, and
 * createLicenseManagerWithAlgorithm returns a manager whose notary signs with a named signature
 * algorithm. The certificate path decodes the hex store, checks its certificate against a CA
 * certificate from the regular key store, and can reduce the result to a SHA-1 fingerprint.
 */
package com.miremex.internal.application;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.IllegalPasswordException;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseNotary;
import de.schlichtherle.license.LicenseParam;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.xml.bind.DatatypeConverter;

public abstract class AbstractLicensing {

	public abstract KeyStoreParam createKeyStoreParam(String alias);
	public abstract KeyStoreParam createDonglelessKeyStoreParam(String publicKeyStore);
	public abstract CipherParam createCipherParam();
	public abstract LicenseParam createLicenseParam(KeyStoreParam keyStoreParam, CipherParam cipherParam);
	
	/**
	 * Only the dongleless floating alias uses publicKeyStore. For every other alias that argument
	 * is ignored and the key store comes from createKeyStoreParam. New cipher and license
	 * parameters are created for each manager.
	 */
	public LicenseManager createLicenseManager(String alias, String publicKeyStore) throws IllegalPasswordException {
		KeyStoreParam keyStoreParam;
		if (LicenseHelper.PUBLIC_FLOATING_DONGLELESS_LICENSE_KEY.equals(alias)) {
			keyStoreParam = createDonglelessKeyStoreParam(publicKeyStore);			
		} else {
			keyStoreParam = createKeyStoreParam(alias);	
		}
		CipherParam cipherParam = createCipherParam();
		LicenseParam licenseParam = createLicenseParam(keyStoreParam, cipherParam);
		return new LicenseManager(licenseParam);
	}

	public LicenseManager createLicenseManagerWithAlgorithm(String alias, final String algorithm)  throws IllegalPasswordException {
		KeyStoreParam keyStoreParam = createKeyStoreParam(alias);
		CipherParam cipherParam = createCipherParam();
		LicenseParam licenseParam = createLicenseParam(keyStoreParam, cipherParam);
		
		// The anonymous manager keeps one cached notary. Overriding setLicenseParam clears that
		// cache, so a new parameter set gets a notary built from its own key-store parameter
		// instead of the old one.
		return new LicenseManager(licenseParam) {
			private LicenseNotary notary = null;
			
			@Override
			public synchronized void setLicenseParam(LicenseParam param)
					throws NullPointerException, IllegalPasswordException {
				super.setLicenseParam(param);
				notary = null;
			}
			
			@Override
			protected synchronized LicenseNotary getLicenseNotary() throws IllegalPasswordException {
				if (notary == null) {
					notary = new LicenseNotary(getLicenseParam().getKeyStoreParam()) {
						@Override
						protected Signature getSignatureEngine() {
							try {
								// An unknown algorithm name is not caught when the manager is
								// created. It surfaces only when the notary first asks for an
								// engine, as an AssertionError that wraps the
								// NoSuchAlgorithmException.
								return Signature.getInstance(algorithm);
							} catch (NoSuchAlgorithmException e) {
								throw new AssertionError(e);
							}
						}
					};
				}
				return notary;
			}
		};
	}
	
	//Dongleless License section
	public X509Certificate extractDonglelessCertificate(String keystore) throws KeyStoreException, IOException,
	NoSuchAlgorithmException, CertificateException, InvalidKeyException,
	NoSuchProviderException, SignatureException {

		// This parameter supplies the password and alias for opening the store. The store's bytes
		// are parsed from the keystore hex string below, so that string must be valid hex.
		KeyStoreParam storeParam = createDonglelessKeyStoreParam(keystore);
		//keystore to certificate
		byte[] bytes = DatatypeConverter.parseHexBinary(keystore);
		KeyStore donglelessKeyStore = KeyStore.getInstance("JKS");
		donglelessKeyStore.load(new ByteArrayInputStream(bytes), storeParam.getStorePwd().toCharArray());
		// The cast assumes the entry is an X.509 certificate. If the alias is missing, certificate
		// is null and the verify call below throws NullPointerException.
		X509Certificate certificate = (X509Certificate) donglelessKeyStore.getCertificate(storeParam.getAlias());
		//certificate verification
		KeyStoreParam ksParam = createKeyStoreParam(LicenseHelper.PUBLIC_DONGLELESS_CA_ALIAS);
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(ksParam.getStream(), ksParam.getStorePwd().toCharArray());

		X509Certificate caCert = (X509Certificate) ks.getCertificate(ksParam.getAlias());

		// verify throws SignatureException unless the CA's key signed the certificate.
		// checkValidity throws if the current time is outside the certificate's validity window.
		// Both failures reach the caller, and nothing is returned.
		certificate.verify(caCert.getPublicKey());   
		certificate.checkValidity(); //check expire date

		return certificate;
	}

	public String extractDongllessCertificateFingerprint(String keystore) throws KeyStoreException,
	NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException,
	NoSuchProviderException, SignatureException {
		Certificate certificate = extractDonglelessCertificate(keystore);
		return AbstractLicensing.getFingerprint(certificate);
	}
	/**
	 * The SHA-1 digest of the DER encoding is printed as uppercase hex, so its 20 bytes give a
	 * 40-character string.
	 */
	private static String getFingerprint(Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(cert.getEncoded());
		return DatatypeConverter.printHexBinary(md.digest());
	}
}
