package com.ixrozo.wtracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrozo.wtracker.api.ApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import backend.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher does, on Android as Robolectric gives it: the backend
 * stand-in from stubs/ serves the seed data on a loopback port, LandingActivity runs its checks and
 * its timed hand-over, and the screen it reaches is printed. Not a test: the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8);
        BackendStandIn backend = BackendStandIn.start(seed);
        ApiManager.SERVER_URL = backend.url();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity landing = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
            Intent next = null;
            for (int i = 0; i < 200 && next == null; i++) {
                shadowOf(landing.getMainLooper()).idleFor(Duration.ofMillis(50));
                next = shadowOf(landing).getNextStartedActivity();
                Thread.sleep(20);
            }
            if (next == null) {
                System.out.println("LandingActivity opened no screen");
                return;
            }
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            for (int i = 0; i < 20; i++) {
                shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
            appendTexts(screen.getWindow().getDecorView(), out);
            System.out.print(out);
        } finally {
            backend.stop();
        }
    }

    private static void appendTexts(View view, StringBuilder out) {
        // Only what is on screen: the pager's pages beside the current one are not.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
