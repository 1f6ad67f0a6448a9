/*
 * Robolectric tests of the licence screens, reached from a signed-in home screen. Feedback
 * submitted offline opens NetError, whose Cancel opens Main; Main shows the terms or a stored
 * server answer, and the licence panel then leads to new registration or existing-user recovery.
 * The static helpers chain these steps, each waiting for the next started activity or shown dialog
 * by idling the looper. The server answers these tests see are refusals shown in dialogs, and a
 * registration answer is kept in a local .ds file that Main reads back. Tests that expect nothing
 * to be sent wait in real time, then check that no dialog and no file appeared.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The older licence screens (Main, the licence panel, registration, recovery), LicInfo and AppAbout. */
@RunWith(RobolectricTestRunner.class)
public class LicenceScreensTest {
    /**
     * The expiry date 2099-01-15 appears on the about screen as 15-1-2099, day-month-year without
     * zero padding.
     */
    static final String USER_WITH_EXPIRY = "{\"id\":12,\"name\":\"Asha Rao\",\"mobile\":\"9876543210\",\"email\":\"asha@example.com\","
            + "\"city\":\"Pune\",\"state\":\"Maharashtra\",\"country\":\"India\",\"expiry_date\":\"2099-01-15\",\"account_active\":0}";

    /**
     * The network flag is static, and main turns it off and back on; resetting it after each test
     * keeps a failure midway from leaving later tests offline.
     */
    @After
    public void online() {
        mCons.isNetworkAvailable = true;
    }

