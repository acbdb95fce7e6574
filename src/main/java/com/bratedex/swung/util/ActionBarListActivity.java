package com.bratedex.swung.util;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * ListActivity's list handling for an AppCompatActivity: the list is the view with id
 * getListViewId() in the activity's own layout, so setContentView must run first.
 */
public abstract class ActionBarListActivity extends AppCompatActivity {

    private ListView listView;

    protected abstract int getListViewId();

    protected ListView getListView() {
        if (listView == null) {
            listView = findViewById(getListViewId());
            listView.setOnItemClickListener((parent, view, position, id) ->
                    onListItemClick((ListView) parent, view, position, id));
        }
        return listView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Called when a row of the list is tapped.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
