package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's outside servers, on loopback. It does each one's work from what it is sent and
 * from its data folder (stubs/server-data):
 * <ul>
 * <li>remote config: GET api/v4/configurations answers the asked names with their values in config.json;</li>
 * <li>theme store: GET theme/store answers the catalog built from the packs present in
 * packs/&lt;root module&gt;/&lt;category&gt;/&lt;item id&gt;/ (names in each folder's module.properties);
 * GET packs/&lt;id&gt;.zip zips that pack's folder, packs/&lt;id&gt;/&lt;file&gt; serves its icon and banner;</li>
 * <li>subscription server: POST ISO1865003 stores the order, ISO1865004 answers its status from the stored
 * orders; bodies both ways are AES-GCM sealed with the shared key (system property "snapcam.server.key",
 * the app's SubscribeUploader.authToken);</li>
 * <li>picture storage and AI art: PUT oss/&lt;key&gt; stores a picture, GET serves it; POST ai/art and
 * ai/cartoon turn a stored picture into a posterized (art) or outlined flat-colour (cartoon) picture
 * stored under oss/result/ and answer its URL;</li>
 * <li>statistics (stats/&lt;protocol&gt;) and feedback posts: kept in {@link #received}, answered with
 * success; the agreement and policy pages: files under files/.</li>
 * </ul>
 * Start it with {@link #start()}: it sets the system property "snapcam.server" to its base URL, which the
 * app's base-URL setting reads.
 */
public final class StubServer {

    /**
     * Everything posted to the statistics and feedback endpoints (feedback forms as JSON) and the AI requests,
     * by path, and the paths put to oss/ under "/oss".
     */
    public static final Map<String, List<String>> received = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Submitted orders ("subscription" of ISO1865003 plus the time it came), by token and product id. */
    public static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /** Pictures put to oss/ and the art results, by key. */
    public static final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private static HttpServer server;
    private static String base;
    private static File data = new File(System.getProperty("snapcam.server.data", "stubs/server-data"));

    private StubServer() {
    }

    /**
     * Starts the server once per JVM on the app's default loopback port 8765 (a class that read its base URL
     * before the property was set still finds it), or on a free one; returns its base URL (ending in '/').
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (java.net.BindException e) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            }
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        System.setProperty("snapcam.server", base);
        return base;
    }

    /** What was received on path (see {@link #received}), kept as it comes. */
    public static List<String> receivedOn(String path) {
        return received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        String kept = null;
        try {
            if (path.equals("/api/v4/configurations")) {
                reply(exchange, 200, "application/json", configurations(query(exchange.getRequestURI().getRawQuery()).get("config_names")));
            } else if (path.equals("/theme/store")) {
                reply(exchange, 200, "application/json", catalog());
            } else if (path.startsWith("/packs/")) {
                pack(exchange, path.substring("/packs/".length()));
            } else if (path.equals("/ISO1865003") || path.equals("/ISO1865004")) {
                kept = open(text);
                reply(exchange, 200, "application/json", "\"" + seal(order(path, kept)) + "\"");
            } else if (path.startsWith("/oss/") && method.equals("PUT")) {
                objects.put(path.substring("/oss/".length()), body);
                receivedOn("/oss").add(path);
                reply(exchange, 200, "text/plain", "");
            } else if (path.startsWith("/oss/") && objects.containsKey(path.substring("/oss/".length()))) {
                String key = path.substring("/oss/".length());
                reply(exchange, 200, key.endsWith(".png") ? "image/png" : "image/jpeg", objects.get(key));
            } else if (path.equals("/ai/art") || path.equals("/ai/cartoon")) {
                receivedOn(path).add(kept = text);
                reply(exchange, 200, "application/json", art(path.endsWith("cartoon"), new JSONObject(text)));
            } else if (method.equals("POST")) {
                // statistics, feedback: stored, answered with success ("1" is what the feedback form checks)
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                kept = type.startsWith("application/x-www-form-urlencoded") ? new JSONObject(query(text)).toString() : text;
                receivedOn(path).add(kept);
                reply(exchange, 200, "application/json", "{\"code\":1,\"status\":1}");
            } else {
                File files = new File(data, "files").getCanonicalFile();
                File file = new File(files, path).getCanonicalFile();
                if (file.isFile() && file.getPath().startsWith(files.getPath())) {
                    reply(exchange, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, "text/plain", "not found: " + path);
                }
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
        // one line a request: method, path (with its query) and, for a post, the body kept
        System.out.println("stub server: " + method + " " + exchange.getRequestURI()
                + (kept == null ? "" : " " + kept.replaceAll("\\s*\n\\s*", " ")));
    }

    /** The requested config names with their values from config.json (a name it lacks is left out). */
    private static String configurations(String names) throws Exception {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(new File(data, "config.json").toPath()),
                StandardCharsets.UTF_8));
        JSONObject out = new JSONObject();
        if (names != null) {
            for (String name : names.split(",")) {
                if (all.has(name)) {
                    Object value = all.get(name);
                    out.put(name, value instanceof String ? value : value.toString());
                }
            }
        }
        return out.toString();
    }

    /**
     * The theme-store answer: under "data", each root module with its categories as childmodules, and
     * each category with its items; an item's zip, icon and banner URLs point back at this server, its
     * labelConfig holds the comma-separated "labels" of its module.properties ("d3d" makes it a 3D item).
     */
    private static String catalog() throws Exception {
        JSONObject modules = new JSONObject();
        for (File root : dirs(new File(data, "packs"))) {
            JSONArray categories = new JSONArray();
            for (File category : dirs(root)) {
                JSONArray items = new JSONArray();
                for (File item : dirs(category)) {
                    Properties p = properties(item);
                    String url = base + "packs/" + item.getName();
                    JSONArray labels = new JSONArray();
                    for (String label : p.getProperty("labels", "").split(",")) {
                        if (!label.isEmpty()) labels.put(new JSONObject().put("name", label));
                    }
                    items.put(module(item, p)
                            .put("showTitle", Integer.parseInt(p.getProperty("vip", "0")))
                            .put("labelConfig", labels)
                            .put("copywriting", new JSONObject().put("title", p.getProperty("title", ""))
                                    .put("skipUrl", p.getProperty("skipUrl", "")))
                            .put("bannerInfo", new JSONObject()
                                    .put("icon", new File(item, "icon.png").isFile() ? url + "/icon.png" : "")
                                    .put("banner", new File(item, "banner.png").isFile() ? url + "/banner.png" : "")
                                    .put("backImage", url + ".zip")));
                }
                categories.put(module(category, properties(category)));
                modules.put(category.getName(), module(category, properties(category)).put("childmodules", items));
            }
            Properties p = properties(root);
            modules.put(root.getName(), module(root, p).put("childmodules", categories)
                    .put("copywriting", new JSONObject().put("title", p.getProperty("title", ""))));
        }
        return new JSONObject().put("errorResult", new JSONObject().put("errorCode", "SUCCESS").put("errorMsg", ""))
                .put("data", modules).toString();
    }

    private static JSONObject module(File dir, Properties p) throws Exception {
        return new JSONObject().put("moduleId", Integer.parseInt(dir.getName())).put("moduleName", p.getProperty("name", ""));
    }

    /** "&lt;id&gt;.zip": the pack's files zipped (all but module.properties); "&lt;id&gt;/&lt;file&gt;": one file of it. */
    private static void pack(HttpExchange exchange, String rest) throws IOException {
        int slash = rest.indexOf('/');
        String id = slash < 0 ? rest.replaceFirst("\\.zip$", "") : rest.substring(0, slash);
        File dir = null;
        for (File root : dirs(new File(data, "packs"))) {
            for (File category : dirs(root)) {
                if (id.matches("\\d+") && new File(category, id).isDirectory()) dir = new File(category, id);
            }
        }
        if (dir != null && slash < 0 && rest.endsWith(".zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir.toPath())) {
                for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                    if (file.getFileName().toString().equals("module.properties")) continue;
                    zip.putNextEntry(new ZipEntry(dir.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
                    zip.write(Files.readAllBytes(file));
                    zip.closeEntry();
                }
            }
            reply(exchange, 200, "application/zip", bytes.toByteArray());
        } else if (dir != null && slash > 0 && new File(dir, rest.substring(slash + 1)).getCanonicalFile().getParentFile()
                .equals(dir.getCanonicalFile()) && new File(dir, rest.substring(slash + 1)).isFile()) {
            File file = new File(dir, rest.substring(slash + 1));
            reply(exchange, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
        } else {
            reply(exchange, 404, "text/plain", "no pack: " + rest);
        }
    }

    /**
     * ISO1865003 stores the order and answers success; ISO1865004 answers status 2 (subscribed) with the
     * days since the order came when an order of that token and product is stored, else 1 (not
     * subscribed).
     */
    private static String order(String path, String plain) throws Exception {
        JSONObject subscription = new JSONObject(plain).getJSONObject("subscription");
        String key = subscription.optString("token") + "\n" + subscription.optString("productId");
        JSONObject answer = new JSONObject().put("success", 1);
        if (path.equals("/ISO1865003")) {
            orders.put(key, subscription.put("time", System.currentTimeMillis()));
        } else {
            JSONObject order = orders.get(key);
            answer.put("data", new JSONObject().put("status", order == null ? 1 : 2).put("statusDays",
                    order == null ? 0 : (System.currentTimeMillis() - order.getLong("time")) / 86_400_000L));
        }
        return answer.toString();
    }

    /** Base64 of IV (12 bytes) + AES-256-GCM ciphertext, keyed by SHA-256 of the shared key. */
    private static String seal(String plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        return Base64.getEncoder().encodeToString(concat(iv, cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8))));
    }

    private static String open(String sealed) throws Exception {
        byte[] raw = Base64.getDecoder().decode(sealed.trim());
        return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(raw, 12)).doFinal(raw, 12, raw.length - 12),
                StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(
                System.getProperty("snapcam.server.key", "").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Art: the picture posterized to 2 + model % 4 levels a channel. Cartoon: posterized to 4 levels with
     * dark outlines where the brightness changes sharply. Answers {code, message, data: {url}}; code 0 is
     * success.
     */
    private static String art(boolean cartoon, JSONObject request) throws Exception {
        String key = URI.create(request.optString("image")).getPath().replaceFirst("^/oss/", "");
        byte[] picture = objects.get(key);
        BufferedImage in = picture == null ? null : ImageIO.read(new ByteArrayInputStream(picture));
        if (in == null) {
            return new JSONObject().put("code", 404).put("message", "no stored picture at " + request.optString("image")).toString();
        }
        int levels = cartoon ? 4 : 2 + Math.floorMod(request.optInt("model"), 4);
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                int rgb = in.getRGB(x, y);
                boolean edge = cartoon && (x + 1 < in.getWidth() && Math.abs(luma(rgb) - luma(in.getRGB(x + 1, y))) > 40
                        || y + 1 < in.getHeight() && Math.abs(luma(rgb) - luma(in.getRGB(x, y + 1))) > 40);
                out.setRGB(x, y, edge ? 0 : level(rgb >> 16, levels) << 16 | level(rgb >> 8, levels) << 8 | level(rgb, levels));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        String result = "result/" + UUID.randomUUID() + ".png";
        objects.put(result, png.toByteArray());
        return new JSONObject().put("code", 0).put("message", "ok")
                .put("data", new JSONObject().put("url", base + "oss/" + result)).toString();
    }

    private static int luma(int rgb) {
        return (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000;
    }

    private static int level(int channel, int levels) {
        int step = 255 / (levels - 1);
        return Math.round((channel & 255) / (float) step) * step;
    }

    private static List<File> dirs(File parent) {
        File[] list = parent.listFiles(File::isDirectory);
        List<File> dirs = list == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list));
        dirs.sort((a, b) -> a.getName().compareTo(b.getName()));
        return dirs;
    }

    private static Properties properties(File dir) throws IOException {
        Properties p = new Properties();
        File file = new File(dir, "module.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            }
        }
        return p;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String type(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        reply(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
