/*
 * Lists news and event entries from the Events content URI, ordered by _id ascending, with title
 * and content rendered from HTML. The first resume starts SyncService with the events flag.
 * `synced` is kept in the saved state so that sync is not repeated after recreation. Each finished
 * load swaps its cursor into the adapter, and a reset drops it.
 */
package com.evlalio.bhagavatam.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.evlalio.bhagavatam.BhagavathamMetaData;
import com.evlalio.bhagavatam.R;
import com.evlalio.bhagavatam.service.SyncService;

public class NewsAndEvents extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private SimpleCursorAdapter adapter;
    private boolean synced;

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

        String[] from = new String[] { "Title", "Content" };

		adapter = new SimpleCursorAdapter(getActivity(), R.layout.news, null, from, new int[] { R.id.title,R.id.subtitle }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		adapter.setViewBinder(new CustomViewBinder());
		setListAdapter(adapter);
		// initLoader reuses an existing loader with id 0 when one exists, so a recreated fragment
		// gets the current cursor without a new query.
		getLoaderManager().initLoader(0, null, this);
        getListView().setDivider(null);
        setEmptyText("Please wait while loading data...");
	}

    @Override
    public void onResume() {
        super.onResume();
        if(!synced) {
            Intent i = new Intent(getActivity(), SyncService.class);
            i.setAction(Intent.ACTION_SYNC);
            i.setFlags(SyncService.FLAG_EVENTS);
            getActivity().startService(i);
            synced = true;
        }
    }

    private class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {

		/**
		 * Returns true for every view, so default binding is skipped. Only the title and subtitle
		 * ids are filled.
		 */
		public boolean setViewValue(View v, Cursor c, int columnIndex) {
			if (v.getId() == R.id.title) {
				TextView title = (TextView) v;
				String html = c.getString(c.getColumnIndex("Title"));
				title.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
			}
			if (v.getId() == R.id.subtitle) {
				TextView sub = (TextView) v;
                String content = c.getString(c.getColumnIndex("Content"));
                sub.setText(Html.fromHtml(content),TextView.BufferType.SPANNABLE);
			}
			return true;
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// _id is included because CursorAdapter needs that column to work.
		String[] projection = { "_id", "Title", "Content" };
		return new CursorLoader(getActivity(), BhagavathamMetaData.Events.CONTENT_URI, projection, null, null, "_id ASC");
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		adapter.swapCursor(c);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
	
}
