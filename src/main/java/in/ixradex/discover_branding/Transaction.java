/*
 * Data holder for one transaction record: id, creation and update times, amount, purpose, status,
 * JSON details and response, and an online ID. The details and response setters take raw strings
 * and parse them into JSONObject, and instances sort by update time.
 */
package in.ixradex.discover_branding;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction implements Comparable<Transaction> {
    /**
     * id is the local identifier, separate from onlineID; both default to 0 until set.
     */
    private int id = 0;
    private long create_at = 0;
    private long update_at = 0;
    private float amount = 0;
    private String For = null;
    private String status = null;
    private JSONObject details = null;
    private JSONObject response = null;
    private int onlineID=0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getCreate_at() {
        return create_at;
    }

    public void setCreate_at(long create_at) {
        this.create_at = create_at;
    }

    public long getUpdate_at() {
        return update_at;
    }

    public void setUpdate_at(long update_at) {
        this.update_at = update_at;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getFor() {
        return For;
    }

    public void setFor(String aFor) {
        For = aFor;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public JSONObject getDetails() {
        return details;
    }

    /**
     * Parses only text whose first character is "{" or "["; a leading space fails that check. Text
     * starting with "[" passes the check, but JSONObject rejects an array and the exception is
     * caught. Null, unparseable or non-JSON input leaves any earlier details unchanged.
     */
    public void setDetails(String details) {
        try {
            if (details != null && (details.indexOf("{") == 0 || details.indexOf("[") == 0)) {
                this.details = new JSONObject(details);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public JSONObject getResponse() {
        return response;
    }

    /**
     * Unlike setDetails, input that does not start with "{" or "[" clears response to null. A
     * parse failure only prints and keeps the previous value.
     */
    public void setResponse(String response) {
        if (response != null && (response.indexOf("{") == 0 || response.indexOf("[") == 0)) {
            try {
                this.response = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            this.response = null;
        }

    }

    /**
     * Orders by update_at ascending. Only the sign of the result matters to callers.
     */
    @Override
    public int compareTo(Transaction o) {
        // Long.compare avoids the overflow that casting a difference of two longs to int could
        // cause.
        return Long.compare(getUpdate_at(), o.getUpdate_at());
    }

    public void setOnlineID(int onlineID) {
        this.onlineID = onlineID;
    }

    public int getOnlineID() {
        return onlineID;
    }
}
