package stubserver;

// Stand-in for the app server's push-token and log calls (setToken, addLog), the form builder's statistics API
// (get-statistics) and the images that push notifications point at (images.example and the app server's
// resizedImage.php proxy). It keeps each device's token and logs, answers statistics for the form-builder
// accounts in data/core-form-stats.json, and draws the images listed in data/core-images.json as small PNGs.

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreApi {
    private static final Map<String, JSONObject> TOKENS = new HashMap<>();
    private static final Map<String, Map<String, JSONObject>> LOGS = new HashMap<>();

    /** The push token the server holds for a device and the user it came for, {"token", "id"}, or null. */
    public static synchronized String token(String deviceId) {
        return TOKENS.containsKey(deviceId) ? TOKENS.get(deviceId).toString() : null;
    }

    /** The log records the server keeps for a device, in the order they first came, as a JSON array. */
    public static synchronized String logs(String deviceId) {
        return new JSONArray(LOGS.getOrDefault(deviceId, new LinkedHashMap<>()).values()).toString();
    }

    static void register() throws Exception {
        StubServer.route("app-server.example", "/apps/branding/", "setToken", CoreApi::setToken);
        StubServer.route("app-server.example", "/apps/branding/", "addLog", CoreApi::addLog);

        JSONArray accounts = new JSONObject(StubServer.data("core-form-stats.json")).getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            URI api = URI.create(account.getString("api"));
            StubServer.route(api.getHost(), api.getPath() + "get-statistics", null, call -> statistics(account, call));
        }

        JSONObject images = new JSONObject(StubServer.data("core-images.json"));
        for (String url : images.keySet()) {
            URI uri = URI.create(url);
            StubServer.route(uri.getHost(), uri.getPath(), null, call -> png(images.getJSONArray(url)));
        }
        StubServer.route("app-server.example", "/branding/app/resizedImage.php", "imageSrc", call -> {
            JSONArray image = images.optJSONArray(call.param("imageSrc"));
            return image == null ? null : png(image);
        });
    }

    /** setToken: the token replaces the device's old one when the validation fits the device id. */
    private static synchronized Object setToken(StubServer.Call call) throws Exception {
        JSONObject request = new JSONObject(call.decrypted("setToken"));
        String device = request.optString("IMEI", null);
        if (device == null || !validates(request.optString("VALIDATION"), device) || request.optString("TOKEN").isEmpty()) {
            return call.encrypted("Invalid Request");
        }
        TOKENS.put(device, new JSONObject().put("token", request.getString("TOKEN")).put("id", request.optInt("id")));
        return call.encrypted("Token Successfully Saved");
    }

    /** addLog: "|"-joined encrypted records from the device named by the encrypted validation; each kept once. */
    private static synchronized Object addLog(StubServer.Call call) throws Exception {
        String device = plain(call.param("validation"));
        if (device == null || device.isEmpty()) {
            return new JSONObject().put("result", false).put("msg", "Invalid Request");
        }
        Map<String, JSONObject> kept = LOGS.computeIfAbsent(device, d -> new LinkedHashMap<>());
        int saved = 0;
        for (String record : call.param("data").split("\\|")) {
            String[] log = Codec.decrypt(record);
            if (log != null) {
                JSONObject entry = new JSONObject(log[0]);
                if (kept.putIfAbsent(entry.optString("timestamp"), entry) == null) {
                    saved++;
                }
            }
        }
        return new JSONObject().put("result", true).put("saved", saved);
    }

    /** get-statistics: the account's visits when username, password and bearer token are its own. */
    private static Object statistics(JSONObject account, StubServer.Call call) throws Exception {
        if (!account.getString("username").equals(call.param("username"))
                || !account.getString("password").equals(call.param("password"))
                || !("Bearer " + account.getString("token")).equals(call.headers.get("authorization"))) {
            return new JSONObject().put("result", false).put("msg", "Invalid credentials");
        }
        JSONArray data = new JSONArray();
        JSONArray visits = account.getJSONArray("visits");
        for (int i = 0; i < visits.length(); i++) {
            JSONObject visit = new JSONObject(visits.getJSONObject(i).toString());
            visit.put("form_user_id", account.getInt("user_id"));
            visit.put("data", visit.getJSONArray("data").toString());
            data.put(visit);
        }
        return new JSONObject().put("result", true).put("data", data);
    }

    /** The app's validation: a slice of the SHA-512 hex of the device id, then "$" and where the slice ends. */
    private static boolean validates(String validation, String device) throws Exception {
        int dollar = validation.lastIndexOf('$');
        if (dollar < 1) {
            return false;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(device.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        int end = Integer.parseInt(validation.substring(dollar + 1));
        String slice = validation.substring(0, dollar);
        return end <= hex.length() && end >= slice.length() && hex.substring(end - slice.length(), end).equals(slice);
    }

    /** A short plain text (not JSON) in the protocol encoding, with any key the server knows. */
    private static String plain(String hex) throws Exception {
        if (hex == null || hex.isEmpty() || hex.length() % 32 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        for (String key : Codec.keys()) {
            String[] parts = key.split(":");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(parts[0].getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(parts[1].getBytes(StandardCharsets.UTF_8)));
            String text = new String(cipher.doFinal(bytes), StandardCharsets.UTF_8).replaceAll("\0+$", "");
            if (text.matches("[\\x20-\\x7e]+")) {
                return text;
            }
        }
        return null;
    }

    /** [width, height, "#rrggbb"] drawn as a PNG of that size and colour. */
    private static byte[] png(JSONArray image) throws Exception {
        BufferedImage picture = new BufferedImage(image.getInt(0), image.getInt(1), BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(image.getString(2)).getRGB();
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                picture.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }
}
