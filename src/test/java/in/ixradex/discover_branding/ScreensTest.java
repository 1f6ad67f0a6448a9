/*
 * Robolectric tests for the network-error, in-app web page, feedback, how-to-use video and
 * transactions screens, each reached the way a user reaches it from the home screen. They reuse
 * the home, open, panel and type helpers of LicenceScreensTest. The small static helpers here open
 * a screen or read a list row, and they are package-visible, so other tests in the package can
 * call them. A test that sets the shared flag mCons.isNetworkAvailable to false relies on the
 * @After hook to set it back.
 */
package in.ixradex.discover_branding;

import static in.ixradex.discover_branding.LicenceScreensTest.home;
import static in.ixradex.discover_branding.LicenceScreensTest.open;
import static in.ixradex.discover_branding.LicenceScreensTest.panel;
import static in.ixradex.discover_branding.LicenceScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** NetError, Webview, Feedback, HowToUse and Transactions. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * User JSON passed to home() instead of the default user, for the test that expects this user
     * to have no payments on the server.
     */
    static final String USER_WITHOUT_PAYMENTS = "{\"id\":14,\"name\":\"Ravi Kumar\",\"mobile\":\"9812345670\",\"email\":\"ravi@example.com\","
            + "\"city\":\"Nashik\",\"state\":\"Maharashtra\",\"country\":\"India\"}";

    /**
     * Runs after every test, failed ones included, so a test that went offline cannot leave the
     * next test offline.
     */
    @After
    public void online() {
        mCons.isNetworkAvailable = true;
    }

    /**
     * Reads the TextView with this id inside a list row; it fails with a cast or null error if the
     * id is not a TextView in that row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Polls through AppState.idleUntil rather than reading the adapter once, because the adapter
     * may only be set after the screen's data has arrived.
     */
    static ListAdapter list(ListView view) throws InterruptedException {
        return AppState.idleUntil(view::getAdapter);
    }

    /**
     * Opens Feedback from the home menu, then advances the main looper by three seconds of virtual
     * time, so work the form posts with a delay has run before the caller reads it.
     */
    static Feedback feedback(FirstPage home) throws InterruptedException {
        shadowOf(home).clickMenuItem(R.id.main_menu_feedBack);
        Feedback feedback = open(home, Feedback.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return feedback;
    }

    /**
     * Starts from the default user (null) and opens HowToUse from the home menu.
     */
    static HowToUse howToUse() throws Exception {
        FirstPage home = home(null);
        shadowOf(home).clickMenuItem(R.id.main_menu_howToUse);
        return open(home, HowToUse.class);
    }

    /** AppAbout's "View Transactions"; with none stored, the screen fetches them and opens itself again once. */
    static Transactions transactions(String user) throws Exception {
        FirstPage home = home(user);
        shadowOf(home).clickMenuItem(R.id.main_menu_info);
        AppAbout about = open(home, AppAbout.class);
        about.findViewById(R.id.btnAppAboutViewTransactions).performClick();
        Transactions first = open(about, Transactions.class);
        Transactions again = open(first, Transactions.class);
        // Checking that the first instance is finishing shows it replaced itself rather than
        // leaving two Transactions screens stacked.
        assertTrue(first.isFinishing());
        return again;
    }

    @Test
    public void netErrorOffersSettingsIgnoresBackAndCancelClosesItWithoutABackScreen() throws Exception {
        LicensePanelStartPage panel = panel(home(null));
        // Going offline before the click is what sends the panel to NetError and the offline
        // toast.
        mCons.isNetworkAvailable = false;
        panel.findViewById(R.id.btnLicenseStartNewUser).performClick();
        assertEquals("INTERNET CONNECTION UNAVAILABLE!", ShadowToast.getTextOfLatestToast());
        NetError netError = open(panel, NetError.class);
        // The panel must neither start a further screen nor close behind NetError.
        assertNull(shadowOf(panel).getNextStartedActivity());
        assertFalse(panel.isFinishing());

        netError.findViewById(R.id.btnSettings).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(netError).getNextStartedActivity().getAction());
        // Back is called directly and must leave the error screen open; only Cancel closes it, and
        // it starts nothing afterwards.
        netError.onBackPressed();
        assertFalse(netError.isFinishing());
        netError.findViewById(R.id.btnCancel).performClick();
        assertTrue(netError.isFinishing());
        assertNull(shadowOf(netError).getNextStartedActivity());
    }

    @Test
    public void webviewLoadsAPageInItselfAndHandsAVideoLinkToItsApp() throws Exception {
        HowToUse videos = howToUse();
        ListView rows = videos.findViewById(R.id.howToUseList);
        assertEquals(3, list(rows).getCount());

        // Position 2, the third row, is expected to be a plain web page, which Webview loads into
        // its own WebView and stays open.
        rows.performItemClick(null, 2, 2);
        Webview page = open(videos, Webview.class);
        WebView web = page.findViewById(R.id.webviewClassActivity);
        assertEquals("https://payments.example/payOnline", shadowOf(web).getLastLoadedUrl());
        assertFalse(page.isFinishing());

        // Row 0 is a video link: Webview passes it on as an ACTION_VIEW intent for another app to
        // handle and finishes itself.
        rows.performItemClick(null, 0, 0);
        Webview video = open(videos, Webview.class);
        Intent app = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("https://www.youtube.com/watch?v=dsBrandingCreateImage", app.getDataString());
        assertTrue(video.isFinishing());
    }

    @Test
    public void feedbackIsSentWithTheUsersDetailsAndTheServersAnswerIsShown() throws Exception {
        Feedback form = feedback(home(null));
        // The form shows the stored user's id (12 for the default user) and hides the name field.
        assertEquals("12", ((TextView) form.findViewById(R.id.feedbackID)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.feedbackName).getVisibility());

        type(form, R.id.feedbackMsg, "Please add more festival templates.");
        form.findViewById(R.id.feedbackSubmit).performClick();
        // idleUntil keeps polling for the toast, because the answer comes back from the server and
        // is not shown at once.
        String answer = AppState.idleUntil(() -> ShadowToast.getTextOfLatestToast());
        assertNotNull(answer);
        assertTrue(answer, answer.matches("Thank you Asha Rao, your feedback no. \\d+ has been received."));
        // Strips every non-digit to get the feedback number, e.g. "...no. 57 has been received."
        // gives 57. This works only because the rest of the message holds no digits.
        int kept = Integer.parseInt(answer.replaceAll("\\D", ""));

        // The toast is reset so that the second answer cannot be confused with the first; the
        // server must number the resubmission kept + 1, e.g. 58 after 57.
        ShadowToast.reset();
        form.findViewById(R.id.feedbackSubmit).performClick();
        assertEquals("Thank you Asha Rao, your feedback no. " + (kept + 1) + " has been received.",
                AppState.idleUntil(() -> ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackWithoutAMessageIsNotKeptAndTheAppAsksToTryAgain() throws Exception {
        Feedback form = feedback(home(null));
        form.findViewById(R.id.feedbackSubmit).performClick();
        assertEquals("Invalid Submission.\nPlease Try Again", AppState.idleUntil(() -> ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void howToUseListsTheServersVideosInTheirOrder() throws Exception {
        HowToUse videos = howToUse();
        ListView rows = videos.findViewById(R.id.howToUseList);
        ListAdapter adapter = list(rows);

        // Titles in the server's order; the serial column counts from 1, so row i shows i + 1.
        String[] names = {"Create your first branded image", "Send SMS to your contacts", "Renew your licence online"};
        assertEquals(names.length, adapter.getCount());
        for (int i = 0; i < names.length; i++) {
            // A null convertView makes the adapter inflate a fresh row, so each row is checked on
            // its own and not through a recycled view.
            View row = adapter.getView(i, null, rows);
            assertEquals(String.valueOf(i + 1), text(row, R.id.howToUseItemSr));
            assertEquals(names[i], text(row, R.id.howToUseItemText));
        }
    }

    @Test
    public void transactionsComeFromTheServerIntoTheTableAndARowShowsItsDetails() throws Exception {
        Transactions screen = transactions(null);
        ListView rows = screen.findViewById(R.id.lvTransactions);
        ListAdapter adapter = list(rows);
        // Two rows on screen and two rows in TRANSACTIONS show that the fetched payments were
        // stored locally as well as listed.
        assertEquals(2, adapter.getCount());
        assertEquals(2, new DbHelper(screen).getTransactions("SELECT * FROM TRANSACTIONS ORDER BY ID DESC", null).size());
        assertEquals(View.GONE, screen.findViewById(R.id.llTransactionNoTransactionError).getVisibility());

        // Row 0 is the newest, matching the ID DESC order above; it is the SMS-only payment, with
        // status failure.
        View latest = adapter.getView(0, null, rows);
        assertEquals("SMS Transaction", text(latest, R.id.tvCustomTransactionItemHeading));
        assertEquals("failure", text(latest, R.id.tvCustomTransactionItemStatus));
        View renewal = adapter.getView(1, null, rows);
        assertEquals("Gallery & SMS Transaction", text(renewal, R.id.tvCustomTransactionItemHeading));
        // The row shows the time as "HH:mm dd MMM, yyyy", while the detail dialog below uses
        // "HH:mm, dd MMMM, yyyy".
        assertEquals("10:15 05 Mar, 2024", text(renewal, R.id.tvCustomTransactionItemDateTime));
        // The amount appears as a double's string form, hence 608.0.
        assertEquals("608.0", text(renewal, R.id.tvCustomTransactionItemAmount));

        // Tapping row 1 opens a message dialog; idle() lets it show before ShadowDialog is read.
        rows.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        String shown = ((TextView) details.findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.contains("Transaction Status: success"));
        assertTrue(shown, shown.contains("Time: 10:15, 05 March, 2024"));
        assertTrue(shown, shown.contains("TXNID: DSB-7"));
        assertTrue(shown, shown.contains("BANK_REF_NUM: 845120337"));
    }

    @Test
    public void aUserWithNoPaymentsSeesTheEmptyListAndTheScreenReopensOnlyOnce() throws Exception {
        Transactions screen = transactions(USER_WITHOUT_PAYMENTS);
        // Waits until the latest dialog has closed, that is, until the fetch is over, before the
        // empty state is checked.
        assertEquals(Boolean.TRUE, AppState.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.llTransactionNoTransactionError).getVisibility());
        // Nothing further started and not finishing: the screen did not reopen a second time when
        // the fetch came back empty.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
