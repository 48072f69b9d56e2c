/*
 * Sends GET and POST requests to the team license server and returns the response body as a UTF-8
 * string. Each public call first installs the license-server SSL context through SSLContextManager
 * and restores the JVM context in a finally block, so the swap never outlives the call, even when
 * it fails. The request is tried with one protocol string and, only if an SSLException is thrown,
 * retried once with a second one. Both attempts go through getConnection, which bypasses proxies
 * and sets a timeout and the User-Agent. A POST also parses the Server header into the static
 * serverProtocolVersion, which getServerProtocolVersion() exposes.
 */
package com.miremex.internal.application.licenseserver;

import com.miremex.internal.application.AbstractLicenseContext;
import de.schlichtherle.util.ObfuscatedString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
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

/**
 * The http(s) client for MireMex Team license server
 * 
 * 
 */
public class LSHttpsClient {

    private static final Logger log = LoggerFactory.getLogger(LSHttpsClient.class);

    /**
     * Static and shared by all calls; only post assigns it, so it stays null until the first post
     * that returns a valid Server header, and then holds the value from the most recent such post.
     */
    private static String serverProtocolVersion;
    private static final boolean DEBUG = false;
    /**
     * Five seconds, in milliseconds, applied only to establishing the connection; no read timeout
     * is set here.
     */
    private final static int CONNECTION_TIMEOUT = 5 * 1000;

    /**
     * Returns the body whether the status is a success or an error, so callers see no status code
     * and must tell the two apart by content. Any exception other than SSLException from the first
     * attempt propagates without a retry.
     */
    public static String get(AbstractLicenseContext licenseContext, String host, int port, String command) throws Exception {
        
        try {
            SSLContextManager.setupLicenseServerSSLContext(licenseContext);

            HttpURLConnection conn;
            try {
                conn = tryGet(host, port, command, new ObfuscatedString(
                    new long[] {2130434562890235591L, -6360778039948345416L}
                ).toString(), licenseContext.getUserAgentHeader());
            } catch (SSLException e) {
                // Only an SSL failure reaches here; the same request is then repeated with the
                // second protocol string, and any failure of that attempt propagates.
                log.error(e.getMessage(), e); 
                conn = tryGet(host, port, command,
                    new ObfuscatedString(
                        new long[] {-4736240805554345511L, 586564804795591957L})
                    .toString(),
                licenseContext.getUserAgentHeader());
            }
            
            // For codes below 400 the body comes from getInputStream; for 400 and above
            // getInputStream would throw, so the error stream is read instead.
            InputStream inputStream = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            return readStreamToString(inputStream, "UTF-8");

        } finally {
            SSLContextManager.setupJvmSSLContext();
        }
    }
    
    /**
     * Builds the URL from the protocol, host, port and path, sets the request method and connects;
     * the caller reads the status and body afterwards.
     */
    private static HttpURLConnection tryGet(String host, int port, String command, String protocol, String userAgentHeader) throws IOException {
        
        URL url = new URL(protocol, host, port, command);
        
        HttpURLConnection conn = getConnection(url, userAgentHeader);
        conn.setRequestMethod(new ObfuscatedString(
                new long[]{5835866775445194914L, 757344406755840536L}).toString());
        conn.connect();
        
        return conn;
    }

    /**
     * Same flow as get, except that the query is sent as the request body and the Server header is
     * validated. A missing or malformed Server header throws before the body is read, even when
     * the status is a success.
     */
    public static String post(AbstractLicenseContext licenseContext, String host, int port, String command, QueryBuilder query) throws Exception {
        
        try {
            SSLContextManager.setupLicenseServerSSLContext(licenseContext);
        
            HttpURLConnection conn;
            try {
                conn = tryPost(host, port, command, query, new ObfuscatedString(
                    new long[] {2130434562890235591L, -6360778039948345416L}
                ).toString(), licenseContext.getUserAgentHeader());
    
            } catch (SSLException e) {
                log.error(e.getMessage(), e); 
                conn = tryPost(host, port, command, query, new ObfuscatedString(
                    new long[] {-4736240805554345511L, 586564804795591957L}
                ).toString(), licenseContext.getUserAgentHeader());
            }
    
            final String serverHeader = conn.getHeaderField(LSConstants.SERVER_HEADER);
            // Runs before the body is read, so an invalid Server header fails the whole call and
            // leaves the previously stored version unchanged.
            serverProtocolVersion = getServerProtocolVersion(serverHeader);
            
            InputStream inputStream = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            
            return readStreamToString(inputStream, "UTF-8");

        } finally {
            SSLContextManager.setupJvmSSLContext();
        }
    }

