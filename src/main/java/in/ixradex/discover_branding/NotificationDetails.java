/*
 * Holds one notification's fields as a plain mutable bean with a getter and setter for each;
 * nothing is validated or derived.
 */
package in.ixradex.discover_branding;

public class NotificationDetails {
    /**
     * The int fields start at -1, so a value that was never set differs from a stored 0; the class
     * gives Open and Read no meaning beyond holding them.
     */
    int _ID = -1, Open = -1, Read = -1;
    /**
     * Every text field starts as null. CustIDs and ImagesUrls are each a single String, so any
     * list format inside them is left to the callers.
     */
    String CustIDs = null, Ticker = null, Title = null, Url = null, UrlText = null, ImagesUrls = null, Message = null, DateTime = null, DATA = null;

    public int get_ID() {
        return _ID;
    }

    public void set_ID(int _ID) {
        this._ID = _ID;
    }

    public String getCustIDs() {
        return CustIDs;
    }

    public void setCustIDs(String custIDs) {
        CustIDs = custIDs;
    }

    public String getTicker() {
        return Ticker;
    }

    public void setTicker(String ticker) {
        Ticker = ticker;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getUrlText() {
        return UrlText;
    }

    public void setUrlText(String urlText) {
        UrlText = urlText;
    }

    public String getImagesUrls() {
        return ImagesUrls;
    }

    public void setImagesUrls(String imagesUrls) {
        ImagesUrls = imagesUrls;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public int getOpen() {
        return Open;
    }

    public void setOpen(int open) {
        Open = open;
    }

    public int getRead() {
        return Read;
    }

    public void setRead(int read) {
        Read = read;
    }

    public String getDateTime() {
        return DateTime;
    }

    public void setDateTime(String dateTime) {
        DateTime = dateTime;
    }

    public String getDATA() {
        return DATA;
    }

    public void setDATA(String DATA) {
        this.DATA = DATA;
    }
}
