/*
 * Runs one pass of a team license server client. It builds a license context over a PKCS12 store,
 * then asks the server at the host and port from the arguments (localhost and 8443 when absent)
 * for its info, its seat counts and its leased records. It then tries to lease a key and last
 * prints an unlock-key request. Every LSManager call reuses the same context, host and port. Only
 * the lease step catches its exception, so an unreachable server ends main at the first query.
 */
package example;

import com.miremex.internal.application.AbstractLicenseContext;
import com.miremex.internal.application.LicenseHelper;
import com.miremex.internal.application.UnlockKeyRequestCreator;
import com.miremex.internal.application.licenseserver.LSInfo;
import com.miremex.internal.application.licenseserver.LSManager;
import com.miremex.internal.application.licenseserver.LicenseCounts;
import com.miremex.internal.application.licenseserver.LicenseInfo;
import com.miremex.internal.application.licenseserver.Product;
import com.xj.miremex.application.RData;

/**
 * What a caller does: asks a team license server for its info, counts and records, tries to lease a
 * licence, and writes an offline unlock-key request. Arguments: host and port of the server.
 */
public class TeamLicenseServerExample {

    /** A caller's context over the stand-in's stores, which serve as key store and trust store. */
    static class ExampleContext extends AbstractLicenseContext {
        ExampleContext() {
            // The same file and password are given for both stores, so one key pair must both
            // identify this client and be trusted when the server answers.
            super("stubs/teamlicenseserver.p12", "changeit", "stubs/teamlicenseserver.p12", "changeit", Product.ALX,
                    LicenseHelper.PRODUCT_PROFESSIONAL, "1.0");
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        // A non-numeric second argument makes parseInt throw before any connection is tried.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        ExampleContext context = new ExampleContext();

        LSInfo info = LSManager.getLicenseServerInfo(context, host, port);
        System.out.printf("Server: owner %s, company %s, edition %s, %d seats, support until %s%n", info.getOwner(), info.getCompany(),
                info.getEdition(), info.getQuantity(), info.getSupExpDate());
        LicenseCounts counts = LSManager.licenseCounts(context, host, port);
        System.out.printf("Licences: %d in all, %d free%n", counts.getTotal(), counts.getFree());
        for (LicenseInfo license : LSManager.getLicensesList(context, host, port)) {
            System.out.printf("Leased: %s to %s on %s (%s)%n", license.getHwi(), license.getUser(), license.getComputer(), license.getState());
        }
        // A refusal arrives as an exception, and only its message is printed, so the run goes on
        // to write the unlock-key request.
        try {
            LicenseHelper.getServerKey(context, host, port, "example-pc", System.getProperty("user.name"));
        } catch (Exception e) {
            System.out.println("Lease refused: " + e.getMessage());
        }
        System.out.println("Unlock-key request:");
        // Built from an empty RData and needs no server, but it is reached only when the three
        // queries above did not throw.
        System.out.println(UnlockKeyRequestCreator.createRequest(new RData()));
    }
}
