/*
 * Robolectric tests for ContactPage, reached as a user reaches it: from the launcher through
 * FirstPage's menu, or from the renew notification. They cover the contact entries' outgoing
 * intents and the helpline and bank boxes. They also cover the renew prompt and the cart's checks
 * and prices. One test follows a UPI payment from the request, through the stored transaction, to
 * the server's paid report. Dialogs are driven through Phone and waits go through
 * AppState.idleUntil. The payment test also posts to the stub payment endpoint directly to mark a
 * payment paid.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class ContactPageTest {

    /** The launcher, FirstPage, and its menu's Contact us. */
    private static ContactPage openContactPage() throws InterruptedException {
        // Uses Phone.USER, whose id is 12; the payment test passes a user with its own id instead.
        return openContactPage(Phone.USER);
    }

    /**
     * The user is saved before MainActivity is built. The intent the launcher starts is polled
     * for, and FirstPage is built from that same intent so it sees what the launcher passed.
     */
    private static ContactPage openContactPage(String user) throws InterruptedException {
        Context context = Phone.device();
        new MFunctions(context).saveUser(context, user);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent home = AppState.idleUntil(() -> shadowOf(launcher).getNextStartedActivity());
        FirstPage first = Robolectric.buildActivity(FirstPage.class, home).setup().get();
        // The click goes through menuFunctions, which starts ContactPage; the page is built from
        // that started intent.
        shadowOf(first).clickMenuItem(R.id.main_menu_contactUs);
        return Robolectric.buildActivity(ContactPage.class, shadowOf(first).getNextStartedActivity()).setup().get();
    }

    /** Pay Online, then Pay with UPI: the products dialog. */
    private static void openProducts(ContactPage page) {
        // Pay Online first shows a dialog confirmed with OK, then a list whose entry 0 opens the
        // products dialog whose message is checked.
        page.findViewById(R.id.btnContactUsPayOnline).performClick();
        Phone.idle();
        Phone.press("OK");
        Phone.pick(0);
        assertEquals("Please select option and set values to pay for it.", Phone.message());
    }

    /**
     * Spinner positions start at one month, so a count of months maps to position months - 1;
     * idling lets the selection listener run before the next step.
     */
    private static void months(int months) {
        Spinner spinner = Phone.inDialog(Spinner.class);
        spinner.setSelection(months - 1);
        Phone.idle();
    }

    /**
     * Takes the next started intent off the shadow's queue, so each click's intent is read once,
     * in order.
     */
    private static Intent started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void contactUsEntriesOpenTheSiteTermsWhatsAppMailAndTheBoxes() throws Exception {
        ContactPage page = openContactPage();
        // Website and terms each open a screen that gets its address in the url extra.
        page.findViewById(R.id.btnContactUsWebsite).performClick();
        assertEquals("http://merchant.example", started(page).getStringExtra("url"));
        page.findViewById(R.id.btnContactUsTermsAndConditions).performClick();
        assertEquals("http://app.example/home/terms", started(page).getStringExtra("url"));
        page.findViewById(R.id.tvContactUsContactDetailsPhoneNumber).performClick();
        // The WhatsApp link carries the stored user's id, 12, in its URL-encoded text.
        assertEquals("https://wa.me/910000000000/?text=DS+Branding+User+ID%3A+12%0A", started(page).getDataString());
        page.findViewById(R.id.ivContactUsContactDetailsEmailImage).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT; its address lists three
        // recipients separated by commas.
        Intent mail = started(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@merchant.example,sales@merchant.example,info@merchant.example", mail.getDataString());
        assertEquals("DS Branding User ID: 12\n", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        page.findViewById(R.id.btnContactUsHelpline).performClick();
        // The main looper clock is moved on one second, so any delayed showing of the box has run
        // before its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ContactUsHelplineBox).getVisibility());
        // Bank details first ask the user to confirm a fee. Only after Continue does the bank box
        // show, and the helpline box is hidden again.
        page.findViewById(R.id.btnContactUsBankDetails).performClick();
        Phone.idle();
        assertTrue(Phone.message().startsWith("You have to pay Rs.590"));
        Phone.press("Continue");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ContactUsBankDetailsBox).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ContactUsHelplineBox).getVisibility());
    }

    @Test
    public void theRenewReminderLeadsToTheProductsToPayFor() throws Exception {
        Context context = Phone.device();
        // Geo data is cleared, so the opened page has to load it again, which the idleUntil below
        // waits for.
        mCons.setGeo(null);
        new ExtraFunctions(context).ViewRenewNotification(context, mCons.getUser());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent holds a stack of intents; the last one is the screen
        // that opens on top, and it must carry Renew set to true.
        Intent[] stack = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntents();
        Intent reminder = stack[stack.length - 1];
        assertTrue(reminder.getBooleanExtra("Renew", false));
        // Built straight from that intent; the renew prompt is read after the geo data has arrived
        // and the looper has run.
        Robolectric.buildActivity(ContactPage.class, reminder).setup();
        assertNotNull(AppState.idleUntil(() -> mCons.getGeo()));
        Phone.idle();
        assertTrue(Phone.message().startsWith("Dear Asha Rao, Your DS Branding demo license"));
        // Get Subscription leads to the same products dialog that Pay Online reaches.
        Phone.press("Get Subscription");
        assertEquals("Please select option and set values to pay for it.", Phone.message());
    }

    @Test
    public void aUpiPaymentIsPricedStoredRequestedAndReportedUnpaidUntilPaid() throws Exception {
        // A user of its own: the server keeps each user's payments for the whole run.
        String payer = Phone.USER.replace("\"id\":12", "\"id\":21");
        ContactPage page = openContactPage(payer);
        openProducts(page);
        // Box 0 is SMS, with two credit fields (promotional, then transactional). Box 1 is the
        // subscription with its months spinner.
        List<CheckBox> boxes = Phone.allInDialog(CheckBox.class);
        boxes.get(0).setChecked(true);
        List<EditText> credits = Phone.allInDialog(EditText.class);
        credits.get(0).setText("100");
        credits.get(1).setText("20");
        boxes.get(1).setChecked(true);
        months(12);
        Phone.press("Calculate");
        // 120 credits cost 30.0. Twelve months at 50.0 cost 600.0, less a 10% discount of 60.0. So
        // the total is 30.0 + 600.0 - 60.0 = 570.0.
        assertEquals("Your cart details as below:\nPromotional SMS: 100\nTransactional SMS: 20\nSMS Total Price: 30.0\n"
                + "Subscription Months: 12\nSubscription Price: 600.0\nSubscription Discount (10.0%): 60.0\n"
                + "Total Amount for Transaction: 570.0", Phone.message().trim());
        // With no app handling upi links, Pay Now gives a toast and an explanatory dialog, which
        // is dismissed before trying again.
        Phone.press("Pay Now");
        assertEquals("UPI Applications not found!", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.message().startsWith("Sorry! you don't have any installed UPI application"));
        Phone.shown().dismiss();

        // An activity with a VIEW filter for the upi scheme is registered, so the next Pay Now
        // finds a handler and starts it for a result.
        ComponentName upiApp = new ComponentName("com.example.upi", "com.example.upi.Pay");
        IntentFilter upi = new IntentFilter(Intent.ACTION_VIEW);
        upi.addDataScheme("upi");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(upiApp);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(upiApp, upi);
        Phone.press("Calculate");
        Phone.press("Pay Now");
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri pay = request.getData();
        assertEquals("merchant@examplebank", pay.getQueryParameter("pa"));
        assertEquals("570.0", pay.getQueryParameter("am"));
        // The tr parameter is the stored transaction's id after a three-character prefix; that id
        // finds the row saved before the request.
        String reference = pay.getQueryParameter("tr");
        String id = reference.substring(3);
        Transaction stored = new DbHelper(page).getTransactions("SELECT * FROM TRANSACTIONS WHERE ID = ?", new String[]{id}).get(0);
        // getFor joins both products with a comma, and the stored details keep the chosen month
        // count.
        assertEquals("buySMS,buySubscription 570.0", stored.getFor() + " " + stored.getAmount());
        assertEquals(12, stored.getDetails().getInt("subscriptionMonths"));

        // The answer is built the way a UPI app returns it: SUCCESS with the same transaction
        // reference.
        Intent answer = new Intent().putExtra("txnId", "UPI0042").putExtra("txnRef", reference)
                .putExtra("ApprovalRefNo", "AP77").putExtra("Status", "SUCCESS");
        // The local row takes SUCCESS from the answer, yet the page still reports the payment as
        // not confirmed, because the server has no payment for it yet.
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, answer);
        assertNotNull(AppState.idleUntil(() -> ("Payment for transaction " + id + " is not confirmed yet.").equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("SUCCESS", new DbHelper(page).getTransactions("SELECT * FROM TRANSACTIONS WHERE ID = ?", new String[]{id}).get(0).getStatus());

        // Marks this transaction paid for user 21 on the stub endpoint; the same answer delivered
        // again is then reported as received.
        HttpsURLConnection paid = (HttpsURLConnection) new URL("https://payments.example/stub/paid").openConnection();
        paid.setRequestMethod("POST");
        paid.setDoOutput(true);
        try (OutputStream out = paid.getOutputStream()) {
            out.write(("user=21&transaction=" + id).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, paid.getResponseCode());
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, answer);
        assertNotNull(AppState.idleUntil(() -> ("Payment received for transaction " + id + ".").equals(ShadowToast.getTextOfLatestToast())));

        // The local database is deleted, so the row listed next cannot come from the local table.
        page.deleteDatabase(DbHelper.DB);
        ListView listed = ScreensTest.transactions(payer).findViewById(R.id.lvTransactions);
        View paidRow = listed.getAdapter().getView(0, null, listed);
        assertEquals("570.0", ScreensTest.text(paidRow, R.id.tvCustomTransactionItemAmount));
        assertEquals("success", ScreensTest.text(paidRow, R.id.tvCustomTransactionItemStatus));
    }

    @Test
    public void theCartRefusesEmptyChoicesAndPricesTheMonthsLastChosen() throws Exception {
        ContactPage page = openContactPage();
        openProducts(page);
        // With nothing chosen, Calculate refuses with a toast; with SMS checked but no credits, it
        // asks for credits.
        Phone.press("Calculate");
        assertEquals("Minimum Transaction amount is 1\nPlease select a option to pay!", ShadowToast.getTextOfLatestToast());
        List<CheckBox> boxes = Phone.allInDialog(CheckBox.class);
        boxes.get(0).setChecked(true);
        Phone.press("Calculate");
        assertEquals("Please enter valid SMS Credits to continue!", ShadowToast.getTextOfLatestToast());
        boxes.get(0).setChecked(false);
        boxes.get(1).setChecked(true);
        // Choosing 12 and then 3 months prices only the last choice: 3 x 50.0 = 150.0, with no
        // discount line at 3 months.
        months(12);
        months(3);
        Phone.press("Calculate");
        assertEquals("Your cart details as below:\nSubscription Months: 3\nSubscription Price: 150.0\n"
                + "Total Amount for Transaction: 150.0", Phone.message().trim());
    }
}
