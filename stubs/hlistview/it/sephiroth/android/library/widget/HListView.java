/*
 * Stand-in for the HListView library: a horizontal list that shows a view for each adapter item,
 * side by side and scrollable, and shows them again when the adapter's data changes.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends HorizontalScrollView {
	private final LinearLayout mItems;
	private ListAdapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			showItems();
		}

		@Override
		public void onInvalidated() {
			showItems();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mItems = new LinearLayout(context);
		mItems.setOrientation(LinearLayout.HORIZONTAL);
		addView(mItems, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		showItems();
	}

	/** Asks the adapter for each item's view, this list as the parent, with the old views to reuse. */
	private void showItems() {
		List<View> oldViews = new ArrayList<View>();
		for (int i = 0; i < mItems.getChildCount(); i++) {
			oldViews.add(mItems.getChildAt(i));
		}
		mItems.removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Builds a view for every item at once; the library's list creates views only for the
			// items in sight.
			mItems.addView(mAdapter.getView(i, i < oldViews.size() ? oldViews.get(i) : null, this));
		}
	}
}
