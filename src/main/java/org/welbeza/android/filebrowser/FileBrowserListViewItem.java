package org.welbeza.android.filebrowser;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.welbeza.android.ebookreader.R;

/**
 * This class is just to construct a list view item, which shows the icon and
 * name of a file, and its size and last modified time, or the number of items
 * of a folder.
 * 
 */

public class FileBrowserListViewItem extends LinearLayout {
	private FileBrowserItem fbi;
	// show file icon
	private ImageView fileIconImageView;
	// show file name
	private TextView fileNameTextView;
	// show file size and last modified, or number of items
	private TextView fileSizeTextView;

	public FileBrowserListViewItem(Context context, FileBrowserItem fbi) {
		super(context);

		// Inflate this layout
		View view = inflate(context, R.layout.fileitem, null);

		// Grab our views
		fileIconImageView = (ImageView) view.findViewById(R.id.FileImageView);
		fileNameTextView = (TextView) view.findViewById(R.id.FileNameTextView);
		fileSizeTextView = (TextView) view.findViewById(R.id.FileSizeTextView);

		// Set the values of these views
		fileIconImageView.setImageDrawable(fbi.getIcon());
		// kept so a row can be mapped back to its item through getFileBrowserItem()
		this.fbi = fbi;

		int nLastSeparatorIndex = fbi.getFilePath().lastIndexOf('/');
		// show the file name in list view
		fileNameTextView.setText(fbi.getFilePath().substring(
				nLastSeparatorIndex + 1));

		// if it is a file, show last modified time with file size
		// otherwise show number of items contained
		String fileSize = getFileSize(fbi.getFilePath());
		// null covers folders, zero-length files and paths that don't exist, since File.length()
		// returns 0 for a missing file
		if (fileSize != null) {
			// it is a file
			File file = new File(fbi.getFilePath());
			Date d = new Date(file.lastModified());
			// the pattern starts with a space so the text reads "size, time"
			SimpleDateFormat sdf = new SimpleDateFormat(" M/d/yy h:mm:ss aaa");
			fileSizeTextView.setText(fileSize + ("," + sdf.format(d)));
			fileSizeTextView.setVisibility(View.VISIBLE);
		} else {
			// a folder or an empty file, show number of items contained
			if (!fbi.getFilePath().equals(".")
					&& (!fbi.getFilePath().equals(".."))) {
				// if it is neither . nor .., calculate number of items
				File f = new File(fbi.getFilePath());
				// listFiles() also returns null on an I/O error; then the size view keeps its
				// layout default
				File[] items = f.listFiles();
				// null for empty files and unreadable folders
				if (items != null) {
					fileSizeTextView.setText(items.length + " "
							+ context.getString(R.string.items));
					fileSizeTextView.setVisibility(View.VISIBLE);
				}
			}
		}

		// Add the views (LinearLayout)
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(view, layoutParams);
	}

	/***************************************************************************
	 * 
	 * Get the FileBrowserItem attached to this LinearLayout View.
	 * 
	 **************************************************************************/
	public FileBrowserItem getFileBrowserItem() {
		return fbi;
	}

	/**
	 * Returns the formatted file size, and if it is a folder or an empty file,
	 * returns null
	 */
	private String getFileSize(String filePath) {
		File f = new File(filePath);
		// format the file size with a tailing decimal. e.g. 0.51MB
		NumberFormat df = new DecimalFormat("#0.00");

		if (!f.isDirectory()) {
			long size = f.length();

			if (size == 0) {
				// empty files
				return null;
			} else {
				// each unit is truncated, and the shown fraction comes from the next smaller whole
				// unit: 1,572,864 bytes gives kb=1536, mb=1, gb=0, so 1536/1024 prints 1.50MB
				long kb = size / 1024;
				long mb = kb / 1024;
				long gb = mb / 1024;

				if (gb > 0) {
					// built from whole MB, so bytes below 1MB never reach the GB fraction
					float gbs = (float) mb / 1024;
					return df.format(gbs) + "GB";
				} else if (mb > 0) {
					float mbs = (float) kb / 1024;
					return df.format(mbs) + "MB";
				} else if (kb > 0) {
					float sizef = (float) size / 1024;
					return df.format(sizef) + "KB";
				} else {
					// keep bytes unchanged
					return size + "B";
				}
			}
		} else {
			// a folder
			return null;
		}
	}
}
