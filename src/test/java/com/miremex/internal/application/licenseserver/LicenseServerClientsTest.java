/*
 * Runs both client APIs against the local team license server: LSManager with an
 * AbstractLicenseContext, and LicenseApi with a ProductInfo. One HTTPS server is started on a free
 * port before all tests and stopped after them. Tests that drop a record get a fresh server from
 * onOwnServer, so the shared server's records stay as the file gives them. Expected values are
 * read from the same JSON file. Drops change only a server's in-memory copy, so the file stays
 * fixed. The protocol-version checks read static fields that hold the version from the last call
 * made.
 */
package com.miremex.internal.application.licenseserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static teamlicenseserver.TeamLicenseServer.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miremex.internal.application.AbstractLicenseContext;
import com.miremex.internal.application.LicenseHelper;
import com.miremex.ui.LicenseUtils;
import com.miremex.ui.ProductInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import teamlicenseserver.TeamLicenseServer;

/** Both versions of the team license server client against the stand-in in stubs/. */
class LicenseServerClientsTest {

    private static final String HOST = "127.0.0.1";
    private static final Path DATA = Paths.get("stubs/teamlicenseserver.json");
    /**
     * The message both clients give when the Server header of an answer names another server.
     */
    private static final String BAD_SERVER = "The server did not answer as a team license server of a known protocol.";

    /**
     * The empty braces make an anonymous subclass so it can be built here. Both stores are the
     * server's own file, so the client certificate passes the server's need-client-auth check, and
     * the server's certificate passes the client's.
     */
    private static final AbstractLicenseContext CONTEXT = new AbstractLicenseContext(STORE, STORE_PASSWORD, STORE, STORE_PASSWORD,
            Product.ALX, LicenseHelper.PRODUCT_PROFESSIONAL, "2.5") {
    };
    // This version reads the key store path and password, then the trust store path and password, from the first four values.
    private static final ProductInfo PRODUCT = new ProductInfo(STORE, STORE_PASSWORD, STORE, STORE_PASSWORD, ProductType.AL,
            LicenseUtils.PRODUCT_TYPE_LITE, "3.1") {
    };

    private static TeamLicenseServer server;
    private static int port;
    private static JsonObject data;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; getPort reads back the one bound.
        server = new TeamLicenseServer(0, DATA, true);
        port = server.getPort();
        // Parsed separately from the server's copy, so an expectation never sees a record that a
        // drop has removed.
        data = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    interface PortCall {
        void run(int port) throws Exception;
    }

    /** Runs the call against a server of its own, so that a drop leaves the shared server's records as they are. */
    private static void onOwnServer(PortCall call) throws Exception {
        TeamLicenseServer own = new TeamLicenseServer(0, DATA, true);
        try {
            call.run(own.getPort());
        } finally {
            own.stop();
        }
    }

    /**
     * The hwi of a record by its index in the file, which the server matches when a drop is
     * requested.
     */
    private static String hwi(int record) {
        return data.getAsJsonArray("licenses").get(record).getAsJsonObject().get("hwi").getAsString();
    }

    private static Date date(JsonObject record, String field) {
        return Date.from(Instant.parse(record.get(field).getAsString()));
    }

    /** Runs the call and returns what the server printed meanwhile. */
    private static String printedDuring(Executable call) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            call.execute();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void lsManagerLicencesAreRefused() throws Exception {
        License license = LSManager.getLicense(CONTEXT, HOST, port, 4, "0A0B", "message", "pc", "user");
        assertTrue(license.hasError());
        // A refusal comes back as a License carrying the server's errno, not as an exception.
        assertEquals(REFUSED_ERRNO, license.getErrno());
        Key key = LSManager.leaseLicense(CONTEXT, HOST, port, 4, "0A0B", "pc", "user");
        assertEquals(REFUSED_ERRNO, key.getErrno());
        // The server names a number of days only when the form carries DAYS, so
        // LSManager.leaseLicense sends 180 without being asked.
        assertTrue(key.getError().contains("180 days"));

        Exception refusal = assertThrows(Exception.class, () -> LicenseHelper.getServerKey(CONTEXT, HOST, port, "pc", "user"));
        // getServerKey turns the refusal into an exception whose message is errno and error joined
        // by a colon, for example "403: No licence is leased for 180 days: this server grants
        // none".
        assertEquals(key.getErrno() + ": " + key.getError(), refusal.getMessage());
    }

