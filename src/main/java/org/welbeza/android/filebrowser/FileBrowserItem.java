/*
 * A plain holder read by the list rows; the bookmark fields start empty, so rows for plain files
 * show nothing extra.
 */
package org.welbeza.android.filebrowser;

import android.graphics.drawable.Drawable;

/**
 * One row of the file, search, history or bookmark lists: a path with its icon, and for a
 * bookmark its description, page and the time it was added. Ordered by path, so "." and ".."
 * come before absolute paths.
 */
public class FileBrowserItem implements Comparable<FileBrowserItem> {
	private String filePath;
	private Drawable icon;
	private String description = "";
	private String lastReadPage = "";
	private String addedTime = "";

	public FileBrowserItem(String filePath, Drawable icon) {
		this.filePath = filePath;
		this.icon = icon;
	}

	public String getFilePath() {
		return filePath;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLastReadPage() {
		return lastReadPage;
	}

	public void setLastReadPage(String lastReadPage) {
		this.lastReadPage = lastReadPage;
	}

	public String getAddedTime() {
		return addedTime;
	}

	public void setAddedTime(String addedTime) {
		this.addedTime = addedTime;
	}

	/**
	 * Plain String.compareTo on the whole path, so the order is case-sensitive by character code:
	 * /b/Zebra.txt sorts before /b/apple.txt. Equal paths compare as 0 even when the other fields
	 * differ.
	 */
	public int compareTo(FileBrowserItem other) {
		return filePath.compareTo(other.getFilePath());
	}
}
