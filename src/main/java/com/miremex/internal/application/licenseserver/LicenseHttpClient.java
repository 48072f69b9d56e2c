/*
 * Sends one HTTP request per call to the license server and returns the response body as text.
 * Each send first installs a custom SSL context through SslConfig.configureSsl. It then opens the
 * connection with the first protocol string and, only if that throws SSLException, retries once
 * with the second. The finally block always calls SslConfig.installDefaultSsl, so the process-wide
 * defaults are put back even on failure. POST replies must carry a Server header of the form
 * name/version; the version is kept in the static serverVersion, which getServerVersion reads.
 * Every failure is rethrown unchecked through sneakyThrow.
 */
package com.miremex.internal.application.licenseserver;

import static com.miremex.internal.application.licenseserver.LicenseConstants.*;

import de.schlichtherle.util.ObfuscatedString;
import com.miremex.ui.ProductInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseHttpClient
{

    private static final Logger LOG = LoggerFactory.getLogger(LicenseHttpClient.class);

    /**
     * Written by each sendPostRequest that passes the header check and never by sendGetRequest. It
     * holds the version from the last such POST reply, or null before any.
     */
    private static String serverVersion;

    private static final boolean DEBUG = false;

    /**
     * Applies only to establishing the connection; no read timeout is set.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * productInfo supplies the SSL store locations for configureSsl and the User-Agent value
     * through formatMessage.
     */
    public static String sendGetRequest(ProductInfo productInfo, String server, int port, String method)
    {
        try
        {
            SslConfig.configureSsl(productInfo);
            HttpURLConnection connection;

            try
            {
                // First attempt, with the primary protocol string. Only SSLException leads to the
                // fallback; other IOExceptions go straight to the outer catch.
                connection = openConnection(server, port, method, new ObfuscatedString(new long[] { 2130434562890235591L, -6360778039948345416L }).toString(),
                        productInfo.formatMessage());
            }
            catch (SSLException e)
            {
                LOG.error(e.getMessage(), e);
                // The fallback is not wrapped, so an exception here propagates unchecked with its
                // original type.
                connection = openConnection(server, port, method, new ObfuscatedString(new long[] { -4736240805554345511L, 586564804795591957L }).toString(),
                        productInfo.formatMessage());
            }

            // A status below 400 reads the normal stream and 400 or above reads the error stream.
            // For example, a 404 body is returned like a result and left for Gson to parse.
            return readString(//
                    connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream()
                            : connection.getErrorStream(),
                    "UTF-8");
        }
        catch (Throwable t)
        {
            // Catching Throwable and rethrowing it keeps the original exception type, checked or
            // not, without declaring it.
            throw sneakyThrow(t);
        }
        finally
        {
            // Runs on success and failure alike, undoing configureSsl's changes to the
            // process-wide SSL defaults.
            SslConfig.installDefaultSsl();
        }
    }

    /**
     * connect() is called here so that a failed handshake raises its SSLException inside the
     * caller's first try block, where the fallback can catch it.
     */
    private static HttpURLConnection openConnection(String server, int port, String method, String protocol, String userAgent) throws IOException
    {
        URL url = new URL(protocol, server, port, method);
        HttpURLConnection connection = createConnection(url, userAgent);
        connection.setRequestMethod(new ObfuscatedString(new long[] { 5835866775445194914L, 757344406755840536L }).toString());
        connection.connect();

        return connection;
    }

    /**
     * Same flow as sendGetRequest, except that the query is written as the request body and the
     * Server header is checked before the body is read.
     */
    public static String sendPostRequest(ProductInfo productInfo, String server, int port, String method, QueryBuilder data)
    {
        try
        {
            SslConfig.configureSsl(productInfo);

            HttpURLConnection connection;
            try
            {
                connection = openPostConnection(server, port, method, data, new ObfuscatedString(new long[] { 2130434562890235591L, -6360778039948345416L }).toString(),
                        productInfo.formatMessage());
            }
            catch (SSLException e)
            {
                LOG.error(e.getMessage(), e);
                connection = openPostConnection(server, port, method, data,
                        new ObfuscatedString(new long[] { -4736240805554345511L, 586564804795591957L }).toString(), productInfo.formatMessage());
            }

            // Throws if the header is missing or malformed. In that case the body is not read and
            // serverVersion keeps its previous value.
            serverVersion = parseServerHeader(connection.getHeaderField(HEADER_SERVER));

            return readString(//
                    connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream()
                            : connection.getErrorStream(),
                    "UTF-8");
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
        finally
        {
            SslConfig.installDefaultSsl();
        }
    }

    private static HttpURLConnection openPostConnection(String server, int port, String method, QueryBuilder data, String protocol, String userAgent)
            throws IOException
    {
        URL url = new URL(protocol, server, port, method);
        HttpURLConnection connection = createConnection(url, userAgent);
        connection.setRequestMethod(new ObfuscatedString(new long[] { 8590915303238867160L, 1369505864536537514L }).toString());
        connection.setDoOutput(true); // write post data to the stream
        // Getting the output stream opens the connection, so a handshake SSLException surfaces
        // here. ASCII is enough because QueryBuilder's URL encoding leaves only ASCII characters.
        OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "ASCII");
        osw.write(data.toString());
        osw.flush();
        osw.close();

        return connection;
    }

    private static HttpURLConnection createConnection(URL url, String userAgent) throws IOException
    {
        // Proxy.NO_PROXY ignores any system or JVM proxy settings and connects directly.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);

        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.addRequestProperty(HEADER_USER_AGENT, userAgent);
        return connection;
    }

    private static boolean isLocalAddress(String server) throws SocketException, UnknownHostException
    {
        InetAddress addr = InetAddress.getByName(server);
        if (addr instanceof Inet4Address)
        {
            return addr.isLoopbackAddress() || addr.isLinkLocalAddress() || addr.isSiteLocalAddress();
        }
        else if (addr instanceof Inet6Address)
        {
            if (addr.isLoopbackAddress() || addr.isLinkLocalAddress())
            {
                return true;
            }
            else
            {
                for (InetAddress localAddr : getLocalAddresses())
                {
                    if (localAddr instanceof Inet6Address)
                    {
                        Inet6Address local6Addr = (Inet6Address) localAddr;
                        if (sameSubnet(addr.getAddress(), local6Addr.getAddress()))
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private static List<InetAddress> getLocalAddresses() throws SocketException
    {
        List<InetAddress> localAddresses = new ArrayList<>();
        for (Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces(); eni.hasMoreElements();)
        {
            NetworkInterface ni = eni.nextElement();
            for (Enumeration<InetAddress> eia = ni.getInetAddresses(); eia.hasMoreElements();)
            {
                InetAddress ia = eia.nextElement();
                if (ia != null)
                {
                    localAddresses.add(ia);
                }
            }
        }

        return localAddresses;
    }

    /**
     * Compares the first six bytes of two addresses.
     */
    private static boolean sameSubnet(byte[] addr1, byte[] addr2)
    {
        return addr1[0] == addr2[0] && addr1[1] == addr2[1] && addr1[2] == addr2[2] && addr1[3] == addr2[3] && addr1[4] == addr2[4] && addr1[5] == addr2[5];
    }

    /**
     * Accepts only name/version with exactly one slash and the expected name. For example,
     * TeamLicenseServer/3.2 returns 3.2, while TeamLicenseServer/3/2 splits into three parts and
     * fails. Every failure throws the same bundle message, rethrown unchecked.
     */
    private static String parseServerHeader(String serverHeader)
    {
        try
        {
            if (serverHeader == null)
            {
                throw new Exception(Messages.getMessage(new ObfuscatedString(
                        new long[] { 3924300638918442159L, 1059360376739662991L, 8182452904459781270L, 4444760322683463079L, -8708614939214664073L }).toString()));
            }
            String[] parts = serverHeader.split("/");
            if (parts.length != 2)
            {
                throw new Exception(Messages.getMessage(new ObfuscatedString(
                        new long[] { 3924300638918442159L, 1059360376739662991L, 8182452904459781270L, 4444760322683463079L, -8708614939214664073L }).toString()));
            }
            String name = parts[0];
            if (!EXPECTED_SERVER_NAME.equals(name))
            {
                throw new Exception(Messages.getMessage(new ObfuscatedString(
                        new long[] { 3924300638918442159L, 1059360376739662991L, 8182452904459781270L, 4444760322683463079L, -8708614939214664073L }).toString()));
            }
            return parts[1];
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public static String getServerVersion()
    {
        return serverVersion;
    }

    /**
     * Reads the whole stream into memory and decodes it with the given charset; the stream is not
     * closed here.
     */
    private static String readString(InputStream in, String charset) throws IOException
    {
        int bufferSize = 8192;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
        copyStream(in, baos, bufferSize);

        return baos.toString(charset);
    }

    private static void copyStream(InputStream is, OutputStream os, int bufferSize) throws IOException
    {
        byte[] buf = new byte[bufferSize];
        // read returns -1 at end of stream, which ends the loop. With a non-empty buffer it blocks
        // rather than returning 0.
        for (int n; 0 < (n = is.read(buf));)
        {
            os.write(buf, 0, n);
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // The cast to T is erased, so the throwable leaves unchanged. The RuntimeException return
        // type only lets callers write throw sneakyThrow(t) as the last statement.
        throw (T) t;
    }
}
