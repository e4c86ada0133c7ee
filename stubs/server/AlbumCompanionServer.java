// Stand-in for the PC album companion (the PC program a phone pairs with to browse its album over HTTP), written from the app's callers: RemoteAlbumViewModel, RemoteAlbumScreen, AlbumFileCard and the data classes AlbumFileList, AlbumFile.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /api/file/get_albums[?path=] lists a folder of the album to a paired phone ({@code Authorization: Basic
 * base64(deviceID)}, else 401) as an AlbumFileList; /api/file/download?path= and /api/file/thumb?path= serve a file
 * and its thumbnail, which the app loads by URL without the header. The album is drawn at start-up from the data
 * folder's album.txt into a temporary folder; pc.properties gives the PC's id and name.
 */
final class AlbumCompanionServer {
    // AlbumFile.fileType: 0 a folder, 1 a picture (2, a video, the album here has none)
    private static final int FOLDER = 0, IMAGE = 1;
    private static final int THUMB_SIZE = 160;

    private final StandInServers.Pairings pairings;
    private final HttpServer server;
    private final String pcID, pcName;
    private final Path album, thumbs;

    AlbumCompanionServer(StandInServers.Pairings pairings) throws IOException {
        this.pairings = pairings;
        Properties pc = new Properties();
        try (InputStream in = Files.newInputStream(StandInServers.DATA.resolve("pc.properties"))) {
            pc.load(in);
        }
        pcID = pc.getProperty("id");
        pcName = pc.getProperty("name");
        Path root = Files.createTempDirectory("album-companion");
        album = root.resolve("album");
        thumbs = root.resolve("thumbs");
        drawAlbum();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/file/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    String pcID() {
        return pcID;
    }

    String pcName() {
        return pcName;
    }

    void stop() {
        server.stop(0);
        try (Stream<Path> files = Files.walk(album.getParent())) {
            for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        } catch (IOException ignored) {
            // a temporary folder left behind
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandInServers.query(exchange);
        String rel = query.getOrDefault("path", "");
        if (!exchange.getRequestMethod().equals("GET")) {
            StandInServers.send(exchange, 405, "text/plain", new byte[0]);
        } else if (path.equals("/api/file/get_albums")) {
            if (!pairings.isPaired(deviceID(exchange), pcID)) {
                StandInServers.send(exchange, 401, "text/plain", "not paired".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path dir = inside(album, rel);
            if (dir == null || !Files.isDirectory(dir)) {
                StandInServers.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            StandInServers.send(exchange, 200, "application/json; charset=utf-8", list(dir, rel).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/file/download") || path.equals("/api/file/thumb")) {
            Path file = inside(path.endsWith("thumb") ? thumbs : album, rel);
            if (file == null || !Files.isRegularFile(file)) StandInServers.send(exchange, 404, "text/plain", new byte[0]);
            else StandInServers.send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            StandInServers.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The deviceID of "Authorization: Basic base64(deviceID)", or "" without one. */
    private static String deviceID(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return "";
        try {
            return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** The AlbumFileList of a folder: folders first, then files, each by name. */
    private String list(Path dir, String rel) throws IOException {
        List<Path> entries;
        try (Stream<Path> s = Files.list(dir)) {
            entries = s.sorted(Comparator.comparing((Path p) -> !Files.isDirectory(p)).thenComparing(p -> p.getFileName().toString()))
                    .collect(Collectors.toList());
        }
        JSONArray files = new JSONArray();
        try {
            for (Path p : entries) {
                String filePath = relative(p);
                int type = Files.isDirectory(p) ? FOLDER : IMAGE;
                // A folder shows its first picture.
                String thumbPath = type == FOLDER ? firstMedia(p) : filePath;
                files.put(new JSONObject()
                        .put("fileName", p.getFileName().toString())
                        .put("filePath", filePath)
                        .put("thumbPath", thumbPath)
                        .put("fileUrl", type == FOLDER ? "" : url("download", filePath))
                        .put("thumbUrl", thumbPath.isEmpty() ? "" : url("thumb", thumbPath))
                        .put("fileType", type));
            }
            return new JSONObject().put("currentPath", rel).put("files", files).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String firstMedia(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().findFirst().map(this::relative).orElse("");
        }
    }

    private String url(String kind, String filePath) {
        return "http://" + address() + "/api/file/" + kind + "?path=" + URLEncoder.encode(filePath, StandardCharsets.UTF_8);
    }

    private String relative(Path p) {
        return album.relativize(p).toString().replace('\\', '/');
    }

    /** base/rel, or null when rel leads out of base. */
    private static Path inside(Path base, String rel) {
        Path p = base.resolve(rel).normalize();
        return p.startsWith(base) ? p : null;
    }

    /** Draws each picture of album.txt (path width height RRGGBB) and its thumbnail. */
    private void drawAlbum() throws IOException {
        for (String line : Files.readAllLines(StandInServers.DATA.resolve("album.txt"))) {
            String[] cols = line.replaceAll("#.*", "").trim().split("\\s+");
            if (cols.length < 4) continue;
            int width = Integer.parseInt(cols[1]), height = Integer.parseInt(cols[2]);
            Color color = new Color(Integer.parseInt(cols[3], 16));
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, height);
            g.setColor(color.brighter());
            g.fillPolygon(new int[] {0, width / 2, width, width / 2}, new int[] {height, 0, 0, height}, 4);
            g.setColor(color.darker());
            g.fillOval(width / 3, height / 3, Math.min(width, height) / 3, Math.min(width, height) / 3);
            g.dispose();
            write(image, album.resolve(cols[0]));

            double scale = (double) THUMB_SIZE / Math.max(width, height);
            BufferedImage thumb = new BufferedImage((int) (width * scale), (int) (height * scale), BufferedImage.TYPE_INT_RGB);
            Graphics2D t = thumb.createGraphics();
            t.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            t.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
            t.dispose();
            write(thumb, thumbs.resolve(cols[0]));
        }
    }

    private static void write(BufferedImage image, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }
}
