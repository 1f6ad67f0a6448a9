/*
 * Tests the SMS services screen reached from the home grid: sign-up, login by password or by OTP,
 * password reset, balance, buying credits through a UPI payment, the signature and the tiles. The
 * Sms helper class below is shared with the other SMS test classes. It stores a signed-in user
 * with or without an SMS login and opens SMSServices the way the home grid does. It also finds
 * dialogs, fields and buttons by their text, and queries the messaging gateway over HTTPS for
 * balances and delivered messages. Dialog lookups wait through AppState.idleUntil, so tests can
 * follow screens that answer after network calls.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class SmsServicesTest {

    @Test
    public void signUpFromTheSmsTileCreatesAnAccount() throws Exception {
        // No SMS login is stored for user 31, so accepting the terms leads to sign-up rather than
        // to a login form.
        Context context = Sms.user(31, null, null, null);
        SMSServices services = Sms.openFromFirstPage();

        AlertDialog terms = Sms.dialog("Terms of Use");
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting without ticking the box is refused.
        assertEquals("Please Agree for Terms to use DS SMS Services!", ShadowToast.getTextOfLatestToast());
        Sms.views(terms.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The new username is "ds" followed by the user id, ds31 here, and the generated password
        // is 8 characters long.
        assertTrue(Sms.text(Sms.dialog("Success..!")).contains("ds31"));
        User stored = Sms.stored(context);
        assertEquals("ds31", stored.getSms_username());
        assertEquals(8, stored.getSms_password().length());
        assertNotNull(stored.getSms_token());
        assertFalse(services.isFinishing());
    }

    @Test
    public void withNoStoredUserTheScreenCloses() {
        AppState.device();
        // Without a stored user, SMSServices finishes itself as soon as it is set up.
        assertTrue(Robolectric.buildActivity(SMSServices.class).setup().get().isFinishing());
    }

    @Test
    public void anExistingAccountLogsInWithItsPassword() throws Exception {
        // User 12 has no SMS login stored, but an account already exists for it on the gateway, so
        // the terms lead to the login form.
        Context context = Sms.user(12, null, null, null);
        SMSServices services = Sms.openFromFirstPage();
        AlertDialog login = Sms.loginForm();
        List<EditText> fields = Sms.fields(login);
        fields.get(0).setText("asha.rao");
        fields.get(1).setText("wrong-password");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Maps that toast to itself and any other toast to null, so idleUntil keeps waiting until
        // that exact toast appears.
        assertEquals("Invalid username or password!", AppState.idleUntil(() -> "Invalid username or password!".equals(ShadowToast.getTextOfLatestToast()) ? "Invalid username or password!" : null));

        // The mobile number is accepted as the username; what gets stored is still the account's
        // own username.
        fields.get(0).setText("9876543210");
        fields.get(1).setText("Asha@2024");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Sms.dialog("logged in to SMS Services");
        JSONObject balance = Sms.balance("asha.rao", "Asha@2024", "a8f3c1e07b5d4e92");
        assertEquals("Promotional : " + balance.getInt("promotional"),
                ((TextView) services.findViewById(R.id.tvSMSServicesPromotionalBalance)).getText().toString());
        assertEquals("asha.rao", Sms.stored(context).getSms_username());
        // The gateway address is stored Base64-encoded and is decoded here for the comparison.
        assertEquals(Sms.GATEWAY, new String(Base64.decode(Sms.stored(context).getSms_url(), Base64.DEFAULT)));
        assertFalse("the screen closed after a successful login", services.isFinishing());
    }

    @Test
    public void otpLoginTakesTheCodeSentToTheAccountsMobile() throws Exception {
        Context context = Sms.user(12, null, null, null);
        SMSServices services = Sms.openFromFirstPage();
        Sms.loginForm();
        // Picks the OTP option by its label in the dialog that says the account exists.
        Sms.withText(Sms.dialog("exists with same"), "Login with OTP").performClick();

        // The dialog masks all but the last four digits of the account's mobile.
        AlertDialog otpDialog = Sms.dialog("OTP sent to your registered mobile ******3210");
        EditText otp = Sms.fields(otpDialog).get(0);
        otp.setText("123");
        otpDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter valid OTP!", ShadowToast.getTextOfLatestToast());
        // The real code is taken from the gateway's inbox for that mobile.
        otp.setText(Sms.lastCode("9876543210"));
        otpDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Sms.dialog("OTP verified, you are logged in");
        assertEquals("asha.rao", Sms.stored(context).getSms_username());
        // OTP login stores the account's password as well as its username.
        assertEquals("Asha@2024", Sms.stored(context).getSms_password());
        assertFalse(services.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetThroughTheOtp() throws Exception {
        Context context = Sms.user(14, null, null, null);
        Sms.openFromFirstPage();
        Sms.loginForm();
        Sms.withText(Sms.dialog("exists with same"), "Forgotten Password?").performClick();
        AlertDialog otpDialog = Sms.dialog("******6701");
        Sms.fields(otpDialog).get(0).setText(Sms.lastCode("9823456701"));
        otpDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog form = Sms.dialog("Set New Password");
        List<EditText> fields = Sms.fields(form);
        // A fresh password each run: nanoTime modulo 100000 adds up to five digits, e.g. 4821.
        String password = "Meera#" + System.nanoTime() % 100000;
        fields.get(0).setText(password);
        // A confirmation that differs by one character is refused.
        fields.get(1).setText(password + "x");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid confirm passwords!", ShadowToast.getTextOfLatestToast());
        fields.get(1).setText(password);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Sms.dialog("Your SMS password is changed");
        assertEquals("meera.s", Sms.stored(context).getSms_username());
        assertEquals(password, Sms.stored(context).getSms_password());
    }

    @Test
    public void checkBalanceShowsTheGatewaysCredits() throws Exception {
        Context context = Sms.asha();
        SMSServices services = Sms.openFromFirstPage();
        // Before any balance check, the screen shows a promotional balance of 0.
        assertEquals("Promotional : 0", ((TextView) services.findViewById(R.id.tvSMSServicesPromotionalBalance)).getText().toString());

        services.findViewById(R.id.ivSMSServicesMenu).performClick();
        // Sms.menu calls the popup's listener with the matching item.
        Sms.menu("Check Balance");

        JSONObject balance = Sms.balance("asha.rao", "Asha@2024", Sms.ASHA_TOKEN);
        // The dialog must show both live balances, and the screen and the stored user must take
        // the same numbers.
        Sms.dialog("Promotional: " + balance.getInt("promotional") + "\nTransactional: " + balance.getInt("transactional"));
        assertEquals("Transactional: " + balance.getInt("transactional"),
                ((TextView) services.findViewById(R.id.tvSMSServicesTransactionalBalance)).getText().toString());
        assertEquals(balance.getInt("promotional"), Sms.stored(context).getSms_promotional_balance());
    }

    @Test
    public void buyingCreditsBuildsTheUpiPayment() throws Exception {
        Sms.asha();
        SMSServices services = Sms.openFromFirstPage();
        services.findViewById(R.id.ivSMSServicesBuySMSButton).performClick();
        AlertDialog credits = Sms.dialog("Enter Required Credits");
        List<EditText> fields = Sms.fields(credits);
        fields.get(0).setText("2");
        Sms.withText(credits, "Buy Now").performClick();
        // Two credits come to less than the Rs.1 minimum, so Buy Now is refused.
        assertEquals("minimum amount must be greater than or equal to Rs.1 or greater!", ShadowToast.getTextOfLatestToast());

        fields.get(0).setText("24");
        fields.get(1).setText("16");
        Sms.withText(credits, "Buy Now").performClick();
        // With no app able to handle upi: links, both a toast and an error dialog appear.
        assertEquals("UPI Applications not found!", ShadowToast.getTextOfLatestToast());
        Sms.dialog("UPI APP ERROR!");

        // Registers an activity with an ACTION_VIEW filter for the upi scheme, so the next Buy Now
        // finds a payment app.
        ComponentName upiApp = new ComponentName("com.example.upi", "com.example.upi.Pay");
        shadowOf(services.getPackageManager()).addActivityIfNotPresent(upiApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("upi");
        shadowOf(services.getPackageManager()).addIntentFilterForActivity(upiApp, filter);
        Sms.withText(credits, "Buy Now").performClick();

        // The payment goes through a chooser started for a result, and the upi intent sits inside
        // it as EXTRA_INTENT.
        Intent chooser = shadowOf(services).getNextStartedActivityForResult().intent;
        Intent pay = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The transaction is stored before paying, and its id appears in the URI's tr parameter as
        // ds-<id>.
        int id = services.getTransaction().getId();
        assertTrue(id > 0);
        // Asking for 24 promotional and 16 transactional credits gives an amount of 10.0; all
        // parameter values are URL-encoded.
        assertEquals("upi://pay?pa=YOUR_UPI_ID%40okbizaxis&pn=Acme%20Messaging&mc=7372&tr=ds-" + id
                + "&tn=For%20SMS%20Credits&am=10.0&cu=INR&url=http%3A%2F%2Facme-messaging.example", pay.getDataString());
        Transaction stored = new DbHelper(services).getTransactions("SELECT * FROM TRANSACTIONS WHERE ID = ?", new String[]{"" + id}).get(0);
        // The stored transaction records the purchase kind and the promotional credits asked for.
        assertEquals("buySMS", stored.getFor());
        assertEquals(24, stored.getDetails().getInt("promotional"));
    }

    @Test
    public void popupSavesTheSignatureAndTheTilesOpenTheirScreens() throws Exception {
        Context context = Sms.asha();
        SMSServices services = Sms.openFromFirstPage();
        services.findViewById(R.id.ivSMSServicesMenu).performClick();
        Sms.menu("SMS Signature");
        AlertDialog signature = Sms.dialog("Please set your SMS signature");
        Sms.fields(signature).get(0).setText("Asha Rao, Pune");
        signature.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Signature Successfully Saved", ShadowToast.getTextOfLatestToast());
        // The signature is read back from shared storage under SMS_SERVICES and SIGNATURE.
        assertEquals("Asha Rao, Pune", new ExtraFunctions(context).readShared("SMS_SERVICES", "SIGNATURE"));

        services.findViewById(R.id.ivSMSServicesMenu).performClick();
        Sms.menu("Account");
        assertEquals(AppAbout.class.getName(), Sms.nextStarted(services));
        services.findViewById(R.id.llSMSServicesCompose).performClick();
        Intent compose = shadowOf(services).getNextStartedActivity();
        assertEquals(MessageTemplates.class.getName(), compose.getComponent().getClassName());
        assertTrue(compose.getBooleanExtra("composeSMS", false));
        // Tiles and the screens they open, paired by index.
        int[] tiles = {R.id.llSMSServicesContacts, R.id.llSMSServicesHistory, R.id.llSMSServicesTemplates, R.id.llSMSServicesSchedule};
        Class<?>[] screens = {ManageContacts.class, SentSMS.class, MessageTemplates.class, ManageSmsSchedules.class};
        for (int i = 0; i < tiles.length; i++) {
            services.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), Sms.nextStarted(services));
        }
    }
}

/** The SMS account as the app stores it, the screens on the way, and the dialogs they show. */
final class Sms {
    /**
     * Base address of the messaging gateway; each call appends its path to it.
     */
    static final String GATEWAY = "https://acme-messaging.example/api/v2/";
    /**
     * Gateway bearer tokens for the two test accounts in plain form; user() stores them
     * Base64-encoded.
     */
    static final String ASHA_TOKEN = "a8f3c1e07b5d4e92";
    static final String RAVI_TOKEN = "4c9e2b7a61d0f835";

