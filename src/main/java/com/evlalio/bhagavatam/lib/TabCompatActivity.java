package com.evlalio.bhagavatam.lib;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;

/**
 * A FragmentActivity whose tabs go through a TabHelper, which also gets the options menu for the
 * refresh indicator.
 */
public abstract class TabCompatActivity extends FragmentActivity {
    private TabHelper mTabHelper;

    protected TabHelper getTabHelper() {
        if (mTabHelper == null)
            mTabHelper = new TabHelper(this);
        return mTabHelper;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getTabHelper().onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }
}
