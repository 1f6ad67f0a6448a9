package stubserver;

// Start-up and sign-in calls: the geo service, the countries list, and the licence server, which is a stand-in
// that always refuses: no call activates, transfers, registers, recovers or checks a licence here.
// Also the account screens' calls: the feedback it keeps, the how-to video list, the user's past payment
// transactions (data/launch-transactions.json and the payments the billing stand-in keeps), and the online
// payment page (unpaid: it takes no payment here).

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LaunchApi {
    static final String REFUSED = "This licence server is a stand-in: it activates and renews no licence. Please contact us.";
    static final List<Map<String, String>> FEEDBACK = new ArrayList<>();

    static void register() {
        StubServer.route("geo-service.example", "/api/geo/", "getGeoAll", call -> {
            JSONObject places = new JSONObject(StubServer.data("geo.json"));
            JSONObject geo = places.optJSONObject(call.remoteAddress);
            return geo == null ? null : new JSONObject(geo.toString()).put("request", call.remoteAddress);
        });
        StubServer.route("app-server.example", "/api/world/", "getCountries", call -> new JSONArray(StubServer.data("countries.json")));

        for (String method : new String[]{"verifyBrandingOTP", "updateLicensedDevice", "checkLicense", "sendVerificationOTP"}) {
            StubServer.route("app-server.example", "/apps/dsBranding/", method, LaunchApi::refuse);
        }
        StubServer.route("app-server.example", "/api/", "getLicinfoAccount", LaunchApi::refuse);
        for (String field : new String[]{"newUser", "existingUser"}) {
            StubServer.route("app-server.example", "/apps/branding/", field, call -> {
                call.decrypted(field);
                return call.encrypted(new JSONObject().put("result", false).put("title", "Licence Server").put("msg", REFUSED));
            });
        }

        StubServer.route("app-server.example", "/apps/branding/", "Feedback", LaunchApi::feedback);
        StubServer.route("app-server.example", "/apps/api/", "getVideos", call -> {
            if (call.decrypted("data") == null) {
                return null;
            }
            List<JSONObject> videos = new ArrayList<>();
            JSONArray all = new JSONArray(StubServer.data("launch-videos.json"));
            for (int i = 0; i < all.length(); i++) {
                videos.add(all.getJSONObject(i));
            }
            videos.sort((a, b) -> Integer.compare(a.optInt("SORTING"), b.optInt("SORTING")));
            return call.encrypted(new JSONObject().put("videos", new JSONArray(videos)));
        });
        StubServer.route("backend.example", "/apps/api/", "getPaymentTransactions", call -> {
            String data = call.decrypted("data");
            if (data == null) {
                return call.encrypted(new JSONObject().put("result", false).put("msg", "Invalid request"));
            }
            String user = String.valueOf(new JSONObject(data).optInt("id"));
            JSONArray kept = new JSONObject(StubServer.data("launch-transactions.json")).optJSONArray(user);
            JSONArray rows = kept == null ? new JSONArray() : kept;
            JSONArray paid = ContactsApi.transactions(user);
            for (int i = 0; i < paid.length(); i++) {
                rows.put(paid.get(i));
            }
            return call.encrypted(new JSONObject().put("result", true).put("data", rows));
        });
        StubServer.route("payments.example", "/payOnline", null, call -> StubServer.data("launch-payonline.html"));
    }

    /** Keeps each feedback that has a message; the answer, shown by the app as it is, tells its number. */
    private static Object feedback(StubServer.Call call) {
        String message = call.param("MESSAGE");
        if (message == null || message.trim().isEmpty()) {
            return "";
        }
        synchronized (FEEDBACK) {
            FEEDBACK.add(call.params);
            return "Thank you " + call.param("USERNAME") + ", your feedback no. " + FEEDBACK.size() + " has been received.";
        }
    }

    private static Object refuse(StubServer.Call call) throws Exception {
        call.decrypted("data");
        return call.encrypted(new JSONObject().put("result", false).put("msg", REFUSED));
    }
}
