// Stand-in for the vendor's web API (firmware check and download, app version, device pairing, official macro profiles), written from the app's callers: ApiService, RetrofitInstance and the data classes FirmwareInfo, AppVersionInfo, APIPairDeviceResponseBody, APIMacroProfile, MTDOTAFirmwareImage.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves {@code /api/v2/...} as ApiService calls it. Every answer is the envelope {"code":0,"data":...} that
 * RetrofitInstance unwraps; a refusal is an HTTP error with {"code":status,"msg":...}. Answers come from the data
 * folder: firmware.txt (the firmware files are made at start-up), app/PLATFORM.json, macro/profiles.json.
 */
final class VendorApiServer {
    private static final String PREFIX = "/api/v2/";

    private final StandInServers.Pairings pairings;
    private final HttpServer server;
    private final List<Firmware> firmware = new ArrayList<>();
    private final Map<String, byte[]> firmwareFiles = new HashMap<>();
    /** Profiles shared through POST macro/profiles, by identifier; GET macro/profiles/{id} finds them and the official ones. */
    private final Map<String, JSONObject> sharedProfiles = new java.util.concurrent.ConcurrentHashMap<>();

    private record Firmware(String vid, String pid, String version, String fileName) {}

    VendorApiServer(StandInServers.Pairings pairings, int port) throws IOException {
        this.pairings = pairings;
        HttpServer bound;
        try {
            bound = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            bound = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        server = bound;
        loadFirmware();
        server.createContext(PREFIX, exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String method = exchange.getRequestMethod();
        Map<String, String> query = StandInServers.query(exchange);
        if (method.equals("GET") && path.equals("firmware/check")) {
            checkFirmware(exchange, query);
        } else if (method.equals("GET") && path.startsWith("firmware/download/")) {
            byte[] file = firmwareFiles.get(path.substring("firmware/download/".length()));
            if (file == null) refuse(exchange, 404, "no such firmware file");
            else StandInServers.send(exchange, 200, "application/octet-stream", file);
        } else if (method.equals("GET") && path.equals("app/version")) {
            java.nio.file.Path file = StandInServers.DATA.resolve("app").resolve(query.getOrDefault("platform", "") + ".json");
            if (!query.getOrDefault("platform", "").matches("[a-z]+") || !Files.isRegularFile(file)) refuse(exchange, 404, "unknown platform");
            else answer(exchange, Files.readString(file));
        } else if (method.equals("POST") && path.equals("device/pair")) {
            pair(exchange);
        } else if (method.equals("GET") && path.equals("macro/profiles")) {
            answer(exchange, Files.readString(StandInServers.DATA.resolve("macro/profiles.json")));
        } else if (method.equals("POST") && path.equals("macro/profiles")) {
            shareProfile(exchange);
        } else if (method.equals("GET") && path.startsWith("macro/profiles/")) {
            JSONObject profile = findProfile(path.substring("macro/profiles/".length()));
            if (profile == null) refuse(exchange, 404, "no such profile");
            else answer(exchange, profile.toString());
        } else {
            refuse(exchange, 404, "not found");
        }
    }

    /** Offers the newest listed firmware for vid/pid when it is newer than the given version. */
    private void checkFirmware(HttpExchange exchange, Map<String, String> query) throws IOException {
        String vid = hex(query.getOrDefault("vid", "")), pid = hex(query.getOrDefault("pid", ""));
        String version = query.getOrDefault("version", "");
        Firmware newest = null;
        for (Firmware f : firmware) {
            if (f.vid.equals(vid) && f.pid.equals(pid) && (newest == null || compareVersions(f.version, newest.version) > 0)) newest = f;
        }
        JSONObject info = new JSONObject();
        try {
            boolean newer = newest != null && compareVersions(newest.version, version) > 0;
            info.put("has_update", newer);
            info.put("latest_version", newer ? newest.version : version);
            if (newer) info.put("download_url", baseUrl() + "firmware/download/" + newest.fileName);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        answer(exchange, info.toString());
    }

    private void pair(HttpExchange exchange) throws IOException {
        String code, deviceID;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            code = body.getString("pairing_id");
            deviceID = body.getString("phone_id");
        } catch (JSONException e) {
            refuse(exchange, 400, "pairing_id and phone_id are required");
            return;
        }
        String pcID = pairings.pair(code, deviceID);
        if (pcID == null) refuse(exchange, 404, "unknown or used pairing code");
        else answer(exchange, "{\"pc_id\":" + JSONObject.quote(pcID) + "}");
    }

    private void shareProfile(HttpExchange exchange) throws IOException {
        try {
            JSONObject profile = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (profile.getJSONArray("steps").length() != profile.getInt("step_count")) {
                refuse(exchange, 400, "step_count does not match steps");
                return;
            }
            sharedProfiles.put(profile.getString("id"), profile);
        } catch (JSONException e) {
            refuse(exchange, 400, "id, name, steps and step_count are required");
            return;
        }
        answer(exchange, "null");
    }

    private JSONObject findProfile(String id) throws IOException {
        if (sharedProfiles.containsKey(id)) return sharedProfiles.get(id);
        try {
            org.json.JSONArray official = new org.json.JSONArray(Files.readString(StandInServers.DATA.resolve("macro/profiles.json")));
            for (int i = 0; i < official.length(); i++) {
                if (official.getJSONObject(i).getString("id").equals(id)) return official.getJSONObject(i);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return null;
    }

    private static void answer(HttpExchange exchange, String dataJson) throws IOException {
        byte[] body = ("{\"code\":0,\"data\":" + dataJson.trim() + "}").getBytes(StandardCharsets.UTF_8);
        StandInServers.send(exchange, 200, "application/json; charset=utf-8", body);
    }

    private static void refuse(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body = ("{\"code\":" + status + ",\"msg\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
        StandInServers.send(exchange, status, "application/json; charset=utf-8", body);
    }

    /** Reads firmware.txt and makes each firmware file: an MTD OTA image for format mtd, filler bytes ending in the version otherwise. */
    private void loadFirmware() throws IOException {
        for (String line : Files.readAllLines(StandInServers.DATA.resolve("firmware.txt"))) {
            String[] cols = line.replaceAll("#.*", "").trim().split("\\s+");
            if (cols.length < 4) continue;
            Map<String, String> options = new HashMap<>();
            for (int i = 4; i < cols.length; i++) {
                String[] kv = cols[i].split("=", 2);
                options.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String vid = hex(cols[0]), pid = hex(cols[1]), version = cols[2];
            byte[] aprom = new byte[Integer.parseInt(options.getOrDefault("size", "1024"))];
            for (int i = 0; i < aprom.length; i++) aprom[i] = (byte) (i * 31 + 7);
            byte[] file = cols[3].equals("mtd")
                    ? mtdImage(aprom, "VID=0x" + vid + "\nPID=" + pid + "\nMODEL=M" + options.getOrDefault("model", "1")
                        + "\nSOFTWARE_VERSION=" + version + "\n")
                    : versioned(aprom, version);
            String fileName = vid + "-" + pid + "-" + version + ".bin";
            firmware.add(new Firmware(vid, pid, version, fileName));
            firmwareFiles.put(fileName, file);
        }
    }

    /** Filler bytes whose end reads "VERSION=" and the version, which a simulated device takes up with the image. */
    private static byte[] versioned(byte[] filler, String version) {
        byte[] tag = ("VERSION=" + version).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(tag, 0, filler, filler.length - tag.length, tag.length);
        return filler;
    }

    /** Header "MTDF", 4 reserved bytes, entry count; entries of type, length, offset, checksum (LE UInt32); then the data. */
    private static byte[] mtdImage(byte[] aprom, String metadata) {
        byte[] meta = metadata.getBytes(StandardCharsets.UTF_8);
        long checksum = 0;
        for (byte b : aprom) checksum = (checksum + (b & 0xff)) & 0xffffffffL;
        int dataStart = 12 + 2 * 16;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("MTDF".getBytes(StandardCharsets.US_ASCII));
        le(out, 0);
        le(out, 2);
        le(out, 1); le(out, aprom.length); le(out, dataStart); le(out, checksum);
        le(out, 0x4D455441L); le(out, meta.length); le(out, dataStart + aprom.length); le(out, 0);
        out.writeBytes(aprom);
        out.writeBytes(meta);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 4; i++) out.write((int) (value >> (8 * i)));
    }

    /** vid/pid as lower-case hex of four digits, whatever form the app sends ("0x0553", "553", "0553"). */
    private static String hex(String value) {
        String digits = value.trim().toLowerCase(Locale.ROOT).replaceFirst("^0x", "");
        return digits.length() < 4 ? "0".repeat(4 - digits.length()) + digits : digits;
    }

    /** Dotted versions part by part ("1.2.10" after "1.2.9"); parts compare as numbers, decimal or hex, without leading zeros. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().replaceFirst("^[vV]", "").split("\\."), y = b.trim().replaceFirst("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].replaceFirst("^0+(?=.)", "") : "0", q = i < y.length ? y[i].replaceFirst("^0+(?=.)", "") : "0";
            if (p.isEmpty()) p = "0";
            if (q.isEmpty()) q = "0";
            int c = p.length() != q.length() ? Integer.compare(p.length(), q.length()) : p.compareToIgnoreCase(q);
            if (c != 0) return c;
        }
        return 0;
    }
}
