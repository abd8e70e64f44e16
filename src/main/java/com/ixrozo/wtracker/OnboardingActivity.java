package com.ixrozo.wtracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixrozo.wtracker.storage.SharedPrefStore;

/**
 * Onboarding Activity
 */
public class OnboardingActivity extends AppCompatActivity {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    /*
     * "Start" button
     */
    private Button startBtn;

    /**
     * Five-page onboarding flow. The last page's button records the first launch and opens
     * WelcomeActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        startBtn = findViewById(R.id.al_start_btn);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 hides the button because that page has its own start view. This callback
                // fires only when the page changes, so the button's state on first display comes
                // from the layout.
                if (position == 0) {
                    startBtn.setVisibility(View.GONE);
                } else {
                    startBtn.setVisibility(View.VISIBLE);
                }
                // With 5 pages, only index 4 shows "done".
                if (position >= mSectionsPagerAdapter.getCount() - 1) {
                    startBtn.setText(getString(R.string.launcher_done));
                } else {
                    startBtn.setText(getString(R.string.launcher_next));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page this records the first launch and opens WelcomeActivity.
                // Removing the listener keeps repeat taps from starting it again before finish
                // takes effect.
                if (mViewPager.getCurrentItem() >= (mSectionsPagerAdapter.getCount() - 1)) {
                    SharedPrefStore preferenceChanger = new SharedPrefStore(OnboardingActivity.this);
                    preferenceChanger.setHasFirstLaunched();
                    startBtn.setOnClickListener(null);

                    Intent intent = new Intent(OnboardingActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Otherwise the button advances one page.
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        });
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * A public no-argument constructor lets the framework recreate the fragment. The section
         * number travels in the arguments, not in a constructor.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Sections 0 to 4 each map to a layout. Any other number leaves rootView null.
            int argSection = getArguments().getInt(ARG_SECTION_NUMBER);

            View rootView = null;
            switch (argSection) {
                case 0:
                    rootView = inflater.inflate(R.layout.onboarding_start, container, false);
                    break;
                case 1:
                    rootView = inflater.inflate(R.layout.onboarding_parent1, container, false);
                    break;
                case 2:
                    rootView = inflater.inflate(R.layout.onboarding_parent2, container, false);
                    break;
                case 3:
                    rootView = inflater.inflate(R.layout.onboarding_employer1, container, false);
                    break;
                case 4:
                    rootView = inflater.inflate(R.layout.onboarding_employer2, container, false);
                    break;
            }

            // Only the start layout has this view. It jumps straight to page 1 through the hosting
            // activity's pager.
            if (argSection == 0) {
                rootView.findViewById(R.id.onboarding_start).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnboardingActivity) getActivity()).mViewPager.setCurrentItem(1);
                    }
                });
            }

            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class).
            return PlaceholderFragment.newInstance(position);
        }

        /**
         * Must match the cases in PlaceholderFragment.onCreateView, which cover indices 0 to 4.
         */
        @Override
        public int getCount() {
            // Show 5 total pages.
            return 5;
        }
    }
}
