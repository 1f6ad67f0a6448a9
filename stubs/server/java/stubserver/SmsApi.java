package stubserver;

// Stand-in for the SMS service: the SMS account calls of the app server (acme-messaging.example/apps/dsBranding/:
// sign-up, login, OTP login, password reset, token), the SMS gateway it hands out (acme-messaging.example/api/v2/:
// checkBalance, sendSMS, and the inbox of each number, where its messages and OTPs arrive) and the schedule calls
// (setSmsSchedule on service.example and app-server.example, triggerSchedule on app-server.example, removeSchedule
// and getSmsSchedules on api.example, checkSchedules on sms-portal.example). It keeps the accounts
// (data/sms-accounts.json and those signed up), their balances, the messages sent to each number and the
// schedules, which it sends through its gateway when the app triggers them or once they are due.

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SmsApi {
    static final String GATEWAY = "https://acme-messaging.example/api/v2/";
    private static final List<JSONObject> ACCOUNTS = new ArrayList<>();
    private static final Map<String, JSONArray> INBOX = new HashMap<>();
    private static final Map<Integer, JSONObject> OTPS = new HashMap<>();
    private static final List<JSONObject> SCHEDULES = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register() {
        for (String method : new String[]{"smsSignUp", "getSMSToken", "validateSMSUserCredentials", "smsLoginWithOtp",
                "verifyOtpForSmsLogin", "setNewSMSPassword"}) {
            StubServer.route("acme-messaging.example", "/apps/dsBranding/", method, call -> encrypted(call, SmsApi::accountCall));
        }
        StubServer.route("acme-messaging.example", "/api/v2/checkBalance", null, SmsApi::checkBalance);
        StubServer.route("acme-messaging.example", "/api/v2/sendSMS", null, SmsApi::sendSMS);
        StubServer.route("acme-messaging.example", "/api/v2/inbox", null, call -> inbox(call.param("mobile")));
        StubServer.route("service.example", "/apps/api/", "setSmsSchedule", call -> encrypted(call, SmsApi::setSchedule));
        StubServer.route("app-server.example", "/apps/api/", "setSmsSchedule", call -> encrypted(call, SmsApi::setSchedule));
        StubServer.route("app-server.example", "/apps/api/", "triggerSchedule", call -> encrypted(call, SmsApi::trigger));
        StubServer.route("api.example", "/apps/schedules/", "removeSchedule", call -> encrypted(call, SmsApi::remove));
        StubServer.route("api.example", "/apps/schedules/", "getSmsSchedules", call -> encrypted(call, SmsApi::list));
        StubServer.route("sms-portal.example", "/apps/dsBranding/", "checkSchedules", call -> encrypted(call, SmsApi::check));
    }

    private interface Operation {
        JSONObject answer(String method, JSONObject request) throws Exception;
    }

    private static Object encrypted(StubServer.Call call, Operation operation) throws Exception {
        String data = call.decrypted("data");
        if (data == null) {
            return null;
        }
        synchronized (SmsApi.class) {
            return call.encrypted(operation.answer(call.param("method"), new JSONObject(data)));
        }
    }

    private static List<JSONObject> accounts() throws Exception {
        if (ACCOUNTS.isEmpty()) {
            JSONArray shipped = new JSONArray(StubServer.data("sms-accounts.json"));
            for (int i = 0; i < shipped.length(); i++) {
                ACCOUNTS.add(shipped.getJSONObject(i));
            }
        }
        return ACCOUNTS;
    }

    private static JSONObject account(String field, Object value) throws Exception {
        for (JSONObject account : accounts()) {
            if (account.get(field).toString().equals(String.valueOf(value))) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("result", false).put("msg", msg);
    }

    private static String code(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    private static JSONObject login(JSONObject account, String msg) throws Exception {
        return new JSONObject().put("result", true).put("msg", msg)
                .put("smsUsername", account.getString("username")).put("smsPassword", account.getString("password"))
                .put("smsToken", account.getString("token")).put("smsURL", GATEWAY)
                .put("smsPromotionalBalance", account.getInt("promotional"))
                .put("smsTransactionalBalance", account.getInt("transactional"));
    }

    private static JSONObject accountCall(String method, JSONObject request) throws Exception {
        int userID = request.optInt("userID");
        JSONObject account = account("userID", userID);
        switch (method) {
            case "smsSignUp":
                if (account != null) {
                    return fail("An SMS account exists with same user, please login to it.");
                }
                account = new JSONObject().put("userID", userID).put("username", "ds" + userID).put("password", code(8))
                        .put("mobile", "").put("token", code(16)).put("promotional", 0).put("transactional", 0);
                accounts().add(account);
                return login(account, "Your SMS account is ready: " + account.getString("username"));
            case "getSMSToken":
                account = account("username", request.optString("username"));
                if (account == null) {
                    return fail("SMS record not found!");
                }
                return account.getString("password").equals(request.optString("password"))
                        ? login(account, "SMS account verified") : fail("Invalid SMS credentials!");
            case "validateSMSUserCredentials":
                String name = request.optString("username");
                account = account("username", name) != null ? account("username", name) : account("mobile", name);
                return account != null && account.getString("password").equals(request.optString("password"))
                        ? login(account, "You are logged in to SMS Services") : fail("Invalid username or password!");
            case "smsLoginWithOtp":
                if (account == null) {
                    return fail("This user is not registered in SMS Services!");
                }
                String mobile = account.getString("mobile");
                if (mobile.length() < 10) {
                    return fail("No mobile number is registered with this SMS account!");
                }
                String otp = code(6);
                int messageID = OTPS.size() + 1;
                OTPS.put(messageID, new JSONObject().put("userID", userID).put("otp", otp).put("purpose", request.optInt("msgID")));
                deliver(mobile, "DSSMS", "Your DS SMS Services OTP is " + otp);
                return new JSONObject().put("result", true).put("messageID", messageID)
                        .put("msg", "OTP sent to your registered mobile ******" + mobile.substring(6));
            case "verifyOtpForSmsLogin":
                JSONObject sent = OTPS.get(request.optInt("msgID"));
                if (account == null || sent == null || sent.getInt("userID") != userID || !sent.getString("otp").equals(request.optString("otp"))) {
                    return fail("Invalid OTP!");
                }
                OTPS.remove(request.optInt("msgID"));
                if (sent.getInt("purpose") == -1) {
                    account.put("reset", code(12));
                    return new JSONObject().put("result", true).put("msg", "OTP verified, please set a new password")
                            .put("smsUsername", account.getString("username")).put("smsPassword", account.getString("reset"));
                }
                return login(account, "OTP verified, you are logged in to SMS Services");
            case "setNewSMSPassword":
                account = account("username", request.optString("smsUsername"));
                if (account == null || !request.optString("smsPassword").equals(account.optString("reset", null))) {
                    return fail("Password reset is not verified!");
                }
                String password = request.optString("password");
                if (password.length() < 6 || !password.equals(request.optString("confirmPassword"))) {
                    return fail("The password must have at least 6 characters and match its confirmation!");
                }
                account.put("password", password).remove("reset");
                return login(account, "Your SMS password is changed");
            default:
                return fail("Unknown method");
        }
    }

    private static synchronized void deliver(String mobile, String from, String message) throws Exception {
        INBOX.computeIfAbsent(mobile, k -> new JSONArray()).put(new JSONObject().put("from", from).put("message", message)
                .put("time", System.currentTimeMillis()));
    }

    private static synchronized Object inbox(String mobile) {
        return INBOX.getOrDefault(mobile, new JSONArray());
    }

    /** The gateway's account: the bearer token with its username and password, or null. */
    private static JSONObject gatewayAccount(StubServer.Call call, JSONObject request) throws Exception {
        JSONObject account = account("username", request.optString("username"));
        String bearer = "Bearer " + (account == null ? "" : account.getString("token"));
        return account != null && bearer.equals(call.headers.get("authorization"))
                && account.getString("password").equals(request.optString("password")) ? account : null;
    }

    private static JSONObject balance(JSONObject account) throws Exception {
        return new JSONObject().put("promotional", account.getInt("promotional")).put("transactional", account.getInt("transactional"));
    }

    private static synchronized Object checkBalance(StubServer.Call call) throws Exception {
        JSONObject account = gatewayAccount(call, new JSONObject(new String(call.body, StandardCharsets.UTF_8)));
        return account == null ? new JSONObject().put("result", false).put("error", "Authentication failed")
                : new JSONObject().put("result", true).put("balance", balance(account));
    }

    private static synchronized Object sendSMS(StubServer.Call call) throws Exception {
        JSONObject request = new JSONObject(new String(call.body, StandardCharsets.UTF_8));
        JSONObject account = gatewayAccount(call, request);
        if (account == null) {
            return new JSONObject().put("result", false).put("error", "Authentication failed")
                    .put("balance", new JSONObject().put("promotional", 0).put("transactional", 0));
        }
        return send(account, request.optString("route"), request.optString("mobile"), request.optString("message"),
                request.optString("sender_id"));
    }

    /** One message through the gateway: [{result, usedCredits, status}], or {result:false, error, balance} without credits. */
    private static Object send(JSONObject account, String route, String mobile, String message, String from) throws Exception {
        if (!route.equals("promotional") && !route.equals("transactional")) {
            return new JSONArray().put(new JSONObject().put("result", false).put("error", "Invalid route"));
        }
        if (!mobile.matches("\\d{10}") || message.trim().isEmpty()) {
            return new JSONArray().put(new JSONObject().put("result", false).put("error", "Invalid mobile number or empty message"));
        }
        boolean unicode = !StandardCharsets.US_ASCII.newEncoder().canEncode(message);
        int single = unicode ? 70 : 160, part = unicode ? 67 : 153;
        int credits = message.length() <= single ? 1 : (message.length() + part - 1) / part;
        if (account.getInt(route) < credits) {
            return new JSONObject().put("result", false).put("error", "Insufficient " + route + " credits")
                    .put("balance", balance(account));
        }
        account.put(route, account.getInt(route) - credits);
        deliver(mobile, from, message);
        return new JSONArray().put(new JSONObject().put("result", true).put("usedCredits", credits).put("status", "success"));
    }

    private static JSONObject schedule(int onlineID, int userID) throws Exception {
        for (JSONObject schedule : SCHEDULES) {
            if (schedule.getInt("id") == onlineID && schedule.getInt("userID") == userID) {
                return schedule;
            }
        }
        return null;
    }

    /** Sends a schedule's messages once through the gateway and keeps each recipient's result. */
    private static void run(JSONObject schedule) throws Exception {
        if (schedule.getBoolean("completed")) {
            return;
        }
        JSONObject account = account("userID", schedule.getInt("userID"));
        JSONArray data = schedule.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject sms = data.getJSONObject(i);
            JSONObject result = new JSONObject().put("time", System.currentTimeMillis() / 1000);
            if (account == null) {
                result.put("result", false).put("error", "No SMS account");
            } else {
                result.put("result", true).put("response", send(account, sms.optString("route"), sms.optString("sendTo"),
                        sms.optString("message"), "DSSMS"));
            }
            sms.put("resultData", result);
        }
        schedule.put("completed", true).put("updated", System.currentTimeMillis());
    }

    private static void runDue(JSONObject schedule) throws Exception {
        if (schedule.getLong("time") * 1000 <= System.currentTimeMillis()) {
            run(schedule);
        }
    }

    private static JSONObject setSchedule(String method, JSONObject request) throws Exception {
        JSONObject sent = request.getJSONObject("schedule");
        int userID = request.optInt("userID");
        JSONArray data = sent.optJSONArray("data");
        if (data == null || data.length() == 0 || sent.optString("name").trim().isEmpty() || sent.optLong("time") <= 0) {
            return fail("Invalid schedule data!");
        }
        JSONObject schedule = null;
        if (sent.optInt("onlineID") > 0) {
            schedule = schedule(sent.getInt("onlineID"), userID);
            if (schedule == null || schedule.getBoolean("completed")) {
                return fail("This schedule can not be updated!");
            }
        } else {
            schedule = new JSONObject().put("id", SCHEDULES.size() + 1).put("userID", userID)
                    .put("deviceID", request.optString("deviceID")).put("created", System.currentTimeMillis()).put("completed", false);
            SCHEDULES.add(schedule);
        }
        schedule.put("localID", sent.optInt("id")).put("name", sent.getString("name")).put("time", sent.getLong("time"))
                .put("repeat", sent.optBoolean("isRepeated")).put("repeatType", sent.opt("repeatType"))
                .put("data", new JSONArray(data.toString())).put("updated", System.currentTimeMillis());
        return new JSONObject().put("result", true).put("msg", "Schedule '" + sent.getString("name") + "' is saved")
                .put("inserted_id", schedule.getInt("id"));
    }

    private static JSONObject trigger(String method, JSONObject request) throws Exception {
        JSONObject schedule = schedule(request.optInt("onlineID"), request.optInt("userID"));
        if (schedule == null) {
            return fail("Schedule not found!");
        }
        run(schedule);
        return new JSONObject().put("result", true).put("isCompleted", true).put("msg", "Schedule is sent")
                .put("data", new JSONObject().put("schedule_data", schedule.getJSONArray("data")));
    }

    private static JSONObject remove(String method, JSONObject request) throws Exception {
        JSONObject schedule = schedule(request.optInt("onlineID"), request.optInt("userID"));
        if (schedule == null || schedule.getBoolean("completed")) {
            return fail("This schedule can not be removed!");
        }
        SCHEDULES.set(SCHEDULES.indexOf(schedule), new JSONObject().put("id", schedule.getInt("id")).put("userID", 0));
        return new JSONObject().put("result", true).put("msg", "Schedule '" + schedule.getString("name") + "' is removed");
    }

    /** A schedule row as getSmsSchedules and checkSchedules answer it. */
    private static JSONObject row(JSONObject schedule) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return new JSONObject().put("id", schedule.getInt("id")).put("schedule_id", schedule.getInt("localID"))
                .put("schedule_name", schedule.getString("name")).put("schedule_time", String.valueOf(schedule.getLong("time")))
                .put("schedule_data", schedule.getJSONArray("data").toString())
                .put("schedule_created", format.format(new Date(schedule.getLong("created"))))
                .put("schedule_updated", format.format(new Date(schedule.getLong("updated"))))
                .put("schedule_completed", schedule.getBoolean("completed") ? 1 : 0);
    }

    private static JSONObject list(String method, JSONObject request) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject schedule : SCHEDULES) {
            if (schedule.getInt("userID") == request.optInt("userID") && schedule.getInt("userID") > 0) {
                runDue(schedule);
                rows.put(row(schedule));
            }
        }
        return new JSONObject().put("result", true).put("data", rows);
    }

    /** The schedules the device names by its local ids (the newest of each), sent when due. */
    private static JSONObject check(String method, JSONObject request) throws Exception {
        JSONArray rows = new JSONArray();
        for (String id : request.optString("schedules").split(",")) {
            JSONObject found = null;
            for (JSONObject schedule : SCHEDULES) {
                if (schedule.getInt("userID") == request.optInt("userID") && schedule.getInt("userID") > 0
                        && String.valueOf(schedule.getInt("localID")).equals(id.trim())
                        && schedule.getString("deviceID").equals(request.optString("deviceID"))) {
                    found = schedule;
                }
            }
            if (found != null) {
                runDue(found);
                rows.put(row(found));
            }
        }
        return new JSONObject().put("result", true).put("data", rows);
    }
}
