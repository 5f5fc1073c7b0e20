/*
 * Holds bookmarks as parallel arrays, where index i pairs titles[i] with the content offset
 * offsets[i].
 */
package org.welbeza.android.pdb;

public class PDBBookmarks {
	private final String[] titles;
	// byte offset of each bookmark in the content
	private final int[] offsets;
	public final int length;
	
	public PDBBookmarks(int[] offsets, String[] titles) {
		this.offsets = offsets;
		this.titles = titles;
		// The count comes from titles alone, so offsets must be at least as long for getOffset to
		// work at every index.
		length = titles.length;
	}

	public int getOffset(int index) {
		return offsets[index];
	}

	/**
	 * Returns the stored array itself, not a copy, so changes made by callers show up here.
	 */
	public int[] getOffsetArray() {
		return offsets;
	}

	public String getTitle(int index) {
		return titles[index];
	}

	public String[] getTitleArray() {
		return titles;
	}
}
