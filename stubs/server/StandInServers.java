// Stand-in for the vendor's web API and the PC album companion, run together on 127.0.0.1 (written from the app's callers: ApiService, RetrofitInstance, RemoteAlbumViewModel, NsdHelper).
package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts both stand-in servers on free ports of 127.0.0.1, points the app's API client at the vendor stand-in
 * (system property {@code iine.api.baseUrl}, read by RetrofitInstance) and shares one pairing book between them:
 * the album companion issues a code, the vendor API pairs a phone with it, the album companion then serves that phone.
 */
public final class StandInServers {
    /** Where the data folder lies, relative to the project (the working directory of the build and the start). */
    static final Path DATA = Paths.get("stubs/server/data");
    static final String BASE_URL_PROPERTY = "iine.api.baseUrl";

    private static volatile StandInServers running;

    private final Pairings pairings;
    private final VendorApiServer vendor;
    private final AlbumCompanionServer album;

    private StandInServers(Pairings pairings, VendorApiServer vendor, AlbumCompanionServer album) {
        this.pairings = pairings;
        this.vendor = vendor;
        this.album = album;
    }

    public static synchronized StandInServers start() throws IOException {
        if (running != null) running.stop();
        Pairings pairings = new Pairings();
        // RetrofitInstance reads the property once per class loader, so a later start keeps the vendor port if it can.
        VendorApiServer vendor = new VendorApiServer(pairings, previousVendorPort());
        AlbumCompanionServer album = new AlbumCompanionServer(pairings);
        StandInServers servers = new StandInServers(pairings, vendor, album);
        System.setProperty(BASE_URL_PROPERTY, vendor.baseUrl());
        running = servers;
        System.out.println("stand-in servers: vendor API " + vendor.baseUrl() + ", album companion " + album.address()
                + " (" + album.pcName() + ", " + album.pcID() + "), pair with iine://pair_device?code=" + servers.newPairingCode());
        return servers;
    }

    /** The servers started last and not stopped, or null. */
    public static StandInServers current() {
        return running;
    }

    public String vendorBaseUrl() {
        return vendor.baseUrl();
    }

    /** host:port of the album companion, as its NSD TXT attribute requestURL gives it. */
    public String albumAddress() {
        return album.address();
    }

    public String pcID() {
        return album.pcID();
    }

    public String pcName() {
        return album.pcName();
    }

    /** A fresh one-time code, as the PC companion shows it in its QR code. */
    public String newPairingCode() {
        return pairings.issue(album.pcID());
    }

    public synchronized void stop() {
        vendor.stop();
        album.stop();
        if (running == this) running = null;
    }

    private static int previousVendorPort() {
        Matcher m = Pattern.compile("^http://127\\.0\\.0\\.1:(\\d+)/").matcher(System.getProperty(BASE_URL_PROPERTY, ""));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Pairing codes the PC issued (code to pcID) and the phones paired with each PC (deviceID to pcID). */
    static final class Pairings {
        private final Map<String, String> codes = new ConcurrentHashMap<>();
        private final Map<String, String> phones = new ConcurrentHashMap<>();
        private final SecureRandom random = new SecureRandom();

        String issue(String pcID) {
            String code = String.format("%04X-%04X", random.nextInt(0x10000), random.nextInt(0x10000));
            codes.put(code, pcID);
            return code;
        }

        /** Pairs the phone with the PC that issued the code and gives that PC's id; null for an unknown or used code. */
        String pair(String code, String deviceID) {
            String pcID = codes.remove(code);
            if (pcID != null) phones.put(deviceID, pcID);
            return pcID;
        }

        boolean isPaired(String deviceID, String pcID) {
            return pcID.equals(phones.get(deviceID));
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
