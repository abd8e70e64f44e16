package com.ixrozo.wtracker.utils;

public class KeysAndStuff {

    /** Days of tracking time that a rating prompt offers (PurchaseLog.buildPromptRatePurchaseLog). */
    public static final int PROMPT_RATE_TO_DAYS = 1;

    /** "show" turns on the rewarded video button of PointsActivity. */
    public static final String SHOW_TJ_REWARDED_VID = "show";
}
