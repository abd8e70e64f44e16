package com.ixrozo.wtracker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;
import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.Offer;
import com.ixrozo.wtracker.model.TrackedNumber;
import com.ixrozo.wtracker.storage.SharedPrefStore;
import com.ixrozo.wtracker.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lets the user move a queued free trial forward by watching Tapjoy rewarded videos, and lists
 * offers from the server.
 */
public class JumpFreeTrialActivity extends AppCompatActivity implements TJPlacementVideoListener, View.OnClickListener {
    final String TAG = "JumpFreeTrialActivity";
    View watchVidBtn, loadingView, closeBtn;
    RecyclerView offerList;
    LinearLayoutManager llm;
    RVAdapter adapter;
    TextView jumpVideoContent;
    int trackedNumberId, videoLimit;

    private TJPlacement rewardedVideoPlacement;
    private TJPlacementListener rewardedVideoPlacementListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jump_free_trial);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        trackedNumberId = getIntent().getIntExtra("ID", 0);
        // Falls back to 4 when the caller had no trial config to pass.
        videoLimit = getIntent().getIntExtra("video_limit", 4);
        watchVidBtn = findViewById(R.id.jump_watch_video_btn);
        offerList = findViewById(R.id.jump_offer_list);
        loadingView = findViewById(R.id.jump_loading_indicator);
        closeBtn = findViewById(R.id.jump_close_btn);
        jumpVideoContent = findViewById(R.id.jump_watch_video_content);
        jumpVideoContent.setText(String.format(getString(R.string.jump_video_ad_content), videoLimit + ""));
        watchVidBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        offerList.setHasFixedSize(false);
        llm = new LinearLayoutManager(this);
        offerList.setLayoutManager(llm);
        // The list starts empty and is replaced when the offers arrive.
        adapter = new RVAdapter(new ArrayList<>());
        offerList.setAdapter(adapter);

        // The video button is disabled until the placement reports content. The offer request runs
        // in parallel.
        initTJ();
        getOfferList();
    }

    public void getOfferList() {
        loadingView.setVisibility(View.VISIBLE);
        ApiManager.getServer().freeTrialOffers(ApiManager.getAccessToken(this)).enqueue(new Callback<List<Offer>>() {
            @Override
            public void onResponse(Call<List<Offer>> call, Response<List<Offer>> response) {
                loadingView.setVisibility(View.GONE);
                // On an error response body() is null. getItemCount then reports 0, so the list
                // shows empty.
                adapter.datas = response.body();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<Offer>> call, Throwable t) {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.jump_watch_video_btn:
                // The placement is null until getRewardedVideoPlacement has run, so a tap before
                // that does nothing.
                if (rewardedVideoPlacement != null) {
                    rewardedVideoPlacement.showContent();
                }
                break;
            case R.id.jump_close_btn:
                finish();
                break;
        }
    }

    public void initTJ() {
        watchVidBtn.setEnabled(false);
        rewardedVideoPlacementListener = new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                Log.d(TAG, "onRequestSuccess for placement " + placement.getName());
                // A successful request with no content leaves the button disabled. With content,
                // the stored watch count decides.
                if (!placement.isContentAvailable()) {
                    Log.d(TAG, "No rewarded video content available");
                    watchVidBtn.setEnabled(false);
                } else {
                    updateVideoSeenUI();
                }
            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                Log.d(TAG, "Rewarded video error: " + error.message);

            }

            @Override
            public void onContentReady(TJPlacement placement) {
                TapjoyLog.i(TAG, "onContentReady for placement " + placement.getName());
                Log.d(TAG, "Rewarded video request success");
                updateVideoSeenUI();
            }

            @Override
            public void onContentShow(TJPlacement placement) {
                Log.d(TAG, "onContentShow for placement " + placement.getName());
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                Log.d(TAG, "onContentDismiss for placement " + placement.getName());
            }

            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
            }

            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
            }

            @Override
            public void onClick(TJPlacement placement) {
                TapjoyLog.i(TAG, "onClick for placement " + placement.getName());
            }

        };
        getRewardedVideoPlacement();
    }

    /**
     * Binds Tapjoy to this activity and builds a new placement with its own request. It is called
     * again after each video completes or fails, so the next video can load.
     */
    private void getRewardedVideoPlacement() {
        Tapjoy.setActivity(this);
        rewardedVideoPlacement = Tapjoy.getPlacement("RVideoPlacement", rewardedVideoPlacementListener);
        rewardedVideoPlacement.setVideoListener(this);
        rewardedVideoPlacement.requestContent();
    }

    @Override
    public void onVideoStart(TJPlacement tjPlacement) {
        Log.d(TAG, "Video has started has started for: " + tjPlacement.getName());
    }

    @Override
    public void onVideoError(TJPlacement tjPlacement, String error) {
        Log.d(TAG, "Video error: " + error + " for " + tjPlacement.getName());
        getRewardedVideoPlacement();
    }

    @Override
    public void onVideoComplete(TJPlacement tjPlacement) {
        Log.d(TAG, "Video has completed for: " + tjPlacement.getName());
        //claim jump after watching tapjoy video
        ApiManager.getServer().freeTrialVideoJumpQueue(ApiManager.getAccessToken(this), trackedNumberId).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                Toast.makeText(JumpFreeTrialActivity.this, getString(R.string.jump_success), Toast.LENGTH_LONG).show();
                new SharedPrefStore(JumpFreeTrialActivity.this).updateFreeTrialVideoSeen();
                updateVideoSeenUI();
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Utils.showAlertDialog(JumpFreeTrialActivity.this, String.format(getString(R.string.error_with_message), t.getMessage()));
            }
        });
        getRewardedVideoPlacement();
    }

    /**
     * Posted to the UI thread because Tapjoy and network callbacks call this. The button stays
     * enabled while the stored count is below videoLimit. With a limit of 4, counts 0 to 3
     * enable it and 4 disables it.
     */
    public void updateVideoSeenUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int freeTrialVideoSeen = new SharedPrefStore(JumpFreeTrialActivity.this).getFreeTrialVideoSeen();
                if (freeTrialVideoSeen < videoLimit) {
                    watchVidBtn.setEnabled(true);
                } else {
                    watchVidBtn.setEnabled(false);
                }
            }
        });
    }

    /**
     * Holds an untyped list. The row type comes from each item's runtime class: an Offer gets a
     * card, anything else gets the progress footer.
     */
    public class RVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int DATA_CARD_VIEW = 0;
        public static final int FOOTER_PROGRESS_BAR_VIEW = 1;

        List datas;

        RVAdapter(List datas) {
            this.datas = datas;
        }

        @Override
        public int getItemViewType(int position) {
            if (datas.get(position).getClass().equals(Offer.class))
                return DATA_CARD_VIEW;//data item view
            else {
                return FOOTER_PROGRESS_BAR_VIEW;//progress bar footer view
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == FOOTER_PROGRESS_BAR_VIEW) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinite_scroll_footer, parent, false);
                return new FooterViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offers_card, parent, false);
                return new OfferViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Views are filled only when the position is in range and the item is an offer.
            // Otherwise the row keeps the layout's defaults.
            if (datas != null && datas.size() > position && datas.get(position).getClass().equals(Offer.class)) {
                OfferViewHolder offerViewHolder = (OfferViewHolder) holder;
                Offer offer = (Offer) datas.get(position);
                offerViewHolder.title.setText(offer.getTitle());
                offerViewHolder.content.setText(offer.getContent());
                Picasso.with(JumpFreeTrialActivity.this).load(offer.getImage()).into(offerViewHolder.image);
            }
        }

        @Override
        public int getItemCount() {
            if (datas != null)
                return datas.size();
            return 0;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public class OfferViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            TextView title, content, btn;
            ImageView image;

            OfferViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.offer_title);
                content = itemView.findViewById(R.id.offer_content);
                btn = itemView.findViewById(R.id.offer_btn);
                image = itemView.findViewById(R.id.offer_img);
                btn.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position is read at click time so it matches the list as it is now, not as
                // it was when the row was bound.
                Offer offer = (Offer) datas.get(getAdapterPosition());
                String url = offer.getUrl();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {

            FooterViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
