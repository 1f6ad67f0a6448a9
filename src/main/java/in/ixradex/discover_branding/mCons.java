/*
 * Keeps app-wide values in static fields: a value one screen or service stores through a setter is
 * what another reads later in the same process, and until then each field holds the default shown.
 * The key and IV getters derive their values through ExtraFunctions once setKeyContext has
 * supplied a context. updateUserSMSBalance and processPayment rewrite the shared user and save it
 * through MFunctions; processPayment posts a record through MyBackgroundWorks and reports back
 * with a toast on the main looper. updateGallery downloads gallery rows and hands them to
 * saveGalleryData, which writes them into an OfflineGallery.
 */
package in.ixradex.discover_branding;
// Process-wide static state shared by the screens and services, with the few helpers that work on it.

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class mCons {
    private static final String TAG = "DS_MCONS";

    /**
     * processPayment posts every payment record to API_URL, while REGISTRATION_URL is only handed
     * out through getRegistrationUrl.
     */
    private static final String REGISTRATION_URL = "https://app-server.example/apps/branding/";
    private static final String API_URL = "https://app-server.example/apps/api/";
    /**
     * Public and not final, so any class can replace the payment address at run time, and every
     * later reader sees the new value.
     */
    public static String onlinePaymentUrl = "https://payments.example/payOnline";

    /**
     * Fixed at true, so isProductionMode always returns true.
     */
    private static final boolean PRODUCTION_MODE = true;
    private static final String TESTING_COUNTRY_PHONE_CODE = "91";
    private static final String TESTING_MOBILE = "9999999999";
    private static final String TESTING_CODE = "123456";

    /**
     * getAssetsFonts returns this array itself, so writing into the returned array changes the
     * list that every later caller sees.
     */
    private static final String[] ASSETS_FONTS = new String[]{
            "fonts/deja_vu_sans.ttf",
            "fonts/deja_vu_sans_bold.ttf",
            "fonts/deja_vu_sans_oblique.ttf",
            "fonts/deja_vu_sans_bold_oblique.ttf",
            "fonts/deja_vu_sans_extra_light.ttf",
            "fonts/deja_vu_sans_condensed.ttf",
            "fonts/deja_vu_sans_condensed_bold.ttf",
            "fonts/deja_vu_serif.ttf",
            "fonts/deja_vu_serif_bold.ttf",
            "fonts/deja_vu_serif_italic.ttf",
            "fonts/deja_vu_serif_bold_italic.ttf",
            "fonts/deja_vu_serif_condensed.ttf",
            "fonts/deja_vu_sans_mono.ttf",
            "fonts/deja_vu_sans_mono_bold.ttf",
            "fonts/deja_vu_sans_mono_oblique.ttf",
            "fonts/montserrat_bold.ttf",
            "fonts/montserrat_regular.ttf"
    };

    /**
     * Index 0 is January and index 11 is December, matching Calendar.MONTH; getMonthName reads it
     * by that index.
     */
    private static final String[] MONTHS = new String[]{
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
    };

    /**
     * One instance is shared by every getRandom call, instead of a new generator for each call.
     */
    private static final Random random = new Random();

    // Identity and user
    private static User user;
    private static UserDetails userDetails;
    private static String deviceId;
    private static JSONObject licinfo;
    private static String smsToken;
    private static String sendSmsUrl;
    private static geoLocation geo;
    private static String IP;
    private static ArrayList<Country> countries;
    private static String[] countriesNames;

    // Crypto
    private static String Mcrypt_Key = null;
    private static String Mcrypt_IV = null;
    private static String IDV;
    /**
     * deriveKeyIV tries to derive the key and IV only while IDK is null; once setIDK stores a
     * non-null value, later key and IV reads skip the derivation.
     */
    private static String IDK;
    // The latest ExtraFunctions' context: the key and IV are derived through it on first use.
    private static Context keyContext;

    // Permissions, device, network
    private static boolean storagePermission;
    public static boolean contactPermission;
    private static boolean phoneStatePermission;
    /**
     * Starts true, so the network counts as available until something sets it to false.
     */
    public static boolean isNetworkAvailable = true;
    private static int displayWidth;
    private static int displayHeight;
    private static FirebaseApp firebaseApp;
    private static FirebaseAuth firebaseAuth;
    private static FirebaseUser firebaseUser;
    private static FirebaseJobDispatcher firebaseJobDispatcher;

    // Images and profile
    private static Bitmap croppedBitmap;
    private static byte[] croppedImageBytes;
    private static Bitmap imageForCrop;
    /**
     * Starts at the sentinel described at getImageViewIdForCroppedImage, so without a setter call
     * the crop targets that case.
     */
    private static int imageViewIdForCroppedImage = -7913;
    private static Uri newProfileImageUri;
    private static Intent onActivityResultDataIntent;
    private static Bitmap profileImageBitmap;
    public static boolean isProfileUpdated = false;
    private static Bitmap imageForFilter;
    private static Bitmap filteredImage;
    private static View viewForFilteregImage;
    /**
     * A cache keyed by image URL; the map is created once and has no setter, so getPexelBitmaps
     * always returns the same live map.
     */
    private static Map<String, Bitmap> pexelBitmaps = new HashMap<>();
    private static ArrayList<ThoughtItem> thoughtList;
    private static ThoughtItem thoughtItemToEdit;

    // Gallery download service
    private static ArrayList<getImagesList> downloadList = new ArrayList<>();
    /**
     * -1 with a null category means no download has been reported yet; setDownloaded changes both
     * values together.
     */
    private static int downloadedPosition = -1;
    private static String downloadedCategory = null;
    private static ArrayList<getImagesList> forForegroundPendingIntent;
    private static boolean foregroundServiceWorking = false;
    private static JSONObject categoryData;

    // Contacts and SMS composing
    private static ArrayList<ContactsList> contactsList;
    private static ArrayList<ContactsList> selectedContactsList;
    private static ArrayList<GroupList> contactsGroupList;
    private static JSONArray currentCSVData;
    private static ArrayList<ContactsList> CSVSelectedContacts;
    private static String messageToSend;
    private static boolean templateMessageToSend = false;
    private static SMSTemplateList selectedTemplateMessageToSend;
    private static ArrayList<SMSList> SMSListToPreview;
    private static boolean SMSSending = false;
    /**
     * -1 and null mean no sent message has been reported yet; setSentSMS writes both together, so
     * a reader gets a matching position and number.
     */
    private static int sentSMSPosition = -1;
    private static String sentSMSNumber = null;

    public static User getUser() {
        return user;
    }

    public static void setUser(User user) {
        mCons.user = user;
    }

    /**
     * Creates an empty UserDetails on the first read, or on the next read after
     * setUserDetails(null), so this getter never returns null.
     */
    public static UserDetails getUserDetails() {
        if (userDetails == null) {
            userDetails = new UserDetails();
        }
        return userDetails;
    }

    public static void setUserDetails(UserDetails userDetails) {
        mCons.userDetails = userDetails;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        mCons.deviceId = deviceId;
    }

    public static void setLicinfo(JSONObject licinfo) {
        mCons.licinfo = licinfo;
    }

    public static void setSmsToken(String smsToken) {
        mCons.smsToken = smsToken;
    }

    public static String getSendSmsUrl() {
        return sendSmsUrl;
    }

    public static void setSendSmsUrl(String sendSmsUrl) {
        mCons.sendSmsUrl = sendSmsUrl;
    }

    public static String getRegistrationUrl() {
        return REGISTRATION_URL;
    }

    static geoLocation getGeo() {
        return geo;
    }

    static void setGeo(geoLocation geo) {
        mCons.geo = geo;
    }

    public static void setIP(String IP) {
        mCons.IP = IP;
    }

    public static ArrayList<Country> getCountries() {
        return countries;
    }

    public static void setCountries(ArrayList<Country> countries) {
        mCons.countries = countries;
    }

    public static String[] getCountriesNames() {
        return countriesNames;
    }

    public static void setCountriesNames(String[] countriesNames) {
        mCons.countriesNames = countriesNames;
    }

    /**
     * Calls deriveKeyIV before reading, so the first read after setKeyContext can fill the key;
     * with no context or no device id, it returns whatever setMcrypt_Key last stored, null at
     * first.
     */
    public static String getMcrypt_Key() {
        deriveKeyIV();
        return Mcrypt_Key;
    }

    public static void setMcrypt_Key(String mcrypt_Key) {
        Mcrypt_Key = mcrypt_Key;
    }

    public static String getMcrypt_IV() {
        deriveKeyIV();
        return Mcrypt_IV;
    }

    /**
     * Only stores the reference; nothing is derived until the key or IV is next read, and a later
     * call replaces the context used.
     */
    static void setKeyContext(Context context) {
        keyContext = context;
    }

    /**
     * The first use in a run derives the key and IV from the device id, as Main's start and
     * ExtraFunctions.encrypt do, so that what one run encrypts the next one reads.
     */
    private static void deriveKeyIV() {
        // Does nothing when IDK is already set or no context has been given, so the getters then
        // return the stored values unchanged.
        if (IDK == null && keyContext != null) {
            ExtraFunctions functions = new ExtraFunctions(keyContext);
            String deviceId = functions.getDeviceID();
            // With a null device id nothing is derived here, so while IDK stays null the next key
            // or IV read tries again.
            if (deviceId != null) {
                functions.generateKeyIV(deviceId);
            }
        }
    }

    public static void setMcrypt_IV(String mcrypt_IV) {
        Mcrypt_IV = mcrypt_IV;
    }

    public static void setIDV(String IDV) {
        mCons.IDV = IDV;
    }

    public static void setIDK(String IDK) {
        mCons.IDK = IDK;
    }

    /**
     * A random whole number from min to max, both included.
     */
    public static int getRandom(int min, int max) {
        // For example, getRandom(3, 7) calls nextInt(5), which gives 0 to 4, and adding 3 gives 3
        // to 7. When max is below min, the bound is zero or negative and nextInt throws
        // IllegalArgumentException. The same happens when max - min + 1 overflows int, as with min
        // Integer.MIN_VALUE and max 0.
        return random.nextInt(max - min + 1) + min;
    }

    public static boolean isStoragePermission() {
        return storagePermission;
    }

    public static void setStoragePermission(boolean storagePermission) {
        mCons.storagePermission = storagePermission;
    }

    public static boolean isContactPermission() {
        return contactPermission;
    }

    public static void setContactPermission(boolean contactPermission) {
        mCons.contactPermission = contactPermission;
    }

    public static void setPhoneStatePermission(boolean phoneStatePermission) {
        mCons.phoneStatePermission = phoneStatePermission;
    }

    /**
     * The Android API level the app runs on.
     */
    public static int getAppVersion(Context context) {
        // The context argument is not read; the value is the device's API level, not the app's own
        // version code.
        return Build.VERSION.SDK_INT;
    }

    /**
     * False sends the Firebase phone-auth OTP to the testing number below instead of the user's.
     */
    public static boolean isProductionMode() {
        return PRODUCTION_MODE;
    }

    public static String getTestingCountryPhoneCode() {
        return TESTING_COUNTRY_PHONE_CODE;
    }

    public static String getTestingMobile() {
        return TESTING_MOBILE;
    }

    public static String getTestingCode() {
        return TESTING_CODE;
    }

    public static int getDisplayWidth() {
        return displayWidth;
    }

    public static void setDisplayWidth(int displayWidth) {
        mCons.displayWidth = displayWidth;
    }

    public static void setDisplayHeight(int displayHeight) {
        mCons.displayHeight = displayHeight;
    }

    public static FirebaseApp getFirebaseApp() {
        return firebaseApp;
    }

    public static void setFirebaseApp(FirebaseApp firebaseApp) {
        mCons.firebaseApp = firebaseApp;
    }

    public static FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }

    public static void setFirebaseAuth(FirebaseAuth firebaseAuth) {
        mCons.firebaseAuth = firebaseAuth;
    }

    public static void setFirebaseUser(FirebaseUser firebaseUser) {
        mCons.firebaseUser = firebaseUser;
    }

    public static FirebaseJobDispatcher getFirebaseJobDispatcher() {
        return firebaseJobDispatcher;
    }

    public static void setFirebaseJobDispatcher(FirebaseJobDispatcher firebaseJobDispatcher) {
        mCons.firebaseJobDispatcher = firebaseJobDispatcher;
    }

    public static Bitmap getCroppedBitmap() {
        return croppedBitmap;
    }

    public static void setCroppedBitmap(Bitmap croppedBitmap) {
        mCons.croppedBitmap = croppedBitmap;
    }

    public static byte[] getCroppedImageBytes() {
        return croppedImageBytes;
    }

    public static Bitmap getImageForCrop() {
        return imageForCrop;
    }

    public static void setImageForCrop(Bitmap imageForCrop) {
        mCons.imageForCrop = imageForCrop;
    }

    /**
     * -7913 stands for the background image rather than a view.
     */
    public static int getImageViewIdForCroppedImage() {
        return imageViewIdForCroppedImage;
    }

    public static void setImageViewIdForCroppedImage(int imageViewIdForCroppedImage) {
        mCons.imageViewIdForCroppedImage = imageViewIdForCroppedImage;
    }

    public static void setNewProfileImageUri(Uri newProfileImageUri) {
        mCons.newProfileImageUri = newProfileImageUri;
    }

    public static Intent getOnActivityResultDataIntent() {
        return onActivityResultDataIntent;
    }

    public static void setOnActivityResultDataIntent(Intent onActivityResultDataIntent) {
        mCons.onActivityResultDataIntent = onActivityResultDataIntent;
    }

    public static Bitmap getProfileImageBitmap() {
        return profileImageBitmap;
    }

    public static void setProfileImageBitmap(Bitmap profileImageBitmap) {
        mCons.profileImageBitmap = profileImageBitmap;
    }

    public static Bitmap getImageForFilter() {
        return imageForFilter;
    }

    public static void setImageForFilter(Bitmap imageForFilter) {
        mCons.imageForFilter = imageForFilter;
    }

    public static Bitmap getFilteredImage() {
        return filteredImage;
    }

    public static void setFilteredImage(Bitmap filteredImage) {
        mCons.filteredImage = filteredImage;
    }

    public static View getViewForFilteregImage() {
        return viewForFilteregImage;
    }

    public static void setViewForFilteregImage(View viewForFilteregImage) {
        mCons.viewForFilteregImage = viewForFilteregImage;
    }

    /**
     * Asset paths of the bundled fonts, all kept in the assets folder "fonts".
     */
    public static String[] getAssetsFonts() {
        return ASSETS_FONTS;
    }

    public static Map<String, Bitmap> getPexelBitmaps() {
        return pexelBitmaps;
    }

    /**
     * HashMap.put replaces any bitmap already stored for the same URL, so the map keeps one bitmap
     * per URL.
     */
    public static void addPexelBitmaps(String url, Bitmap bitmap) {
        pexelBitmaps.put(url, bitmap);
    }

    public static ArrayList<ThoughtItem> getThoughtList() {
        return thoughtList;
    }

    public static void setThoughtList(ArrayList<ThoughtItem> thoughtList) {
        mCons.thoughtList = thoughtList;
    }

    public static ThoughtItem getThoughtItemToEdit() {
        return thoughtItemToEdit;
    }

    public static void setThoughtItemToEdit(ThoughtItem thoughtItemToEdit) {
        mCons.thoughtItemToEdit = thoughtItemToEdit;
    }

    /**
     * The queue list is created once and never replaced, so adding works before any other setup;
     * each item goes to the end.
     */
    public static void addToDownloadList(getImagesList item) {
        downloadList.add(item);
    }

    /**
     * Returns the live queue, not a copy, and removeDownloaded takes entries out by index, so the
     * entries after a removed one move down by one. For example, removing index 0 from [a, b, c]
     * returns a and leaves b at index 0.
     */
    public static ArrayList<getImagesList> getDownloadList() {
        return downloadList;
    }

    /**
     * Takes the entry at index off the download queue and returns it, or null when there is none.
     */
    public static getImagesList removeDownloaded(int index) {
        // Out-of-range indexes return null instead of letting ArrayList throw; with three entries,
        // both -1 and 3 give null.
        if (index < 0 || index >= downloadList.size()) {
            return null;
        }
        return downloadList.remove(index);
    }

    public static void setDownloaded(int position, String category) {
        downloadedPosition = position;
        downloadedCategory = category;
    }

    public static int getDownloadedPosition() {
        return downloadedPosition;
    }

    public static String getDownloadedCategory() {
        return downloadedCategory;
    }

    public static ArrayList<getImagesList> getForForegroundPendingIntent() {
        return forForegroundPendingIntent;
    }

    public static void setForForegroundPendingIntent(ArrayList<getImagesList> forForegroundPendingIntent) {
        mCons.forForegroundPendingIntent = forForegroundPendingIntent;
    }

    public static boolean isForegroundServiceWorking() {
        return foregroundServiceWorking;
    }

    public static void setForegroundServiceWorking(boolean foregroundServiceWorking) {
        mCons.foregroundServiceWorking = foregroundServiceWorking;
    }

    public static JSONObject getCategoryData() {
        return categoryData;
    }

    public static void setCategoryData(JSONObject categoryData) {
        mCons.categoryData = categoryData;
    }

    public static ArrayList<ContactsList> getContactsList() {
        return contactsList;
    }

    public static void setContactsList(ArrayList<ContactsList> contactsList) {
        mCons.contactsList = contactsList;
    }

    public static ArrayList<ContactsList> getSelectedContactsList() {
        return selectedContactsList;
    }

    public static void setSelectedContactsList(ArrayList<ContactsList> selectedContactsList) {
        mCons.selectedContactsList = selectedContactsList;
    }

    public static ArrayList<GroupList> getContactsGroupList() {
        return contactsGroupList;
    }

    public static void setContactsGroupList(ArrayList<GroupList> contactsGroupList) {
        mCons.contactsGroupList = contactsGroupList;
    }

    public static JSONArray getCurrentCSVData() {
        return currentCSVData;
    }

    public static void setCurrentCSVData(JSONArray currentCSVData) {
        mCons.currentCSVData = currentCSVData;
    }

    public static void setCSVSelectedContacts(ArrayList<ContactsList> CSVSelectedContacts) {
        mCons.CSVSelectedContacts = CSVSelectedContacts;
    }

    public static String getMessageToSend() {
        return messageToSend;
    }

    public static void setMessageToSend(String messageToSend) {
        mCons.messageToSend = messageToSend;
    }

    public static boolean isTemplateMessageToSend() {
        return templateMessageToSend;
    }

    public static void setTemplateMessageToSend(boolean templateMessageToSend) {
        mCons.templateMessageToSend = templateMessageToSend;
    }

    public static SMSTemplateList getSelectedTemplateMessageToSend() {
        return selectedTemplateMessageToSend;
    }

    public static void setSelectedTemplateMessageToSend(SMSTemplateList selectedTemplateMessageToSend) {
        mCons.selectedTemplateMessageToSend = selectedTemplateMessageToSend;
    }

    public static ArrayList<SMSList> getSMSListToPreview() {
        return SMSListToPreview;
    }

    public static void setSMSListToPreview(ArrayList<SMSList> SMSListToPreview) {
        mCons.SMSListToPreview = SMSListToPreview;
    }

    public static boolean isSMSSending() {
        return SMSSending;
    }

    public static void setSMSSending(boolean SMSSending) {
        mCons.SMSSending = SMSSending;
    }

    public static void setSentSMS(int position, String number) {
        sentSMSPosition = position;
        sentSMSNumber = number;
    }

    public static int getSentSMSPosition() {
        return sentSMSPosition;
    }

    public static String getSentSMSNumber() {
        return sentSMSNumber;
    }

    /**
     * Length of the message in UTF-8 bytes. It equals the character count only for plain ASCII
     * text, so a difference marks a message that needs unicode.
     */
    public static int getBytesLength(String message) {
        // For example, "Hello" gives 5 bytes for 5 characters, while "é" gives 2 bytes for 1
        // character; a null message throws NullPointerException.
        return message.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * month is 0-based as in Calendar.MONTH. shortForm gives the first three letters, e.g. "Jan".
     */
    public static String getMonthName(int month, boolean shortForm) {
        // Any month outside 0 to 11 throws ArrayIndexOutOfBoundsException; month 8 gives
        // "September", or "Sep" in short form.
        String name = MONTHS[month];
        return shortForm ? name.substring(0, 3) : name;
    }

    /**
     * Reads a balance reply {result, balance:{promotional, transactional}} into the user and
     * stores the user. Other replies leave the user as it is.
     */
    public static void updateUserSMSBalance(Context context, User user, String balanceData) {
        // A reply that is not valid JSON only prints the stack trace and changes nothing.
        try {
            JSONObject json = new JSONObject(balanceData);
            // A false result, or a reply with no balance object, skips the update entirely.
            if (json.has("result") && json.getBoolean("result") && json.has("balance")) {
                JSONObject balance = json.getJSONObject("balance");
                // If promotional parses but transactional is missing or not a number, getInt
                // throws after the first setter has run. The user object then holds the new
                // promotional value, while nothing is saved or published.
                user.setSms_promotional_balance(balance.getInt("promotional"));
                user.setSms_transactional_balance(balance.getInt("transactional"));
                // Saves first and then publishes with setUser, so the stored copy and the shared
                // user hold the same data.
                new MFunctions(context).saveUser(context, user.getUserData());
                setUser(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the payment record and the UPI result to the server, which keeps it with the user's
     * payment transactions (the rows Transactions reads back). Body: method=setPaymentTransaction
     * &data=<encrypted {id, deviceID, deviceName, validation, transaction_id, transaction_for,
     * amount, status, transaction_data, response}>. The encrypted reply is {result, msg?, data?,
     * balance?}: data is the refreshed user, balance the SMS credits. The user is updated and
     * stored, and the outcome is shown as a toast.
     */
    public static void processPayment(final Context context, final User user, JSONObject details, Intent data) {
        ExtraFunctions functions = new ExtraFunctions(context);
        String postData = null;
        try {
            String deviceID = functions.getDeviceID();
            JSONObject response = new JSONObject();
            // Each extra of the result intent is copied as text through String.valueOf, so a null
            // extra becomes "null"; with no intent or no extras, the response is an empty object.
            if (data != null && data.getExtras() != null) {
                Bundle extras = data.getExtras();
                for (String key : extras.keySet()) {
                    response.put(key, String.valueOf(extras.get(key)));
                }
            }
            JSONObject json = new JSONObject();
            // A null user is sent as id 0.
            json.put("id", user != null ? user.getUserID() : 0);
            json.put("deviceID", deviceID);
            json.put("deviceName", functions.getDeviceName());
            json.put("validation", functions.getPostCode(deviceID));
            // optInt gives 0 when transactionID is missing or not numeric, optString gives an
            // empty string for a missing type, and opt gives null for a missing amount or status.
            // JSONObject.put with a null value removes the key, so those two fields are then left
            // out.
            json.put("transaction_id", details.optInt("transactionID"));
            json.put("transaction_for", details.optString("type"));
            json.put("amount", details.opt("amount"));
            json.put("status", details.opt("status"));
            // The whole details object goes out again as a string, beside the fields picked from
            // it.
            json.put("transaction_data", details.toString());
            json.put("response", response.toString());
            String encrypted = MFunctions.encrypt(json.toString());
            if (encrypted != null) {
                postData = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("setPaymentTransaction", "UTF-8") + "&"
                        + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(encrypted, "UTF-8");
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // postData is still null here when a JSON or encoding error was caught or encrypt returned
        // null; the user gets a toast and no request is made.
        if (postData == null) {
            Toast.makeText(context, "Payment details could not be sent! Please contact us.", Toast.LENGTH_LONG).show();
            return;
        }
        // Both callbacks post their toasts through a Handler on the context's main looper, so the
        // UI work runs on the main thread whichever thread calls the listener.
        MyBackgroundWorks.serverRequest(context, API_URL, postData, "POST", "application/x-www-form-urlencoded", new MyBackgroundWorks.ServerRequestListener() {
            @Override
            public boolean doBefore() {
                return true;
            }

            @Override
            public void onComplete(final String mResponse) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // This message is kept when decrypting or parsing throws, or when the
                        // reply reports failure without a msg.
                        String message = "Payment details could not be saved! Please contact us.";
                        try {
                            JSONObject json = new JSONObject(MFunctions.decrypt(mResponse));
                            if (json.has("result") && json.getBoolean("result")) {
                                // With a null user, a successful reply still shows its message,
                                // but nothing is stored or published.
                                if (user != null) {
                                    if (json.has("data")) {
                                        // data is applied before balance, and then the user is
                                        // saved and published, in the same order
                                        // updateUserSMSBalance uses.
                                        user.setUserData(json.getJSONObject("data").toString());
                                    }
                                    if (json.has("balance")) {
                                        JSONObject balance = json.getJSONObject("balance");
                                        user.setSms_promotional_balance(balance.getInt("promotional"));
                                        user.setSms_transactional_balance(balance.getInt("transactional"));
                                    }
                                    new MFunctions(context).saveUser(context, user.getUserData());
                                    setUser(user);
                                }
                                message = json.has("msg") ? json.getString("msg") : "Payment details saved.";
                            } else if (json.has("msg")) {
                                message = json.getString("msg");
                            }
                        } catch (Exception e) {
                            // A failure part-way leaves any fields already set on the user object
                            // unsaved, and the default message is shown.
                            Log.w(TAG, "PROCESS_PAYMENT=> " + e);
                        }
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailed(String message) {
                Log.w(TAG, "PROCESS_PAYMENT_FAILED=> " + message);
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Payment details could not be sent! Please contact us.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Downloads the gallery data (GetImages.setCategoriesData, METHOD getCategoriesData) and
     * writes it into the OFFLINE_GALLERY database. The reply's Server_Response holds the table
     * rows under the table names, keyed by column name: {"CATEGORIES":[{_ID, MAIN, MAIN_ICON,
     * MAIN_SORT, CHILD, CHILD_ICON, CHILD_SORT}], "IMAGES":[{_ID, NAME, URL, CATEGORY}]}. When
     * categories were written, GetImages reloads itself; other screens get a toast. GetImages
     * calls this when it finds no categories, so it is not reloaded without them.
     */
    public static void updateGallery(Context context, ExtraFunctions dse, final OfflineGallery offlineGallery, final Activity activity) {
        // When the check fails, the method returns before any dialog or download starts.
        if (!dse.CheckInternet(context, true)) {
            return;
        }
        new GetImages.setCategoriesData(context) {
            ProgressDialog pd;
            // The number of categories written, set in doInBackground and read in onPostExecute; 0
            // is reported as data not available.
            int saved = 0;

            @Override
            protected Boolean onPreExecute() {
                // Built on the activity because a dialog needs an activity window; it is not
                // cancelable, so it stays until onPostExecute dismisses it.
                pd = new ProgressDialog(activity);
                pd.setIcon(R.mipmap.ic_logo);
                pd.setTitle("Please wait");
                pd.setMessage("Downloading gallery data...");
                pd.setCancelable(false);
                pd.show();
                return super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... arg0) {
                // The superclass fetch runs first and the rows are written in the same step, so
                // onPostExecute only has to report the count.
                String result = super.doInBackground(arg0);
                saved = saveGalleryData(offlineGallery, getCategoryData());
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                // Only categories are counted, so a reply with images but no categories writes the
                // images yet shows the not-available toast.
                if (saved > 0) {
                    // On GetImages the screen reloads to show the new categories instead of
                    // showing a toast.
                    if (activity instanceof GetImages) {
                        ((GetImages) activity).reloadActivity();
                    } else {
                        Toast.makeText(activity, "Gallery data updated.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "Gallery data not available! Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        }.start();
    }

    /**
     * Returns the number of categories written. Images are written too but not counted.
     */
    private static int saveGalleryData(OfflineGallery offlineGallery, JSONObject data) {
        int saved = 0;
        if (data == null) {
            // Null data writes nothing and returns 0.
            return saved;
        }
        // optJSONArray returns null when the key is missing or is not an array, so that part is
        // skipped without error.
        JSONArray categories = data.optJSONArray("CATEGORIES");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.optJSONObject(i);
                // Entries that are not objects are skipped and not counted.
                if (c == null) {
                    continue;
                }
                // A missing id gives 0, and a missing text field gives null rather than an empty
                // string, since optString is called with null as the fallback.
                OfflineCategories category = new OfflineCategories(
                        c.optInt(OfflineGallery.ID),
                        c.optString("MAIN", null),
                        c.optString("MAIN_ICON", null),
                        c.optString("MAIN_SORT", null),
                        c.optString("CHILD", null),
                        c.optString("CHILD_ICON", null),
                        c.optString("CHILD_SORT", null));
                // open is called before each insert, and a row counts only when both open and
                // insertCategory return true; for example, five categories with one failed insert
                // return 4.
                if (offlineGallery.open() && offlineGallery.insertCategory(category)) {
                    saved++;
                }
            }
        }
        JSONArray images = data.optJSONArray("IMAGES");
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject img = images.optJSONObject(i);
                if (img == null) {
                    continue;
                }
                OfflineImages image = new OfflineImages(
                        img.optInt(OfflineGallery.ID),
                        img.optString("NAME", null),
                        img.optString("URL", null),
                        img.optString("CATEGORY", null),
                        null);
                // The insert result is not checked, so a failed image row changes neither the
                // count nor the outcome shown.
                offlineGallery.insertImage(image);
            }
        }
        return saved;
    }
}
