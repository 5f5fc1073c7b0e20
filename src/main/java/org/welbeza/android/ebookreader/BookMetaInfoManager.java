/*
 * Saves and loads a book's BookMetaInfo as a small XML file. save writes the basic and extra info
 * inside a BOOK element, and loadMetaInfo reads back only the attributes of an INFO element
 * through a SAX handler. Both find the file through getMetaFile, so the path must be set on the
 * info before the lookup.
 */
package org.welbeza.android.ebookreader;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps each book's BookMetaInfo as one XML file, named after the book's file name, in a hidden
 * folder on the external storage.
 */
public class BookMetaInfoManager {
	private static final String META_DIR = ".ebookreader";

	private static File getMetaFile(BookMetaInfo info) {
		File dir = new File(Environment.getExternalStorageDirectory(), META_DIR);
		return new File(dir, info.getFileName() + ".xml");
	}

	/**
	 * Never null: a BookMetaInfo for the path, filled from the saved INFO element when there is one.
	 */
	public static BookMetaInfo loadMetaInfo(String filePath) {
		final BookMetaInfo info = new BookMetaInfo();
		info.setFilePath(filePath);
		File file = getMetaFile(info);
		if (file.exists()) {
			try {
				SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String qName, Attributes atts) {
						if ("INFO".equals(qName)) {
							info.parseBasicInfo(atts);
						}
					}
				});
			} catch (Exception e) {
				// A file that fails to parse leaves the info at its defaults, so callers still get
				// a usable info.
				e.printStackTrace();
			}
		}
		return info;
	}

	public static void save(BookMetaInfo info) {
		File file = getMetaFile(info);
		// Creates the hidden folder on the first save, since the stream below cannot open a file
		// in a folder that doesn't exist.
		file.getParentFile().mkdirs();
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<BOOK>" + info.getBasicInfo()
					+ info.getExtraInfo() + "</BOOK>\n");
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
