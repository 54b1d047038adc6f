/*
 * Adapts a framework action bar tab to the CompatTab interface for support-library fragments. The
 * action bar calls this object as its TabListener. Each event opens a fresh support
 * FragmentTransaction, passes it to the CompatTabListener, and then commits it. Text and icon are
 * delegated to the framework tab, while the fragment and listener are only stored here.
 */
package com.evlalio.bhagavatam.lib;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * A CompatTab over an action bar tab. The action bar's tab events reach the CompatTabListener
 * with a support FragmentTransaction, which is committed after it.
 */
public class CompatTabHoneycomb extends CompatTab implements ActionBar.TabListener {
    private final ActionBar.Tab mTab;
    private CompatTabListener mCallback;
    private Fragment mFragment;

    protected CompatTabHoneycomb(FragmentActivity activity, String tag) {
        super(activity, tag);
        // The framework tab is created and wired to this object at once, but it is not added to
        // the bar; TabHelper.addTab does that through getTab().
        mTab = activity.getActionBar().newTab().setTabListener(this);
    }

    @Override
    public CharSequence getText() {
        return mTab.getText();
    }

    @Override
    public Drawable getIcon() {
        return mTab.getIcon();
    }

    @Override
    public CompatTab setFragment(Fragment fragment) {
        mFragment = fragment;
        return this;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public CompatTabListener getCallback() {
        return mCallback;
    }

    @Override
    public CompatTab setTabListener(CompatTabListener listener) {
        mCallback = listener;
        return this;
    }

    @Override
    public CompatTab setIcon(int resId) {
        mTab.setIcon(resId);
        return this;
    }

    @Override
    public CompatTab setText(int resId) {
        mTab.setText(resId);
        return this;
    }

    @Override
    public Object getTab() {
        // Returned as Object so callers cast it; TabHelper.addTab casts it back to ActionBar.Tab.
        return mTab;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        // The framework transaction is ignored because it cannot hold support fragments.
        // setTabListener must be called before the bar delivers any event, since each handler
        // calls mCallback directly. The commit happens only after the listener has added, attached
        // or detached what it needs.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        mCallback.onTabSelected(this, ft);
        ft.commit();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        mCallback.onTabUnselected(this, ft);
        ft.commit();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        mCallback.onTabReselected(this, ft);
        ft.commit();
    }
}
