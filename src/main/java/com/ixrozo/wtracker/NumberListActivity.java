/*
 * Hosts the list fragment and the options menu. It keeps a reference to the menu so the fragment
 * can swap the refresh item between an icon and a spinner. The menu items route as follows:
 * refresh asks the fragment to reload from the first page, profile opens ProfileActivity, and
 * logout clears the stored session and returns to WelcomeActivity. The menu field is set only in
 * onCreateOptionsMenu, and refresh-indicator calls made before that are dropped.
 */
package com.ixrozo.wtracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrozo.wtracker.storage.SharedPrefStore;

/**
 * Main screen. It hosts NumberListFragment and a menu to refresh, open the profile or log out.
 */
public class NumberListActivity extends AppCompatActivity {
    /**
     * Null until onCreateOptionsMenu runs.
     */
    Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // The tag is what onOptionsItemSelected uses to find this fragment again.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, NumberListFragment.newInstance(), NumberListFragment.TAG)
                    .commit();
        }
    }

    /**
     * Called by NumberListFragment while it loads. Skipped while the menu is not created yet.
     */
    public void setMenuBarRefreshIndicatorAndVisibility(boolean showRefreshIndicator, boolean isVisible) {
        // The menu may not be created yet
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            if (showRefreshIndicator) {
                // A progress layout set as the action view replaces the item's icon with a
                // spinner; null brings the icon back.
                item.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                item.setActionView(null);
            }
            // Visibility is set separately from the spinner, so the item can be hidden whether or
            // not it is loading.
            item.setVisible(isVisible);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reference is kept first, and findItem works once the inflate below has added the
        // items.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_number_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                NumberListFragment fragment = (NumberListFragment)
                        getSupportFragmentManager().findFragmentByTag(NumberListFragment.TAG);
                // findFragmentByTag returns null when no fragment has that tag, and then the
                // refresh is skipped.
                if (fragment != null) {
                    fragment.getDataFromServer(NumberListFragment.FIRST_PAGE);
                }
                return true;
            case R.id.menu_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                return true;
            case R.id.menu_logout:
                // The session is cleared before the welcome screen opens. finish removes this
                // screen, so back does not return to the list.
                new SharedPrefStore(this).logout();
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();
                return true;
            default:
                // Items not handled here, such as the toolbar's home button, go to the default
                // handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
