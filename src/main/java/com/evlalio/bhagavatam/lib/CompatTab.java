package com.evlalio.bhagavatam.lib;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public abstract class CompatTab {

    /** Tag this instance was constructed with */
    final String mTag;
    
    /** Activity this instance was created by */
    final FragmentActivity mActivity;

    /**
     * Protected constructor to fill in final members.
     */
    protected CompatTab(FragmentActivity activity, String tag) {
        mActivity = activity;
        mTag = tag;
    }

    /**
     * Return the internal tag used to identify this tab.
     */
    public String getTag() {
        return mTag;
    }
    
    public abstract CharSequence getText(); 

    public abstract Drawable getIcon(); 

    public abstract CompatTab setFragment(Fragment fragment);

    public abstract Fragment getFragment();

    public abstract CompatTabListener getCallback();

    public abstract CompatTab setTabListener(CompatTabListener listener) ;

    public abstract CompatTab setIcon(int resId) ;

    public abstract CompatTab setText(int resId) ;

    public abstract Object getTab();
}
