/*
 * Static helpers for formatting local dates and times, showing one-button alerts, posting
 * notifications, opening the store page, and a two-button dialog fragment that forwards its clicks
 * to a listener. createNotification creates a channel on Android O and later before posting to it.
 * The channel id constant is used both for that channel and for the notification builder. Apart
 * from that constant, the helpers keep no shared state.
 */
package com.ixrozo.wtracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import com.ixrozo.wtracker.LandingActivity;
import com.ixrozo.wtracker.R;

import java.util.Date;

public class Utils {

    /**
     * It must match between the channel and the builder, or notifications on Android O and later
     * have no channel to go to.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "tracker";

    /**
     * Date and time in the device locale's format, or "" for 0 (no time known).
     */
    public static String getLocaleDateTime(Context context, long millis) {
        // Example: a session whose time is 0 shows as an empty string rather than a date from
        // 1970.
        if (millis == 0) {
            return "";
        }
        Date date = new Date(millis);
        // The date and time formats follow the device settings, such as 12 or 24 hours, and are
        // joined by a space.
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static void showAlertDialog(Context context, String message) {
        // The context must be able to show a window, such as an Activity. The OK button has no
        // listener and only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Posts a notification under the given id. Tapping it opens the given intent, or the app when
     * that is null.
     */
    public static void createNotification(Context context, String title, String body, int id, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so calling this on
            // every notification is allowed.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent openIntent = intent != null ? intent : new Intent(context, LandingActivity.class);
        // The id is used as the request code, so each notification id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id, and
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.circle_green)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Posting again under the same id replaces the notification already shown.
        manager.notify(id, builder.build());
    }

    /** Opens the app's store page. */
    public static void rateApp(Activity activity) {
        // Uses the market: scheme with this app's own package name.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /**
     * A dialog with a title, a message and two buttons, built from the arguments "title",
     * "message", "positiveBtnText" and "negativeBtnText".
     */
    public static class PositiveNegativeAlertDialog extends DialogFragment {

        public interface DialogListener {
            void onDialogPositiveClick(DialogFragment dialog);

            void onDialogNegativeClick(DialogFragment dialog);
        }

        private DialogListener listener;

        /**
         * Must be called before the buttons can be clicked, because both handlers call the
         * listener without a null check.
         */
        public void setListener(DialogListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The arguments must be set before the dialog is shown; a missing key gives a null
            // title or button text.
            Bundle args = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(args.getString("positiveBtnText"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDialogPositiveClick(PositiveNegativeAlertDialog.this);
                        }
                    })
                    .setNegativeButton(args.getString("negativeBtnText"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDialogNegativeClick(PositiveNegativeAlertDialog.this);
                        }
                    })
                    .create();
        }
    }
}