    /** The launcher with a stored user (AppState's, or the one given), up to the home screen it opens. */
    static FirstPage home(String user) throws Exception {
        // A null user keeps the one signed in by AppState; any other string replaces the stored
        // user before the launcher runs and opens the home screen.
        Context context = AppState.signedIn();
        if (user != null) {
            new MFunctions(context).saveUser(context, user);
        }
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(), FirstPage.class);
    }

    /** The intent of the next activity of that class the screen starts, skipping others. */
    static Intent opened(Activity from, Class<?> screen) throws InterruptedException {
        // Drains the recorded started activities, dropping any of other classes or without a
        // component, and returns the first match. Returning null while none matches lets idleUntil
        // keep polling. Skipped intents are consumed, so a later call cannot find them.
        return AppState.idleUntil(() -> {
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    return next;
                }
            }
            return null;
        });
    }

    static <T extends Activity> T open(Activity from, Class<T> screen) throws InterruptedException {
        Intent next = opened(from, screen);
        // Fails with the screen's name when it was never started; otherwise builds the screen from
        // the recorded intent so its extras arrive.
        assertNotNull(screen.getSimpleName() + " was not opened", next);
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static AlertDialog alert() throws InterruptedException {
        // Polls until AppState reports a shown AlertDialog and fails if none appears.
        AlertDialog dialog = AppState.idleUntil(AppState::shownAlert);
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    /** Runs the main looper for that long in real time: background tasks start a second after they are queued. */
    static void idle(long millis) throws InterruptedException {
        // Idling between 50 ms sleeps also runs work posted during the wait, not only what was
        // queued before it.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles after the click so the button's handlers, such as dismissing or starting the next
        // screen, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feedback's Submit while offline opens NetError with back="Main"; its Cancel opens Main. */
    static Main main(FirstPage home) throws Exception {
        // Feedback is reached through the options menu.
        shadowOf(home).clickMenuItem(R.id.main_menu_feedBack);
        Feedback feedback = open(home, Feedback.class);
        // The app is offline only for the submit, which routes to NetError; the flag is restored
        // before Main opens.
        mCons.isNetworkAvailable = false;
        feedback.findViewById(R.id.feedbackSubmit).performClick();
        NetError netError = open(feedback, NetError.class);
        mCons.isNetworkAvailable = true;
        assertEquals("Main", netError.getIntent().getStringExtra("back"));
        netError.findViewById(R.id.btnCancel).performClick();
        return open(netError, Main.class);
    }

    /** Main with no licence answer stored shows the terms; "I Agree" opens the licence panel. */
    static LicensePanelStartPage panel(FirstPage home) throws Exception {
        Main main = main(home);
        AlertDialog terms = alert();
        // The title check makes sure this is the terms dialog and not a stored licence answer,
        // which Main shows first when one exists.
        assertEquals("DS Branding\nTerms of Use:", shadowOf(terms).getTitle().toString());
        press(terms, AlertDialog.BUTTON_POSITIVE);
        return open(main, LicensePanelStartPage.class);
    }

    static void type(Activity screen, Object... idsAndTexts) {
        // Arguments come in pairs of view ID and text; an odd count or a swapped pair fails with
        // an exception.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    static CharSequence error(Activity screen, int id) {
        // Returns null when the field has no error.
        return ((EditText) screen.findViewById(id)).getError();
    }

    static NewRegistration newRegistration(FirstPage home) throws Exception {
        LicensePanelStartPage panel = panel(home);
        panel.findViewById(R.id.btnLicenseStartNewUser).performClick();
        return open(panel, NewRegistration.class);
    }

    static ExistingUser existingUser(FirstPage home) throws Exception {
        LicensePanelStartPage panel = panel(home);
        panel.findViewById(R.id.btnLicenseStartExistingUser).performClick();
        return open(panel, ExistingUser.class);
    }

    @Test
    public void mainFromNetErrorShowsTheTermsAndAgreeingOpensTheLicencePanel() throws Exception {
        FirstPage home = home(null);
        Main main = main(home);

        // With no stored answer the terms come first, with Reject as their negative button.
        AlertDialog terms = alert();
        assertEquals("DS Branding\nTerms of Use:", shadowOf(terms).getTitle().toString());
        assertEquals("Reject", terms.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(terms, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(opened(main, LicensePanelStartPage.class));
    }

    @Test
    public void newRegistrationSendsTheFormAndTheStoredRefusalIsShownAgainByMain() throws Exception {
        FirstPage home = home(null);
        NewRegistration form = newRegistration(home);
        // A complete, valid form in dealer-number mode.
        type(form, R.id.etNewUserName, "Asha Rao", R.id.etNewUserMobile, "9876543210", R.id.etNewUserEmail, "asha@example.com",
                R.id.etNewUserAdd1, "12 MG Road", R.id.etNewUserCity, "Pune", R.id.etNewUserPostal, "411001",
                R.id.etNewUserState, "Maharashtra", R.id.etNewUserCountry, "India");
        ((RadioButton) form.findViewById(R.id.rbNewUserDealerNumber)).setChecked(true);
        form.findViewById(R.id.btnNewUserRegister).performClick();

        // The server's refusal comes back as a Licence Server dialog with a Dismiss button, and
        // the answer is already written to a local .ds file.
        AlertDialog refusal = alert();
        assertEquals("Licence Server", shadowOf(refusal).getTitle().toString());
        assertTrue(shadowOf(refusal).getMessage().toString().contains("stand-in"));
        assertEquals("Dismiss", refusal.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNotNull(new ExtraFunctions(form).readLocalFile("files", ".ds"));
        press(refusal, AlertDialog.BUTTON_POSITIVE);

        // Main, opened again, reads the stored answer back: the refusal, then the terms.
        main(home);
        // Dismissing the stored answer leads on to the terms.
        AlertDialog stored = alert();
        assertEquals("Licence Server", shadowOf(stored).getTitle().toString());
        press(stored, AlertDialog.BUTTON_POSITIVE);
        assertEquals("DS Branding\nTerms of Use:", shadowOf(alert()).getTitle().toString());
    }

    @Test
    public void newRegistrationChecksEachFieldAndSendsNothingWhileOneFails() throws Exception {
        NewRegistration form = newRegistration(home(null));
        // An empty submit marks every required field. Dealer-number mode is the default, so its
        // field reports Invalid Dealer Number!, and the second address line is optional.
        form.findViewById(R.id.btnNewUserRegister).performClick();
        for (int id : new int[]{R.id.etNewUserName, R.id.etNewUserMobile, R.id.etNewUserEmail, R.id.etNewUserAdd1, R.id.etNewUserCity,
                R.id.etNewUserPostal, R.id.etNewUserState, R.id.etNewUserCountry}) {
            assertNotNull(form.getResources().getResourceEntryName(id), error(form, id));
        }
        assertEquals("Invalid Dealer Number!", error(form, R.id.etNewUserDealerOrRefer).toString());
        assertNull(error(form, R.id.etNewUserAdd2));

        // Toasts are reset so showedToast sees only this submit's messages.
        ShadowToast.reset();
        // Invalid on purpose: a nine-digit mobile, an email with no dot after the @, a three-digit
        // postal code and a two-letter refer ID. The name is valid, and in refer mode no dealer
        // message appears.
        type(form, R.id.etNewUserName, "Asha Rao", R.id.etNewUserMobile, "987654321", R.id.etNewUserEmail, "asha@example",
                R.id.etNewUserAdd1, "12 MG Road", R.id.etNewUserCity, "Pune", R.id.etNewUserPostal, "411",
                R.id.etNewUserState, "Maharashtra", R.id.etNewUserCountry, "India");
        ((RadioButton) form.findViewById(R.id.rbNewUserReferId)).setChecked(true);
        // Switching to refer-ID mode empties the shared field.
        assertEquals("", ((TextView) form.findViewById(R.id.etNewUserDealerOrRefer)).getText().toString());
        type(form, R.id.etNewUserDealerOrRefer, "AB");
        form.findViewById(R.id.btnNewUserRegister).performClick();
        assertTrue(ShadowToast.showedToast("Invalid Mobile Number!"));
        assertTrue(ShadowToast.showedToast("Invalid Email Address!"));
        assertTrue(ShadowToast.showedToast("Invalid Postal/Zip Code!"));
        assertTrue(ShadowToast.showedToast("Invalid Refer ID!"));
        assertFalse(ShadowToast.showedToast("Invalid Name!"));
        assertFalse(ShadowToast.showedToast("Invalid Dealer Number!"));

        ((RadioButton) form.findViewById(R.id.rbNewUserDealerNumber)).setChecked(true);
        // Switching back to dealer mode fills the field with a preset dealer number.
        assertEquals("5550100000", ((TextView) form.findViewById(R.id.etNewUserDealerOrRefer)).getText().toString());
        // After 2.5 s of real time there is no dialog and no stored answer, so nothing was sent.
        idle(2500);
        assertNull(AppState.shownAlert());
        assertNull(new ExtraFunctions(form).readLocalFile("files", ".ds"));
    }

    @Test
    public void existingUserSendsTheRecoveryAndShowsTheLicenceServerRefusal() throws Exception {
        ExistingUser form = existingUser(home(null));
        type(form, R.id.etExistingUserName, "Asha Rao", R.id.etExistingUserMobile, "9876543210", R.id.etExistingUserEmail, "asha@example.com",
                R.id.etExistingUserAdd1, "12 MG Road", R.id.etExistingUserCity, "Pune", R.id.etExistingUserPostal, "411001",
                R.id.etExistingUserState, "Maharashtra", R.id.etExistingUserCountry, "India");
        form.findViewById(R.id.btnExistingUserRegister).performClick();

        // The recovery form, filled validly, gets the same Licence Server refusal with Dismiss.
        AlertDialog refusal = alert();
        assertEquals("Licence Server", shadowOf(refusal).getTitle().toString());
        assertTrue(shadowOf(refusal).getMessage().toString().contains("stand-in"));
        assertEquals("Dismiss", refusal.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void existingUserChecksEachFieldAndANewMobileOnlyWhenGiven() throws Exception {
        ExistingUser form = existingUser(home(null));
        // An empty submit marks every required field but not the new mobile, which is optional.
        form.findViewById(R.id.btnExistingUserRegister).performClick();
        for (int id : new int[]{R.id.etExistingUserName, R.id.etExistingUserMobile, R.id.etExistingUserEmail, R.id.etExistingUserAdd1,
                R.id.etExistingUserCity, R.id.etExistingUserPostal, R.id.etExistingUserState, R.id.etExistingUserCountry}) {
            assertNotNull(form.getResources().getResourceEntryName(id), error(form, id));
        }
        assertNull(error(form, R.id.etExistingUserNewMobile));

        // Once given, the new mobile must be valid: five digits are marked, and nothing is sent.
        type(form, R.id.etExistingUserName, "Asha Rao", R.id.etExistingUserMobile, "9876543210", R.id.etExistingUserNewMobile, "98765",
                R.id.etExistingUserEmail, "asha@example.com", R.id.etExistingUserAdd1, "12 MG Road", R.id.etExistingUserCity, "Pune",
                R.id.etExistingUserPostal, "411001", R.id.etExistingUserState, "Maharashtra", R.id.etExistingUserCountry, "India");
        form.findViewById(R.id.btnExistingUserRegister).performClick();
        assertEquals("Please enter a valid mobile number!", error(form, R.id.etExistingUserNewMobile).toString());
        idle(2500);
        assertNull(AppState.shownAlert());
    }

    @Test
    public void licInfoTileAsksTheServerAndShowsItsRefusalThenCloses() throws Exception {
        FirstPage home = home(null);
        ((GridView) home.findViewById(R.id.gvFirstPage)).performItemClick(null, 11, 11);
        // Tile 11 opens LicInfo, which asks the server at once.
        LicInfo info = open(home, LicInfo.class);

        // Its refusal is titled Error..!, and dismissing it closes LicInfo.
        AlertDialog refusal = alert();
        assertEquals("Error..!", shadowOf(refusal).getTitle().toString());
        assertTrue(shadowOf(refusal).getMessage().toString().contains("stand-in"));
        press(refusal, AlertDialog.BUTTON_POSITIVE);
        assertTrue(info.isFinishing());
    }

    @Test
    public void accountInfoShowsTheStoredLicenceAndTheRefusedCheckRemovesTheUser() throws Exception {
        FirstPage home = home(USER_WITH_EXPIRY);
        // The info menu entry opens the about screen. It shows the stored licence label, ID, name,
        // mobile, the device ID and the reformatted expiry date, plus a toast with the days left.
        shadowOf(home).clickMenuItem(R.id.main_menu_info);
        AppAbout about = open(home, AppAbout.class);

        assertEquals("Demo License", ((TextView) about.findViewById(R.id.tvRegisteredValue)).getText().toString());
        assertEquals("12", ((TextView) about.findViewById(R.id.tvRegisteredId)).getText().toString());
        assertEquals("Asha Rao", ((TextView) about.findViewById(R.id.tvRegisteredName)).getText().toString());
        assertEquals("9876543210", ((TextView) about.findViewById(R.id.tvRegisteredMobile)).getText().toString());
        assertEquals(AppState.DEVICE_ID, ((TextView) about.findViewById(R.id.tvRegisteredImei)).getText().toString());
        assertEquals("15-1-2099", ((TextView) about.findViewById(R.id.tvExpiryDate)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Only \\d+ days are left to expire!"));

        // The about screen's server check is refused, and the stored user is then removed; the
        // test idles until getUser returns null.
        assertEquals(Boolean.TRUE, AppState.idleUntil(() -> new MFunctions(about).getUser(about) == null));
    }
}