    /**
     * Writes query.toString() as the request body with the ASCII encoder, which replaces any
     * character outside ASCII.
     */
    private static HttpURLConnection tryPost(String host, int port, String command, QueryBuilder query, String protocol, String userAgentHeader)
            throws MalformedURLException, IOException, ProtocolException, UnsupportedEncodingException {
        final URL url = new URL(protocol, host, port, command);
        
        HttpURLConnection conn = getConnection(url, userAgentHeader);
        conn.setRequestMethod(new ObfuscatedString(
                new long[]{8590915303238867160L, 1369505864536537514L}
            ).toString());
        // Must be set before getOutputStream is called, because HttpURLConnection refuses to give
        // an output stream while doOutput is false.
        conn.setDoOutput(true);

        final OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "ASCII");
        out.write(query.toString());
        out.flush();
        // Closing the writer completes the request body; the caller then triggers reading the
        // response through getHeaderField and getResponseCode.
        out.close();
        return conn;
    }

    /**
     * e.g., https://localhost:8443/GetLicense <br/>
     * Open a direct connection, bypassing any proxy
     * 
     * @param url License server url
     * @return HttpURLConnection object
     * @throws IOException in case of network failure
     */
    private static HttpURLConnection getConnection(URL url, String userAgentHeader) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.addRequestProperty(LSConstants.USER_AGENT_HEADER, userAgentHeader);

        return connection;
    }

    /**
     * Verify if the client requests a local access
     * 
     * @param host address as string
     * @return local access flag
     * @throws UnknownHostException in case of invalid address
     * @throws SocketException 
     */
    private static boolean verifyLocalAccess(String host) throws UnknownHostException, SocketException {
        // Resolves the name, with a DNS lookup if it is not a literal address. IPv4 counts as
        // local when it is loopback, link-local or site-local (10/8, 172.16/12, 192.168/16). IPv6
        // counts as local when it is loopback, link-local, or shares its first six bytes with an
        // IPv6 address of any local interface. Any other address type gives false.
        final InetAddress remoteAddress = InetAddress.getByName(host);
        if(remoteAddress instanceof Inet4Address) {
            return remoteAddress.isLoopbackAddress() || remoteAddress.isLinkLocalAddress() ||
                    remoteAddress.isSiteLocalAddress();
        } else if(remoteAddress instanceof Inet6Address) {
            if(remoteAddress.isLoopbackAddress() || remoteAddress.isLinkLocalAddress()) {
                return true;
            } else {
                final List<InetAddress> localAddresses = getLocalAddresses();
                for(InetAddress address : localAddresses) {
                    if(address instanceof Inet6Address) {
                        // Example: 2001:db8:1::5 and 2001:db8:1:ff::1 both begin with bytes 20 01
                        // 0d b8 00 01, so they match.
                        if(isSame6Subnet(remoteAddress.getAddress(), ((Inet6Address)address).getAddress())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * @return the list of local network interface addresses
     * @throws SocketException
     */
    private static List<InetAddress> getLocalAddresses() throws SocketException {
        List<InetAddress> localAddresses = new ArrayList<>();
        // Gathers every address of every interface, including loopback and interfaces that are
        // down; only null entries are skipped.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface current = interfaces.nextElement();
            Enumeration<InetAddress> addresses = current.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress ip = addresses.nextElement();
                if(ip != null) {
                    localAddresses.add(ip);
                }
            }
        }
        return localAddresses;
    }

    /**
     * @param address1 first address
     * @param address2 second address
     * @return true if both addresses belong to the same 6 bytes segment
     */
    private static boolean isSame6Subnet(byte[] address1, byte[] address2) {

        // Compares only bytes 0 to 5, a 48-bit prefix; both arrays need at least six bytes, which
        // every 16-byte IPv6 address has.
        return address1[0] == address2[0] && address1[1] == address2[1] && address1[2] == address2[2] &&
                address1[3] == address2[3] && address1[4] == address2[4] && address1[5] == address2[5];

    }

    /**
     * Expects name/version with exactly one slash: TeamLicenseServer/2.1 splits into
     * TeamLicenseServer and 2.1 and returns 2.1. A null header, a value such as
     * TeamLicenseServer/2/1 that splits into three parts, or a different name throws an Exception
     * carrying the same Resources message.
     */
    private static String getServerProtocolVersion(String serverHeader) throws Exception {
        if(serverHeader == null) {
            throw new Exception(Resources.getString(
                new ObfuscatedString(
                    new long[] {3924300638918442159L, 1059360376739662991L, 8182452904459781270L, 4444760322683463079L, -8708614939214664073L}
                ).toString()));
        }
        final String[] split = serverHeader.split("/");
        if(split.length != 2) {
            throw new Exception(Resources.getString(
                new ObfuscatedString(
                    new long[] {3924300638918442159L, 1059360376739662991L, 8182452904459781270L, 4444760322683463079L, -8708614939214664073L}
                ).toString()));
        }
        final String serverName = split[0];
        if(!LSConstants.TEAM_LICENSE_SERVER_NAME.equals(serverName)) {
            throw new Exception(Resources.getString(
                new ObfuscatedString(
                    new long[] {3924300638918442159L, 1059360376739662991L, 8182452904459781270L, 4444760322683463079L, -8708614939214664073L}
                ).toString()));
        }
        return split[1];
    }

    /**
     * @return the serverProtocolVersion
     */
    public static String getServerProtocolVersion() {
        return serverProtocolVersion;
    }

    /**
     * Returns a string containing the data that is read from the input stream
     * 
     * 
     * @param stream InputStream
     * @param charSet charset used to decode the data
     * @return string contained in input stream
     * @throws IOException
     */
    private static String readStreamToString(InputStream stream, String charSet) throws IOException {
        // 8192 serves as both the initial capacity of the byte buffer and the size of each read
        // chunk; the buffer grows as more data arrives.
        final int bufferSize = 8192;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream(bufferSize);

        copyStream(stream, buf, bufferSize);

        // Bytes are decoded only after the whole stream has been read, so a multibyte character
        // split across two read chunks still decodes correctly.
        return buf.toString(charSet);
    }

    /**
     * Checks the input stream for any data and writes it to the output. It does not close the input nor the output stream 
     * 
     * @param input source stream from which the data is read
     * @param output destination stream to which the data is fed
     * @throws IOException
     */
    private static void copyStream(InputStream input, OutputStream output, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int count = 0;

        // read returns -1 at the end of the stream, which ends the loop; each positive count is
        // copied in full.
        while ((count = input.read(buffer)) > 0) {
            output.write(buffer, 0, count);
        }
    }

}
