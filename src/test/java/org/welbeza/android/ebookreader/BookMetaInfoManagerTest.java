/*
 * Round-trips a book's info through save and loadMetaInfo under Robolectric's external storage. It
 * also checks that a path with no saved file gets an empty last-read page.
 */
package org.welbeza.android.ebookreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookMetaInfoManagerTest {
	@Test
	public void savedInfoLoadsBackAndUnknownBooksGetDefaults() {
		BookMetaInfo info = BookMetaInfoManager.loadMetaInfo("/books/novel.txt");
		assertEquals("/books/novel.txt", info.getFilePath());
		assertEquals("", info.getLastReadPage());
		info.setLastReadPage("0:120:7");
		info.setEncoding("GBK");
		info.setBgColor("#000000");
		info.setTxtColor("#EFEFEF");
		BookMetaInfoManager.save(info);

		BookMetaInfo loaded = BookMetaInfoManager.loadMetaInfo("/books/novel.txt");
		assertEquals("/books/novel.txt", loaded.getFilePath());
		// Compares the saved and the loaded info through getBasicInfo, which is the text that save
		// writes.
		assertEquals(info.getBasicInfo(), loaded.getBasicInfo());
		assertEquals("", BookMetaInfoManager.loadMetaInfo("/books/other.txt").getLastReadPage());
	}
}
