/*
 * Installs process-wide TLS settings for HTTPS, built either from key and trust store files named
 * by a license context or from the JVM's own defaults. Each public setup method gets key managers
 * and trust managers from private helpers, initializes an SSLContext with them, and then replaces
 * the SSLContext default, the HttpsURLConnection default socket factory and its default hostname
 * verifier. Every helper takes the same path: create a factory with the platform default
 * algorithm, initialize it from a loaded KeyStore or from null, then keep the first X509 manager
 * it returns. These setters are JVM-wide statics, so whichever setup method runs last decides the
 * settings for later default lookups.
 */
package com.miremex.internal.application.licenseserver;

import com.miremex.internal.application.AbstractLicenseContext;
import de.schlichtherle.util.ObfuscatedString;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLContextManager {

	private static final HostnameVerifier ALL_HOSTS_VALID = (hostname, session) -> true;
	/**
	 * Read once when the class initializes, before any setup method here can replace the default
	 * verifier. This lets setupJvmSSLContext put back the verifier that was in place at that
	 * moment.
	 */
	private static final HostnameVerifier JVM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	
	private static KeyManager[] getJvmX509KeyManager() throws GeneralSecurityException {

        String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        
        // Null store and password make the factory use its provider's default key material, which
        // for the standard JSSE provider comes from the javax.net.ssl.keyStore system properties.
        kmf.init(null, null);
	    
	    X509KeyManager jvmX509KeyManager = getX509KeyManager(kmf);
	    return new KeyManager[] { jvmX509KeyManager };
	}

	private static KeyManager[] getCustomX509KeyManager(String keyStorePath, String keyStorePassword) throws IOException, GeneralSecurityException {

		String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);

        FileInputStream fis = new FileInputStream(keyStorePath);
		
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(fis, keyStorePassword.toCharArray());
        fis.close();
        
        // One password both opens the store and unlocks its private keys, so a key entry with a
        // different password makes init fail.
        kmf.init(ks, keyStorePassword.toCharArray());
	    
	    X509KeyManager customX509KeyManager = getX509KeyManager(kmf);
	    return new KeyManager[] { customX509KeyManager };
	}
	
	private static TrustManager[] getJvmX509TrustManager() throws GeneralSecurityException {
		
		String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
		
        // A null KeyStore makes the factory use the JVM default trust anchors, normally cacerts or
        // the javax.net.ssl.trustStore property.
        tmf.init((KeyStore) null);
        
        X509TrustManager jvmX509TrustManager = getX509TrustManager(tmf);
        return new TrustManager[] { jvmX509TrustManager };
	}

	private static TrustManager[] getCustomX509TrustManager(String trustStorePath, String trustStorePassword) throws IOException, GeneralSecurityException {
		
		String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);

        FileInputStream fis = new FileInputStream(trustStorePath);
		
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(fis, trustStorePassword.toCharArray());
        fis.close();
        
        // Only certificates in this store become trust anchors and the JVM defaults are not added,
        // so peers must chain to an entry here.
        tmf.init(ks);
        
        X509TrustManager customX509TrustManager = getX509TrustManager(tmf);
        return new TrustManager[] { customX509TrustManager };
	}

	/**
	 * Returns the first X509TrustManager in the factory's list. For example, the list [X509 A,
	 * X509 B] yields A. A null or empty list, or a list with no X509 entry, throws
	 * NoSuchAlgorithmException.
	 */
	private static X509TrustManager getX509TrustManager(TrustManagerFactory tmf) throws NoSuchAlgorithmException {

		TrustManager[] trustManagers = tmf.getTrustManagers();

		if (trustManagers != null && trustManagers.length != 0) {
			X509TrustManager x509TrustManager = null;
			// Iterate over the returned trustmanagers, look
			// for an instance of X509TrustManager.
			// If found, use that as our "default" trust manager.
			for (int i = 0; i < trustManagers.length; i++) {
				if (trustManagers[i] instanceof X509TrustManager) {
					x509TrustManager = (X509TrustManager) trustManagers[i];
					break;
				}
			}
			// if none of the TrustManagers is a X509TrustManager, throw exception
			if (x509TrustManager == null) {
				throw new NoSuchAlgorithmException(
						new ObfuscatedString(new long[] { 4915351275173889969L, -28354608990322290L, -8966802490779609434L, 4558469913469377685L, -763037947535981126L, -7113286826691847352L, -6085998580272656672L, 8058183728381693540L, -6476692112103302004L }).toString());
			} else {
				return x509TrustManager;
			}
		} else {
			throw new NoSuchAlgorithmException(
					new ObfuscatedString(new long[] { -5047594118291404958L, -7400027079725481703L, 2928029721129059307L, 3145052711985202053L, 2787473824086277678L, -8853956930746841088L, 2646219056203805057L }).toString());
		}
	}

	/**
	 * Uses the same selection as getX509TrustManager, applied to key managers: the first
	 * X509KeyManager is returned, and otherwise NoSuchAlgorithmException is thrown.
	 */
	private static X509KeyManager getX509KeyManager(KeyManagerFactory kmf) throws NoSuchAlgorithmException {

		KeyManager[] keyManagers = kmf.getKeyManagers();

		if (keyManagers != null && keyManagers.length != 0) {
			X509KeyManager x509KeyManager = null;
			// Iterate over the returned keymanagers, look
			// for an instance of X509KeyManager.
			// If found, use that as our "default" key manager.
			for (int i = 0; i < keyManagers.length; i++) {
				if (keyManagers[i] instanceof X509KeyManager) {
					x509KeyManager = (X509KeyManager) keyManagers[i];
					break;
				}
			}
			// if none of the KeyManagers is a X509KeyManager, throw exception
			if (x509KeyManager == null) {
				throw new NoSuchAlgorithmException(
						new ObfuscatedString(new long[] { 1282649593605521161L, -6378484533122696275L, -5315213625233011544L, 3326014095299166074L, -6104673144174095514L, -2934916239591656704L, 5222058755006889499L, 7986241436234103137L }).toString());
			} else {
				return x509KeyManager;
			}
		} else {
			throw new NoSuchAlgorithmException(
					new ObfuscatedString(new long[] { -5006804523179627409L, -1450289690206585237L, 5369192872678169414L, 6238261789774237474L, -7573399455969143082L, 2969116417340996060L, 487548962475151712L }).toString());
		}
	}
	
	public static void setupLicenseServerSSLContext(AbstractLicenseContext context) throws IOException, GeneralSecurityException {

		SSLContext sslContext = SSLContext.getInstance(new ObfuscatedString(new long[] { -8174158573229782651L, 5386932966404487283L }).toString());
		// Arguments are evaluated left to right, so a bad keystore fails before the truststore is
		// opened. A null SecureRandom lets the context pick its default.
		sslContext.init(
				getCustomX509KeyManager(context.getKeyStorePath(), context.getKeyStorePassword()),
				getCustomX509TrustManager(context.getTrustStorePath(), context.getTrustStorePassword()),
				null);

		// Global defaults change only after both stores load and init succeeds. The socket factory
		// is set separately because HttpsURLConnection keeps its own default factory, which may
		// have been taken from an earlier default context.
		SSLContext.setDefault(sslContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

		// Trust all hostnames
		HttpsURLConnection.setDefaultHostnameVerifier(ALL_HOSTS_VALID);
	}

	/**
	 * Builds a new context from freshly initialized default managers rather than restoring the
	 * original default context object.
	 */
	public static void setupJvmSSLContext() throws IOException, GeneralSecurityException {
		
		SSLContext context = SSLContext.getInstance(new ObfuscatedString(new long[] { -8174158573229782651L, 5386932966404487283L }).toString());
		context.init(
				getJvmX509KeyManager(),
				getJvmX509TrustManager(),
			    null);
		
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(JVM_HOSTNAME_VERIFIER);
	}

	/**
	 * The cloud setup has no configuration of its own and ends in exactly the JVM-default state.
	 */
	public static void setupCloudSSLContext() throws IOException, GeneralSecurityException {

		setupJvmSSLContext();
	}
}
