/*
 * Carries a list of SMS records as one Serializable value with a fixed serialVersionUID; it keeps
 * the list reference it is given rather than a copy.
 */
package in.ixradex.discover_branding;

import java.io.Serializable;
import java.util.ArrayList;

class SMSListWrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList<SMSList> smsList;

    public SMSListWrapper(ArrayList<SMSList> data) {
        this.smsList = data;
    }

    public ArrayList<SMSList> getSmsList() {
        return smsList;
    }

    public void setSmsList(ArrayList<SMSList> smsList) {
        this.smsList = smsList;
    }
}
