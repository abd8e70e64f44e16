/*
 * Checks that SharedPrefStore keeps login, prompt, device and purchase data across instances. Each
 * check reads through a fresh store over the same Context, so values must come from stored
 * preferences and not from fields of the instance that wrote them. The purchase test covers the
 * queue of PurchaseLog entries keyed by order id, including the conversion from SKU to hours.
 */
package com.ixrozo.wtracker;

import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.billingutil.Purchase;
import com.ixrozo.wtracker.model.PurchaseLog;
import com.ixrozo.wtracker.storage.SharedPrefStore;
import com.ixrozo.wtracker.utils.KeysAndStuff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefStoreTest {
    /**
     * The store that writes; reads go through reopened().
     */
    private final SharedPrefStore store = new SharedPrefStore(AppTestBase.context());

    /** A second instance reads what the first one stored. */
    private SharedPrefStore reopened() {
        return new SharedPrefStore(AppTestBase.context());
    }

    @Test
    public void tokenValidityCredentialsAndLogout() {
        // With nothing saved yet, no token counts as valid.
        assertFalse(store.isTokenValid());
        store.saveAccessToken("t1");
        store.saveTokenValidityPeriod(3600);
        store.saveEmail("ann@example.com");
        store.savePassword("secret1");
        assertTrue(reopened().isTokenValid());
        assertEquals("t1", reopened().getAccessToken());
        // Saving the token also sets the static ApiManager.ACCESS_TOKEN, which other code reads
        // without a store.
        assertEquals("t1", ApiManager.ACCESS_TOKEN);
        assertTrue(reopened().hasCredentialsForLogin());
        // A token is trusted for 75% of its validity period, so none of a zero period.
        store.saveTokenValidityPeriod(0);
        assertFalse(reopened().isTokenValid());

        // The period is restored first, so the false that follows can only come from logout and
        // not from a zero period.
        store.saveTokenValidityPeriod(3600);
        store.logout();
        assertFalse(reopened().isTokenValid());
        assertNull(reopened().getAccessToken());
        assertFalse(reopened().hasCredentialsForLogin());
        // Logout drops the token and password but keeps the email; only clearAllCredentials
        // removes it as well.
        assertEquals("ann@example.com", reopened().getEmail());
        store.clearAllCredentials();
        assertNull(reopened().getEmail());
    }

    @Test
    public void ratePromptVideoCountFirstLaunchAndDeviceFlags() {
        assertTrue(store.showRatePrompt());
        // Even a call with false hides the prompt from then on.
        store.setPermaHideRatePrompt(false);
        assertFalse(reopened().showRatePrompt());
        assertEquals(0, store.getFreeTrialVideoSeen());
        // Each call adds one to the stored count: two calls from zero give 2.
        store.updateFreeTrialVideoSeen();
        store.updateFreeTrialVideoSeen();
        assertEquals(2, reopened().getFreeTrialVideoSeen());
        assertTrue(store.isFirstLaunch());
        store.setHasFirstLaunched();
        assertFalse(reopened().isFirstLaunch());
        assertFalse(store.getHasSentDeviceToken());
        store.saveHasSentDeviceToken(true);
        store.saveHasSentDeviceInfo(true);
        store.saveDeviceToken("device-1");
        assertTrue(reopened().getHasSentDeviceToken());
        assertTrue(reopened().getHasSentDeviceInfo());
        assertEquals("device-1", reopened().getDeviceToken());
    }

    @Test
    public void purchaseLogQueue() throws Exception {
        // The order id becomes the key of the purchase log map, the product id its SKU.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"14d_time\","
                + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"tok-1\"}");
        // The second argument is the tracked number id the purchase is for.
        store.pushPurchaseLog(purchase, 7);
        store.pushPurchaseLog(PurchaseLog.buildPromptRatePurchaseLog());
        HashMap<String, PurchaseLog> logs = reopened().getPurchaseLogs();
        assertEquals(2, logs.size());
        PurchaseLog log = logs.get("GPA.1");
        assertEquals("14d_time", log.getSku());
        // The 14d_time SKU converts to 14 × 24 = 336 hours.
        assertEquals(Integer.valueOf(336), log.getHours());
        assertEquals(Integer.valueOf(7), log.getTrackedNumberId());
        assertEquals("tok-1", log.getOrderToken());
        assertEquals(1700000000000L, log.getPurchaseTime());
        // A SKU the conversion does not know gives 0 hours.
        assertEquals(0, SharedPrefStore.convertSKUToHours("unknown_sku"));
        // The other entry is the rate-prompt log, whose hours are PROMPT_RATE_TO_DAYS days times
        // 24.
        for (PurchaseLog other : logs.values()) {
            if (other != log) {
                assertEquals("SKU_PROMPT_USER_RATE", other.getSku());
                assertEquals(Integer.valueOf(KeysAndStuff.PROMPT_RATE_TO_DAYS * 24), other.getHours());
            }
        }
        // Deleting by order id leaves just the rate-prompt log.
        store.deletePurchaseLog("GPA.1");
        assertFalse(reopened().getPurchaseLogs().containsKey("GPA.1"));
        assertEquals(1, reopened().getPurchaseLogs().size());
    }
}
