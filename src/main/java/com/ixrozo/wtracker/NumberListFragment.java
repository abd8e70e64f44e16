/*
 * Shows the user's tracked numbers as a list that loads one page at a time as the user scrolls.
 * Creating the view fetches page one, and a scroll listener asks for curPage when the rows left
 * below the screen run low. Each fetch runs in a GetDataTask. A first-page fetch replaces the
 * adapter's list and switches between the list and the placeholder. A later-page fetch adds a
 * footer entry, then swaps it for the rows it receives. The listener and the task share curPage,
 * hasMoreData and mGetDataTask, and a non-null mGetDataTask keeps the listener from starting
 * another load.
 */
package com.ixrozo.wtracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.APIError;
import com.ixrozo.wtracker.model.TrackedNumber;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class NumberListFragment extends Fragment  {
    public static final String TAG         = "NumberListFragment";

    /**
     * Pages are numbered from 1. This value both starts the list and marks a fetch as a full
     * reload rather than an append.
     */
    static final int FIRST_PAGE       = 1;
    /**
     * Items asked for per request. It is also the scroll threshold, so the next page is requested
     * once five or fewer rows remain below the visible ones.
     */
    private final int PAGE_SIZE       = 5;
    /**
     * Next page to request. It grows only after a fetch returns a non-empty page, and goes back to
     * FIRST_PAGE when a first-page fetch starts.
     */
    private int curPage               = FIRST_PAGE;
    private boolean loading           = true;
    /**
     * Cleared once a fetch returns no rows, which includes a failed fetch because that yields an
     * empty list. Scroll loading then stops until a first-page fetch sets it again.
     */
    private boolean hasMoreData       = true;
    private int     visibleThreshold  = PAGE_SIZE;
    /**
     * Snapshot of the layout, rewritten on every scroll event.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;

    private View placeholder;
    private View loadingIndicator;
    private View mAddNumberBtn;
    private TextView dataFreshnessTV;
    private RecyclerView rv;
    private LinearLayoutManager llm;
    private RVAdapter    mRVAdapter;
    /**
     * The fetch in flight, or null. onPostExecute sets it back to null.
     */
    private GetDataTask mGetDataTask;

    public static NumberListFragment newInstance() {
        return new NumberListFragment();
    }

    public NumberListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the page counter from the key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            curPage = savedInstanceState.getInt("curPage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_number_list, container, false);
        placeholder = rootView.findViewById(R.id.placeholder_info);
        loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        mAddNumberBtn = rootView.findViewById(R.id.add_number_btn);
        dataFreshnessTV = rootView.findViewById(R.id.dataFreshnessTV);

        rv = rootView.findViewById(R.id.rv);
        rv.setHasFixedSize(true);

        llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);

        mRVAdapter = new RVAdapter(new ArrayList<>());
        rv.setAdapter(mRVAdapter);
        // Near the end of the list, the next page loads while there is more and nothing is in flight.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with 10 rows loaded, 4 on screen and the first visible row at index 2,
                // 10 - 4 = 6 is at most 2 + 5 = 7, so page curPage is fetched.
                visibleItemCount = rv.getChildCount();
                totalItemCount = llm.getItemCount();
                firstVisibleItem = llm.findFirstVisibleItemPosition();
                if (hasMoreData && mGetDataTask == null
                        && totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
                    getDataFromServer(curPage);
                }
            }
        });

        mAddNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddNumberActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // Each view creation loads from page one, which replaces whatever rows the adapter held.
        getDataFromServer(FIRST_PAGE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the task does not
        // update this fragment's views after it is destroyed.
        if (mGetDataTask != null) {
            mGetDataTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("curPage", curPage);
        super.onSaveInstanceState(outState);
    }

    /**
     * Cancels any earlier fetch before starting the new one, so at most one task updates the list
     * at a time.
     */
    public void getDataFromServer(int page) {
        if (mGetDataTask != null) {
            mGetDataTask.cancel(true);
            mGetDataTask = null;
        }
        mGetDataTask = new GetDataTask(getActivity(), page);
        mGetDataTask.execute((Void) null);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground makes the blocking
     * request. The raw List result holds TrackedNumber rows.
     */
    private class GetDataTask extends AsyncTask<Void, Void, List> {

        private final Context c;
        private final int      page;

        GetDataTask(Context c, int page) {
            this.c = c;
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            // A first-page fetch resets the paging state and shows both the in-layout loading
            // indicator and the menu-bar refresh indicator.
            if (page == FIRST_PAGE) {
                loadingIndicator.setVisibility(View.VISIBLE);

                hasMoreData = true;
                curPage = FIRST_PAGE;
                ((NumberListActivity) getActivity()).setMenuBarRefreshIndicatorAndVisibility(true, true);
            } else {
                // Non-TrackedNumber entry shown as the loading footer
                mRVAdapter.datas.add(1);
                // The insert notice is posted so the adapter is told outside the scroll callback
                // that may have started this fetch.
                rv.post(new Runnable() {
                    @Override
                    public void run() {
                        mRVAdapter.notifyItemInserted(mRVAdapter.datas.size() - 1);
                    }
                });
            }
        }

        @Override
        protected List doInBackground(Void... voids) {
            // Synchronous Retrofit call on the worker thread, sent with the stored access token
            // and asking for PAGE_SIZE items of this page.
            Call<List<TrackedNumber>> call = ApiManager.getServer().getTrackedNumbers(
                    ApiManager.getAccessToken(c), page, PAGE_SIZE);

            Response<List<TrackedNumber>> response;
            // Both kinds of exception become an error Response, so the checks below always have a
            // response to inspect.
            try {
                response = call.execute();
            } catch (IOException ex) {
                ex.printStackTrace();
                response = APIError.generateRetrofitErrorResponse(ex);
            } catch (Exception ex) {
                ex.printStackTrace();
                response = APIError.generateRetrofitErrorResponse(ex);
            }

            List requestedData = null;
            // A successful response can still have a null body, which onPostExecute treats like an
            // empty page.
            if (response.isSuccessful()) {
                requestedData = response.body();
            } else {
                // A Toast must be shown on the UI thread. The response goes into a final local so
                // the runnable can capture it.
                final Response<List<TrackedNumber>> finalResponse = response;
                ((Activity) c).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(c, ApiManager.getErrorText(c, finalResponse),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
                // An empty list makes onPostExecute show the placeholder on page one, or stop
                // paging on later pages.
                requestedData = new ArrayList<>();
            }

            return requestedData;
        }

        @Override
        protected void onPostExecute(final List data) {
            if (page == FIRST_PAGE) {
                // Check data validity
                if (data != null && data.size() > 0) {
                    placeholder.setVisibility(View.GONE);
                    rv.setVisibility(View.VISIBLE);

                    // Page one arrived, so the next scroll-triggered fetch asks for page two.
                    curPage = curPage + 1;
                } else {
                    placeholder.setVisibility(View.VISIBLE);
                    rv.setVisibility(View.INVISIBLE);

                    hasMoreData = false;
                }

                Log.d(TAG, "GetDataTask: Adapter clear, add and notify.");
                // Clearing first drops every row from an earlier load before the new page goes in.
                mRVAdapter.datas.clear();
                if (data != null) {
                    mRVAdapter.datas.addAll(data);
                }
                rv.post(new Runnable() {
                    @Override
                    public void run() {
                        mRVAdapter.notifyDataSetChanged();
                    }
                });

                loadingIndicator.setVisibility(View.INVISIBLE);
            } else {
                // Remove the loading footer
                final int footerPosition = mRVAdapter.datas.size() - 1;
                // The footer added in onPreExecute is the last entry, so its index is size - 1
                // before any new rows are appended.
                mRVAdapter.datas.remove(footerPosition);
                // The removal is notified before the insertion below, in the same order the list
                // changed.
                rv.post(new Runnable() {
                    @Override
                    public void run() {
                        mRVAdapter.notifyItemRemoved(footerPosition);
                    }
                });

                // check new data from server
                if (data != null && data.size() > 0) {
                    // found some data
                    curPage = curPage + 1;

                    Log.d(TAG, "GetDataTask: Adapter append add and notify.");
                    mRVAdapter.datas.addAll(data);
                    rv.post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: with 10 rows and 5 new ones, datas grows to 15 and the
                            // insert covers positions 10 to 14.
                            mRVAdapter.notifyItemRangeInserted(mRVAdapter.datas.size() - data.size(), data.size());
                        }
                    });
                } else {
                    // no new data in server
                    hasMoreData = false;
                }
            }

            ((NumberListActivity) getActivity()).setMenuBarRefreshIndicatorAndVisibility(false, true);
            // Stamps the list with the local time of this fetch in 12-hour form, such as 03:42PM.
            dataFreshnessTV.setText(getString(R.string.an_data_freshness,
                    new SimpleDateFormat("hh:mma").format(Calendar.getInstance().getTime())));

            // Cleared last, so the scroll listener can start the next page only after the list is
            // fully updated.
            mGetDataTask = null;
        }

        @Override
        protected void onCancelled() {
            // A cancelled fetch never reaches onPostExecute, so the menu-bar refresh indicator is
            // turned off here instead.
            super.onCancelled();
            ((NumberListActivity) c).setMenuBarRefreshIndicatorAndVisibility(false, true);
        }
    }

    /**
     * Holds a mixed list. TrackedNumber entries render as cards and any other object, such as the
     * Integer footer, renders as a progress row.
     */
    public class RVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class DataCardViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            View      card;
            TextView  nameText;
            ImageView statusIcon;
            TextView  statusText;
            TextView  validityStatusText;
            View      statusAlertIcon;

            DataCardViewHolder(View itemView) {
                super(itemView);
                card = itemView.findViewById(R.id.tnc_card_view);
                nameText = itemView.findViewById(R.id.tnc_name);
                statusIcon = itemView.findViewById(R.id.tnc_status_icon);
                statusText = itemView.findViewById(R.id.tnc_status_text);
                validityStatusText = itemView.findViewById(R.id.tnc_validity_text);
                statusAlertIcon = itemView.findViewById(R.id.tnc_alert_icon);

                card.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OnlineLogActivity.class);
                // getAdapterPosition gives the card's current position, so the ID still belongs to
                // the tapped row after inserts have shifted it.
                intent.putExtra("ID", ((TrackedNumber) datas.get(getAdapterPosition())).getnId()); // Pass Tracked Number ID
                startActivity(intent);
            }
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {

            FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        public static final int FOOTER_PROGRESS_BAR_VIEW = 1;
        private final int DATA_CARD_VIEW = 0;
        List datas;

        RVAdapter(List items) {
            this.datas = items;
        }

        @Override
        public int getItemViewType(int position) {
            // An exact class match, so only TrackedNumber itself counts as a card and a subclass
            // would not.
            if (this.datas.get(position).getClass().equals(TrackedNumber.class)) {
                return DATA_CARD_VIEW;
            } else {
                return FOOTER_PROGRESS_BAR_VIEW;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Every view type except the footer builds a card.
            if (viewType != FOOTER_PROGRESS_BAR_VIEW) {
                return new DataCardViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.tracked_number_item, viewGroup, false));
            } else {
                return new FooterViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.infinite_scroll_footer, viewGroup, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            if (this.datas != null && (this.datas.size() > i)) {
                // Footer rows have nothing to bind and stay as inflated.
                if (this.datas.get(i).getClass().equals(TrackedNumber.class)) {
                    DataCardViewHolder dcvh = (DataCardViewHolder) holder;
                    TrackedNumber      tn   = (TrackedNumber) datas.get(i);
                    dcvh.nameText.setText(tn.getName());
                    dcvh.statusIcon.setImageResource(tn.getStatusIcon());
                    dcvh.statusText.setText(tn.getStatusText(getActivity()));
                    dcvh.statusText.setTextColor(getActivity().getResources().getColor(tn.getStatusColor()));
                    dcvh.validityStatusText.setText(tn.getValidUntilText(getActivity()));

                    // Holders are reused across rows, so the icon is set in both branches rather
                    // than only shown.
                    if (tn.isExpiring()) {
                        dcvh.statusAlertIcon.setVisibility(View.VISIBLE);
                    } else {
                        dcvh.statusAlertIcon.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            if (datas != null) {
                return datas.size();
            } else {
                return 0;
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }
}
