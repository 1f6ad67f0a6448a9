package stubserver;

// Start-up and sign-in calls: the geo service, the countries list, and the licence server, which is a stand-in
// that always refuses: no call activates, transfers, registers, recovers or checks a licence here.

import org.json.JSONArray;
import org.json.JSONObject;

final class LaunchApi {
    static final String REFUSED = "This licence server is a stand-in: it activates and renews no licence. Please contact us.";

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
    }

    private static Object refuse(StubServer.Call call) throws Exception {
        call.decrypted("data");
        return call.encrypted(new JSONObject().put("result", false).put("msg", REFUSED));
    }
}
