/*
 * Drives the launch and sign-in flow under Robolectric. The launcher fills mCons with the
 * geolocation and the country list, and Login then checks the name, the country and the phone
 * number in that order, sends a verification code and, once the code is typed, shows the licence
 * server's refusal. Each test first calls AppState.device(). Every asynchronous step is awaited
 * through AppState.idleUntil or by idling the main looper before its assertions run.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void withNoStoredUserTheLauncherFetchesGeoAndCountriesAndOpensLogin() throws Exception {
        AppState.device();

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The next activity is started asynchronously, so the test waits for a started intent
        // instead of reading it straight after setup.
        Intent next = AppState.idleUntil(() -> shadowOf(launcher).getNextStartedActivity());

        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals("India", mCons.getGeo().getCountryName());
        assertNotNull(AppState.idleUntil(() -> mCons.getCountriesNames()));
        // Country entries take the form of a name followed by its dialling code in parentheses,
        // and the country field must later match this exact text.
        assertEquals("India (91)", mCons.getCountriesNames()[0]);
    }

    @Test
    public void signInSendsTheCodeAndTheLicenceServerRefusalIsShown() throws Exception {
        AppState.device();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Login relies on the geo and country data that the launcher fetched, so both must be
        // present before Login is built.
        AppState.idleUntil(() -> mCons.getGeo() != null && mCons.getCountriesNames() != null);
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        ((EditText) login.findViewById(R.id.etLoginName)).setText("As");
        login.findViewById(R.id.btnLoginSubmit).performClick();
        assertEquals("INVALID NAME!", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.etLoginName)).setText("Asha Rao");
        ((EditText) login.findViewById(R.id.acvCountryName)).setText("Indai (91)");
        login.findViewById(R.id.btnLoginSubmit).performClick();
        assertEquals("INVALID Country!", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.acvCountryName)).setText("India (91)");
        login.findViewById(R.id.btnLoginSubmit).performClick();
        // Verification is posted to the looper, so its toast appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        // No mobile number has been typed yet, so the verifier rejects the phone number.
        assertEquals("The format of the phone number provided is incorrect.", ShadowToast.getTextOfLatestToast());
        // The assertion message is shown only on failure; it checks that the progress dialog is
        // dismissed once verification fails.
        assertFalse("the progress stays up after a failed verification", ShadowDialog.getLatestDialog().isShowing());
        ((EditText) login.findViewById(R.id.acvCountryName)).setText("Atlantis (999)");
        login.findViewById(R.id.btnLoginSubmit).performClick();
        assertEquals("a country picked before does not stand for another", "INVALID Country!", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.acvCountryName)).setText("India (91)");

        ((EditText) login.findViewById(R.id.etLoginMobile)).setText("9876543210");
        login.findViewById(R.id.btnLoginSubmit).performClick();
        // Two seconds of looper time let the code-sending step finish. The shown number is +, then
        // the dialling code 91 from the country entry, then the ten typed digits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Verification code sent to +919876543210",
                ((TextView) login.findViewById(R.id.tvLoginOtpSentMessage)).getText().toString());

        ((EditText) login.findViewById(R.id.etLoginOtp)).setText("123456");
        // Typing the six-digit code is enough to trigger sign-in; no button is clicked.
        AlertDialog refusal = AppState.idleUntil(AppState::shownAlert);

        assertNotNull("no answer from the licence server was shown", refusal);
        assertTrue(((TextView) refusal.findViewById(android.R.id.message)).getText().toString().contains("stand-in"));
        assertEquals("Contact us", refusal.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Retry", refusal.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // A refused licence leaves no user stored.
        assertEquals(null, new MFunctions(login).getUser(login));
    }
}