    /** A signed-in user with this id; with a username, its SMS login as SMSServices stores it after logging in. */
    static Context user(int id, String username, String password, String token) throws Exception {
        // Starts from AppState.signedIn and rewrites the user JSON from AppState.USER with the
        // given id.
        Context context = AppState.signedIn();
        User user = new User();
        user.setUserData(new JSONObject(AppState.USER).put("id", id).toString());
        if (username != null) {
            user.setSms_username(username);
            user.setSms_password(password);
            // Token and gateway address are stored Base64-encoded, so stored(context) returns them
            // encoded.
            user.setSms_token(Base64.encodeToString(token.getBytes(), Base64.DEFAULT));
            user.setSms_url(Base64.encodeToString(Sms.GATEWAY.getBytes(), Base64.DEFAULT));
        }
        // mCons's user is cleared after saving, so screens do not start from a user object set
        // earlier.
        new MFunctions(context).saveUser(context, user.getUserData());
        mCons.setUser(null);
        return context;
    }

    static Context asha() throws Exception {
        return user(12, "asha.rao", "Asha@2024", ASHA_TOKEN);
    }

    /**
     * Reads the saved user JSON into a new User, so tests see what the app actually stored.
     */
    static User stored(Context context) {
        User user = new User();
        user.setUserData(new MFunctions(context).getUser(context));
        return user;
    }

