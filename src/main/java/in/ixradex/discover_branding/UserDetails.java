/*
 * Holds one customer's profile, licence flags and three dates as plain fields, filled in through
 * setters by whoever builds it. Three of the date setters also split their text into int year,
 * month and day fields. The expiry setter then works out how many days remain and may raise the
 * renewal reminder. The int date fields reflect a date only after its string setter has run, and
 * daysLeft only after setEXPIRY_DATE.
 */
package in.ixradex.discover_branding;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UserDetails {
    private int CUST_ID = 0;
    private int APP_VERSION = 0;
    /**
     * Year, month and day parts for the demo (d), registration (r) and expiry (e) dates. They stay
     * 0 until the matching string setter parses a value, and daysLeft stays 0 until an expiry date
     * is set.
     */
    private int  dDate=0,dMonth=0,dYear=0,rDate=0,rMonth=0,rYear=0,eDate=0,eMonth=0,eYear=0,daysLeft=0;
    private String NAME = null;
    private String DESIGNATION=null;
    private String MOBILE=null;
    private String EMAIL=null;
    private String ADD1=null;
    private String ADD2=null;
    private String CITY=null;
    private String STATE=null;
    private String COUNTRY=null;
    private String WEBSITE=null;
    private String REF_ID=null;
    private String DEALER_NUMBER=null;
    private String REG_DATE=null;
    private String DEMO_DATE=null;
    private String IMEI=null;
    private String EXPIRY_DATE=null;
    private String TITLE=null;
    private String MESSAGE=null;
    private String POSTAL=null;
    private String CHANGED = null;
    private String CHANGED_DATA = null;
    /**
     * All start false and change only through their setters, except RenewReminder, which
     * getExpiryInDays also sets.
     */
    private boolean EXPIRED = false,REGISTERED = false,REFERED = false,DEALER = false,Server_Result=false,TRANSFERED=false,RenewReminder=false;

    int getCUST_ID() {
        return CUST_ID;
    }
    void setCUST_ID(int CUST_ID) {
        this.CUST_ID = CUST_ID;
    }

    int getAPP_VERSION() {
        return APP_VERSION;
    }

    void setAPP_VERSION(int APP_VERSION) {
        this.APP_VERSION = APP_VERSION;
    }

    String getNAME() {
        return NAME;
    }

    void setNAME(String NAME) {
        this.NAME = NAME;
    }

    String getDESIGNATION() {
        return DESIGNATION;
    }

    void setDESIGNATION(String DESIGNATION) {
        this.DESIGNATION = DESIGNATION;
    }

    String getMOBILE() {
        return MOBILE;
    }

    void setMOBILE(String MOBILE) {
        this.MOBILE = MOBILE;
    }

    String getEMAIL() {
        return EMAIL;
    }

    void setEMAIL(String EMAIL) {
        this.EMAIL = EMAIL;
    }

    String getADD1() {
        return ADD1;
    }

    void setADD1(String ADD1) {
        this.ADD1 = ADD1;
    }

    String getADD2() {
        return ADD2;
    }

    void setADD2(String ADD2) {
        this.ADD2 = ADD2;
    }

    String getCITY() {
        return CITY;
    }

    void setCITY(String CITY) {
        this.CITY = CITY;
    }

    String getSTATE() {
        return STATE;
    }

    void setSTATE(String STATE) {
        this.STATE = STATE;
    }

    String getCOUNTRY() {
        return COUNTRY;
    }

    void setCOUNTRY(String COUNTRY) {
        this.COUNTRY = COUNTRY;
    }

    String getWEBSITE() {
        return WEBSITE;
    }

    void setWEBSITE(String WEBSITE) {
        this.WEBSITE = WEBSITE;
    }

    String getREF_ID() {
        return REF_ID;
    }

    void setREF_ID(String REF_ID) {
        this.REF_ID = REF_ID;
    }

    String getDEALER_NUMBER() {
        return DEALER_NUMBER;
    }

    void setDEALER_NUMBER(String DEALER_NUMBER) {
        this.DEALER_NUMBER = DEALER_NUMBER;
    }

    String getREG_DATE() {
        return REG_DATE;
    }

    void setREG_DATE(String REG_DATE) {
        this.REG_DATE = REG_DATE;
        // Expects year, month and day joined by a separator, such as a value shaped yyyy-MM-dd,
        // giving year at index 0, month at 1 and day at 2. A null argument leaves the int fields
        // as they were.
        if(this.REG_DATE!=null) {
            String[] ed = null;
            // If both separators occur, the "/" split below runs last and wins. Text with neither
            // leaves ed null, so the int fields keep their previous values.
            if (this.REG_DATE.contains("-")) {
                ed = this.REG_DATE.split("-");
            }
            if (this.REG_DATE.contains("/")) {
                ed = this.REG_DATE.split("/");
            }
            if (ed != null) {
                // The parts must be whole numbers and there must be at least three, or parseInt or
                // the array index throws out of this setter.
                setrDate(Integer.parseInt(ed[2]));
                setrMonth(Integer.parseInt(ed[1]));
                setrYear(Integer.parseInt(ed[0]));
            }
        }
    }

    String getDEMO_DATE() {
        return DEMO_DATE;
    }

    void setDEMO_DATE(String DEMO_DATE) {
        // Same year-first format as setREG_DATE, but the argument must be non-null, since contains
        // runs before any check.
        this.DEMO_DATE = DEMO_DATE;
        String[] ed = null;
        if(this.DEMO_DATE.contains("-")){
            ed= this.DEMO_DATE.split("-");
        }
        if(this.DEMO_DATE.contains("/")){
            ed= this.DEMO_DATE.split("/");
        }
        if (ed != null) {
            setdDate(Integer.parseInt(ed[2]));
            setdMonth(Integer.parseInt(ed[1]));
            setdYear(Integer.parseInt(ed[0]));
        }
    }

    String getIMEI() {
        return IMEI;
    }

    void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    String getEXPIRY_DATE() {
        return EXPIRY_DATE;
    }

    void setEXPIRY_DATE(String EXPIRY_DATE) {
        // Parses like the demo date setter, then recomputes daysLeft from the e-fields, so those
        // must be stored before that call. Text with no separator leaves the previous parts (0 at
        // first) in use.
        this.EXPIRY_DATE = EXPIRY_DATE;
        String[] ed = null;
        if (this.EXPIRY_DATE.contains("-")) {
            ed = this.EXPIRY_DATE.split("-");
        }
        if (this.EXPIRY_DATE.contains("/")) {
            ed = this.EXPIRY_DATE.split("/");
        }
        if (ed != null) {
            seteDate(Integer.parseInt(ed[2]));
            seteMonth(Integer.parseInt(ed[1]));
            seteYear(Integer.parseInt(ed[0]));
        }
        // The returned count is discarded; the call is made for its effect on daysLeft and
        // RenewReminder.
        getExpiryInDays();
    }

    int getDaysLeft() {
        return daysLeft;
    }

    void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    boolean isRenewReminder() {
        return RenewReminder;
    }

    void setRenewReminder(boolean renewReminder) {
        RenewReminder = renewReminder;
    }

    String getMESSAGE() {
        return MESSAGE;
    }

    void setMESSAGE(String MESSAGE) {
        this.MESSAGE = MESSAGE;
    }

    String getTITLE() {
        return TITLE;
    }

    void setTITLE(String TITLE) {
        this.TITLE = TITLE;
    }

    String getPOSTAL() {
        return POSTAL;
    }

    void setPOSTAL(String POSTAL) {
        this.POSTAL = POSTAL;
    }

    boolean isEXPIRED() {
        return EXPIRED;
    }

    void setEXPIRED(boolean EXPIRED) {
        this.EXPIRED = EXPIRED;
    }

    boolean isREGISTERED() {
        return REGISTERED;
    }

    void setREGISTERED(boolean REGISTERED) {
        this.REGISTERED = REGISTERED;
    }

    boolean isREFERED() {
        return REFERED;
    }

    void setREFERED(boolean REFERED) {
        this.REFERED = REFERED;
    }

    boolean isDEALER() {
        return DEALER;
    }

    void setDEALER(boolean DEALER) {
        this.DEALER = DEALER;
    }

    int getdDate() {
        return dDate;
    }

    void setdDate(int dDate) {
        this.dDate = dDate;
    }

    int getdMonth() {
        return dMonth;
    }

    void setdMonth(int dMonth) {
        this.dMonth = dMonth;
    }

    int getdYear() {
        return dYear;
    }

    void setdYear(int dYear) {
        this.dYear = dYear;
    }

    int getrDate() {
        return rDate;
    }

    void setrDate(int rDate) {
        this.rDate = rDate;
    }

    int getrMonth() {
        return rMonth;
    }

    void setrMonth(int rMonth) {
        this.rMonth = rMonth;
    }

    int getrYear() {
        return rYear;
    }

    void setrYear(int rYear) {
        this.rYear = rYear;
    }

    int geteDate() {
        return eDate;
    }

    void seteDate(int eDate) {
        this.eDate = eDate;
    }

    int geteMonth() {
        return eMonth;
    }

    void seteMonth(int eMonth) {
        this.eMonth = eMonth;
    }

    int geteYear() {
        return eYear;
    }

    void seteYear(int eYear) {
        this.eYear = eYear;
    }

    boolean isServer_Result() {
        return Server_Result;
    }

    void setServer_Result(boolean server_Result) {
        Server_Result = server_Result;
    }

    boolean isTRANSFERED() {
        return TRANSFERED;
    }

    void setTRANSFERED(boolean TRANSFERED) {
        this.TRANSFERED = TRANSFERED;
    }
    String getCHANGED() {
        return CHANGED;
    }
    void setCHANGED(String CHANGED) {
        this.CHANGED = CHANGED;
    }
    String getCHANGED_DATA() {
        return CHANGED_DATA;
    }
    void setCHANGED_DATA(String CHANGED_DATA) {
        this.CHANGED_DATA = CHANGED_DATA;
    }
    /**
     * Counts whole days from now until the stored expiry day in the Asia/Calcutta zone. Only day,
     * month and year of to_date are replaced, so it keeps the current time of day and the gap is
     * whole days plus the few milliseconds between the two getInstance calls.
     */
    private int getExpiryInDays() {
        int days = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Calendar from_now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        Calendar to_date = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));


        to_date.set(Calendar.DAY_OF_MONTH, this.geteDate());
        // Calendar months are zero-based, so a stored month of 3 becomes 2.
        to_date.set(Calendar.MONTH, this.geteMonth() - 1);
        to_date.set(Calendar.YEAR, this.geteYear());

        try {
            Date d1 = from_now.getTime();
            // A day is 86,400,000 ms, and integer division truncates toward zero. So 15.9 days
            // gives 15, and a date half a day past gives 0 rather than -1.
            days = (int) ((to_date.getTime().getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
            setDaysLeft(days);
            // Any value below 16, including 0 and negatives, turns the reminder on. Nothing in
            // this class turns it back off.
            if(getDaysLeft()<16){
                this.setRenewReminder(true);
            }

        } catch (Exception e) {
            Log.w("DS_USR_DETAILS","DATE-DIFFER=> "+e);
        }

        return days;
    }
}
