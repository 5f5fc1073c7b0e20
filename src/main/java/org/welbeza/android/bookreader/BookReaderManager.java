/*
 * Holds one long-lived reader per book format in a process-wide singleton and remembers the last
 * one handed out. Each reader object is reused for every book of its format, so its loadFile has
 * to reset per-book state.
 */
package org.welbeza.android.bookreader;

public class BookReaderManager {
	private static BookReaderManager instance = new BookReaderManager();
	private BookReader currentReader;

	private ChmBookReader chmReader = new ChmBookReader();
	private TxtBookReader txtReader = new TxtBookReader();
	private HtmlBookReader htmlReader = new HtmlBookReader();
	private UMDBookReader umdReader = new UMDBookReader();
	private PDBBookReader pdbReader = new PDBBookReader();

	private BookReaderManager() {
	}

	public static BookReaderManager getInstance() {
		return instance;
	}

	/**
	 * Matching ignores case; any unrecognised type falls back to the text reader, and a null type
	 * throws.
	 */
	public BookReader getReader(String type) {
		if (type.equalsIgnoreCase("chm")) {
			currentReader = chmReader;
		} else if (type.equalsIgnoreCase("html")) {
			currentReader = htmlReader;
		} else if (type.equalsIgnoreCase("pdb")) {
			currentReader = pdbReader;
		} else if (type.equalsIgnoreCase("umd")) {
			currentReader = umdReader;
		} else {
			currentReader = txtReader;
		}

		return currentReader;
	}

	public BookReader getCurrentReader() {
		return currentReader;
	}
}