    @Test
    void lsManagerDropFreesTheSeatOfAStoredRecord() throws Exception {
        onOwnServer(port -> {
            LicenseCounts before = LSManager.licenseCounts(CONTEXT, HOST, port);
            int records = LSManager.getLicensesList(CONTEXT, HOST, port).size();
            assertEquals(data.get("seats").getAsInt(), before.getTotal());
            // The server reports free as seats minus stored records: 5 seats and 2 records give 3
            // free.
            assertEquals(before.getTotal() - records, before.getFree());

            // The server removes the first record with this hwi and answers with an empty object,
            // which the client reads as no error.
            assertFalse(LSManager.dropLicense(CONTEXT, HOST, port, 4, hwi(0), "user").hasError());
            assertEquals(before.getFree() + 1, LSManager.licenseCounts(CONTEXT, HOST, port).getFree());
            List<LicenseInfo> left = LSManager.getLicensesList(CONTEXT, HOST, port);
            assertEquals(records - 1, left.size());
            assertTrue(left.stream().noneMatch(l -> l.getHwi().equals(hwi(0))));

            // The record is gone, so the same drop now gets a 404 with UNKNOWN_ERRNO, returned as
            // an error value rather than thrown.
            Error unknown = LSManager.dropLicense(CONTEXT, HOST, port, 4, hwi(0), "user");
            assertTrue(unknown.hasError());
            assertEquals(UNKNOWN_ERRNO, unknown.getErrno());
        });
    }

    @Test
    void lsManagerReadsTypeAndServerInfo() throws Exception {
        assertEquals(data.get("licenseType").getAsString(), LSManager.getServerLicenseType(CONTEXT, HOST, port, 4).getLtype());

        JsonObject service = data.getAsJsonObject("service");
        // The server answers with an array holding the single service object, from which the
        // client builds LSInfo.
        LSInfo info = LSManager.getLicenseServerInfo(CONTEXT, HOST, port);
        assertEquals(service.get("owner").getAsString(), info.getOwner());
        assertEquals(service.get("quantity").getAsInt(), info.getQuantity());
        assertEquals(date(service, "supExpDate"), info.getSupExpDate());
        assertEquals(date(service, "actExpDate"), info.getActExpDate());
        assertEquals(date(service, "notBefore"), info.getNotBefore());
        assertEquals(service.getAsJsonObject("extended").get("email").getAsString(), info.getExtended().getEmail());
        // The license server's hostname exemption ends with the call.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.host", null));
    }

    @Test
    void lsHttpsClientSendsUserAgentAndReadsProtocolVersion() throws Throwable {
        String printed = printedDuring(() -> LSManager.getServerLicenseType(CONTEXT, HOST, port, 4));
        // The server prints method, path and User-Agent, so this shows that the client sends the
        // context's user-agent header.
        assertTrue(printed.contains("POST " + LSConstants.LICENSE_TYPE_COMMAND + " " + CONTEXT.getUserAgentHeader()), printed);
        // Reads the version that the client took from the Server header of the last answer, which
        // the server sets to its name, a slash and PROTOCOL_VERSION.
        assertEquals(PROTOCOL_VERSION, LSHttpsClient.getServerProtocolVersion());
    }

