/*
 * Holds one user's profile, SMS account, dates and form-builder settings, all loaded from a single
 * JSON string. setUserData parses the string, keeps the parsed object as userData, then passes
 * each known key to its setter. Each of those setters updates its field and writes the value back
 * into userData under the same key, so getUserData can serialize the current state. Because the
 * setters write into userData, setUserData must run before any setter is called on its own.
 * Form-builder settings collect in a separate object that getUserData merges into userData before
 * serializing.
 */
package in.ixradex.discover_branding;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Log tag for the licinfo warning in setUserData; getExpiryInDays logs under its own tag
     * instead.
     */
    private final String TAG = "DS_User";

    /**
     * Profile fields start null and change only through their setters, and each setter mirrors the
     * value into userData.
     */
    private String name = null;
    private String mobile = null;
    private String email = null;
    private String address1 = null;
    private String address2 = null;
    private String city = null;
    private String postal = null;
    private String state = null;
    private String country = null;
    private String imei = null;
    private String dealer_number = null;
    private String ref_id = null;
    private String demo_date = null;
    private String demo_month = null;
    /**
     * Has no initializer, but a String field still defaults to null like the others.
     */
    private String demo_year ;

    /**
     * Returns null until one of the three demo setters has run at least once.
     */
    public String getdemoDateString() {
        return demoDateString;
    }

    /**
     * Rebuilt by updateDemoDateString as year-month-day from the three demo parts; a part not yet
     * set appears as the text null.
     */
    private String demoDateString;

    private String reg_date = null;
    private String reg_month = null;
    private String reg_year = null;

    public String getRegisterDateString() {
        return registerDateString;
    }

    /**
     * Rebuilt by updateRegisterDateString from reg_year, reg_month and reg_date in that order.
     */
    private String registerDateString;

    /**
     * Expiry parts start at 0, so if the expiry check runs before any date is parsed, year 0 is
     * earlier than the current year and the user counts as expired.
     */
    private int exp_date = 0;
    private int exp_month = 0;
    private int exp_year = 0;

    public String getExpiryDateString() {
        return expiryDateString;
    }

    /**
     * Built from plain ints with no zero padding, so month 3 appears as 3, not 03.
     */
    private String expiryDateString;

    private String sms_username = null;
    private String sms_password = null;
    private String sms_token = null;
    private String designation = null;
    private String profile_pic = null;
    private String company = null;

    private int sms_promotional_balance = 0;
    private int sms_transactional_balance = 0;

    /**
     * Stays 0 unless a positive id arrives, because setUserData ignores ids of 0 or below.
     */
    private int userID = 0;
    /**
     * Drives REGISTERED: setAccount_active sets it true for any positive value.
     */
    private int account_active = 0;

    /**
     * Defaults to 1 when the JSON has no forms key.
     */
    private int forms = 1;

    private String formBuilderUrl = null;
    private String formBuilderToken = null;
    private String formBuilderUsername = null;
    private String formBuilderPassword = null;
    /**
     * Starts as an empty string rather than null, so its getter returns "" when no api_extension
     * key was given.
     */
    private String formBuilderCallExtension = "";

    private JSONObject licinfoAccount = null;
    private JSONObject pricings = null;
    private JSONObject formLimits = null;
    /**
     * Created on first use by whichever form-builder setter runs first; getUserData stores it in
     * userData under formBuilder.
     */
    private JSONObject formBuilder = null;
    /**
     * The parsed input object itself, so keys this class does not map are kept and written out
     * again by getUserData.
     */
    private JSONObject userData = null;
    /**
     * Stays -1 until a positive form-builder id is parsed.
     */
    private int formBuilderUserID = -1;

    private boolean REGISTERED ;
    /**
     * Defaults to false; the expiry checks can only set it to true, never back to false.
     */
    private boolean EXPIRED;

    private String website;
    private String sms_url;

    /**
     * Serializes the current user state, or returns null if setUserData has never run.
     */
    String getUserData() {
        // Replaces any formBuilder value from the input with the object the setters have been
        // filling, so changes made through the form-builder setters reach the output.
        if (formBuilder != null && userData != null) {
            try {
                userData.put("formBuilder", formBuilder);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (userData != null) {
            return userData.toString();
        } else{
            return null;
        }
    }

    /**
     * Parses the JSON text and applies every recognised key in a fixed order, skipping keys that
     * are absent. The key order matters: a JSONException at one key stops the method, and keys
     * after it are never applied.
     */
    void setUserData(String userData) {
        try {
            JSONObject userJson = new JSONObject(userData);
            // Must be assigned before any setter runs, because every setter called below writes
            // into this object.
            this.userData = userJson;

            if (userJson.has("id")) {
                // Only positive ids are applied; 0 or a negative id leaves userID at its previous
                // value.
                if (userJson.getInt("id") > 0) {
                    setUserID(userJson.getInt("id"));
                }
            }

            if (userJson.has("name")) {
                if (userJson.getString("name") != null) {
                    setName(userJson.getString("name"));
                }
            }

            if (userJson.has("mobile")) {
                if (userJson.getString("mobile") != null) {
                    setMobile(userJson.getString("mobile"));
                }
            }

            if (userJson.has("email")) {
                if (userJson.getString("email") != null) {
                    setEmail(userJson.getString("email"));
                }
            }

            if (userJson.has("address1")) {
                if (userJson.getString("address1") != null) {
                    setAddress1(userJson.getString("address1"));
                }
            }

            if (userJson.has("address2")) {
                if (userJson.getString("address2") != null) {
                    setAddress2(userJson.getString("address2"));
                }
            }

            if (userJson.has("city")) {
                if (userJson.getString("city") != null) {
                    setCity(userJson.getString("city"));
                }
            }

            if (userJson.has("postal")) {
                if (userJson.getString("postal") != null) {
                    setPostal(userJson.getString("postal"));
                }
            }

            if (userJson.has("state")) {
                if (userJson.getString("state") != null) {
                    setState(userJson.getString("state"));
                }
            }

            if (userJson.has("country")) {
                if (userJson.getString("country") != null) {
                    setCountry(userJson.getString("country"));
                }
            }

            if (userJson.has("imei")) {
                if (userJson.getString("imei") != null) {
                    setImei(userJson.getString("imei"));
                }
            }

            if (userJson.has("dealer_number")) {
                if (userJson.getString("dealer_number") != null) {
                    setDealer_number(userJson.getString("dealer_number"));
                }
            }

            if (userJson.has("ref_id")) {
                if (userJson.getString("ref_id") != null) {
                    setRef_id(userJson.getString("ref_id"));
                }
            }

            if (userJson.has("designation")) {
                if (userJson.getString("designation") != null) {
                    setDesignation(userJson.getString("designation"));
                }
            }

            if (userJson.has("website")) {
                if (userJson.getString("website") != null) {
                    setWebsite(userJson.getString("website"));
                }
            }

            // getInt also accepts a numeric string; any other value throws JSONException, which
            // ends parsing at this key.
            if (userJson.has("sms_promotional_balance")) {
                if (userJson.getString("sms_promotional_balance") != null) {
                    setSms_promotional_balance(userJson.getInt("sms_promotional_balance"));
                }
            }

            if (userJson.has("sms_transactional_balance")) {
                if (userJson.getString("sms_transactional_balance") != null) {
                    setSms_transactional_balance(userJson.getInt("sms_transactional_balance"));
                }
            }

            if (userJson.has("sms_token")) {
                if (userJson.getString("sms_token") != null) {
                    setSms_token(userJson.getString("sms_token"));
                }
            }

            if (userJson.has("profile_pic")) {
                if (userJson.getString("profile_pic") != null) {
                    setProfile_pic(userJson.getString("profile_pic"));
                }
            }

            if (userJson.has("company")) {
                if (userJson.getString("company") != null) {
                    setCompany(userJson.getString("company"));
                }
            }

            if (userJson.has("forms")) {
                if (userJson.getString("forms") != null) {
                    setForms(userJson.getInt("forms"));
                }
            }

            if (userJson.has("demo_date")) {
                if (userJson.getString("demo_date") != null) {
                    String demoDate = userJson.getString("demo_date");

                    // the date may use either '-' or '/' as separator
                    String[] ddArray = null;
                    // Parts must be in year, month, day order; a value such as Y-M-D or Y/M/D
                    // splits into [Y, M, D].
                    if (demoDate.contains("-")) {
                        ddArray = demoDate.split("-");
                    }
                    // Checked second, so if a value holds both separators the split on '/' is the
                    // one used.
                    if (demoDate.contains("/")) {
                        ddArray = demoDate.split("/");
                    }
                    // With neither separator the array stays null and the demo fields keep their
                    // earlier values.
                    if(ddArray != null) {
                        // Reads index 2, so the value needs at least three parts. Each setter
                        // rebuilds the combined string, so it is only complete after setDemo_year
                        // runs last.
                        setDemo_date(ddArray[2]);
                        setDemo_month(ddArray[1]);
                        setDemo_year(ddArray[0]);
                    }


                }
            }

            if (userJson.has("reg_date")) {
                if (userJson.getString("reg_date") != null) {
                    String regDate = userJson.getString("reg_date");

                    // the date may use either '-' or '/' as separator
                    String[] rdArray = null;
                    if (regDate.contains("-")) {
                        rdArray = regDate.split("-");
                    }
                    if (regDate.contains("/")) {
                        rdArray = regDate.split("/");
                    }
                    if(rdArray != null) {
                        // Follows the same year, month, day layout as the demo date, and needs at
                        // least three parts.
                        setReg_date(rdArray[2]);
                        setReg_month(rdArray[1]);
                        setReg_year(rdArray[0]);
                    }
                }
            }

            if (userJson.has("expiry_date")) {
                if (userJson.getString("expiry_date") != null) {
                    String expiryDate = userJson.getString("expiry_date");

                    // the date may use either '-' or '/' as separator
                    String[] expArray = null;
                    if (expiryDate.contains("-")) {
                        expArray = expiryDate.split("-");
                    }
                    if (expiryDate.contains("/")) {
                        expArray = expiryDate.split("/");
                    }

                    if(expArray != null) {
                        // Each part must be numeric; a NumberFormatException is not a
                        // JSONException, so the catch below does not handle it and it propagates
                        // to the caller.
                        setExp_date(Integer.parseInt(expArray[2]));
                        setExp_month(Integer.parseInt(expArray[1]));
                        setExp_year(Integer.parseInt(expArray[0]));
                    }

                    // Today's date is taken in the Asia/Calcutta zone; Calendar.MONTH counts from
                    // 0, so 1 is added to match the parsed month.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
                    int current_date = calendar.get(Calendar.DAY_OF_MONTH);
                    int current_month = calendar.get(Calendar.MONTH) + 1;
                    int current_year = calendar.get(Calendar.YEAR);

                    // Compares year, then month, then day. In the same year and month, expiry day
                    // 15 against today 16 counts as expired, while against today 15 it does not,
                    // so the expiry day itself is still valid.
                    if ((getExp_year() < current_year)
                            || (getExp_year() == current_year && getExp_month() < current_month)
                            || (getExp_year() == current_year && getExp_month() == current_month && getExp_date() < current_date)) {
                        // Only ever sets the flag to true, so a later date that has not passed
                        // leaves an earlier true in place.
                        setEXPIRED(true);
                    }
                }
            }

            // The JSON key sms_id feeds the sms_username field; the setter writes it back under
            // sms_id, so the serialized key stays the same.
            if (userJson.has("sms_id")) {
                if (userJson.getString("sms_id") != null) {
                    setSms_username(userJson.getString("sms_id"));
                }
            }

            if (userJson.has("sms_pass")) {
                if (userJson.getString("sms_pass") != null) {
                    setSms_password(userJson.getString("sms_pass"));
                }
            }

            // Applied through setAccount_active, which also sets the REGISTERED flag.
            if (userJson.has("account_active")) {
                if (userJson.getString("account_active") != null) {
                    setAccount_active(userJson.getInt("account_active"));
                }
            }

            if (userJson.has("sms_url")) {
                // Besides storing the value, setSms_url forwards it to mCons.setSendSmsUrl.
                setSms_url(userJson.getString("sms_url"));
            }

            if (userJson.has("formBuilder")) {

                if (formBuilder == null) {
                    formBuilder = new JSONObject();
                }

                // getJSONObject throws JSONException if the value is not an object, which ends
                // parsing before pricings and licinfo are read.
                JSONObject formBuilderJSON = userJson.getJSONObject("formBuilder");
                if (formBuilderJSON.has("url")) {
                    if (formBuilderJSON.getString("url") != null) {
                        setFormBuilderUrl(formBuilderJSON.getString("url"));
                    }
                }
                if (formBuilderJSON.has("token")) {
                    if (formBuilderJSON.getString("token") != null) {
                        setFormBuilderToken(formBuilderJSON.getString("token"));
                    }
                }
                if (formBuilderJSON.has("username")) {
                    if (formBuilderJSON.getString("username") != null) {
                        setFormBuilderUsername(formBuilderJSON.getString("username"));
                    }
                }
                if (formBuilderJSON.has("password")) {
                    if (formBuilderJSON.getString("password") != null) {
                        setFormBuilderPassword(formBuilderJSON.getString("password"));
                    }
                }
                if (formBuilderJSON.has("id")) {
                    // As with the user id, only a positive form-builder id is applied, otherwise
                    // it stays at -1.
                    if (formBuilderJSON.getInt("id") > 0) {
                        setFormBuilderUserID(formBuilderJSON.getInt("id"));
                    }
                }
                if (formBuilderJSON.has("api_extension")) {
                    if (formBuilderJSON.getString("api_extension") != null) {
                        setFormBuilderCallExtension(formBuilderJSON.getString("api_extension"));
                    }
                }
                if (formBuilderJSON.has("limits")) {
                    if (formBuilderJSON.getString("limits") != null) {
                        // Kept twice: as formLimits for getFormBuilderLimits, and inside
                        // formBuilder for serialization.
                        setFormBuilderLimits(formBuilderJSON.getJSONObject("limits"));
                    }
                }
            }

            if (userJson.has("pricings")) {
                // Holds the same sub-object that sits inside userData, not a separate copy.
                pricings = userJson.getJSONObject("pricings");
            }

            if (userJson.has("licinfo")) {
                // licinfo is logged at warning level, then passed to mCons.setLicinfo; it is not
                // stored in a field here.
                Log.w(TAG, "setUserData: " + userJson.getJSONObject("licinfo"));
                mCons.setLicinfo(userJson.getJSONObject("licinfo"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getName() {
        return name;
    }

    /**
     * Every plain setter below follows this pattern: store the field, then mirror it into
     * userData. A null userData makes put throw NullPointerException, which this catch does not
     * handle.
     */
    void setName(String name) {
        this.name = name;
        try {
            userData.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getMobile() {
        return mobile;
    }

    void setMobile(String mobile) {
        this.mobile = mobile;
        try {
            userData.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getEmail() {
        return email;
    }

    void setEmail(String email) {
        this.email = email;
        try {
            userData.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getAddress1() {
        return address1;
    }

    void setAddress1(String address1) {
        this.address1 = address1;
        try {
            userData.put("address1", address1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getAddress2() {
        return address2;
    }

    void setAddress2(String address2) {
        this.address2 = address2;
        try {
            userData.put("address2", address2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getCity() {
        return city;
    }

    void setCity(String city) {
        this.city = city;
        try {
            userData.put("city", city);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getState() {
        return state;
    }

    void setState(String state) {
        this.state = state;
        try {
            userData.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getCountry() {
        return country;
    }

    void setCountry(String country) {
        this.country = country;
        try {
            userData.put("country", country);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getImei() {
        return imei;
    }

    void setImei(String imei) {
        this.imei = imei;
        try {
            userData.put("imei", imei);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getDealer_number() {
        return dealer_number;
    }

    void setDealer_number(String dealer_number) {
        this.dealer_number = dealer_number;
        try {
            userData.put("dealer_number", dealer_number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getRef_id() {
        return ref_id;
    }

    void setRef_id(String ref_id) {
        this.ref_id = ref_id;
        try {
            userData.put("ref_id", ref_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getDemo_date() {
        return demo_date;
    }

    /**
     * Each demo-part setter calls updateDemoDateString, so the combined string changes with every
     * single part.
     */
    void setDemo_date(String demo_date) {
        this.demo_date = demo_date;
        updateDemoDateString();
    }

    String getDemo_month() {
        return demo_month;
    }

    void setDemo_month(String demo_month) {
        this.demo_month = demo_month;
        updateDemoDateString();
    }

    /**
     * After setDemo_date("15") and setDemo_month("3") the string reads null-3-15; only
     * setDemo_year completes it. The result overwrites the demo_date key in userData with this
     * rebuilt form.
     */
    private void updateDemoDateString() {
        this.demoDateString = getDemo_year()+"-"+getDemo_month()+"-"+getDemo_date();
        try {
            userData.put("demo_date", demoDateString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getDemo_year() {
        return demo_year;
    }

    void setDemo_year(String demo_year) {
        this.demo_year = demo_year;
        updateDemoDateString();
    }

    String getReg_date() {
        return reg_date;
    }

    void setReg_date(String reg_date) {
        this.reg_date = reg_date;
        updateRegisterDateString();
    }

    String getReg_month() {
        return reg_month;
    }

    void setReg_month(String reg_month) {
        this.reg_month = reg_month;
        updateRegisterDateString();
    }

    String getReg_year() {
        return reg_year;
    }

    void setReg_year(String reg_year) {
        this.reg_year = reg_year;
        updateRegisterDateString();
    }

    /**
     * Same rebuild as the demo date, written back under reg_date, so the serialized value always
     * uses '-' even when the input used '/'.
     */
    private void updateRegisterDateString() {
        this.registerDateString = getReg_year()+"-"+getReg_month()+"-"+getReg_date();
        try {
            userData.put("reg_date", registerDateString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    int getExp_date() {
        return exp_date;
    }

    void setExp_date(int exp_date) {
        this.exp_date = exp_date;
        updateExpiryDateString();
    }

    int getExp_month() {
        return exp_month;
    }

    void setExp_month(int exp_month) {
        this.exp_month = exp_month;
        updateExpiryDateString();
    }

    int getExp_year() {
        return exp_year;
    }

    void setExp_year(int exp_year) {
        this.exp_year = exp_year;
        updateExpiryDateString();
    }

    /**
     * Parses and checks an expiry date the same way setUserData does for expiry_date. With no
     * separator the previous parts stay, and the check still runs on them.
     */
    void setExpiryDate(String expiryDate) {
        String[] expArray = null;
        if (expiryDate.contains("-")) {
            expArray = expiryDate.split("-");
        }
        if (expiryDate.contains("/")) {
            expArray = expiryDate.split("/");
        }

        if(expArray != null) {
            setExp_date(Integer.parseInt(expArray[2]));
            setExp_month(Integer.parseInt(expArray[1]));
            setExp_year(Integer.parseInt(expArray[0]));
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        int current_date = calendar.get(Calendar.DAY_OF_MONTH);
        int current_month = calendar.get(Calendar.MONTH) + 1;
        int current_year = calendar.get(Calendar.YEAR);

        if ((getExp_year() < current_year)
                || (getExp_year() == current_year && getExp_month() < current_month)
                || (getExp_year() == current_year && getExp_month() == current_month && getExp_date() < current_date)) {
            setEXPIRED(true);
        }
    }

    /**
     * Uses no zero padding: parts 3 and 5 give year-3-5, and unset parts give 0-0-0.
     */
    private void updateExpiryDateString() {
        this.expiryDateString = getExp_year()+"-"+getExp_month()+"-"+getExp_date();
        try {
            userData.put("expiry_date", expiryDateString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getSms_username() {
        return sms_username;
    }

    void setSms_username(String sms_username) {
        this.sms_username = sms_username;
        try {
            userData.put("sms_id", sms_username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getSms_password() {
        return sms_password;
    }

    void setSms_password(String sms_password) {
        this.sms_password = sms_password;
        try {
            userData.put("sms_pass", sms_password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getSms_token() {
        return sms_token;
    }

    /**
     * Also forwards the token to mCons.setSmsToken before writing it into userData.
     */
    void setSms_token(String sms_token) {
        this.sms_token = sms_token;
        mCons.setSmsToken(sms_token);
        try {
            userData.put("sms_token", sms_token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getDesignation() {
        return designation;
    }

    void setDesignation(String designation) {
        this.designation = designation;
        try {
            userData.put("designation", designation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getProfile_pic() {
        return profile_pic;
    }

    void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
        try {
            userData.put("profile_pic", profile_pic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getCompany() {
        return company;
    }

    void setCompany(String company) {
        this.company = company;
        try {
            userData.put("company", company);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    int getSms_promotional_balance() {
        return sms_promotional_balance;
    }

    void setSms_promotional_balance(int sms_promotional_balance) {
        this.sms_promotional_balance = sms_promotional_balance;
        try {
            userData.put("sms_promotional_balance", sms_promotional_balance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    int getSms_transactional_balance() {
        return sms_transactional_balance;
    }

    void setSms_transactional_balance(int sms_transactional_balance) {
        this.sms_transactional_balance = sms_transactional_balance;
        try {
            userData.put("sms_transactional_balance", sms_transactional_balance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    int getUserID() {
        return userID;
    }

    void setUserID(int userID) {
        this.userID = userID;
        try {
            userData.put("id", userID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    int getAccount_active() {
        return account_active;
    }

    /**
     * Any positive value marks the user as registered; 0 or a negative value clears the flag. For
     * example, 1 gives true and 0 gives false.
     */
    void setAccount_active(int account_active) {
        this.account_active = account_active;
        if (account_active > 0) {
            setRegistered(true);
        } else {
            setRegistered(false);
        }
        try {
            userData.put("account_active", account_active);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the flag; account_active and userData keep their values, so the two can differ
     * after a direct call.
     */
    void setRegistered(boolean registered) {
        REGISTERED = registered;
    }

    boolean isREGISTERED() {
        return REGISTERED;
    }

    int getForms() {
        return forms;
    }

    void setForms(int forms) {
        this.forms = forms;
        try {
            userData.put("forms", forms);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getPostal() {
        return postal;
    }

    void setPostal(String postal) {
        this.postal = postal;
        try {
            userData.put("postal", postal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of whole days from now until the expiry date, counted in the device's
     * default time zone, not the Asia/Calcutta zone used by the expiry check. A date that has
     * passed gives a negative count.
     */
    int getExpiryInDays() {
        int diff = 0;
        new SimpleDateFormat("dd/MM/yyyy");
        Calendar today = Calendar.getInstance();
        // Starts from the current instant and replaces only day, month and year, so both calendars
        // share the same time of day.
        Calendar expiry = Calendar.getInstance();

        expiry.set(Calendar.DAY_OF_MONTH, getExp_date());
        // Calendar months count from 0, so the stored month 3 becomes 2.
        expiry.set(Calendar.MONTH, getExp_month()-1);
        expiry.set(Calendar.YEAR, getExp_year());

        try {
            Date firstDate = today.getTime();
            // Divides by 86,400,000 ms per day, and the int cast truncates toward zero. An expiry
            // five days ahead gives 5, and three days past gives -3.
            diff = (int) ((expiry.getTime().getTime() - firstDate.getTime()) / (1000 * 60 * 60 * 24));
        } catch (Exception e) {
            Log.w("DS_USR_DETAILS", "DATE-DIFFER=> "+ e);
            // A failure returns -1, which is also the result for an expiry one day in the past.
            diff = -1;
        }

        return diff;
    }

    /**
     * The only place EXPIRED changes; it is the only way to set it back to false.
     */
    void setEXPIRED(boolean EXPIRED) {
        this.EXPIRED = EXPIRED;
    }

    boolean isEXPIRED() {
        return EXPIRED;
    }

    String getWebsite() {
        return website;
    }

    void setWebsite(String website) {
        this.website = website;
        try {
            userData.put("website", website);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the URL to mCons.setSendSmsUrl as well as storing and mirroring it.
     */
    void setSms_url(String sms_url) {
        this.sms_url = sms_url;
        mCons.setSendSmsUrl(sms_url);
        try {
            userData.put("sms_url", sms_url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getSms_url() {
        return sms_url;
    }

    public String getFormBuilderUrl() {
        return formBuilderUrl;
    }

    /**
     * Form-builder setters write into the formBuilder object, not into userData; getUserData
     * copies that object into userData when it serializes.
     */
    void setFormBuilderUrl(String formBuilderUrl) {
        this.formBuilderUrl = formBuilderUrl;
        try {

            if (formBuilder == null) {
                formBuilder = new JSONObject();
            }

            formBuilder.put("url", formBuilderUrl);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFormBuilderToken() {
        return formBuilderToken;
    }

    void setFormBuilderToken(String formBuilderToken) {
        this.formBuilderToken = formBuilderToken;
        try {

            if (formBuilder == null) {
                formBuilder = new JSONObject();
            }

            formBuilder.put("token", formBuilderToken);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFormBuilderUsername() {
        return formBuilderUsername;
    }

    public void setFormBuilderUsername(String formBuilderUsername) {
        this.formBuilderUsername = formBuilderUsername;
        try {

            if (formBuilder == null) {
                formBuilder = new JSONObject();
            }

            formBuilder.put("username", formBuilderUsername);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getFormBuilderPassword() {
        return formBuilderPassword;
    }

    public void setFormBuilderPassword(String formBuilderPassword) {
        this.formBuilderPassword = formBuilderPassword;
        try {

            if (formBuilder == null) {
                formBuilder = new JSONObject();
            }

            formBuilder.put("password", formBuilderPassword);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFormBuilderUserID(int formBuilderUserID) {
        this.formBuilderUserID = formBuilderUserID;
        try {

            if (formBuilder == null) {
                formBuilder = new JSONObject();
            }

            formBuilder.put("id", formBuilderUserID);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getFormBuilderUserID() {
        return formBuilderUserID;
    }

    public String getFormBuilderCallExtension() {
        return formBuilderCallExtension;
    }

    public void setFormBuilderCallExtension(String formBuilderCallExtension) {
        this.formBuilderCallExtension = formBuilderCallExtension;
        try {

            if (formBuilder == null) {
                formBuilder = new JSONObject();
            }

            formBuilder.put("api_extension", formBuilderCallExtension);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getPricings() {
        return pricings;
    }

    /**
     * Replaces only the field; userData keeps the pricings it was parsed with, so getUserData does
     * not show this value.
     */
    public void setPricings(JSONObject pricings) {
        this.pricings = pricings;
    }

    /**
     * Stores the object in formLimits and also puts it into formBuilder under limits, creating
     * formBuilder if needed.
     */
    void setFormBuilderLimits(JSONObject formLimits) {
        this.formLimits = formLimits;
        try {

            if (formBuilder == null) {
                formBuilder = new JSONObject();
            }

            formBuilder.put("limits", formLimits);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same object that was placed in formBuilder, so changes made through it also
     * appear in the serialized output.
     */
    JSONObject getFormBuilderLimits() {
        return formLimits;
    }
}
