package org.welbeza.android.filebrowser;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.welbeza.android.ebookreader.R;

/**
 * This class is to construct a list view item for bookmark
 * 
 */
public class BookmarkListViewItem extends LinearLayout {

	private ImageView fileIcon;
	private TextView bookmarkDescriptionText;
	private TextView bookmarkFileNameText;

	/**
	 * the bookmark row reuses the fileitem layout: the name view shows the description, and the
	 * size view shows file name and page
	 */
	public BookmarkListViewItem(Context context, FileBrowserItem fbi) {
		super(context);
		// Inflate this layout
		View view = inflate(context, R.layout.fileitem, null);

		// Grab our views
		fileIcon = (ImageView) view.findViewById(R.id.FileImageView);
		// shows bookmark name
		bookmarkDescriptionText = (TextView) view
				.findViewById(R.id.FileNameTextView);
		// shows file name and page
		bookmarkFileNameText = (TextView) view
				.findViewById(R.id.FileSizeTextView);

		// Set the values of these views
		fileIcon.setImageDrawable(fbi.getIcon());
		bookmarkDescriptionText.setText(fbi.getDescription());
		bookmarkDescriptionText.setSingleLine();
		// in the last segment of the last read page, the page part follows
		// the second ':'
		int nLastRootSeparatorIndex = fbi.getFilePath().lastIndexOf('/');
		// -1 when there is no '/', so substring(0) keeps the whole string
		int nLastFileSeparatorIndex = fbi.getLastReadPage().lastIndexOf('/');
		String strLastReadPage = fbi.getLastReadPage().substring(
				nLastFileSeparatorIndex + 1);

		int nIndex = strLastReadPage.indexOf(':');
		// with fewer than two ':' this gives -1, so the whole segment is shown as the page; e.g.
		// "a:b:12" shows "12"
		nIndex = strLastReadPage.indexOf(':', nIndex + 1);

		// skip the '/' by +1
		bookmarkFileNameText.setText(fbi.getFilePath().substring(
				nLastRootSeparatorIndex + 1)
				+ " Page:" + strLastReadPage.substring(nIndex + 1));
		bookmarkFileNameText.setVisibility(View.VISIBLE);
		bookmarkFileNameText.setSingleLine();

		// Add the views (LinearLayout)
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(view, layoutParams);
	}
}
