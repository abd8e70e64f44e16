/*
 * Checks the display rules of the model classes under Robolectric, so that resource strings and
 * Utils date formatting resolve against a real Context. TrackedNumber and OnlineLog are built from
 * the same times and must agree on status, icon, colour and texts. Times are epoch seconds and are
 * multiplied by 1000 wherever an expected text is formatted. Further tests pin the free trial
 * start text, the job status colours, how APIError turns exceptions into failed Retrofit responses
 * whose text ApiManager.getErrorText picks, and what an IabException keeps.
 */
package com.ixrozo.wtracker;

import android.content.Context;

import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.billingutil.IabException;
import com.ixrozo.wtracker.model.APIError;
import com.ixrozo.wtracker.model.FreeTrial;
import com.ixrozo.wtracker.model.Job;
import com.ixrozo.wtracker.model.OnlineLog;
import com.ixrozo.wtracker.model.TrackedNumber;
import com.ixrozo.wtracker.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.UnknownHostException;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    private final Context c = AppTestBase.context();
    /**
     * Epoch seconds, the unit of the models' time fields; each expected date text is built from
     * now * 1000.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /**
     * Sets only the last session and the validity end, which are the fields the status and
     * validity rules read.
     */
    private TrackedNumber number(long start, long end, long validUntil) {
        TrackedNumber tn = new TrackedNumber();
        tn.setLastOnlineStartTime(start);
        tn.setLastOnlineEndTime(end);
        tn.setValidUntil(validUntil);
        return tn;
    }

    private OnlineLog log(long start, long end, long validUntil) {
        OnlineLog log = new OnlineLog();
        log.setLastOnlineStartTime(start);
        log.setLastOnlineEndTime(end);
        // OnlineLog takes validUntil as an int, so the long is narrowed; the test's second-based
        // times fit in an int.
        log.setValidUntil((int) validUntil);
        return log;
    }

    @Test
    public void statusComesFromTheLastSessionAlikeInListAndLog() {
        // Both cases count as online: an end equal to the start, and an end still in the future
        // (600 s ahead).
        long[][] onlineCases = {{now - 60, now - 60}, {now - 60, now + 600}};
        for (long[] s : onlineCases) {
            TrackedNumber tn = number(s[0], s[1], 0);
            OnlineLog log = log(s[0], s[1], 0);
            assertEquals(1, tn.getStatus());
            assertEquals(1, log.getStatus());
            assertEquals(R.drawable.circle_green, tn.getStatusIcon());
            assertEquals(R.color.green, log.getStatusColor());
            // The online text shows the session start, so case {now - 60, now + 600} formats (now
            // - 60) * 1000.
            String online = c.getString(R.string.tn_status_text_online, Utils.getLocaleDateTime(c, s[0] * 1000));
            assertEquals(online, tn.getStatusText(c));
            assertEquals(online, log.getStatusText(c));
        }
        // The end lies after the start and in the past, so the number is offline; the offline text
        // still formats the start time.
        TrackedNumber offline = number(now - 600, now - 60, 0);
        assertEquals(0, offline.getStatus());
        assertEquals(0, log(now - 600, now - 60, 0).getStatus());
        assertEquals(R.drawable.circle_gray, log(now - 600, now - 60, 0).getStatusIcon());
        assertEquals(R.color.gray, offline.getStatusColor());
        assertEquals(c.getString(R.string.tn_status_text_offline, Utils.getLocaleDateTime(c, (now - 600) * 1000)),
                offline.getStatusText(c));
        // Zero start and end mean no session at all, shown as "-" rather than a date.
        assertEquals("-", number(0, 0, 0).getStatusText(c));
        assertEquals("-", log(0, 0, 0).getStatusText(c));
    }

    @Test
    public void validityExpiresAndWarnsWithinTwoDays() {
        // Cases for the two-day warning: no validity (0), already past, 24 h ahead (inside 48 h)
        // and 72 h ahead (outside it), so only the last is not expiring.
        long[] validUntils = {0, now - 60, now + 24 * 3600, now + 72 * 3600};
        boolean[] expiring = {true, true, true, false};
        for (int i = 0; i < validUntils.length; i++) {
            assertEquals(expiring[i], number(0, 0, validUntils[i]).isExpiring());
            assertEquals(expiring[i], log(0, 0, validUntils[i]).isExpiring());
        }
        // A zero validUntil and a past one both give the expired text; a past one is also coloured
        // red.
        String expired = c.getString(R.string.tn_validity_expired);
        assertEquals(expired, number(0, 0, 0).getValidUntilText(c));
        assertEquals(expired, log(0, 0, now - 60).getValidUntilText(c));
        assertEquals(R.color.red, log(0, 0, now - 60).getValidityColor(c));
        long until = now + 72 * 3600;
        // A validity 72 h ahead still uses the tn_validity_expiring string, filled with the end
        // time, and is coloured green.
        String valid = c.getString(R.string.tn_validity_expiring, Utils.getLocaleDateTime(c, until * 1000));
        assertEquals(valid, number(0, 0, until).getValidUntilText(c));
        assertEquals(valid, log(0, 0, until).getValidUntilText(c));
        assertEquals(R.color.green, log(0, 0, until).getValidityColor(c));
    }

    @Test
    public void freeTrialStartTextFallsBackWhenUnknown() {
        FreeTrial ft = new FreeTrial();
        // A FreeTrial whose start time was never set shows the unknown-time text instead of a
        // date.
        assertEquals(c.getString(R.string.ft_time_unknown), ft.getStartTimeText(c));
        ft.setStartTime(now);
        assertEquals(Utils.getLocaleDateTime(c, now * 1000), ft.getStartTimeText(c));
        assertFalse(ft.getStartTimeText(c).isEmpty());
    }

    @Test
    public void jobStatusColours() {
        // The two arrays pair up by index; "Other", which matches no known status, gets light
        // blue, the same as "Active".
        String[] statuses = {"Active", "In Progress", "Semi-Complete", "Completed", "Bad Complete", "Missed", "Failed", "Other"};
        int[] colours = {R.color.lightBlue, R.color.lightBlue, R.color.yellow, R.color.green, R.color.yellow, R.color.red, R.color.red, R.color.lightBlue};
        for (int i = 0; i < statuses.length; i++) {
            Job job = new Job();
            job.setStatus(statuses[i]);
            // The status is the failure message, so a wrong pair names which status failed.
            assertEquals(statuses[i], colours[i], job.getStatusColor());
        }
    }

    @Test
    public void failuresBecomeErrorResponsesWithTheirMessage() {
        // A host lookup failure becomes an unsuccessful response with code 403 and a fixed
        // connection message.
        Response offline = APIError.generateRetrofitErrorResponse(new UnknownHostException("api"));
        assertFalse(offline.isSuccessful());
        assertEquals(403, offline.code());
        assertEquals("Please check your internet connection", ApiManager.getErrorText(c, offline));
        // Any other IOException hands its own message through as the error text.
        assertEquals("Connection reset", ApiManager.getErrorText(c, APIError.generateRetrofitErrorResponse(new IOException("Connection reset"))));
        // A failure without a message falls back to the generic text.
        assertEquals(c.getString(R.string.error_try_later), ApiManager.getErrorText(c, APIError.generateRetrofitErrorResponse(new IOException())));
    }

    @Test
    public void iabExceptionCarriesItsResult() {
        // The numeric argument is a billing response code; the message given with it becomes the
        // result's message and the exception's.
        IabException e = new IabException(3, "Billing unavailable");
        assertEquals("Billing unavailable", e.getResult().getMessage());
        assertEquals("Billing unavailable", e.getMessage());
        // The constructor from a result and a cause keeps that very exception as the cause,
        // checked by identity.
        assertTrue(new IabException(e.getResult(), e).getCause() == e);
    }
}
