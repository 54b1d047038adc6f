/*
 * Shows the books table as a list whose rows display the name column. A CursorLoader queries the
 * books URI in _id order and hands its cursor to the adapter. Because the provider notifies that
 * URI after every sync write, the list refills by itself once the books arrive.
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
import android.view.View;
import android.widget.ListView;

import com.evlalio.bhagavatam.BhagavathamMetaData;
import com.evlalio.bhagavatam.R;
import com.evlalio.bhagavatam.activity.BhagavathamBookActivity;

/**
 * Lists the books from the Bhagavatham content URI; a tap opens the reader with the book's _id as
 * the "key" extra.
 */
public class Bhagavatam extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private SimpleCursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts without a cursor, so the empty text below shows until the loader
        // delivers rows. The name column fills R.id.title in each row.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.bhagavatham_item, null,
                new String[] { "name" }, new int[] { R.id.title },
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(adapter);
        setEmptyText("Please wait while loading data...");
        // Loader id 0. On a configuration change, initLoader reattaches to the existing loader
        // instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), BhagavathamBookActivity.class);
        // For a cursor adapter, id is the row's _id, not its position. A tap on position 1 of
        // books 1 and 2 therefore sends key 2L.
        intent.putExtra("key", id);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), BhagavathamMetaData.Bhagavatham.CONTENT_URI, null, null, null, "_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        adapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor the loader is about to close, so the list never reads a closed
        // cursor.
        adapter.swapCursor(null);
    }
}
