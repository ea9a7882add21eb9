/*
 * Starts the stub HTTP server once for the class and checks its answers over real loopback HTTP
 * with the JDK client. Each test fetches raw bytes through get, or UTF-8 text through text, which
 * first asserts status 200. The first test checks which config names come back for a query. The
 * second walks the theme catalog's module tree, unzips one pack, fetches its icon and asks for an
 * unknown pack.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The stub server answers config lookups from config.json and builds and zips the catalog from its packs. */
public class StubServerTest {
    /**
     * Base URL from StubServer.start; it ends in '/', so paths are appended to it directly.
     */
    private static String base;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        // The server starts only when none is running, so another test class in the same JVM gets
        // this same base URL.
        base = StubServer.start();
    }

    private static HttpResponse<byte[]> get(String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String text(String url) throws Exception {
        HttpResponse<byte[]> response = get(url);
        // The URL is the assertion message, so a failure shows which request went wrong.
        assertEquals(url, 200, response.statusCode());
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    @Test
    public void configLookupAnswersTheAskedNames() throws Exception {
        // Config values come back as JSON strings and are parsed again below. A name is answered
        // only when it is both asked for and present in config.json; the last two assertions check
        // both sides.
        JSONObject answer = new JSONObject(text(base + "api/v4/configurations?app_key=k&config_names=guide_kz,sub_nkz,none&timestamp=1"));
        assertTrue(new JSONObject(answer.getString("guide_kz")).getBoolean("switcher"));
        assertEquals("C", new JSONArray(answer.getString("sub_nkz")).getJSONObject(0).getJSONArray("style").getJSONObject(0).getString("name"));
        assertFalse(answer.has("none"));
        assertFalse(answer.has("sub_kz"));
    }

    @Test
    public void catalogIsBuiltFromThePacksAndEachPackZips() throws Exception {
        // The server ignores the query and builds the same catalog from the packs folder each
        // time.
        JSONObject store = new JSONObject(text(base + "theme/store?phead=e30&pageid=0"));
        assertEquals("SUCCESS", store.getJSONObject("errorResult").getString("errorCode"));
        JSONObject data = store.getJSONObject("data");
        // Each root module folder under server-data/packs becomes one key of data.
        for (String root : new String[]{"128959", "129065", "129639", "129353", "129509", "129273", "129311"}) {
            assertTrue(root, data.has(root));
        }
        assertEquals(4, data.getJSONObject("128959").getJSONArray("childmodules").length());
        // A category's id is also its own key in data, where the server keeps that category with
        // its items as childmodules.
        String category = String.valueOf(data.getJSONObject("129065").getJSONArray("childmodules").getJSONObject(0).getInt("moduleId"));
        JSONObject sticker = data.getJSONObject(category).getJSONArray("childmodules").getJSONObject(0);
        assertEquals(300101, sticker.getInt("moduleId"));
        // backImage is the pack's zip URL on this same server, which the block below downloads.
        assertEquals(base + "packs/300101.zip", sticker.getJSONObject("bannerInfo").getString("backImage"));

        Set<String> names = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get(base + "packs/300101.zip").body()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        assertTrue(names.containsAll(Set.of("sticker.xml", "frame_0.png", "frame_1.png")));
        // module.properties holds the catalog's names and labels and is left out of each zip.
        assertFalse(names.contains("module.properties"));
        HttpResponse<byte[]> icon = get(sticker.getJSONObject("bannerInfo").getString("icon"));
        assertEquals(200, icon.statusCode());
        // 999999 matches no pack folder, so the pack lookup finds no directory and answers 404.
        assertEquals(404, get(base + "packs/999999.zip").statusCode());
    }
}
