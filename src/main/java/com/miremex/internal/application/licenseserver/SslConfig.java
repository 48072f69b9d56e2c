/*
 * Switches the process-wide SSL settings between a context built from store files named by
 * ProductInfo and the JVM default context. configureSsl and installDefaultSsl each create a fresh
 * SSLContext and set it with SSLContext.setDefault and as the HttpsURLConnection default socket
 * factory. Each also swaps the default hostname verifier. These settings are global, so every
 * HTTPS connection opened in between, from any thread, uses whichever was set last.
 * LicenseHttpClient calls configureSsl before each request and installDefaultSsl in a finally
 * block, so callers must keep that pairing. Helper methods load key and trust managers and reduce
 * each factory's output to a single X509 manager.
 */
package com.miremex.internal.application.licenseserver;

import de.schlichtherle.util.ObfuscatedString;
import com.miremex.ui.ProductInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SslConfig
{

    private static final HostnameVerifier ALLOW_ALL_HOSTNAMES = (hostname, session) -> true;
    /**
     * Captured when the class is initialized. Restoring therefore puts back the verifier that was
     * the default when SslConfig was first loaded, not necessarily the one in place just before
     * configureSsl.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /** Load default key managers. */
    private static KeyManager[] defaultKeyManagers()
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A null key store and password make the factory use its default key material instead of a
        // file.
        keyFactory.init(null, null);
        X509KeyManager keyManager = extractKeyManager(keyFactory);
        return new KeyManager[] { keyManager };
    }

    /** Load key store from file. */
    private static KeyManager[] keyManagersFromFile(String keyPath, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        // The store is read as the JVM's default key store type, so the file must be in that
        // format. The same password unlocks both the store and the keys inside it.
        FileInputStream fis = new FileInputStream(keyPath);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(fis, password.toCharArray());
        fis.close();

        keyFactory.init(keyStore, password.toCharArray());
        X509KeyManager keyManager = extractKeyManager(keyFactory);
        return new KeyManager[] { keyManager };
    }

    /** Load default store. */
    private static TrustManager[] defaultTrustManagers() throws KeyStoreException, NoSuchAlgorithmException
    {
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the JVM's default trust store.
        trustFactory.init((KeyStore) null);
        X509TrustManager trustManager = extractTrustManager(trustFactory);
        return new TrustManager[] { trustManager };
    }

    /** Load store from file. */
    private static TrustManager[] trustManagersFromFile(String trustStorePath, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // Same format rule as keyManagersFromFile. The password is passed only to load, because
        // the trust factory takes no key password.
        FileInputStream fis = new FileInputStream(trustStorePath);
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(fis, password.toCharArray());
        fis.close();

        trustFactory.init(trustStore);
        X509TrustManager trustManager = extractTrustManager(trustFactory);
        return new TrustManager[] { trustManager };
    }

    /**
     * Returns the first X509TrustManager the factory offers. Throws NoSuchAlgorithmException, with
     * a different message for each case, when the factory offers no managers at all or none of
     * that type.
     */
    private static X509TrustManager extractTrustManager(TrustManagerFactory trustManagerFactory) throws NoSuchAlgorithmException
    {
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers == null || trustManagers.length == 0)
            throw new NoSuchAlgorithmException(
                    new ObfuscatedString(new long[] { -5047594118291404958L, -7400027079725481703L, 2928029721129059307L,
                            3145052711985202053L, 2787473824086277678L, -8853956930746841088L, 2646219056203805057L }).toString());

        X509TrustManager trustManager = null;
        for (int i = 0; i < trustManagers.length; i++)
        {
            if (trustManagers[i] instanceof X509TrustManager)
            {
                trustManager = (X509TrustManager) trustManagers[i];
                break;
            }
        }

        if (trustManager == null)
            throw new NoSuchAlgorithmException(new ObfuscatedString(
                    new long[] { 4915351275173889969L, -28354608990322290L, -8966802490779609434L, 4558469913469377685L,
                            -763037947535981126L, -7113286826691847352L, -6085998580272656672L, 8058183728381693540L, -6476692112103302004L })
                                    .toString());

        return trustManager;
    }

    /**
     * Same selection as extractTrustManager, applied to key managers, with its own two failure
     * messages.
     */
    private static X509KeyManager extractKeyManager(KeyManagerFactory keyManagerFactory) throws NoSuchAlgorithmException
    {
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
        if (keyManagers == null || keyManagers.length == 0)
            throw new NoSuchAlgorithmException(
                    new ObfuscatedString(new long[] { -5006804523179627409L, -1450289690206585237L, 5369192872678169414L,
                            6238261789774237474L, -7573399455969143082L, 2969116417340996060L, 487548962475151712L }).toString());

        X509KeyManager keyManager = null;
        for (int i = 0; i < keyManagers.length; i++)
        {
            if (keyManagers[i] instanceof X509KeyManager)
            {
                keyManager = (X509KeyManager) keyManagers[i];
                break;
            }
        }

        if (keyManager == null)
            throw new NoSuchAlgorithmException(new ObfuscatedString(
                    new long[] { 1282649593605521161L, -6378484533122696275L, -5315213625233011544L, 3326014095299166074L,
                            -6104673144174095514L, -2934916239591656704L, 5222058755006889499L, 7986241436234103137L }).toString());

        return keyManager;
    }

    /**
     * getProductName and getProductCode give the key store path and password; getDescription and
     * getVersion give the trust store path and password. A missing file or wrong password is
     * rethrown unchecked before any default changes, since setDefault runs only after init
     * succeeds.
     */
    public static void configureSsl(ProductInfo productInfo)
    {
        try
        {
            SSLContext sc = SSLContext.getInstance(new ObfuscatedString(new long[] { -8174158573229782651L, 5386932966404487283L }).toString());
            // The null third argument leaves the choice of SecureRandom to the context.
            sc.init(keyManagersFromFile(productInfo.getProductName(), productInfo.getProductCode()),
                    trustManagersFromFile(productInfo.getDescription(), productInfo.getVersion()), null);
            // From here on, new connections in the JVM use this context until installDefaultSsl
            // replaces it.
            SSLContext.setDefault(sc);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(ALLOW_ALL_HOSTNAMES);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds a new context from default key and trust managers and restores the captured hostname
     * verifier. It does not bring back the exact context objects in place before configureSsl.
     */
    public static void installDefaultSsl()
    {
        try
        {
            SSLContext sc = SSLContext.getInstance(new ObfuscatedString(new long[] { -8174158573229782651L, 5386932966404487283L }).toString());
            sc.init(defaultKeyManagers(), defaultTrustManagers(), null);
            SSLContext.setDefault(sc);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same as installDefaultSsl, under another name.
     */
    public static void useDefaultSsl()
    {
        installDefaultSsl();
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // The cast to T is erased, so the original throwable propagates unchanged without being
        // declared.
        throw (T) t;
    }
}