    @Test
    void anotherServerHeaderIsRefused() throws Exception {
        // A plain HTTP server on a free port that answers every request with an empty 200 and a
        // foreign Server header.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 0);
        other.createContext("/", exchange -> {
            exchange.getResponseHeaders().set(LSConstants.SERVER_HEADER, "OtherServer/1");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        other.start();
        try {
            int otherPort = other.getAddress().getPort();
            // Both clients check the Server header before they read a body, so each gives
            // BAD_SERVER rather than a parse error.
            assertEquals(BAD_SERVER, assertThrows(Exception.class, () -> LSManager.getServerLicenseType(CONTEXT, HOST, otherPort, 4)).getMessage());
            assertEquals(BAD_SERVER, assertThrows(Exception.class, () -> LicenseApi.getLicenseType(PRODUCT, HOST, otherPort, 4)).getMessage());
        } finally {
            other.stop(0);
        }
    }

    @Test
    void httpsFallsBackToPlainHttp() throws Exception {
        // The same server without TLS; the next lines show that both clients get the same answers
        // over plain HTTP after the HTTPS attempt fails.
        TeamLicenseServer plain = new TeamLicenseServer(0, DATA, false);
        try {
            assertEquals(data.get("licenseType").getAsString(), LSManager.getServerLicenseType(CONTEXT, HOST, plain.getPort(), 4).getLtype());
            assertEquals(data.get("seats").getAsInt(), LSManager.licenseCounts(CONTEXT, HOST, plain.getPort()).getTotal());
            assertEquals(data.get("seats").getAsInt(), LicenseApi.getLicenseCount(PRODUCT, HOST, plain.getPort()).getTotal());
        } finally {
            plain.stop();
        }
    }

    @Test
    void licenseApiLicencesAreRefused() throws Exception {
        // LicenseApi returns the refusal's errno in its result rather than throwing.
        assertEquals(REFUSED_ERRNO, LicenseApi.requestLicense(PRODUCT, HOST, port, 4, "0A0B", "host", new HashMap<>()).getErrno());
        Key key = LicenseApi.leaseLicense(PRODUCT, HOST, port, 4, "0A0B", new HashMap<>());
        assertTrue(key.hasError());
        // With no PARAM_DAYS in the map, LicenseApi sends 180, as LSManager does.
        assertTrue(key.getError().contains("180 days"), key.getError());
        Map<String, String> days = new HashMap<>();
        days.put(LicenseConstants.PARAM_DAYS, "30");
        // A caller's PARAM_DAYS replaces the 180, and the server echoes it back in its refusal.
        assertTrue(LicenseApi.leaseLicense(PRODUCT, HOST, port, 4, "0A0B", days).getError().contains("30 days"));

        // The caller hands the server and its port where the parameters name a product and trial seats.
        Exception refusal = assertThrows(Exception.class, () -> LicenseUtils.requestLicense(PRODUCT, HOST, port, new HashMap<>()));
        // LicenseUtils.requestLicense fails with the same "errno: error" message as getServerKey.
        assertEquals(key.getErrno() + ": " + key.getError(), refusal.getMessage());
    }

    @Test
    void licenseApiDropFreesTheSeatOfAStoredRecord() throws Exception {
        onOwnServer(port -> {
            LicenseCount before = LicenseApi.getLicenseCount(PRODUCT, HOST, port);
            assertEquals(data.get("seats").getAsInt(), before.getTotal());
            // Record 1 is dropped here, and record 0 in the LSManager test; each test runs on its
            // own server, so the two never interfere.
            assertFalse(LicenseApi.dropLicense(PRODUCT, HOST, port, 4, hwi(1), new HashMap<>()).hasError());
            // The server counts used seats as the number of stored records, so one drop lowers
            // used by one.
            assertEquals(before.getUsed() - 1, LicenseApi.getLicenseCount(PRODUCT, HOST, port).getUsed());
            assertEquals(UNKNOWN_ERRNO, LicenseApi.dropLicense(PRODUCT, HOST, port, 4, hwi(1), new HashMap<>()).getErrno());
        });
    }

    @Test
    void licenseApiReadsTypeProjectsAndService() throws Throwable {
        String printed = printedDuring(() -> assertEquals(data.get("licenseType").getAsString(),
                LicenseApi.getLicenseType(PRODUCT, HOST, port, 4).getLtype()));
        // LicenseApi sends the product's formatMessage() as its user-agent, which the server
        // echoes in its printed line.
        assertTrue(printed.contains("POST " + LicenseConstants.PATH_GET_TYPE + " " + PRODUCT.formatMessage()), printed);
        assertEquals(PROTOCOL_VERSION, LicenseHttpClient.getServerVersion());

        JsonObject record = data.getAsJsonArray("licenses").get(0).getAsJsonObject();
        List<ProjectInfo> projects = LicenseApi.getProjects(PRODUCT, HOST, port);
        // The projects are matched on both name and projectId of the file's first record, so a
        // record that matched on only one of them would fail the check.
        assertTrue(projects.stream().anyMatch(p -> p.getName().equals(record.get("name").getAsString())
                && p.getProjectId() == record.get("projectId").getAsLong()));

        JsonObject service = data.getAsJsonObject("service");
        // ServiceInfo reads serviceId, seats and expiryDate from the same service object from
        // which LSInfo reads owner, quantity and its dates.
        ServiceInfo info = LicenseApi.getService(PRODUCT, HOST, port);
        assertEquals(service.get("serviceId").getAsString(), info.getServiceId());
        assertEquals(service.get("seats").getAsLong(), info.getSeats());
        assertEquals(date(service, "expiryDate"), info.getExpiryDate());
        // As with LSManager, the hostname exemption that LicenseApi uses must not outlive its
        // calls.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.host", null));
    }
}
