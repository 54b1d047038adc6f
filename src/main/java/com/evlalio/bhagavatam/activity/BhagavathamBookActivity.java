/*
 * A book reader screen that looks up one book by the "key" extra, then pages through its pages in
 * a ViewPager of PageFragment instances. The book row supplies the title, page count and first
 * page number; these size the pager, the seek bar and, on wide layouts, a page list, all kept on
 * the same page by the page change, seek and click listeners. The last page read is saved in
 * default shared preferences under the book title and restored on the next launch. Each
 * PageFragment loads its page HTML in a LoadingDataTask, asks SyncService for pages not yet
 * stored, and reloads when the page provider reports a change.
 */
package com.evlalio.bhagavatam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evlalio.bhagavatam.BhagavathamMetaData;
import com.evlalio.bhagavatam.CustomWebView;
import com.evlalio.bhagavatam.R;
import com.evlalio.bhagavatam.fragment.AskQuestionFragment;
import com.evlalio.bhagavatam.fragment.ShowQr;
import com.evlalio.bhagavatam.service.SyncService;

import java.lang.ref.WeakReference;

/**
 * Implements ViewFactory so that tv_index can build the views it switches between through
 * makeView.
 */
public class BhagavathamBookActivity extends FragmentActivity implements ViewSwitcher.ViewFactory {

