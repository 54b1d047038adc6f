/*
 * Shows questions with their answers from the Answer content URI in a list, filled by a
 * CursorLoader and drawn by a custom binder that renders HTML and prefixes the author and date. On
 * first resume it starts SyncService to fetch questions, and a footer row asks the service for the
 * next page. The `loading` flag blocks repeat page requests until the sync status observer,
 * registered with MainActivity only while resumed, reports status 0 and resets the footer.
 * `synced` is kept in the saved state so the initial sync is not repeated after the fragment is
 * recreated.
 */
package com.evlalio.bhagavatam.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlalio.bhagavatam.BhagavathamMetaData;
import com.evlalio.bhagavatam.R;
import com.evlalio.bhagavatam.activity.MainActivity;
import com.evlalio.bhagavatam.service.SyncService;

public class AnswersFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SyncStatusObserver {
    private SimpleCursorAdapter mAdapter;
    private MainActivity mActivity;
    private View footer;
    private TextView mFooterText;
	private ImageView mFooterImage;
    private ProgressBar mFooterProgress;

	boolean loading=false;
	private boolean synced;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity or this cast throws; onResume and onPause rely on it to
        // register and clear the sync listener.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("synced", synced);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState!=null)
            synced = savedInstanceState.getBoolean("synced");
        String[] from = new String[] { "Question","Answer","author_name","created" };

        // The adapter starts with no cursor and shows rows only once onLoadFinished swaps one in.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.qa, null, from, new int[] { R.id.question,R.id.answer,R.id.user,R.id.date }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mAdapter.setViewBinder(new CustomViewBinder());

		footer = getActivity().getLayoutInflater().inflate(R.layout.load_more, null);
		mFooterText = (TextView) footer.findViewById(R.id.text);
		mFooterImage = (ImageView) footer.findViewById(R.id.image);
        mFooterProgress = (ProgressBar) footer.findViewById(R.id.progressbar);
		footer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!loading) {
					int total = mAdapter.getCount();
					// A new page is requested only when the row count is a multiple of 10, meaning
					// the last page came back full. For 20 rows, index is 19 / 10 = 1 and page 3
					// is sent. For 25 rows the tap is ignored.
					if (total % 10 == 0) {
						//find the page number using the page size of 10
						int index = (total - 1) / 10;
						//Request new items from the server
						Intent i = new Intent(getActivity().getApplicationContext(), SyncService.class);
						i.setAction(Intent.ACTION_SYNC);
						i.setFlags(SyncService.FLAG_QUESTION);
						i.putExtra("index", index + 2);
						getActivity().startService(i);

						mFooterImage.setVisibility(View.GONE);
						mFooterProgress.setVisibility(View.VISIBLE);
						mFooterText.setText("Loading...");
						loading = true;
					}
				}
			}
		});
		// On older platform versions a footer must be added before the adapter is set, so this
		// call comes before setListAdapter.
		getListView().addFooterView(footer);

        setListAdapter(mAdapter);
        getListView().setDivider(null);
        setEmptyText("Please wait while loading data...");
        getLoaderManager().initLoader(0, null, this);
    }

	private void stopLoading() {
		mFooterImage.setVisibility(View.VISIBLE);
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText("Load more..");
		loading = false;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Status 0 is treated as idle, as in onStatusChanged, so a sync that finished while paused
        // resets the footer. Otherwise a load still pending shows its progress state again on the
        // footer.
        if(SyncService.getSyncStatus()== 0){
			stopLoading();
        }else if(loading){
			mFooterImage.setVisibility(View.GONE);
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterText.setText("Loading...");
		}
        // The listener is registered here and cleared in onPause, so status changes reach this
        // fragment only while it is resumed.
        mActivity.setSyncListener(this);
        if(!synced) {
            Intent i = new Intent(getActivity(), SyncService.class);
            i.setAction(Intent.ACTION_SYNC);
            i.setFlags(SyncService.FLAG_QUESTION);
            getActivity().startService(i);
            synced = true;
        }
    }

    @Override
    public void onPause() {
        mActivity.setSyncListener(null);
        super.onPause();
    }

    /**
     * Returns true for every view, so SimpleCursorAdapter's default text binding never runs. Views
     * with other ids are left as they are.
     */
    private class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor c, int columnIndex) {
            switch (view.getId()) {
            case R.id.question: {
                TextView q = (TextView) view;
                String question = c.getString(c.getColumnIndex("Question"));
                q.setText(Html.fromHtml(question));
                break;
            }
            case R.id.user: {
                TextView q = (TextView) view;
                String user = c.getString(c.getColumnIndex("author_name"));
                q.setText("By " + user);
                break;
            }
            case R.id.date: {
                TextView q = (TextView) view;
                String date = c.getString(c.getColumnIndex("created"));
                q.setText(" on " + date);
                break;
            }
            case R.id.answer: {
                TextView q = (TextView) view;
                String answer = c.getString(c.getColumnIndex("Answer"));
                q.setText(Html.fromHtml(answer));
                break;
            }
            }
            return true;
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The null arguments request all columns in the provider's default order.
        return new CursorLoader(getActivity(), BhagavathamMetaData.Answer.CONTENT_URI, null, null, null, null);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        mAdapter.swapCursor(c);

		// The footer is shown only for two or more rows, so with zero or one row the "Load more"
		// control is hidden.
		if(c.getCount()>1){
			footer.setVisibility(View.VISIBLE);
		}else
			footer.setVisibility(View.GONE);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onStatusChanged(int which) {
        // Only status 0 ends a load. Any other value leaves the footer showing progress.
        if(which==0){ //sync finished
			stopLoading();
        }
    }
}
