package com.ixrozo.wtracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.FreeTrial;
import com.ixrozo.wtracker.storage.SharedPrefStore;
import com.ixrozo.wtracker.utils.RateDialogFragment;
import com.ixrozo.wtracker.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for the free trial of one tracked number, taken from the "ID" and "PHONE" extras. It
 * offers claiming, jumping the queue and rating, depending on the status the server returns.
 */
public class FreeTrialActivity extends AppCompatActivity implements View.OnClickListener {
    FreeTrial ft;
    Button claimBtn;
    View jumpBtn, rateBtn, rateSection, ftSection, loadingView;
    TextView ftContentTV, ftStatusTV, ftTimeTV;
    int tnId;
    String tnNumber;
    /**
     * Set once the queue-jump screen is opened and never cleared, so from then on every resume
     * fetches the status again.
     */
    boolean shouldRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_trial);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        claimBtn = findViewById(R.id.ft_claim_btn);
        jumpBtn = findViewById(R.id.ft_jump_btn);
        rateBtn = findViewById(R.id.ft_rate_btn);
        ftContentTV = findViewById(R.id.ft_content);
        ftStatusTV = findViewById(R.id.ft_status);
        ftTimeTV = findViewById(R.id.ft_time);
        rateSection = findViewById(R.id.ft_rate_section);
        ftSection = findViewById(R.id.ft_section);
        loadingView = findViewById(R.id.ft_loading_indicator);

        claimBtn.setOnClickListener(this);
        jumpBtn.setOnClickListener(this);
        rateBtn.setOnClickListener(this);

        // A missing extra gives 0, and that 0 is sent to the server as the number's id.
        tnId = getIntent().getIntExtra("ID", 0);
        tnNumber = getIntent().getStringExtra("PHONE");
        getFreeTrialConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldRefresh) {
            getFreeTrialConfig();
        }
    }

    public void showLoading(boolean show) {
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the server response as the current trial, then sets which views show for its status. A
     * null status makes the string switch throw NullPointerException.
     */
    public void updateViews(FreeTrial freeTrial) {
        this.ft = freeTrial;
        // The period is shown in days and in hours, e.g. 3 days gives "3" and "72". intValue()
        // unboxes, so a null period throws here.
        ftContentTV.setText(String.format(getString(R.string.ft_terms_content), ft.getTrialPeriodDays() + "", ft.getTrialPeriodDays().intValue() * 24 + ""));
        claimBtn.setText(String.format(getString(R.string.ft_claim_btn), tnNumber));
        switch (ft.getStatus()) {
            case "available":
                ftStatusTV.setText(getString(R.string.ft_available));
                ftTimeTV.setVisibility(View.VISIBLE);
                ftTimeTV.setText(ft.getStartTimeText(this));
                claimBtn.setVisibility(View.VISIBLE);
                jumpBtn.setVisibility(View.VISIBLE);
                // The jump button is shown but disabled until the trial has been claimed and is
                // waiting in the queue.
                jumpBtn.setEnabled(false);
                updateRateSection(true);
                break;
            case "in_queue":
                ftStatusTV.setText(getString(R.string.ft_in_queue));
                ftTimeTV.setVisibility(View.VISIBLE);
                ftTimeTV.setText(ft.getStartTimeText(this));
                claimBtn.setVisibility(View.GONE);
                jumpBtn.setVisibility(View.VISIBLE);
                jumpBtn.setEnabled(true);
                updateRateSection(true);
                break;
            case "claimed":
                ftStatusTV.setText(getString(R.string.ft_claimed));
                ftTimeTV.setVisibility(View.GONE);
                claimBtn.setVisibility(View.GONE);
                jumpBtn.setVisibility(View.GONE);
                updateRateSection(true);
                break;
            case "active":
                ftStatusTV.setText(getString(R.string.ft_active));
                ftTimeTV.setVisibility(View.GONE);
                claimBtn.setVisibility(View.GONE);
                jumpBtn.setVisibility(View.GONE);
                updateRateSection(true);
                break;
            case "unavailable":
            // Any status not listed above is treated as "unavailable": every action is hidden, and
            // so is the rate section.
            default:
                ftStatusTV.setText(getString(R.string.ft_unavailable));
                ftTimeTV.setVisibility(View.GONE);
                claimBtn.setVisibility(View.GONE);
                jumpBtn.setVisibility(View.GONE);
                updateRateSection(false);
        }
    }

    /**
     * The rate section shows only if the caller allows it, the server says the user has not rated,
     * and the local store still allows the prompt. It reads ft, so it must run after updateViews
     * has stored it.
     */
    public void updateRateSection(boolean shouldShowTrialSection) {
        SharedPrefStore sharedPrefStore = new SharedPrefStore(this);
        if (!shouldShowTrialSection || ft.isUserRated() || !sharedPrefStore.showRatePrompt()) {
            rateSection.setVisibility(View.GONE);
        } else {
            rateSection.setVisibility(View.VISIBLE);
        }
    }

    public void getFreeTrialConfig() {
        showLoading(true);
        ApiManager.getServer().getFreeTrialConfig(ApiManager.getAccessToken(this), tnId).enqueue(new Callback<FreeTrial>() {
            @Override
            public void onResponse(Call<FreeTrial> call, Response<FreeTrial> response) {
                // Retrofit delivers these callbacks on the main thread. The loading view is hidden
                // on every outcome so it cannot stay on screen.
                showLoading(false);
                if (response.isSuccessful()) {
                    updateViews(response.body());
                } else {
                    Utils.showAlertDialog(FreeTrialActivity.this, ApiManager.getErrorText(FreeTrialActivity.this, response));
                }
            }

            @Override
            public void onFailure(Call<FreeTrial> call, Throwable t) {
                showLoading(false);
                Utils.showAlertDialog(FreeTrialActivity.this, getString(R.string.error_try_later));
            }
        });
    }

    public void claimFreeTrial() {
        showLoading(true);
        ApiManager.getServer().claimFreeTrial(ApiManager.getAccessToken(this), tnId).enqueue(new Callback<FreeTrial>() {
            @Override
            public void onResponse(Call<FreeTrial> call, Response<FreeTrial> response) {
                showLoading(false);
                if (response.isSuccessful()) {
                    updateViews(response.body());
                    // The rating prompt follows a claim only when the claim put the trial in the
                    // queue.
                    if (response.body().getStatus() != null && response.body().getStatus().equals("in_queue")) {
                        promptRateAfterClaimTrialSuccess();
                    }
                } else {
                    Utils.showAlertDialog(FreeTrialActivity.this, ApiManager.getErrorText(FreeTrialActivity.this, response));
                }
            }

            @Override
            public void onFailure(Call<FreeTrial> call, Throwable t) {
                showLoading(false);
                Utils.showAlertDialog(FreeTrialActivity.this, getString(R.string.error_try_later));
            }
        });
    }

    public void showJumpQueueOptions() {
        // Set before leaving so that the status, which a queue jump can change, is reloaded on
        // return.
        shouldRefresh = true;
        Intent intent = new Intent(this, JumpFreeTrialActivity.class);
        intent.putExtra("ID", tnId);
        if (ft != null) {
            // If the config has not loaded yet, the extra is left out and the jump screen falls
            // back to its default of 4.
            intent.putExtra("video_limit", ft.getVideoLimit());
        }
        startActivity(intent);
    }

    public void promptRateAfterClaimTrialSuccess() {
        Utils.PositiveNegativeAlertDialog dialogFragment = new Utils.PositiveNegativeAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.success));
        bundle.putString("message", getString(R.string.ft_join_success));
        bundle.putString("positiveBtnText", getString(R.string.ok));
        bundle.putString("negativeBtnText", getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        dialogFragment.setListener(new Utils.PositiveNegativeAlertDialog.DialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                dialog.dismiss();
                showRateDialog();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ft_success_dialog");
        // Removing an earlier dialog with the same tag stops two success dialogs from stacking.
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        // Create and show the dialog.
        dialogFragment.show(transaction, "ft_success_dialog");
    }

    public void showRateDialog() {
        RateDialogFragment.show(this, new RateDialogFragment.DialogListener() {
            @Override
            public void onYesClick(DialogFragment dialog) {

                // The threshold is 4 unless the server gives 3 or more. A server value of 5 means
                // only 5 stars open the store; a value of 2 is ignored, so the threshold stays 4.
                int minRating = 4;
                if (ft != null && ft.getMinRating() >= 3) {
                    minRating = ft.getMinRating();
                }

                if (((RateDialogFragment) dialog).rating >= minRating) {
                    Utils.rateApp(FreeTrialActivity.this);
                } else {
                    Utils.showAlertDialog(FreeTrialActivity.this, getString(R.string.rate_dialog_thanks));
                }
                // The prompt is hidden for good, and the server is told, whatever rating was
                // given. The server's reply is ignored.
                new SharedPrefStore(FreeTrialActivity.this).setPermaHideRatePrompt(true);

                ApiManager.getServer().userRated(ApiManager.getAccessToken(FreeTrialActivity.this)).enqueue(new Callback<JsonElement>() {
                    @Override
                    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

                    }

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {
                    }
                });
                dialog.dismiss();
            }

            @Override
            public void onNoClick(DialogFragment dialog) {
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ft_claim_btn:
                claimFreeTrial();
                break;
            case R.id.ft_jump_btn:
                showJumpQueueOptions();
                break;
            case R.id.ft_rate_btn:
                showRateDialog();
                break;
        }
    }
}
