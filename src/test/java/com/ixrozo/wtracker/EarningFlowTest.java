/*
 * Drives the points, free-trial and jump screens against a backend seeded per test by
 * serveAccount, then checks both what the screens show and what the server holds afterwards. A
 * test seeds, usually signs in so a token is stored, and launches a screen through a helper that
 * waits for its first load: freeTrial waits for the loading indicator to go, and points waits for
 * the seeded balance of 600. Clicks then run on the main looper, polled through waitFor. Server
 * state is read back directly through ApiManager.getServer() with the stored token, as in trial
 * and the online-log read. Alerts are matched on the latest AlertDialog's message, and launched
 * screens on the next started intent.
 */
package com.ixrozo.wtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.FreeTrial;
import com.ixrozo.wtracker.storage.SharedPrefStore;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EarningFlowTest extends AppTestBase {
    /**
     * Seconds in an hour, since server times here are compared with System.currentTimeMillis() /
     * 1000, which is in seconds.
     */
    private static final long HOUR = 3600;

    /**
     * The PHONE value "+601" is the same number the seeds use, and PointsActivity's phone line is
     * later checked to read it back.
     */
    private static Intent extras(Class<?> type, int id) {
        return new Intent(context(), type).putExtra("ID", id).putExtra("PHONE", "+601");
    }

    /**
     * Reads the trial of number id straight from the server using the stored token, so signIn must
     * come first. execute() runs the call synchronously, and the IOException is rethrown unchecked
     * so the call fits inside waitFor lambdas.
     */
    private static FreeTrial trial(int id) {
        try {
            return ApiManager.getServer().getFreeTrialConfig(ApiManager.getAccessToken(context()), id).execute().body();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null until some AlertDialog has been shown. An earlier dialog still counts as
     * latest, so callers match an exact message rather than just checking for non-null.
     */
    private static String alertText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /**
     * message is the receiver of equals, so a null alertText simply keeps the wait going instead
     * of throwing.
     */
    private static void waitForAlert(String message) {
        waitFor(() -> message.equals(alertText()));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String s(int id) {
        return context().getString(id);
    }

    /** The dialog of the shown DialogFragment with that tag. */
    private static AlertDialog dialog(FragmentActivity a, String tag) {
        // The fragment is added and its dialog shown later on the looper, so wait until both exist
        // and the dialog is showing before casting.
        waitFor(() -> {
            DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Sets the stars on the rate dialog and confirms it. Against the seed's min_rating, 4 stars
     * picks between the store page and the thanks alert.
     */
    private static void rate(FragmentActivity a, int stars) {
        AlertDialog d = dialog(a, "rate_dialog");
        ((RatingBar) d.findViewById(R.id.rate_rating_bar)).setRating(stars);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The local prompt flag is asserted without waiting because callers have already waited for
     * the store intent or the thanks alert. The server's rated flag for trial 1 is polled.
     */
    private static void assertRatedForGood() {
        assertFalse(new SharedPrefStore(context()).showRatePrompt());
        waitFor(() -> trial(1).isUserRated());
    }

    /**
     * A GONE loading indicator marks the end of the trial fetch, so actions() then reads final
     * visibilities.
     */
    private static FreeTrialActivity freeTrial(int id) {
        FreeTrialActivity a = launch(FreeTrialActivity.class, extras(FreeTrialActivity.class, id));
        waitFor(() -> a.findViewById(R.id.ft_loading_indicator).getVisibility() == View.GONE);
        return a;
    }

    /** The visible actions: claim, jump ("-" when disabled) and the rate section. */
    private static String actions(Activity a) {
        // isShown also needs every ancestor visible. Example: claim shown, jump shown but
        // disabled, rate shown gives "claim jump- rate". With rate hidden, a trailing space stays,
        // as in "claim jump- ".
        View jump = a.findViewById(R.id.ft_jump_btn);
        return (a.findViewById(R.id.ft_claim_btn).isShown() ? "claim " : "")
                + (jump.isShown() ? jump.isEnabled() ? "jump " : "jump- " : "")
                + (a.findViewById(R.id.ft_rate_section).isShown() ? "rate" : "");
    }

    /**
     * Ready once the balance reads 600, the points given to the account by serveAccount.
     */
    private static PointsActivity points() {
        PointsActivity a = launch(PointsActivity.class, extras(PointsActivity.class, 1));
        waitFor(() -> text(a, R.id.pa_points_tv).equals("600"));
        return a;
    }

    /** Blanks the balance, does the step, and waits until the balance is fetched again. */
    private static void refetched(PointsActivity a, Runnable step) {
        ((TextView) a.findViewById(R.id.pa_points_tv)).setText("x");
        // Blanking first means the later wait for "600" proves a new fetch wrote the text. This
        // only works while the step leaves the seeded balance unchanged.
        step.run();
        waitFor(() -> text(a, R.id.pa_points_tv).equals("600"));
    }

    @Test
    public void pointsBalanceIsFetchedOnRefreshAndAfterEachEarning() throws IOException {
        // The refresh menu item and both earn buttons must each trigger a new balance fetch.
        serveAccount("{'name':'A','number':'+601'}");
        signIn();
        PointsActivity a = points();
        assertEquals("Tracking time goes to +601.", text(a, R.id.pa_phone_tv));
        refetched(a, () -> shadowOf(a).clickMenuItem(R.id.menu_refresh));
        refetched(a, () -> click(a, R.id.pa_earn_by_challenge_btn));
        refetched(a, () -> click(a, R.id.pa_earn_by_video_btn));
    }

    @Test
    public void redeemAddsHoursToTheNumberAndSpendsPointsUntilTooFew() throws IOException {
        serveAccount("{'name':'A','number':'+601'}");
        signIn();
        PointsActivity a = points();
        ViewGroup section = a.findViewById(R.id.pa_redeemables_section);
        waitFor(() -> section.getChildCount() == 1);
        TextView option = (TextView) section.getChildAt(0);
        assertEquals("500 points for 168 hours", option.getText().toString());
        // Taken before the click so the new validity can be bounded: it must be at least now +
        // 604800 (168 × 3600) and under 60 seconds past that.
        long now = System.currentTimeMillis() / 1000;
        option.performClick();
        waitForAlert(s(R.string.p_redeem_success));
        // 600 − 500 leaves 100.
        assertEquals("100", text(a, R.id.pa_points_tv));
        long valid = ApiManager.getServer().getOnlineLog(ApiManager.getAccessToken(context()), 1).execute().body().getValidUntil();
        assertTrue(valid >= now + 168 * HOUR && valid < now + 168 * HOUR + 60);
        // A second redeem with only 100 points is refused, and the balance stays 100.
        option.performClick();
        waitForAlert("You need 500 points for this.");
        assertEquals("100", text(a, R.id.pa_points_tv));
    }

    @Test
    public void pointsErrorsFromTheServerAreShown() throws IOException {
        serveAccount("{'name':'A','number':'+601'}");
        // Without signIn no token is stored, so the server answers Unauthorized. That answer shows
        // as both an alert and a toast, and the balance keeps the "-" placeholder.
        PointsActivity a = launch(PointsActivity.class, extras(PointsActivity.class, 1));
        waitFor(() -> alertText() != null && alertText().startsWith("Unauthorized"));
        assertEquals(alertText(), ShadowToast.getTextOfLatestToast());
        assertEquals("-", text(a, R.id.pa_points_tv));
    }

    /** Answers the placement's request as the ad network does when it has nothing to show. */
    private static void answerEmpty(PointsActivity a, String listener) throws Exception {
        // Looks up the private listener field by its name, so renaming either listener field
        // breaks this helper.
        Field f = PointsActivity.class.getDeclaredField(listener);
        f.setAccessible(true);
        TJPlacementListener l = (TJPlacementListener) f.get(a);
        l.onRequestSuccess(Tapjoy.getPlacement("empty", l));
    }

    @Test
    public void emptyAdAnswersAreShownAndTheNextTapAsksAgain() throws Exception {
        serveAccount("{'name':'A','number':'+601'}");
        signIn();
        PointsActivity a = points();
        // Both preloads are still waiting for their answer
        a.offerwallReady = a.rVideoReady = false;
        a.offerwallLoading = a.rVideoLoading = true;
        // Offerwall first, then rewarded video, each expected to raise its own no-content message.
        answerEmpty(a, "offerwallPlacementListener");
        waitForAlert(s(R.string.add_time_tj_placement_challenge_no_content));
        refetched(a, () -> click(a, R.id.pa_earn_by_challenge_btn));
        answerEmpty(a, "rewardedVideoPlacementListener");
        waitForAlert(s(R.string.add_time_tj_placement_video_no_content));
        refetched(a, () -> click(a, R.id.pa_earn_by_video_btn));
    }

    @Test
    public void claimThenRatingAtMinimumOpensStoreAndJumpOpensQueueScreen() throws IOException {
        // The seed's video_limit of 2 must reach JumpFreeTrialActivity through the jump intent,
        // which is checked at the end.
        serveAccount("{'name':'A','number':'+601','free_trial':{'video_limit':2}}");
        signIn();
        FreeTrialActivity a = freeTrial(1);
        click(a, R.id.ft_claim_btn);
        AlertDialog success = dialog(a, "ft_success_dialog");
        assertEquals(s(R.string.ft_join_success), shadowOf(success).getMessage().toString());
        // After claiming, the claim button is gone and jump is enabled; the server also reports
        // status in_queue.
        assertEquals("jump rate", actions(a));
        assertEquals("in_queue", trial(1).getStatus());
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no min_rating in this seed, 4 stars leads to the store page, unlike the next test,
        // where min_rating 5 makes 4 stars too few.
        rate(a, 4);
        Intent store = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixrozo.wtracker", store.getDataString());
        assertRatedForGood();
        click(a, R.id.ft_jump_btn);
        Intent jump = nextStarted(a);
        assertEquals(JumpFreeTrialActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals(1, jump.getIntExtra("ID", 0));
        assertEquals(2, jump.getIntExtra("video_limit", 0));
    }

    @Test
    public void rateButtonBelowServerMinimumThanksAndHidesThePrompt() throws IOException {
        serveAccount("{'name':'A','number':'+601','free_trial':{'min_rating':5}}");
        signIn();
        FreeTrialActivity a = freeTrial(1);
        assertEquals("claim jump- rate", actions(a));
        click(a, R.id.ft_rate_btn);
        rate(a, 4);
        // Below the minimum, a thanks alert appears and no store intent is started.
        waitForAlert(s(R.string.rate_dialog_thanks));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertRatedForGood();
        // A freshly launched screen no longer shows the rate section once the rating has been
        // recorded.
        assertEquals("claim jump- ", actions(freeTrial(1)));
    }

    @Test
    public void eachTrialStatusShowsItsActions() throws IOException {
        // Numbers 1 to 4 each carry one status. Id 9 is not in the seed, so the server's not-found
        // message is expected.
        serveAccount("{'name':'A','number':'1','free_trial':{'status':'in_queue'}},"
                + "{'name':'B','number':'2','free_trial':{'status':'unavailable'}},"
                + "{'name':'C','number':'3','free_trial':{'status':'paused'}},"
                + "{'name':'D','number':'4','free_trial':{'status':'active','start_in_hours':-1}}");
        signIn();
        assertEquals("jump rate", actions(freeTrial(1)));
        for (int id = 2; id <= 3; id++) {
            FreeTrialActivity a = freeTrial(id);
            assertEquals("", actions(a));
            assertEquals(s(R.string.ft_unavailable), text(a, R.id.ft_status));
        }
        assertEquals("rate", actions(freeTrial(4)));
        freeTrial(9);
        waitForAlert("Tracked number not found.");
    }

    @Test
    public void watchingVideoMovesTrialUpAndCountsUpToTheLimit() throws IOException {
        serveAccount("{'name':'A','number':'+601','free_trial':{'status':'in_queue'}}");
        signIn();
        long start = trial(1).getStartTime();
        SharedPrefStore store = new SharedPrefStore(context());
        // Records one video already seen, so one more reaches the limit of 2 and disables the
        // button.
        store.updateFreeTrialVideoSeen();
        JumpFreeTrialActivity a = launch(JumpFreeTrialActivity.class,
                new Intent(context(), JumpFreeTrialActivity.class).putExtra("ID", 1).putExtra("video_limit", 2));
        View watch = a.findViewById(R.id.jump_watch_video_btn);
        waitFor(watch::isEnabled);
        watch.performClick();
        waitFor(() -> store.getFreeTrialVideoSeen() == 2 && !watch.isEnabled());
        assertEquals(s(R.string.jump_success), ShadowToast.getTextOfLatestToast());
        // One watched video moves the trial's start six hours earlier, 6 × 3600 seconds.
        assertEquals(start - 6 * HOUR, trial(1).getStartTime());
    }

    @Test
    public void offersShowAsCardsOpeningTheirLinksAndCloseFinishes() throws IOException {
        serveAccount("{'name':'A','number':'+601','free_trial':{'status':'in_queue'}}");
        signIn();
        JumpFreeTrialActivity a = launch(JumpFreeTrialActivity.class, extras(JumpFreeTrialActivity.class, 1));
        RecyclerView rv = a.findViewById(R.id.jump_offer_list);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // A RecyclerView binds no view holders until it is measured and laid out. 1080×1920 gives
        // both cards room, so positions 0 and 1 return holders.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        String[][] offers = {{"Survey", "Answer five questions", "https://example.com/survey"}, {"Game", "Reach level 3", "https://example.com/game"}};
        for (int i = 0; i < 2; i++) {
            View card = rv.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(offers[i][0], ((TextView) card.findViewById(R.id.offer_title)).getText().toString());
            assertEquals(offers[i][1], ((TextView) card.findViewById(R.id.offer_content)).getText().toString());
            card.findViewById(R.id.offer_btn).performClick();
            Intent open = nextStarted(a);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(offers[i][2], open.getDataString());
        }
        click(a, R.id.jump_close_btn);
        // Close finishes the screen itself rather than starting another.
        assertTrue(a.isFinishing());
    }
}
