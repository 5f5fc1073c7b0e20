/*
 * Defines what every book format reader provides: checking and loading a book file, reading its
 * bookmark metadata, parsing it, and serving its pages over HTTP, where serve answers one request
 * from the given stream pair. Metadata is kept in the shared bookMetaInfo field.
 */
package org.welbeza.android.bookreader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.welbeza.android.ebookreader.BookMetaInfo;

public abstract class BookReader {
	protected BookMetaInfo bookMetaInfo;

	public abstract boolean isReading(String bookPath);

	public abstract void loadFile(String bookPath);

	public abstract boolean loadMetaInfo(String bookmarkURL);

	public abstract void parseFile();

	public abstract String getBookTitle();

	public abstract void startService();

	public abstract void serve(InputStream inputStream, OutputStream outputStream) throws IOException;

	public abstract void setEncoding(String encoding);

	public abstract String getEncoding();

	public abstract String getFilePath();

	public abstract String getHomepageURL();

	public BookMetaInfo getBookMetaInfo() {
		return bookMetaInfo;
	}
}
