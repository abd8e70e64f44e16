/*
 * Stand-in for the Tapjoy ad SDK, which is not served here. Only what the app calls, compiled with
 * the app. It plays no ads and grants nothing: the backend holds the points.
 */
package com.tapjoy;

import android.app.Activity;

public class Tapjoy {

    /** The stand-in shows nothing on screen, so it keeps no activity. */
    public static void setActivity(Activity activity) {
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }
}
