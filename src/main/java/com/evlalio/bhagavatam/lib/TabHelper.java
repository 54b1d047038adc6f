package com.evlalio.bhagavatam.lib;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.evlalio.bhagavatam.R;

/**
 * Puts CompatTabs on the action bar's tabs and shows sync progress in place of the refresh item.
 */
public class TabHelper {
    private final FragmentActivity mActivity;
    private Menu mMenu;
    private boolean mRefreshing;

    TabHelper(FragmentActivity activity) {
        mActivity = activity;
    }

    public CompatTab newTab(String tag) {
        return new CompatTabHoneycomb(mActivity, tag);
    }

    public void addTab(CompatTab tab) {
        ActionBar actionBar = mActivity.getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab((ActionBar.Tab) tab.getTab());
    }

    /**
     * The selected tab's position, in the order the tabs were added.
     */
    public int getCurrentTab() {
        return mActivity.getActionBar().getSelectedNavigationIndex();
    }

    void onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        setRefreshActionItemState(mRefreshing);
    }

    /**
     * True shows progress in place of the refresh item, false gives the item back; a state set
     * before the menu exists shows once it does.
     */
    public void setRefreshActionItemState(boolean refreshing) {
        mRefreshing = refreshing;
        MenuItem item = mMenu == null ? null : mMenu.findItem(R.id.menu_refresh);
        if (item != null)
            item.setActionView(refreshing ? new ProgressBar(mActivity) : null);
    }
}
