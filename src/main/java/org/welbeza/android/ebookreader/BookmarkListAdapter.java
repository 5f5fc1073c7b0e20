/*
 * Keeps a list of bookmarks in memory and shows them in a list view. The constructor loads the
 * bookmarks from a private SharedPreferences file, where each entry is stored under keys numbered
 * by its index, plus a count. Every add, remove or delete rewrites all entries through save and
 * then refreshes the view. Rows can carry a checkbox. The last clicked checkbox and its row
 * position form a single selection, which getSelectedBookmark and deleteSelectedBookmark read.
 */
package org.welbeza.android.ebookreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.welbeza.android.bookreader.BookReaderManager;
import org.welbeza.android.filebrowser.BookmarkListViewItem;
import org.welbeza.android.filebrowser.FileBrowserItem;

public class BookmarkListAdapter extends BaseAdapter {
	private static final String READERMAIN_BOOKMARK_NAME = "ReaderMainBookMarkFile";

	private List<FileBrowserItem> bookmarks = new ArrayList<FileBrowserItem>();

	private ProgressDialog loadingDialog;

	private boolean withCheckBox = true;

	private SharedPreferences settings;

	private Context mContext;

	private CheckBox lastSelectedCheckBox;
	/**
	 * Starts at 0. It counts only while lastSelectedCheckBox is checked.
	 */
	private int selectedPosition;

	public BookmarkListAdapter(Context context) {
		super();
		mContext = context;
		settings = context.getSharedPreferences(READERMAIN_BOOKMARK_NAME, Context.MODE_PRIVATE);
		int bookmarkCount = settings.getInt("BookMarkCount", 0);
		// The stored count limits the loop, so keys left over from an earlier, longer save are
		// ignored. An index with no file entry is skipped, so list positions can differ from
		// stored indices until the next save makes them contiguous again.
		for (int i = 0; i < bookmarkCount; i++) {
			String fileURL = settings.getString("BookMarkFile" + i, null);
			if (fileURL != null) {
				File selectedFile = new File(fileURL);
				FileBrowserItem fbi = new FileBrowserItem(selectedFile.getPath(), context.getResources().getDrawable(
						R.drawable.bookmarkitem));
				fbi.setDescription(settings.getString("BookMarkDescription" + i, ""));
				fbi.setLastReadPage(settings.getString("BookMarkUrl" + i, ""));
				fbi.setAddedTime(settings.getString("BookMarkAddedTime" + i, ""));
				bookmarks.add(fbi);
			}
		}

		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(context.getString(R.string.loading_book_tip));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(true);
	}

	public BookmarkListAdapter(Context context, boolean withCheckBox) {
		this(context);
		this.withCheckBox = withCheckBox;
	}

	/**
	 * Writes entries 0 to size-1 and the new count in one commit. Higher-numbered keys from before
	 * are not removed, but the count excludes them.
	 */
	public void save() {
		// Write all bookmarks to the shared preferences
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("BookMarkCount", bookmarks.size());
		for (int i = 0; i < bookmarks.size(); i++) {
			editor.putString("BookMarkFile" + i, bookmarks.get(i).getFilePath());
			editor.putString("BookMarkDescription" + i, bookmarks.get(i).getDescription());
			editor.putString("BookMarkAddedTime" + i, bookmarks.get(i).getAddedTime());
			editor.putString("BookMarkUrl" + i, bookmarks.get(i).getLastReadPage());
		}
		editor.commit();
	}

	/**
	 * Removes every entry whose path and page both match, duplicates included. It saves even when
	 * nothing matched.
	 */
	public void removeBookMark(String filePath, String url) {
		Iterator<FileBrowserItem> itr = bookmarks.iterator();
		while (itr.hasNext()) {
			FileBrowserItem item = itr.next();
			if (item.getFilePath().equals(filePath) && item.getLastReadPage().equals(url)) {
				itr.remove();
			}
		}
		save();
		notifyDataSetChanged();
	}

	/**
	 * A bookmark counts as a duplicate when its file is the current reader's file and its page
	 * equals url. In that case a toast is shown and nothing is saved.
	 */
	public void addBookMark(String url, String description) {
		// check if already bookmarked
		for (FileBrowserItem item : bookmarks) {
			if (item.getFilePath().equals(BookReaderManager.getInstance().getCurrentReader().getFilePath())
					&& item.getLastReadPage().equals(url)) {
				// already exist
				Toast t = Toast.makeText(mContext, mContext.getText(R.string.bookmark_already_exist) + " : "
						+ item.getDescription(), Toast.LENGTH_LONG);
				t.show();
				return;
			}
		}
		FileBrowserItem item = new FileBrowserItem(BookReaderManager.getInstance().getCurrentReader().getFilePath(),
				mContext.getResources().getDrawable(R.drawable.bookmarkitem));
		item.setDescription(description);
		item.setLastReadPage(url);
		item.setAddedTime(new Date().toGMTString());
		bookmarks.add(item);
		save();
		notifyDataSetChanged();
	}

	public int getCount() {
		return bookmarks.size();
	}

	/**
	 * An out-of-range position makes List.remove throw before anything is saved.
	 */
	public void deleteItem(int position) {
		bookmarks.remove(position);
		save();
		notifyDataSetChanged();
	}

	public FileBrowserItem getItem(int position) {
		return bookmarks.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Unchecks the previously clicked box so only one stays checked. The position is recorded only
	 * when the clicked box is now checked. Unchecking leaves the old position in place, but
	 * callers also check isChecked.
	 */
	private void setSelected(int position, CheckBox checkbox) {
		if (lastSelectedCheckBox != null && lastSelectedCheckBox != checkbox) {
			lastSelectedCheckBox.setChecked(false);
		}
		lastSelectedCheckBox = checkbox;
		if (lastSelectedCheckBox.isChecked()) {
			selectedPosition = position;
		}
	}

	/**
	 * convertView is ignored and a new row is built on each call. The item takes weight 0.8 of the
	 * row, and the optional checkbox sits beside it.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout view = new LinearLayout(mContext);
		BookmarkListViewItem itemView = new BookmarkListViewItem(mContext, bookmarks.get(position));
		itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
		view.addView(itemView);
		if (this.withCheckBox) {
			final CheckBox checkbox = new CheckBox(mContext);
			checkbox.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					setSelected(position, checkbox);
				}

			});
			view.addView(checkbox);
		}
		view.setGravity(Gravity.CENTER_VERTICAL);
		return view;
	}

	/**
	 * Deletes only when a box is checked and the stored position is still inside the list.
	 */
	public void deleteSelectedBookmark() {
		if (lastSelectedCheckBox != null && lastSelectedCheckBox.isChecked() && selectedPosition >= 0
				&& selectedPosition < bookmarks.size()) {
			deleteItem(selectedPosition);
		}
	}

	public FileBrowserItem getSelectedBookmark() {
		if (lastSelectedCheckBox == null)
			return null;
		if (lastSelectedCheckBox.isChecked() && selectedPosition >= 0
				&& selectedPosition < bookmarks.size()) {
			return bookmarks.get(selectedPosition);
		}
		return null;
	}
}
