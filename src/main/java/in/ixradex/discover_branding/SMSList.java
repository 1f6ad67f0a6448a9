/*
 * Holds one SMS record: recipient number and optional name, message text, route, Base64 icon,
 * status text, sent and delivered flags, credits used, and send, update and delivery times.
 * Accessors only read or write fields. Records are Serializable and order themselves by send time.
 */
package in.ixradex.discover_branding;

public class SMSList implements Comparable<SMSList>, java.io.Serializable {
    /**
     * The three time fields hold epoch milliseconds as decimal strings, which callers parse with
     * Long.valueOf.
     */
    private String icon, sendTo, sendToName, message, status, sendTime, updateTime, deliveredTime,
            route;
    /**
     * id receives the database row id when a sent record is stored; smsCount holds the credits the
     * gateway reports.
     */
    private int cID, id, smsCount;
    /**
     * sent is true only when the gateway reports success; the list adapter shows delivered ahead
     * of sent.
     */
    private boolean delivered, sent;

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getcID() {
        return cID;
    }

    public void setcID(int cID) {
        this.cID = cID;
    }

    String getSendTime() {
        return sendTime;
    }

    void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    String getUpdateTime() {
        return updateTime;
    }

    void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    String getDeliveredTime() {
        return deliveredTime;
    }

    void setDeliveredTime(String deliveredTime) {
        this.deliveredTime = deliveredTime;
    }

    String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    String getSendTo() {
        return sendTo;
    }

    void setSendTo(String sendTo) {
        this.sendTo = sendTo;
    }

    String getSendToName() {
        return sendToName;
    }

    void setSendToName(String sendToName) {
        this.sendToName = sendToName;
    }

    String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    int getSmsCount() {
        return smsCount;
    }

    void setSmsCount(int smsCount) {
        this.smsCount = smsCount;
    }

    String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }

    boolean isDelivered() {
        return delivered;
    }

    void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    @Override
    public int compareTo(SMSList smsList) {
        // Orders records ascending by parsed send time, e.g. "1000" sorts before "2000". Both
        // records need a numeric, non-null send time, or Long.valueOf throws.
        return Long.compare(Long.valueOf(this.getSendTime()), Long.valueOf(smsList.getSendTime()));
    }
}
