package stubserver;

// Stands in for the DS gallery server and the Pexels API: the app server's category index
// (getCategoriesData, which fills the OFFLINE_GALLERY tables), the gallery server's image lists
// (getImages for one category or "Last10Images"), the image host images.example (the gallery's
// plain images, resizedImage.php and the Pexels photo files) and api.pexels.com (curated, search
// and their next pages). It answers from data/gallery-categories.json, data/gallery-pexels.json and
// the images in data/gallery-images.

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

final class GalleryApi {
    static final String IMAGES = "https://images.example/gallery/";

    static void register() throws Exception {
        // The category index: Server_Response holds the rows of both tables under their names.
        StubServer.route("app-server.example", "/apps/branding/", "GetImagesMethod", call -> {
            JSONObject request = json(call.decrypted("GetImagesMethod"));
            if (request == null || !"getCategoriesData".equals(request.optString("METHOD")) || !valid(request)) {
                return "0";
            }
            return call.encrypted(new JSONObject().put("Server_Response", new JSONObject(StubServer.data("gallery-categories.json"))));
        });
        // One category's images, or the ten last uploaded (the highest ids, which grow with each upload).
        StubServer.route("gallery.example", "/apps/dsBranding/", "GetImagesMethod", call -> {
            JSONObject request = json(call.decrypted("data"));
            if (request == null || !"getImages".equals(request.optString("METHOD")) || !valid(request)) {
                return "0";
            }
            String category = request.optString("CATEGORY");
            List<JSONObject> images = new ArrayList<>();
            JSONArray rows = new JSONObject(StubServer.data("gallery-categories.json")).getJSONArray("IMAGES");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (category.equals("Last10Images") || category.equals(row.getString("CATEGORY"))) {
                    images.add(new JSONObject().put("id", row.getInt("_ID")).put("url", row.getString("URL")));
                }
            }
            if (category.equals("Last10Images")) {
                images.sort((a, b) -> b.optInt("id") - a.optInt("id"));
                images = images.subList(0, Math.min(10, images.size()));
            }
            JSONObject answer = new JSONObject().put("result", !images.isEmpty());
            return call.encrypted(images.isEmpty() ? answer.put("msg", "No images in " + category + " yet.") : answer.put("Server_Response", new JSONArray(images)));
        });

        Path folder = Paths.get(System.getProperty("stub.data", "stubs/server/data"), "gallery-images");
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                StubServer.route("images.example", "/gallery/" + file.getFileName(), null, call -> Files.readAllBytes(file));
            }
        }
        StubServer.route("images.example", "/apps/branding/resizedImage.php", null, call -> {
            String source = call.param("imageSrc");
            Path file = source == null || !source.startsWith(IMAGES) ? null : folder.resolve(source.substring(IMAGES.length()).replaceAll("[?#].*", ""));
            return file != null && file.normalize().startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        });

        for (String path : new String[]{"/v1/curated", "/v1/curated/", "/v1/search", "/v1/search/"}) {
            StubServer.route("api.pexels.com", path, null, GalleryApi::pexels);
        }
    }

    /** A Pexels page: the photos whose description holds every word of the query (all of them when curated). */
    private static Object pexels(StubServer.Call call) throws Exception {
        String key = call.headers.get("authorization");
        boolean search = call.path.startsWith("/v1/search");
        String query = call.param("query") == null ? "" : call.param("query").trim().toLowerCase(Locale.ROOT);
        // Any non-empty Authorization header is accepted here and its value is never compared with
        // a key, unlike Pexels, which refuses requests that carry an unknown API key.
        if (key == null || key.trim().isEmpty() || (search && query.isEmpty())) {
            return null;
        }
        int page = Math.max(1, number(call.param("page"), 1)), perPage = Math.min(80, Math.max(1, number(call.param("per_page"), 15)));
        JSONArray all = new JSONObject(StubServer.data("gallery-pexels.json")).getJSONArray("photos");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject photo = all.getJSONObject(i);
            boolean match = true;
            // Search here only keeps the photos whose alt text contains every query word as a
            // substring, in file order. Curated splits the empty query into one empty word, which
            // every alt contains, so it returns every photo in the file. Pexels instead picks
            // curated photos itself and does not filter search results by substrings of alt text.
            for (String word : query.split("\\s+")) {
                match &= photo.getString("alt").toLowerCase(Locale.ROOT).contains(word);
            }
            if (match) {
                found.add(photo);
            }
        }
        JSONArray photos = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            photos.put(photo(found.get(i)));
        }
        String base = "https://api.pexels.com" + (search ? "/v1/search/" : "/v1/curated/") + "?page=%d&per_page=" + perPage
                + (search ? "&query=" + URLEncoder.encode(query, "UTF-8") : "");
        JSONObject answer = new JSONObject().put("page", page).put("per_page", perPage).put("photos", photos).put("total_results", found.size());
        if (page * perPage < found.size()) {
            answer.put("next_page", String.format(base, page + 1));
        }
        if (page > 1) {
            answer.put("prev_page", String.format(base, page - 1));
        }
        return answer;
    }

    /** A photo as Pexels gives it: its page, its photographer's page, and its files in each size. */
    private static JSONObject photo(JSONObject p) throws Exception {
        int id = p.getInt("id");
        String file = IMAGES + p.getString("image") + "?id=" + id;
        JSONObject src = new JSONObject().put("original", file);
        for (String size : new String[]{"large2x", "large", "medium", "small", "portrait", "landscape", "tiny"}) {
            // Every size points to the same file and differs only by a size parameter, whereas
            // Pexels gives each size as its own rendition with its own dimensions.
            src.put(size, file + "&size=" + size);
        }
        return new JSONObject().put("id", id).put("width", p.getInt("width")).put("height", p.getInt("height"))
                .put("url", "https://www.pexels.com/photo/" + slug(p.getString("alt")) + "-" + id + "/")
                .put("photographer", p.getString("photographer"))
                .put("photographer_url", "https://www.pexels.com/@" + slug(p.getString("photographer")))
                .put("photographer_id", p.getInt("photographer_id")).put("avg_color", p.getString("avg_color"))
                .put("src", src).put("liked", false).put("alt", p.getString("alt"));
    }

    /** The category index goes to any device the server knows; a request naming a device needs its VALIDATION. */
    private static boolean valid(JSONObject request) throws Exception {
        String imei = request.optString("IMEI", null), validation = request.optString("VALIDATION", "");
        if (imei == null) {
            return "getCategoriesData".equals(request.optString("METHOD"));
        }
        int cut = validation.lastIndexOf('$');
        int end = cut < 5 ? -1 : number(validation.substring(cut + 1), -1);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(imei.getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format("%02x", b & 0xff));
        }
        return end >= cut && end <= hash.length() && hash.substring(end - cut, end).equals(validation.substring(0, cut));
    }

    private static JSONObject json(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String slug(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