    static SMSServices openFromFirstPage() {
        // Position 6 of the home grid is the SMS tile, which the assertion below checks.
        FirstPage home = Robolectric.buildActivity(FirstPage.class).setup().get();
        ((GridView) home.findViewById(R.id.gvFirstPage)).performItemClick(null, 6, 6);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SMSServices.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SMSServices.class, next).setup().get();
    }

    /** Agrees to the SMS terms: an account that exists already brings its login form. */
    static AlertDialog loginForm() throws InterruptedException {
        AlertDialog terms = dialog("Terms of Use");
        views(terms.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog("exists with same");
    }

    /** The six digits of the last message delivered to this number. */
    static String lastCode(String mobile) throws Exception {
        JSONArray messages = inbox(mobile);
        String text = messages.getJSONObject(messages.length() - 1).getString("message");
        // Keeps the last run of six digits, because the greedy .* before the group backtracks from
        // the end: "Code 482913 valid 10 min" gives 482913. Text with no six-digit run or with a
        // line break is returned unchanged.
        return text.replaceAll("^.*(\\d{6}).*$", "$1");
    }

    /** The list ManageContacts prepares for these typed numbers ("a|b"), opened in SMSPreview as it opens it. */
    static SMSPreview preview(String message, String numbers, int scheduleID) throws Exception {
        // Sets the shared mCons message state as composing would, and clears template and CSV
        // choices left over from earlier tests.
        mCons.setMessageToSend(message);
        mCons.setTemplateMessageToSend(false);
        mCons.setSelectedTemplateMessageToSend(null);
        mCons.setCurrentCSVData(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManageContacts.class).putExtra("msg", message)
                .putExtra("typeNumbers", true).putExtra("numbersManuallyAdded", numbers).putExtra("updateSchedule", scheduleID);
        ManageContacts contacts = Robolectric.buildActivity(ManageContacts.class, intent).setup().get();
        // Prepares the typed numbers, confirms the prepared-list dialog, then opens the preview
        // from the intent ManageContacts started.
        withText(dialog("Please Enter 10 digits mobile"), "Prepare to Send").performClick();
        click(dialog("SMS List Prepared Successfully."), AlertDialog.BUTTON_POSITIVE);
        return Robolectric.buildActivity(SMSPreview.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
    }

    /** A dialog button whose builder listener runs through the dialog's handler. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idle() the listener would not yet have run when the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a showing dialog whose texts contain the given text. */
    static AlertDialog dialog(String text) throws InterruptedException {
        AlertDialog found = AppState.idleUntil(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Walks from the newest dialog to the oldest, so a fresh dialog wins over an older one
            // with the same text.
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog dialog = shown.get(i);
                if (dialog instanceof AlertDialog && dialog.isShowing() && text((AlertDialog) dialog).contains(text)) {
                    return (AlertDialog) dialog;
                }
            }
            return null;
        });
        assertNotNull("no dialog shows \"" + text + "\"", found);
        return found;
    }

    static String text(Dialog dialog) {
        // Joins the text of every visible TextView, one per line, including the title, the
        // message, the buttons and the contents of EditText fields, since all of these are
        // TextViews.
        StringBuilder text = new StringBuilder();
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class)) {
            text.append(view.getText()).append('\n');
        }
        return text.toString();
    }

    static List<EditText> fields(Dialog dialog) {
        // Visible EditTexts in depth-first order, so index 0 is the first field.
        return views(dialog.getWindow().getDecorView(), EditText.class);
    }

    static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        // Only the view's own visibility is checked: the children of a hidden group are still
        // walked and can still be collected.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static TextView withText(Dialog dialog, String text) {
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class)) {
            // Returns the first exact match in depth-first order, or throws AssertionError when
            // there is none.
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no \"" + text + "\" in the dialog");
    }

    /** Clicks a popup menu's item as the user would. */
    static void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // Invokes the popup's click listener with the item whose title matches exactly.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Class name of the next started activity, or its action for an intent without a
        // component, or null when nothing was started.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    /** What the gateway answers now for this account's balance. */
    static JSONObject balance(String username, String password, String token) throws Exception {
        // Sends the username and password as a JSON body with the bearer token; the answer's
        // balance object holds the promotional and transactional counts.
        return new JSONObject(get("checkBalance", token, new JSONObject().put("username", username).put("password", password))).getJSONObject("balance");
    }

    /** The messages the gateway delivered to this number, oldest first. */
    static JSONArray inbox(String mobile) throws Exception {
        // The inbox query has no body, so it goes out as a plain GET without a token.
        return new JSONArray(get("inbox?mobile=" + mobile, null, null));
    }

    private static String get(String call, String token, JSONObject body) throws Exception {
        // Only calls with a body send headers and the token. The response is read whole as UTF-8,
        // and a status of 400 or above makes getInputStream throw.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(GATEWAY + call).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
