package com.ixrozo.wtracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixrozo.wtracker.api.ApiManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens against the backend stand-in, which each test seeds with its own state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String EMAIL = "ann@example.com";
    static final String PASSWORD = "secret1";

    BackendStandIn backend;

    /** Seeds the stand-in (JSON with ' for ") and points the app at it. */
    void serve(String seed) throws IOException {
        backend = BackendStandIn.start(seed.replace('\'', '"'));
        ApiManager.SERVER_URL = backend.url();
    }

    /** An account of ours holding the given numbers (JSON objects, ' for "). */
    void serveAccount(String numbers) throws IOException {
        serve("{'accounts':[{'email':'" + EMAIL + "','password':'" + PASSWORD + "','points':600,'numbers':[" + numbers + "]}],"
                + "'redeemables':[{'sku':'7d_time','hours':168,'points':500}],"
                + "'offers':[{'title':'Survey','content':'Answer five questions','image':'http://localhost/s.png','url':'https://example.com/survey'},"
                + "{'title':'Game','content':'Reach level 3','image':'http://localhost/g.png','url':'https://example.com/game'}]}");
    }

    void signIn() {
        assertTrue(ApiManager.loginAndSaveToken(context(), EMAIL, PASSWORD));
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with the clock moving on, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Waits for the next activity that a started from the main looper. */
    static Intent nextStarted(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(context(), type));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
