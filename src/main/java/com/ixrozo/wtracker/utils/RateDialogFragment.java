/*
 * Shows an AlertDialog holding a RatingBar and sends each of its three buttons to the
 * DialogListener given to show. The yes handler first copies the star count into the public rating
 * field. The listener can then read it from the fragment it receives.
 */
package com.ixrozo.wtracker.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RatingBar;

import com.ixrozo.wtracker.R;

/**
 * Asks the user for a star rating, with yes, no and cancel.
 */
public class RateDialogFragment extends DialogFragment {

    /**
     * Each callback receives this fragment, so the listener can read rating or dismiss it.
     */
    public interface DialogListener {
        void onYesClick(DialogFragment dialog);

        void onNoClick(DialogFragment dialog);

        void onCancelClick(DialogFragment dialog);
    }

    /** The stars chosen when yes was pressed. */
    public int rating;

    /**
     * Set only through show; it is not stored in the fragment's arguments.
     */
    private DialogListener listener;

    public static void show(FragmentActivity activity, DialogListener listener) {
        RateDialogFragment dialog = new RateDialogFragment();
        dialog.listener = listener;
        // The tag "rate_dialog" identifies this dialog in the fragment manager.
        dialog.show(activity.getSupportFragmentManager(), "rate_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with a null root because the AlertDialog supplies its parent.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rate, null);
        final RatingBar ratingBar = view.findViewById(R.id.rate_rating_bar);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.rate_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast drops the fraction; a rating of 3.5 stars becomes 3.
                        rating = (int) ratingBar.getRating();
                        listener.onYesClick(RateDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNoClick(RateDialogFragment.this);
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelClick(RateDialogFragment.this);
                    }
                })
                .create();
    }
}
