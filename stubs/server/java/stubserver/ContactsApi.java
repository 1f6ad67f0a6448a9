package stubserver;

// Stand-in for the app server's billing (POST /apps/api/ method=setPaymentTransaction, which ContactPage and
// SMSServices send through mCons.processPayment after a UPI payment). It keeps every payment record it is told
// of under its user, and answers unpaid (result false, status pending) until a test's own call to
// https://payments.example/stub/paid (user=<id>&transaction=<id>) marks that user's transaction paid: nothing
// else sets paid. It adds no credits and renews no licence.

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
}
