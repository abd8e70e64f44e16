/*
 * Walks the entry path against a seeded backend: LandingActivity's launch checks and hand-over,
 * the upgrade prompt, onboarding, welcome, sign-in and password reset. The landing screen's
 * outcome is read as its next started intent. The upgrade screen is built on its own from the
 * landing's request, and its result is handed back with receiveResult, because Robolectric does
 * not return results between separately built activities. Session state is set and read through
 * SharedPrefStore, created fresh by prefs() each time, since it reads from stored preferences.
 */
package com.ixrozo.wtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.storage.SharedPrefStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EntryFlowTest extends AppTestBase {
    /**
     * Both the login and the reset form show these texts for a bad entry. A wrong password from
     * the server also marks both login fields with them.
     */
    private static final String EMAIL_ERROR = "Please check your email address.";
    private static final String PASSWORD_ERROR = "Please check your password.";

    private static SharedPrefStore prefs() {
        return new SharedPrefStore(context());
    }

    private static void assertOpens(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /** Launches the landing screen and checks that it hands over to the given screen and closes. */
    private static void assertLandingOpens(Class<?> type) {
        // The hand-over comes later on the main looper, so nextStarted polls for it.
        LandingActivity landing = launch(LandingActivity.class);
        assertOpens(type, nextStarted(landing));
        assertTrue(landing.isFinishing());
    }

    /**
     * Moves the clock a full second so any delayed start would already have happened before a null
     * check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Clicks an upgrade screen button, checks the result it gives and hands that to the landing screen. */
    private static void answer(LandingActivity landing, Intent request, int button, int result) {
        // A separate instance built from the same request. Its button sets the result code, which
        // receiveResult then delivers to the landing screen.
        UpgradeAppActivity upgrade = launch(UpgradeAppActivity.class, request);
        upgrade.findViewById(button).performClick();
        assertTrue(upgrade.isFinishing());
        assertEquals(result, shadowOf(upgrade).getResultCode());
        shadowOf(landing).receiveResult(request, result, shadowOf(upgrade).getResultIntent());
    }

    /** Checks that the landing screen opened the upgrade screen of this type, which shows this message and second button. */
    private static Intent upgradeRequest(LandingActivity landing, String type, int message, int laterLabel) {
        // The landing screen must stay open while it waits for the upgrade answer.
        Intent request = nextStarted(landing);
        assertOpens(UpgradeAppActivity.class, request);
        assertEquals(type, request.getStringExtra("type"));
        UpgradeAppActivity upgrade = launch(UpgradeAppActivity.class, request);
        assertEquals(context().getString(message), text(upgrade, R.id.upgrade_message));
        assertEquals(context().getString(laterLabel), text(upgrade, R.id.upgrade_later_btn));
        assertFalse(landing.isFinishing());
        return request;
    }

    private static String error(Activity a, int id) {
        // Maps a field with no error to null, for assertNull.
        CharSequence error = ((EditText) a.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static void submit(LoginActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.sign_in_button).performClick();
    }

    /** Opens the login screen in touch mode, as on a phone, where no field is touched yet. */
    private static LoginActivity openLogin() {
        // Set before launch so the new window starts in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return launch(LoginActivity.class);
    }

    /** Sends an email from the forgot-password form and returns the message of the dialog that answers. */
    private static String sendReset(ForgotPasswordActivity a, String email) {
        // Remembering the prior dialog lets the wait tell a new answer from an old one. The field
        // being enabled again marks the end of the request.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = a.findViewById(R.id.forgot_email);
        field.setText(email);
        a.findViewById(R.id.forgot_send_btn).performClick();
        waitFor(() -> field.isEnabled() && ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launchChecksPlayServicesAndUpgradeThenOpensOnboardingWhenSignedOut() throws IOException {
        serve("{'versions':{'minimum':1,'latest':16}}");
        // With no session stored, the landing screen goes to onboarding, and a dialog from the
        // launch checks is still showing.
        assertLandingOpens(OnboardingActivity.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void launchRoutesByStoredSession() throws IOException {
        serveAccount("");
        signIn();
        // A valid token goes to the list without signing in again (the stored password is wrong).
        prefs().savePassword("wrong");
        assertLandingOpens(NumberListActivity.class);
        // A zero validity period makes the stored token invalid. With the stored password set to
        // "wrong", signing in again fails, so the landing screen falls back to welcome.
        prefs().saveTokenValidityPeriod(0);
        assertLandingOpens(WelcomeActivity.class);
        assertFalse(prefs().isTokenValid());
        // With the right password restored, the landing screen signs in again and stores a fresh
        // token.
        prefs().savePassword(PASSWORD);
        String oldToken = prefs().getAccessToken();
        assertLandingOpens(NumberListActivity.class);
        assertTrue(prefs().isTokenValid());
        assertNotEquals(oldToken, prefs().getAccessToken());
        prefs().logout();
        assertLandingOpens(OnboardingActivity.class);
        // An upgrade check that cannot reach the server still lets the user in.
        signIn();
        // Nulling the field stops @After from stopping the backend a second time.
        backend.stop();
        backend = null;
        assertLandingOpens(NumberListActivity.class);
    }

    @Test
    public void upgradeScreenAnswersDecideWhatLandingDoes() throws IOException {
        // Minimum 17 makes the upgrade type "must". The later seed, with minimum 1 and latest 17,
        // makes it "optional".
        serve("{'versions':{'minimum':17,'latest':17}}");
        LandingActivity landing = launch(LandingActivity.class);
        Intent request = upgradeRequest(landing, "must", R.string.upgrade_message_must, R.string.upgrade_close);
        // Result codes 123 and 321 are passed back as given. The upgrade button leads the landing
        // screen to the store page, while the later button closes it with nothing opened.
        answer(landing, request, R.id.upgrade_btn, 123);
        Intent store = shadowOf(landing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixrozo.wtracker", store.getDataString());
        assertTrue(landing.isFinishing());

        LandingActivity closing = launch(LandingActivity.class);
        request = upgradeRequest(closing, "must", R.string.upgrade_message_must, R.string.upgrade_close);
        answer(closing, request, R.id.upgrade_later_btn, 321);
        assertTrue(closing.isFinishing());
        idle();
        assertNull(shadowOf(closing).getNextStartedActivity());

        // serve replaces the backend field, so the old one is stopped first.
        backend.stop();
        serve("{'versions':{'minimum':1,'latest':17}}");
        LandingActivity later = launch(LandingActivity.class);
        request = upgradeRequest(later, "optional", R.string.upgrade_message_optional, R.string.upgrade_later);
        // RESULT_CANCELED from the optional prompt lets the landing screen go on to onboarding.
        answer(later, request, R.id.upgrade_later_btn, Activity.RESULT_CANCELED);
        assertOpens(OnboardingActivity.class, nextStarted(later));
        assertTrue(later.isFinishing());
    }

    @Test
    public void onboardingPagesThroughToWelcomeAndRecordsFirstLaunch() {
        OnboardingActivity a = launch(OnboardingActivity.class);
        ViewPager pager = a.findViewById(R.id.container);
        Button next = a.findViewById(R.id.al_start_btn);
        // Five pages: the start view moves from page 0 to page 1, Next shows on pages 1 to 3, and
        // page 4 shows Done.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.GONE, next.getVisibility());
        a.findViewById(R.id.onboarding_start).performClick();
        for (int page = 1; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(View.VISIBLE, next.getVisibility());
            assertEquals("Next", next.getText().toString());
            next.performClick();
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals("Done", next.getText().toString());
        // The first-launch flag stays set until Done is tapped.
        assertTrue(prefs().isFirstLaunch());
        next.performClick();
        assertOpens(WelcomeActivity.class, shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
        assertFalse(prefs().isFirstLaunch());
    }

    @Test
    public void welcomeOpensOtherCustomerPageOrLogin() {
        WelcomeActivity w = launch(WelcomeActivity.class);
        w.findViewById(R.id.welcome_other_customer).performClick();
        Intent other = shadowOf(w).getNextStartedActivity();
        assertOpens(OtherCustomerActivity.class, other);
        assertFalse(w.isFinishing());
        // Exactly one view on the other-customer screen must show its text.
        ArrayList<View> found = new ArrayList<>();
        launch(OtherCustomerActivity.class, other).getWindow().getDecorView()
                .findViewsWithText(found, context().getString(R.string.other_customer_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // Login, unlike the other-customer link, finishes the welcome screen.
        w.findViewById(R.id.welcome_login_btn).performClick();
        assertOpens(LoginActivity.class, shadowOf(w).getNextStartedActivity());
        assertTrue(w.isFinishing());
    }

    @Test
    public void signInStoresSessionAndOpensList() throws Exception {
        serveAccount("");
        // Set to true beforehand so the final assert shows that sign-in clears it.
        prefs().saveHasSentDeviceToken(true);
        LoginActivity a = openLogin();
        submit(a, EMAIL, PASSWORD);
        assertOpens(NumberListActivity.class, nextStarted(a));
        assertTrue(a.isFinishing());
        SharedPrefStore p = prefs();
        assertTrue(p.isTokenValid());
        // The token is proven by asking the server for the profile it belongs to.
        assertEquals(EMAIL, ApiManager.getServer().getProfile(p.getAccessToken()).execute().body().getEmail());
        assertEquals(EMAIL, p.getEmail());
        assertEquals(PASSWORD, p.getPassword());
        assertFalse(p.getHasSentDeviceToken());
    }

    @Test
    public void loginMarksMissingOrWrongCredentialsAndLinksToForgotPassword() throws IOException {
        serveAccount("");
        prefs().saveEmail(EMAIL);
        LoginActivity a = openLogin();
        EditText email = a.findViewById(R.id.email);
        assertEquals(EMAIL, email.getText().toString());
        // Empty fields mark both. A filled email then clears only its own error.
        submit(a, "", "");
        assertEquals(EMAIL_ERROR, error(a, R.id.email));
        assertEquals(PASSWORD_ERROR, error(a, R.id.password));
        submit(a, EMAIL, "");
        assertNull(error(a, R.id.email));
        assertEquals(PASSWORD_ERROR, error(a, R.id.password));
        assertTrue(email.isEnabled());
        // A wrong password disables the form during the request, and the rejection marks both
        // fields.
        submit(a, EMAIL, "wrong");
        assertFalse(email.isEnabled());
        waitFor(email::isEnabled);
        assertEquals(EMAIL_ERROR, error(a, R.id.email));
        assertEquals(PASSWORD_ERROR, error(a, R.id.password));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(prefs().isTokenValid());
        a.findViewById(R.id.forgot_password).performClick();
        assertOpens(ForgotPasswordActivity.class, shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void backCancelsRunningSignInOrReturnsToWelcome() throws IOException {
        serveAccount("");
        LoginActivity a = openLogin();
        submit(a, EMAIL, PASSWORD);
        // Back during the request cancels it: a toast appears, nothing opens even a second later,
        // and the button is enabled again. A second back goes to welcome.
        a.onBackPressed();
        waitFor(() -> "Sign-in cancelled.".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.sign_in_button).isEnabled());
        a.onBackPressed();
        assertOpens(WelcomeActivity.class, shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void forgotPasswordShowsTheServerAnswer() throws IOException {
        serveAccount("");
        ForgotPasswordActivity a = launch(ForgotPasswordActivity.class);
        // An empty email is rejected locally, and the field stays enabled.
        a.findViewById(R.id.forgot_send_btn).performClick();
        assertEquals(EMAIL_ERROR, error(a, R.id.forgot_email));
        assertTrue(a.findViewById(R.id.forgot_email).isEnabled());
        assertEquals("A password reset link has been sent to " + EMAIL + ".", sendReset(a, EMAIL));
        // The server's answer is shown as given, both for a registered address and for an unknown
        // one.
        assertEquals("No account is registered with bob@example.com.", sendReset(a, "bob@example.com"));
    }
}