	private TextView tv_title;
	private ViewPager gallery;
	private Animation in;
	private Animation out;
	private SeekBar seeker;
	private RelativeLayout header;
	private View footer;
	private TextView tv_count;
	private TextSwitcher tv_index;
	private String title;
	/**
	 * First page number from the book row; it is added to each pager position to get the page to
	 * load, e.g. start_page 120 and position 3 load page 123.
	 */
	private int startIndex;
	/**
	 * Page count from the book row; it stays zero until the query returns, and it drives the pager
	 * size, the seek bar range and the list entries.
	 */
	private int totalCount;
	/**
	 * Set only when the last read page is restored from preferences.
	 */
	private int current_pos;
	/**
	 * True only when the layout has a visible list view; every list update is guarded by it.
	 */
	boolean mDualPane;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated views pick it up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setTheme(android.R.style.Theme_Holo_Light);
		}
		setContentView(R.layout.main_book);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			findViewById(R.id.header).setVisibility(View.GONE);
			getActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.index_item));
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setIcon(R.drawable.book);
		}
		final ListView mListView = (ListView) findViewById(R.id.listview);
		mDualPane = mListView != null && mListView.getVisibility() == View.VISIBLE;
		gallery = (ViewPager) findViewById(R.id.gallery);
		// Defaults to -1 when the extra is missing; it is passed as a string to build the book
		// URI.
		long key = getIntent().getLongExtra("key", -1);
		tv_count = (TextView) findViewById(R.id.count);
		tv_index = (TextSwitcher) findViewById(R.id.index);
		seeker = (SeekBar) findViewById(R.id.seeker);
		header = (RelativeLayout) findViewById(R.id.header);
		footer = findViewById(R.id.footer);
		// The seek footer starts hidden and is shown or hidden through toggleSeekBar.
		footer.setVisibility(View.GONE);
		in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSeekBar();
			}
		});

		// The page jumps only when the thumb is released; progress changes while dragging do
		// nothing.
		seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int pos = seekBar.getProgress();
				if (mDualPane) {
					mListView.smoothScrollToPosition(pos);
					mListView.setItemChecked(pos, true);
				}
				// Changing the page also fires onPageSelected, which updates the index label and
				// seek bar.
				gallery.setCurrentItem(pos);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		tv_index.setFactory(this);
		// These locals hide the slide animation fields: tv_index fades, and the footer restore in
		// onPostExecute below also uses this fade, while toggleSeekBar slides.
		final Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		tv_index.setInAnimation(in);
		tv_index.setOutAnimation(out);
		// The label is 1-based while the seek bar and pager are 0-based.
		tv_index.setText("1");
		seeker.setProgress(0);
		tv_title = (TextView) findViewById(R.id.title);
		gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				tv_index.setText(String.valueOf(pos + 1));
				seeker.setProgress(pos);
				if (mDualPane) {
					mListView.smoothScrollToPosition(pos);
					mListView.setItemChecked(pos, true);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The book query runs off the main thread, and onPostExecute applies the result on the UI
		// thread.
		new AsyncTask<String, Void, Cursor>() {

			@Override
			protected Cursor doInBackground(String... params) {
				return getContentResolver().query(
						BhagavathamMetaData.Bhagavatham.buildBhagavathamUri(params[0]), null, null,
						null, null);
			}

			@Override
			protected void onPostExecute(Cursor c) {
				// An empty cursor means no book for the key, so the activity finishes.
				if (c.moveToFirst()) {
					title = c.getString(c.getColumnIndex("name"));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getActionBar().setTitle(title);
					}
					tv_title.setText(title);
					totalCount = c.getInt(c.getColumnIndex("page_count"));
					tv_count.setText(totalCount + "");
					startIndex = c.getInt(c.getColumnIndex("start_page"));
					// The range 0 to totalCount - 1 maps progress straight to pager positions,
					// e.g. 300 pages give 0 to 299.
					seeker.setMax(totalCount - 1);
					c.close();

					if (mDualPane) {
						ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
								getBaseContext(), R.layout.index_item,
								android.R.id.text1);
						for (int i = 1; i <= totalCount; i++) {
							mAdapter.add("Page " + i);
						}
						mListView.setAdapter(mAdapter);
						mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						mListView.setOnItemClickListener(mOnItemClickListener);
					}
				} else {
					c.close();
					finish();
				}
				// The adapter is set only now because getCount and getItem read totalCount and
				// startIndex from the query.
				gallery.setAdapter(new PageAdapter(getSupportFragmentManager()));
				// A saved position after recreation takes precedence over the position stored in
				// preferences.
				if (savedInstanceState != null) {
					gallery.setCurrentItem(savedInstanceState.getInt("pos"));
					if (savedInstanceState.getBoolean("visible", false)
							&& footer.getVisibility() == View.GONE) {
						footer.startAnimation(in);
						footer.setVisibility(View.VISIBLE);
					}
				} else {
					// Restore the last page read for this book
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					// The key is the book title, the same key StateSavingTask writes; with no
					// entry yet, page 0 is shown.
					current_pos = pref.getInt(title, 0);
					gallery.setCurrentItem(current_pos);
					if (mDualPane){
						mListView.smoothScrollToPosition(current_pos);
						mListView.setItemChecked(current_pos, true);
					}
				}
			}
		}.execute(String.valueOf(key));
	}

	/**
	 * A tap on a list row moves both the pager and the seek bar to that page.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			gallery.setCurrentItem(pos);
			seeker.setProgress(pos);
		}
	};

	@Override
	public View makeView() {
		// Called by the TextSwitcher for each view it alternates between, giving bold white 18sp
		// text.
		TextView v = new TextView(this);
		v.setTextColor(Color.WHITE);
		v.setTextSize(18);
		v.setTypeface(null, Typeface.BOLD);
		return v;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater m = getMenuInflater();
		m.inflate(R.menu.book, menu);
		// Below API 11 there is no action bar, so the seek item is hidden and the MENU key toggles
		// the footer in onKeyDown instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			menu.findItem(R.id.menu_seek).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_seek)
			toggleSeekBar();
		else if (item.getItemId() == android.R.id.home) {
			// Up saves the current page before closing, so the next launch resumes there.
			new StateSavingTask(title).execute(gallery.getCurrentItem());
			finish();
		} else if (item.getItemId() == R.id.menu_ask) {
			AskQuestionFragment mAskQuestionFragment = new AskQuestionFragment();
			mAskQuestionFragment.show(getSupportFragmentManager(), "ask");
		} else if (item.getItemId() == R.id.menu_showqr) {
			ShowQr mShowQr = new ShowQr();
			mShowQr.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			mShowQr.show(getSupportFragmentManager(), "qr");
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	private void toggleSeekBar() {
		if (footer.getVisibility() == View.GONE) {
			footer.startAnimation(in);
			footer.setVisibility(View.VISIBLE);
		} else {
			footer.startAnimation(out);
			footer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Both values are read back in onCreate's onPostExecute.
		savedInstanceState.putInt("pos", gallery.getCurrentItem());
		if (footer.getVisibility() == View.VISIBLE)
			savedInstanceState.putBoolean("visible", true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MENU is consumed to toggle the footer; any other key, such as BACK, first saves the
		// current page and then gets default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			toggleSeekBar();
		else {
			new StateSavingTask(title).execute(gallery.getCurrentItem());
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Captures the title when it is built and writes the page number under it off the main thread;
	 * commit writes synchronously on that background thread.
	 */
	private class StateSavingTask extends AsyncTask<Integer, Void, Void> {

		final String title;

		public StateSavingTask(String title) {
			this.title = title;
		}

		@Override
		protected Void doInBackground(Integer... params) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(title, params[0]);
			editor.commit();
			return null;
		}

	}

	public class PageAdapter extends FragmentPagerAdapter {
		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return totalCount;
		}

		@Override
		public Fragment getItem(int position) {
			// The fragment gets the book's first page number and its own position, and loads page
			// position + startIndex.
			return PageFragment.newInstance(startIndex, position);
		}
	}

	/**
	 * Holds the views through weak references so a pending task does not keep a closed page's
	 * views alive; changed is true when the load was triggered by the content observer.
	 */
	public static class LoadingDataTask extends AsyncTask<Integer, Void, String> {
		private final WeakReference<CustomWebView> mWebViewReference;
		private final WeakReference<ProgressBar> mProgressbarReference;
		private final Context mApplication;
		private boolean changed;
		int index;

		public LoadingDataTask(CustomWebView wv, ProgressBar mProgress,
				boolean changed, Context context) {
			this.mApplication = context;
			this.changed = changed;
			mWebViewReference = new WeakReference<CustomWebView>(wv);
			mProgressbarReference = new WeakReference<ProgressBar>(mProgress);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String s = null;
			// Kept so onPostExecute can name the missing page in the sync request.
			index = params[0];
			Cursor c = mApplication.getContentResolver().query(
					BhagavathamMetaData.Page.buildPageUri(params[0] + ""),
					null, null, null, null);
			if (c.moveToFirst()) {
				String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
				String content = c.getString(c
						.getColumnIndex(BhagavathamMetaData.Page.Content));
				c.close();
				// Line breaks become <br /> so they survive in HTML, e.g. "a\r\nb" becomes "a<br
				// />b".
				String text = "<html><head></head><body><p align=\"justify\">"
						+ content.replaceAll("(\r\n|\n)", "<br />")
						+ "</p> </body></html>";
				s = header + text;
			} else
				c.close();
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			ProgressBar mProgressBar = mProgressbarReference.get();
			CustomWebView mWebView = mWebViewReference.get();
			if (mProgressBar != null || mWebView != null) {
				// On a first load with no stored page, SyncService is asked for it and the spinner
				// stays; a found page is shown and the spinner hidden; a page still missing after
				// a change keeps the spinner without a new sync request, so observer reloads never
				// restart the sync.
				if (result == null && !changed) {
					// Page not stored locally yet: ask the sync service to fetch it
					Intent i = new Intent(mApplication, SyncService.class);
					i.setAction(Intent.ACTION_SYNC);
					i.setFlags(SyncService.FLAG_PAGE);
					i.putExtra("index", index);
					mApplication.startService(i);
					mProgressBar.setVisibility(View.VISIBLE);
				} else if (result != null) {
					mWebView.loadDataWithBaseURL("fake://not/needed", result,
							"text/html", "utf-8", "");
					mProgressBar.setVisibility(View.GONE);
				} else if (result == null)
					mProgressBar.setVisibility(View.VISIBLE);

			}
		}
	}

	/**
	 * One pager page; it loads its content on each resume and reloads while resumed whenever page
	 * data changes.
	 */
	public static class PageFragment extends Fragment {
		int startPage;
		int pos;
		private CustomWebView web;
		private ProgressBar progress;
		private PageObserver pageObserver;

		static PageFragment newInstance(int startPage, int pos) {
			PageFragment f = new PageFragment();
			Bundle args = new Bundle();
			args.putInt("num", startPage);
			args.putInt("pos", pos);
			f.setArguments(args);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without arguments, both values fall back to 1.
			startPage = getArguments() != null ? getArguments().getInt("num") : 1;
			pos = getArguments() != null ? getArguments().getInt("pos") : 1;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.page, container, false);
			progress = (ProgressBar) v.findViewById(R.id.progress);
			web = (CustomWebView) v.findViewById(R.id.web);
			web.setBackgroundColor(Color.TRANSPARENT);
			web.setVerticalScrollBarEnabled(false);
			web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onPause() {
			// Unregistering here pairs with the registration in onResume, so changes are observed
			// only while the page is resumed.
			if (pageObserver != null) {
				getActivity().getContentResolver().unregisterContentObserver(
						pageObserver);
				pageObserver = null;
			}
			super.onPause();
		}

		private class PageObserver extends ContentObserver {

			public PageObserver(Handler handler) {
				super(handler);
			}

			@Override
			public void onChange(boolean selfChange) {
				// Any change under the page URI or its descendants reloads this page with changed
				// set, so a failed reload does not request another sync.
				new LoadingDataTask(web, progress, true, getActivity()
						.getApplicationContext()).execute(pos + startPage);
			}

		}

		@Override
		public void onResume() {
			super.onResume();
			// The Handler is created on the main thread, so onChange runs there and starts the
			// task from it.
			pageObserver = new PageObserver(new Handler());
			getActivity().getContentResolver().registerContentObserver(
					BhagavathamMetaData.Page.CONTENT_URI, true, pageObserver);
			// The first load passes changed as false so that a missing page triggers a sync
			// request.
			new LoadingDataTask(web, progress, false, getActivity()
					.getApplicationContext()).execute(pos + startPage);
		}
	}

}
