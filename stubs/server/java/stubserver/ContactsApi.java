package stubserver;

// Stand-in for the app server's billing (POST /apps/api/ method=setPaymentTransaction, which ContactPage and
// SMSServices send through mCons.processPayment after a UPI payment). It keeps every payment record it is told
// of under its user, and answers unpaid (result false, status pending) until a test's own call to
// https://payments.example/stub/paid (user=<id>&transaction=<id>) marks that user's transaction paid: nothing
// else sets paid. It adds no credits and renews no licence. The payments it keeps are listed with the user's
// transactions (LaunchApi's getPaymentTransactions).

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ContactsApi {
    private static final Map<String, List<JSONObject>> PAYMENTS = new HashMap<>();
    private static final Set<String> PAID = new HashSet<>();

    static void register() {
        StubServer.route("app-server.example", "/apps/api/", "setPaymentTransaction", ContactsApi::payment);
        StubServer.route("payments.example", "/stub/paid", null, call -> {
            if (call.param("user") == null || call.param("transaction") == null) {
                return null;
            }
            synchronized (PAID) {
                PAID.add(call.param("user") + ":" + call.param("transaction"));
            }
            return new JSONObject().put("result", true);
        });
    }

    private static Object payment(StubServer.Call call) throws Exception {
        String data = call.decrypted("data");
        if (data == null) {
            return null;
        }
        JSONObject record = new JSONObject(data);
        String user = record.optString("id");
        String transaction = record.optString("transaction_id");
        record.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        boolean paid;
        synchronized (PAID) {
            PAYMENTS.computeIfAbsent(user, id -> new ArrayList<>()).add(record);
            paid = PAID.contains(user + ":" + transaction);
        }
        JSONObject answer = new JSONObject().put("result", paid).put("status", paid ? "success" : "pending");
        answer.put("msg", paid ? "Payment received for transaction " + transaction + "."
                : "Payment for transaction " + transaction + " is not confirmed yet.");
        return call.encrypted(answer);
    }

    /** The payments kept for this user as rows of their transactions: a row id, the status as the server sees it. */
    static JSONArray transactions(String user) throws Exception {
        JSONArray rows = new JSONArray();
        synchronized (PAID) {
            for (JSONObject record : PAYMENTS.getOrDefault(user, new ArrayList<>())) {
                boolean paid = PAID.contains(user + ":" + record.optString("transaction_id"));
                rows.put(new JSONObject(record.toString()).put("id", 9000 + rows.length()).put("status", paid ? "success" : "pending")
                        .put("updated_at", record.getString("created_at")));
            }
        }
        return rows;
    }
}
