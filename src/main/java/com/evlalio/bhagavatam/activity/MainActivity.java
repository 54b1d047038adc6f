/*
 * Hosts the app's tabbed main screen and its action bar menu. onCreate builds three or four tabs,
 * and each tab has an InstantiatingTabListener that creates its fragment when the tab is first
 * selected, then attaches or detaches it. The About tab is left out when the layout shows a detail
 * pane. Menu items open dialogs, start the Facebook post or invite flow, share text, or ask
 * SyncService to refresh the current tab. Sync progress comes back as broadcasts, which the
 * receiver turns into the refresh indicator state and passes on to one registered
 * SyncStatusObserver; the receiver is registered only between onResume and onPause.
 */
package com.evlalio.bhagavatam.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.evlalio.bhagavatam.R;
import com.evlalio.bhagavatam.fragment.AnswersFragment;
import com.evlalio.bhagavatam.fragment.AskQuestionFragment;
import com.evlalio.bhagavatam.fragment.Bhagavatam;
import com.evlalio.bhagavatam.fragment.Info;
import com.evlalio.bhagavatam.fragment.NewsAndEvents;
import com.evlalio.bhagavatam.fragment.ShowQr;
import com.evlalio.bhagavatam.lib.CompatTab;
import com.evlalio.bhagavatam.lib.CompatTabListener;
import com.evlalio.bhagavatam.lib.TabCompatActivity;
import com.evlalio.bhagavatam.lib.TabHelper;
import com.evlalio.bhagavatam.service.SyncService;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class MainActivity extends TabCompatActivity {
	
	/**
	 * Request codes for CustomFacebookListener: the first two mark an authorize step that must be
	 * followed by the matching dialog, and the last two mark the dialog itself, whose completion
	 * needs no follow-up.
	 */
	private static final int FACEBOOK_POST = 1;
	private static final int FACEBOOK_INVITE = 2;
	private static final int FACEBOOK_REQUEST_POST = 3;
    private static final int FACEBOOK_REQUEST_INVITE = 4;
    /**
     * True when the layout holds a visible article view; it is decided once in onCreate and read
     * through isDualPane.
     */
    boolean mDualPane;
	
    public final static String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private Facebook mFacebook;
    private static final String[] PERMS = new String[] { "publish_stream",
        "read_stream", "email" };
    
    private TabHelper tabHelper;
    /**
     * A single observer that each setSyncListener call replaces; while it is null, broadcasts only
     * update the refresh indicator.
     */
    private SyncStatusObserver syncStatusObserver;
    
    public void setSyncListener(SyncStatusObserver syncStatusObserver) {
    	this.syncStatusObserver = syncStatusObserver;
    }
    
    /**
     * Without a valid session this authorizes first; the listener's onComplete for FACEBOOK_POST
     * calls back here, and with the session now valid the feed dialog opens. A failed or cancelled
     * authorize ends the flow.
     */
    private void postOnFacebook() {
    	
        if (mFacebook.isSessionValid()) {
            mFacebook.dialog(MainActivity.this, "feed", new CustomFacebookListener(FACEBOOK_REQUEST_POST));
        }
        else
        	mFacebook.authorize(this, PERMS, new CustomFacebookListener(FACEBOOK_POST));
    }
	
	/**
	 * Uses the same two-step pattern as postOnFacebook, but opens the apprequests dialog with a
	 * title, the request message string and a data string.
	 */
	private void inviteFacebook() {
		if (mFacebook.isSessionValid()) {
            Bundle parameters = new Bundle();
            parameters.putString("title", "Bhagavatham");
            parameters.putString("message", getString(R.string.request_message));
            parameters.putString("data", "https://play.google.com/store/apps/details?id=com.evlalio.bhagavatam");
            mFacebook.dialog(MainActivity.this, "apprequests", parameters, new CustomFacebookListener(FACEBOOK_REQUEST_INVITE));
        }
        else
        	mFacebook.authorize(this, PERMS, new CustomFacebookListener(FACEBOOK_INVITE));
	}
    
    /**
     * Builds a plain-text ACTION_SEND intent titled with the app name; it serves both as the
     * ShareActionProvider's intent and as the intent started when menu_share is selected.
     */
    private Intent createShareIntent() {
       Intent sharingIntent = new Intent(Intent.ACTION_SEND);
       sharingIntent.setType("text/plain");
       sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
       sharingIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
       String shareBody = "";
       sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
       return sharingIntent;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result so that an authorize started by postOnFacebook or inviteFacebook
		// can finish and call its listener.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	  
	 private BroadcastReceiver receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	// A missing status reads as 0, which turns the refresh indicator off, and any
		    	// nonzero status turns it on. The observer is told only when flag is FLAG_QUESTION
		    	// and an observer has been set, so other broadcasts change just the indicator.
		    	int val = intent.getIntExtra("status", 0);
		    	int flag = intent.getIntExtra("flag", 0);
		    	tabHelper.setRefreshActionItemState(val != 0);
		    	if (flag == SyncService.FLAG_QUESTION && syncStatusObserver != null)
		    		syncStatusObserver.onStatusChanged(val);
		    }
	  };
	  
	public boolean isDualPane() {
		return mDualPane;
	}
	

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The theme is set after super.onCreate but before setContentView so the layout
            // inflates with Holo Light; setIcon needs API 14, hence the inner check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  {
            	super.setTheme(android.R.style.Theme_Holo_Light);
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)  {
            		android.app.ActionBar actionBar = getActionBar();
            		actionBar.setIcon(R.drawable.book);
            	}
            }
            setContentView(R.layout.main_tab);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            android.app.ActionBar actionBar = getActionBar();
	            actionBar.setBackgroundDrawable(getResources()
	            		.getDrawable(R.drawable.index_item));
            }
            
            // The article view exists only in layouts that show a detail pane, so its presence and
            // visibility decide dual-pane mode.
            View article = findViewById(R.id.article);
            mDualPane = article != null && article.getVisibility() == View.VISIBLE;
            
            mFacebook = new Facebook(APP_ID);
            
            tabHelper = getTabHelper();
            

        	// Tabs are added in this order, so positions 0 to 3 are what sync() switches on;
        	// devices below API 11 get the tab-style icons.
        	CompatTab tab0 = tabHelper.newTab("bhagavatham")
                    .setText(R.string.book)
                    .setIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.drawable.ic_tab_book  : R.drawable.ic_action_book)
                    .setTabListener(
                            new InstantiatingTabListener(this, Bhagavatam.class));
        	tabHelper.addTab(tab0);

             
             CompatTab tab1 = tabHelper.newTab("answers")
                     .setText(R.string.answers)
                     .setIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.drawable.ic_tab_answer : R.drawable.ic_action_answer)
                     .setTabListener(
                    		 new InstantiatingTabListener(this, AnswersFragment.class));
             tabHelper.addTab(tab1);
             
             
             CompatTab tab2 = tabHelper.newTab("events")
                     .setText(R.string.news)
                     .setIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.drawable.ic_tab_news   : R.drawable.ic_action_news)
                     .setTabListener(
                             new InstantiatingTabListener(this, NewsAndEvents.class));
             tabHelper.addTab(tab2);
             
             // In dual-pane mode the About tab is omitted, so only positions 0 to 2 exist.
             if (!mDualPane) {
	             CompatTab tab3 = tabHelper.newTab("about")
	                     .setText(R.string.about)
	                     .setIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.drawable.ic_tab_about : R.drawable.ic_action_about)
	                     .setTabListener(
	                    		 new InstantiatingTabListener(this, Info.class));
	             tabHelper.addTab(tab3);
             }
             

    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops SyncService together with the activity.
		Intent i = new Intent(MainActivity.this, SyncService.class);
        stopService(i);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		// ShareActionProvider exists from API 14, so older devices get only the inflated item,
		// which onOptionsItemSelected handles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ShareActionProvider share = (ShareActionProvider) menu.findItem(R.id.menu_share).getActionProvider();
			share.setShareHistoryFileName(
			ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
			share.setShareIntent(createShareIntent());
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void sync() {
		// Position 3 can only be the About tab, which has nothing to refresh. The indicator is
		// switched on before the service starts, and the receiver switches it off when a broadcast
		// reports status 0. Index -1 and a flags value chosen by tab go to SyncService; for
		// example, the Questions tab at position 1 sends FLAG_QUESTION.
		int cTab = tabHelper.getCurrentTab();
		if (cTab == 3) { // This is About Tab Fragment so ignore
			return;
		}
		tabHelper.setRefreshActionItemState(true);
		Intent s  = new Intent(getApplicationContext(), SyncService.class);
		s.setAction(Intent.ACTION_SYNC);
		s.putExtra("index", -1);
		switch (cTab) {
		case 0: // Book Tab
			s.setFlags(SyncService.FLAG_BHAGAVATHAM);
			break;
		case 1: // Questions Tab
			s.setFlags(SyncService.FLAG_QUESTION);
			break;
		case 2: // news List Tab
			s.setFlags(SyncService.FLAG_EVENTS);
			break;
		}
        startService(s);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case R.id.menu_showqr:
	    	ShowQr mShowQr = new ShowQr();
		    mShowQr.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	    	mShowQr.show(getSupportFragmentManager(), "show_qr");
	    	break;
	    case R.id.menu_ask:
	    	AskQuestionFragment mAskQuestionFragment = new AskQuestionFragment();
	    	mAskQuestionFragment.show(getSupportFragmentManager(), "ask");
	    	break;
	    case R.id.menu_post:
	    	postOnFacebook();
		    break;
	    case R.id.menu_invite:
	    	inviteFacebook();
		    break;
	    case R.id.menu_refresh:
	    	sync();
	    	break;
	    case R.id.menu_share:
	    	startActivity(createShareIntent());
	    	break;
		}
        // Returns true for every item, including ids not listed here.
        return true;
	}
	
	@Override
    protected void onPause() {
       // Unregistering here pairs with the registration in onResume; broadcasts sent while paused
       // are never received.
       unregisterReceiver(receiver); 

       super.onPause();
    }

    @Override
    protected void onResume() {
    	 super.onResume();
    	 registerReceiver(receiver,
    			 new IntentFilter(SyncService.BROADCAST_ACTION));
    	 // Resets the indicator from the service's current status, because any change reported
    	 // while paused was missed.
    	 tabHelper.setRefreshActionItemState(SyncService.getSyncStatus() > 0);
    }
    
	/**
	 * Both Facebook flows share this listener. The request field tells onComplete whether an
	 * authorize must be followed by its dialog. A completed dialog and a cancellation both do
	 * nothing, and both error kinds show the same toast.
	 */
	private class CustomFacebookListener implements Facebook.DialogListener {
		private final int request;
		
		public CustomFacebookListener(int request) {
			this.request = request;
		}
		
		@Override
		public void onComplete(Bundle values) {
			if (request == FACEBOOK_INVITE)
				inviteFacebook();
			else if (request == FACEBOOK_POST)
				postOnFacebook();
		}

		@Override
		public void onFacebookError(FacebookError e) {
	    	 Toast.makeText(getBaseContext(),
	    	            getString(R.string.fb_error), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(DialogError e) {
			 Toast.makeText(getBaseContext(),
	    	            getString(R.string.fb_error), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			
		}
		
	}
	
    /**
     * Creates its tab's fragment on first selection and stores it in the tab, so later switches
     * attach and detach the same instance instead of creating a new one. A detached fragment keeps
     * its state but loses its view hierarchy.
     */
    public static class InstantiatingTabListener implements CompatTabListener {
        private final TabCompatActivity mActivity;
        private final Class mClass;
      

        public InstantiatingTabListener(TabCompatActivity activity, Class<? extends Fragment> clz) {
            mActivity = activity;
            mClass = clz;
        }
        

        public void onTabSelected(CompatTab tab, FragmentTransaction ft) {
            // Check if the fragment is already initialized
            Fragment f = tab.getFragment();
            if (f == null) {
                // If not, instantiate and add it to the TabcompatActivity
            	f = Fragment.instantiate(mActivity, mClass.getName());
                tab.setFragment(f);
                // The tab's tag becomes the fragment tag in the fragment manager.
                ft.add(android.R.id.tabcontent, f, tab.getTag());
            } else {
                // If it exists, attach it to the fragment transaction
                ft.attach(f);
            }
        }
        
        public void onTabUnselected(CompatTab tab, FragmentTransaction ft) {
            // Detach the fragment, since its associated UI won't be needed
            Fragment f = tab.getFragment();
            if (f != null) {
                ft.detach(f);
            }
        }
        
        /**
         * Reselection leaves the current fragment as it is.
         */
        public void onTabReselected(CompatTab tab, FragmentTransaction ft) {
          // User selected the already selected tab.
        }
    }

}
