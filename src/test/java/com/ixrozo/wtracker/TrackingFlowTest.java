/*
 * Runs the tracking screens end to end against an HTTP server: the paged number list, adding a
 * number, the online log, notification settings and the profile. Most tests seed the account with
 * serveAccount, sign in, launch an activity and wait for its views, toasts, dialogs or started
 * intents through the small static helpers. serveRaw instead puts a bare server in front of the
 * app that answers only when a latch opens, so a test can pause a request at the server while it
 * destroys an activity. holdAsyncTasks likewise holds the list's page loads back until an observer
 * is attached.
 */
package com.ixrozo.wtracker;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.TrackedNumber;
import com.ixrozo.wtracker.storage.SharedPrefStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackingFlowTest extends AppTestBase {
    /**
     * The exact refusal text for a missing, unknown or expired token; tests wait for it as a
     * toast, so the app must show the server's message as sent.
     */
    static final String UNAUTHORIZED = "Unauthorized: the access token is missing, unknown or expired.";

    /**
     * Builds one seeded number; for example n(3, "") gives {'name':'N3','number':'+447000003'},
     * and more is put before the closing brace, so it must start with a comma.
     */
    static String n(int i, String more) {
        return "{'name':'N" + i + "','number':'+44700000" + i + "'" + more + "}";
    }

    static RecyclerView rv(Activity a) {
        return a.findViewById(R.id.rv);
    }

    static int count(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    static String tv(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * A holder exists only once the RecyclerView has laid that position out, so this waits for it
     * before reading the card.
     */
    static View card(RecyclerView rv, int pos) {
        waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String dialogMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Clicks the view, then checks the class of the next activity the given one started; the
     * intent is returned for checks on its extras.
     */
    static Intent click(Activity a, int id, Class<?> expected) {
        a.findViewById(id).performClick();
        Intent i = nextStarted(a);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Opens the online log of that number id and returns once the loading indicator is hidden.
     */
    static OnlineLogActivity log(int id) {
        OnlineLogActivity a = launch(OnlineLogActivity.class,
                new Intent(context(), OnlineLogActivity.class).putExtra(TrackedNumber.ID, id));
        waitFor(() -> !shown(a, R.id.ol_loading_indicator));
        return a;
    }

    /** Keeps AsyncTasks (the list's page loads) queued behind a task that waits for the returned latch. */
    static CountDownLatch holdAsyncTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        // The serial executor runs one task at a time, so every AsyncTask queued after this
        // blocker waits until the latch is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // The runnable cannot throw a checked exception, so an interrupt is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    /**
     * Set by serveRaw and stopped after each test, so the next test's port and URL are not
     * affected.
     */
    HttpServer raw;

    /** Points the app at a server that answers every request, once the gate opens, with this status and body. */
    void serveRaw(int status, String body, CountDownLatch arrived, CountDownLatch gate) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        raw = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        raw.createContext("/", exchange -> {
            // Counted down before the wait, so a test learns that the request is at the server
            // while the answer is still held back.
            arrived.countDown();
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        raw.start();
        // Repoints the static ApiManager.SERVER_URL at this server's host and port.
        ApiManager.SERVER_URL = "http://" + raw.getAddress().getAddress().getHostAddress() + ":" + raw.getAddress().getPort() + "/";
    }

    @After
    public void stopRaw() {
        if (raw != null) {
            // Zero means no delay for exchanges still open.
            raw.stop(0);
        }
    }

    NumberListActivity openList(String numbers) throws Exception {
        serveAccount(numbers);
        signIn();
        NumberListActivity a = launch(NumberListActivity.class);
        waitFor(() -> !shown(a, R.id.loading_indicator));
        return a;
    }

    @Test
    public void listShowsCardsAndLoadsLaterPagesOnScroll() throws Exception {
        // Seven numbers: N1 valid for 100 h with a session that began 600 s ago and has no end, N2
        // whose validity ended 5 h ago, and N3 to N7 valid for 100 h.
        StringBuilder seed = new StringBuilder(n(1, ",'valid_hours':100,'sessions':[[-600]]") + "," + n(2, ",'valid_hours':-5"));
        for (int i = 3; i <= 7; i++) {
            seed.append(',').append(n(i, ",'valid_hours':100"));
        }
        serveAccount(seed.toString());
        signIn();
        // Loads wait until the adapter is watched
        CountDownLatch hold = holdAsyncTasks();
        NumberListActivity a = launch(NumberListActivity.class);
        RecyclerView rv = rv(a);
        // Records the start of every removal, which in this test is each loading footer taken out
        // once its page arrives.
        List<Integer> footersRemovedAt = new ArrayList<>();
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                footersRemovedAt.add(positionStart);
            }
        });
        // Lets the held page loads run now that the observer is in place.
        hold.countDown();
        // Page 1 (5) brings page 2 (2) under it; page 3 waits for the user
        waitFor(() -> count(rv) == 7 && rv.getAdapter().getItemViewType(6) == 0);
        assertTrue(text(a, R.id.dataFreshnessTV).startsWith("Updated at "));
        assertFalse(shown(a, R.id.placeholder_info));
        View c1 = card(rv, 0), c2 = card(rv, 1);
        assertEquals("N1", tv(c1, R.id.tnc_name));
        assertTrue(tv(c1, R.id.tnc_status_text).startsWith("Online since "));
        assertTrue(tv(c1, R.id.tnc_validity_text).startsWith("Tracking until "));
        // A valid number has no alert icon; the expired N2 shows one.
        assertEquals(View.GONE, c1.findViewById(R.id.tnc_alert_icon).getVisibility());
        assertEquals("N2", tv(c2, R.id.tnc_name));
        assertEquals("-", tv(c2, R.id.tnc_status_text));
        assertEquals("Tracking expired", tv(c2, R.id.tnc_validity_text));
        assertEquals(View.VISIBLE, c2.findViewById(R.id.tnc_alert_icon).getVisibility());

        // Scrolling to the end adds a progress footer at position 7, so the count is briefly 8;
        // the third page brings nothing and the footer goes, leaving 7.
        rv.scrollBy(0, 5000);
        assertEquals("N7", tv(rv.findViewHolderForAdapterPosition(6).itemView, R.id.tnc_name));
        assertEquals(8, count(rv));
        assertEquals(NumberListFragment.RVAdapter.FOOTER_PROGRESS_BAR_VIEW, rv.getAdapter().getItemViewType(7));
        waitFor(() -> count(rv) == 7);
        // The numbers ran out: scrolling again asks for nothing more
        rv.scrollBy(0, -300);
        rv.scrollBy(0, 5000);
        assertEquals(7, count(rv));
        assertEquals(0, rv.getAdapter().getItemViewType(6));
        // Two footers were removed: at 5, after page 1's five cards, and at 7, after the empty
        // third page.
        assertEquals(Arrays.asList(5, 7), footersRemovedAt);
    }

    @Test
    public void leavingTheListWhileAPageLoadsCancelsIt() throws Exception {
        serveAccount(n(1, ""));
        signIn();
        // Holds the list's first page load so that it is still queued when logout is clicked and
        // the activity destroyed.
        CountDownLatch hold = holdAsyncTasks();
        ActivityController<NumberListActivity> list = Robolectric.buildActivity(NumberListActivity.class).setup();
        shadowOf(list.get()).clickMenuItem(R.id.menu_logout);
        list.pause().stop().destroy();
        hold.countDown();
        // The refresh item loses its action view once the held load has ended, even though the
        // activity is already destroyed.
        waitFor(() -> list.get().menu.findItem(R.id.menu_refresh).getActionView() == null);

        // A page already at the server when the list goes still reports its failure
        CountDownLatch arrived = new CountDownLatch(1), gate = new CountDownLatch(1);
        serveRaw(500, "", arrived, gate);
        ActivityController<NumberListActivity> left = Robolectric.buildActivity(NumberListActivity.class).setup();
        // Waits until the request is at the server before destroying the activity, so the load
        // cannot be stopped before it is sent.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        left.pause().stop().destroy();
        // Counts toasts before opening the gate, so the wait below needs a new toast caused by the
        // 500 answer.
        int toasts = ShadowToast.shownToastCount();
        gate.countDown();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void listOpensLogProfileAndLogsOut() throws Exception {
        NumberListActivity a = openList(n(1, "") + "," + n(2, ""));
        // Cards are in seed order, so position 1 is N2 and the log opens with ID 2.
        card(rv(a), 1).performClick();
        Intent log = nextStarted(a);
        assertEquals(OnlineLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals(2, log.getIntExtra("ID", 0));
        shadowOf(a).clickMenuItem(R.id.menu_profile);
        assertEquals(ProfileActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // Logout starts the welcome screen, finishes the list and clears token and password but
        // keeps the email, which the login screen then shows.
        shadowOf(a).clickMenuItem(R.id.menu_logout);
        assertEquals(WelcomeActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        SharedPrefStore sps = new SharedPrefStore(context());
        assertNull(sps.getAccessToken());
        assertFalse(sps.isTokenValid());
        assertFalse(sps.hasCredentialsForLogin());
        assertEquals(EMAIL, text(launch(LoginActivity.class), R.id.email));
    }

    @Test
    public void listFailureShowsItsMessageAndThePlaceholder() throws Exception {
        // No sign-in here, so the request goes out without a valid token and the server's refusal
        // text appears as a toast.
        serveAccount(n(1, ""));
        NumberListActivity a = launch(NumberListActivity.class);
        waitToast(UNAUTHORIZED);
        waitFor(() -> shown(a, R.id.placeholder_info));
        assertEquals(0, count(rv(a)));

        // A first page that comes with no body shows the placeholder too
        serveRaw(200, "null", new CountDownLatch(1), new CountDownLatch(0));
        NumberListActivity empty = launch(NumberListActivity.class);
        waitFor(() -> !shown(empty, R.id.loading_indicator));
        assertTrue(shown(empty, R.id.placeholder_info));
        assertEquals(0, count(rv(empty)));
    }

    @Test
    public void addedNumberAppearsInTheEmptyListAfterRefresh() throws Exception {
        NumberListActivity a = openList("");
        assertTrue(shown(a, R.id.placeholder_info));
        // The add screen is launched with the very intent the list's add button started.
        AddNumberActivity add = launch(AddNumberActivity.class, click(a, R.id.add_number_btn, AddNumberActivity.class));
        ((EditText) add.findViewById(R.id.add_number_name)).setText("Mum");
        ((EditText) add.findViewById(R.id.add_number_number)).setText("+447000009");
        add.findViewById(R.id.add_number_btn_save).performClick();
        waitFor(add::isFinishing);
        assertEquals("Number added", ShadowToast.getTextOfLatestToast());

        // While the refresh runs, the menu item shows an action view; its removal marks the end of
        // the load.
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        MenuItem refresh = a.menu.findItem(R.id.menu_refresh);
        assertNotNull(refresh.getActionView());
        waitFor(() -> refresh.getActionView() == null);
        assertEquals("Mum", tv(card(rv(a), 0), R.id.tnc_name));
        assertFalse(shown(a, R.id.placeholder_info));
        // Asks the server directly, page 1 of size 5, to confirm the number was stored as typed.
        TrackedNumber sent = ApiManager.getServer().getTrackedNumbers(ApiManager.getAccessToken(context()), 1, 5).execute().body().get(0);
        assertEquals("+447000009", sent.getNumber());
    }

    @Test
    public void addNumberChecksFieldsAndShowsServerRefusal() throws Exception {
        serveAccount("");
        signIn();
        AddNumberActivity a = launch(AddNumberActivity.class);
        EditText name = a.findViewById(R.id.add_number_name), number = a.findViewById(R.id.add_number_number);
        View save = a.findViewById(R.id.add_number_btn_save);
        // With both fields empty, both get errors and focus goes to the name, the first invalid
        // field.
        save.performClick();
        assertEquals("Please enter a name", String.valueOf(name.getError()));
        assertEquals("Please enter a phone number", String.valueOf(number.getError()));
        assertTrue(name.hasFocus());
        name.setText("Mum");
        save.performClick();
        assertNull(name.getError());
        assertTrue(number.hasFocus());
        // A number of spaces gets no field error here; the request is sent and the server's
        // refusal comes back as a dialog, with the screen left open and save enabled again.
        number.setText("  ");
        save.performClick();
        assertEquals("Both a name and a number are required.", dialogMessage());
        assertFalse(a.isFinishing());
        assertTrue(save.isEnabled());
    }

    @Test
    public void onlineLogShowsNumberAndOpensItsScreens() throws Exception {
        // Two finished sessions, 5400 s and 300 s long, give the 5700 s, 1 h 35 min, total
        // asserted below.
        serveAccount(n(1, ",'valid_hours':100,'wants_offline':false,'sessions':[[-7200,-1800],[-600,-300]]"));
        signIn();
        OnlineLogActivity a = log(1);
        assertEquals("N1", text(a, R.id.ol_name));
        assertEquals("+447000001", text(a, R.id.ol_number));
        // The status names the start of the latest session, so last holds that formatted time for
        // the row check.
        String status = text(a, R.id.ol_status_text), last = status.replace("Offline, last online ", "");
        assertTrue(status, status.startsWith("Offline, last online "));
        assertTrue(text(a, R.id.ol_validity_text).startsWith("Tracking until "));
        assertEquals("Total online: 1 h 35 min", text(a, R.id.ol_total_time));
        LinearLayout sessions = a.findViewById(R.id.ol_sessions);
        assertEquals(2, sessions.getChildCount());
        // Rows follow session order, so row 1 is the latest session and begins with the same time
        // as the status.
        assertTrue(((TextView) sessions.getChildAt(1)).getText().toString().startsWith(last + " – "));

        int[] buttons = {R.id.ol_notifications_btn, R.id.ol_points_btn, R.id.ol_free_trial_btn};
        Class<?>[] screens = {NotificationSettingsActivity.class, PointsActivity.class, FreeTrialActivity.class};
        // Each of the three screens gets the number's id, phone and both notification flags; the
        // seed turned offline notifications off.
        for (int k = 0; k < 3; k++) {
            Intent i = click(a, buttons[k], screens[k]);
            assertEquals(1, i.getIntExtra(TrackedNumber.ID, 0));
            assertEquals("+447000001", i.getStringExtra(TrackedNumber.PHONE));
            assertTrue(i.getBooleanExtra(TrackedNumber.WANTS_ONLINE_NOTIFICATION, false));
            assertFalse(i.getBooleanExtra(TrackedNumber.WANTS_OFFLINE_NOTIFICATION, true));
        }
    }

    @Test
    public void onlineLogOfNoSessionsOrOfAnotherUsersNumber() throws Exception {
        serveAccount(n(1, ""));
        signIn();
        // No valid_hours and no sessions give validity 0 and zero times: "-", "Tracking expired"
        // and a single "No sessions yet" row.
        OnlineLogActivity a = log(1);
        assertEquals("-", text(a, R.id.ol_status_text));
        assertEquals("Tracking expired", text(a, R.id.ol_validity_text));
        assertEquals("No sessions yet", ((TextView) ((LinearLayout) a.findViewById(R.id.ol_sessions)).getChildAt(0)).getText().toString());

        // The account's only number has id 1, so id 2 is refused; the content stays hidden and the
        // buttons disabled.
        OnlineLogActivity other = log(2);
        assertEquals("Tracked number not found.", dialogMessage());
        assertFalse(shown(other, R.id.ol_content));
        assertFalse(other.findViewById(R.id.ol_points_btn).isEnabled());
    }

    @Test
    public void notificationSwitchTogglesOnTheServer() throws Exception {
        serveAccount(n(1, ",'wants_offline':false"));
        signIn();
        NotificationSettingsActivity ns = launch(NotificationSettingsActivity.class, click(log(1), R.id.ol_notifications_btn, NotificationSettingsActivity.class));
        Switch on = ns.findViewById(R.id.ns_online_switch), off = ns.findViewById(R.id.ns_offline_switch);
        assertTrue(on.isChecked());
        assertFalse(off.isChecked());
        // The click sends a toggle to the server; the log opened afterwards passes the new offline
        // value in its intent.
        off.performClick();
        waitToast("Notifications turned on.");
        assertTrue(off.isChecked());
        Intent again = click(log(1), R.id.ol_notifications_btn, NotificationSettingsActivity.class);
        assertTrue(again.getBooleanExtra(TrackedNumber.WANTS_OFFLINE_NOTIFICATION, false));
    }

    @Test
    public void notificationSwitchShowsServerValueOrError() throws Exception {
        serveAccount(n(1, ",'wants_online':false"));
        signIn();
        // Without extras both switches start on, unlike the server's online setting
        NotificationSettingsActivity ns = launch(NotificationSettingsActivity.class,
                new Intent(context(), NotificationSettingsActivity.class).putExtra("ID", 1));
        Switch on = ns.findViewById(R.id.ns_online_switch);
        assertTrue(on.isChecked());
        // The server's false flips to true, and the toast and switch both follow the value
        // returned.
        on.performClick();
        waitToast("Notifications turned on.");
        assertTrue(on.isChecked());

        NotificationSettingsActivity other = launch(NotificationSettingsActivity.class,
                new Intent(context(), NotificationSettingsActivity.class).putExtra("ID", 2));
        Switch off = other.findViewById(R.id.ns_offline_switch);
        // Id 2 is not the account's, so the toast shows the refusal and the switch goes back to
        // checked, its starting state.
        off.performClick();
        waitToast("Tracked number not found.");
        assertTrue(off.isChecked());
    }

    @Test
    public void profileShowsTheEmailFromTheServer() throws Exception {
        serveAccount("");
        signIn();
        ProfileActivity p = launch(ProfileActivity.class);
        // The email shown is the one the profile request returned.
        waitFor(() -> EMAIL.equals(text(p, R.id.profile_email_tv)));
        assertTrue(shown(p, R.id.profile_content));
    }

    @Test
    public void profileWithoutTokenShowsTheServersMessage() throws Exception {
        serveAccount("");
        // Without sign-in the profile request is refused; the content stays visible and the
        // loading indicator hidden.
        ProfileActivity p = launch(ProfileActivity.class);
        waitToast(UNAUTHORIZED);
        assertTrue(shown(p, R.id.profile_content));
        assertFalse(shown(p, R.id.loading_indicator));
    }
}
