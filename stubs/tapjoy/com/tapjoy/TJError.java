/*
 * Stand-in for the Tapjoy ad SDK, which is not served here. Only what the app calls, compiled with
 * the app. It plays no ads and grants nothing: the backend holds the points.
 */
package com.tapjoy;

public class TJError {
    public String message;
}
