/*
 * An adapter over a list the caller supplies, where each position doubles as the item id.
 */
package org.welbeza.android.filebrowser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of FileBrowserItems, one FileBrowserListViewItem a row.
 */
public class FileBrowserListAdapter extends BaseAdapter {
	private Context mContext;
	private List<FileBrowserItem> mItems = new ArrayList<FileBrowserItem>();

	public FileBrowserListAdapter(Context context) {
		mContext = context;
	}

	public void setListItems(List<FileBrowserItem> items) {
		// Keeps the caller's list object itself, so every later call reads that same list.
		mItems = items;
	}

	public int getCount() {
		return mItems.size();
	}

	public FileBrowserItem getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a fresh row on every call and ignores convertView, so no row view is reused.
		return new FileBrowserListViewItem(mContext, mItems.get(position));
	}
}
