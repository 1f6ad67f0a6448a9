package stubserver;

// Stand-in for the image side of the app's servers: the pictures its editors load by URL
// (images.example/pictures/?name=..., the files shipped as data/images-<name>), the digital card's themes
// (app.example .../digitalCardThemes.ds, data/images-card-themes.json), and the profile's change of the
// registered mobile (updateUserMobile on the registration URL), which it keeps per user.

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

final class ImagesApi {
    /** Each user's registered mobile as changed here, keyed by the mobile the user had first. */
    static final Map<String, String> MOBILES = new HashMap<>();

    static void register() {
        StubServer.route("images.example", "/pictures/", "name", call -> {
            String name = call.param("name");
            if (!name.matches("[a-z0-9-]+\\.(png|jpg)")) {
                return null;
            }
            try {
                return Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/server/data"), "images-" + name));
            } catch (NoSuchFileException e) {
                return null;
            }
        });
        StubServer.route("app.example", "/apps/branding//digitalCardThemes.ds", null, call -> StubServer.data("images-card-themes.json"));
        StubServer.route("app-server.example", "/apps/branding/", "updateUserMobile", ImagesApi::updateMobile);
    }

    /** {oldMobile, newMobile, imei, validation}: a ten-digit Indian mobile that no other user has replaces the old one. */
    private static Object updateMobile(StubServer.Call call) throws Exception {
        JSONObject request = new JSONObject(call.decrypted("updateUserMobile"));
        String oldMobile = request.optString("oldMobile", "");
        String newMobile = request.optString("newMobile", "");
        JSONObject answer = new JSONObject().put("result", false);
        synchronized (MOBILES) {
            // A user's first mobile is the key; once changed, the old number belongs to no one.
            String user = MOBILES.containsKey(oldMobile) ? null : oldMobile;
            for (Map.Entry<String, String> entry : MOBILES.entrySet()) {
                if (entry.getValue().equals(oldMobile)) {
                    user = entry.getKey();
                }
            }
            if (user == null || !oldMobile.matches("[6-9][0-9]{9}")) {
                answer.put("title", "Not Registered").put("msg", "No account is registered with the mobile " + oldMobile + ".");
            } else if (!newMobile.matches("[6-9][0-9]{9}")) {
                answer.put("title", "Invalid Mobile").put("msg", "Please enter a valid 10 digit Indian mobile number.");
            } else if (MOBILES.containsValue(newMobile)) {
                answer.put("title", "Mobile Not Updated").put("msg", newMobile + " is registered with another account.");
            } else {
                MOBILES.put(user, newMobile);
                answer.put("result", true).put("title", "Mobile Updated").put("msg", "Your registered mobile is now " + newMobile + ".");
            }
        }
        return call.encrypted(new JSONObject().put("SERVER_RESPONSE", answer));
    }
}
