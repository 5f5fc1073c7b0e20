/*
 * Checks the settings a viewer keeps for each book and across sessions: the last page read,
 * bookmarks, text encoding, colour scheme, orientation and the auto-paging switch. Tests open
 * viewers through ReadingTest's helpers and act on the dialogs and child activities that the menus
 * bring up. They then read the stored state back through BookMetaInfoManager or the bookmark
 * preferences, or by reopening through MainView. Results from child activities reach the viewer or
 * MainView only when a test passes them on with receiveResult, as the system would.
 */
package org.welbeza.android.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welbeza.android.bookreader.BookReadersTest.fetch;
import static org.welbeza.android.bookreader.BookReadersTest.lines;
import static org.welbeza.android.ebookreader.MainViewTest.back;
import static org.welbeza.android.ebookreader.MainViewTest.click;
import static org.welbeza.android.ebookreader.MainViewTest.idle;
import static org.welbeza.android.ebookreader.MainViewTest.list;
import static org.welbeza.android.ebookreader.ReadingTest.data;
import static org.welbeza.android.ebookreader.ReadingTest.menu;
import static org.welbeza.android.ebookreader.ReadingTest.open;
import static org.welbeza.android.ebookreader.ReadingTest.seek;
import static org.welbeza.android.ebookreader.ReadingTest.toast;
import static org.welbeza.android.ebookreader.ReadingTest.url;
import static org.welbeza.android.ebookreader.ReadingTest.webView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welbeza.android.bookreader.BookReaderManager;
import org.welbeza.android.bookreader.BookReadersTest;
import org.welbeza.android.bookreader.ChmBookReader;
import org.welbeza.android.pdb.PDBTxtTest;

@RunWith(RobolectricTestRunner.class)
public class ViewerSettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String RUSSIAN = "Война и мир. Глава первая.";

	File books() throws Exception {
		File dir = tmp.newFolder("books");
		lines(new File(dir, "long.txt"), 1010, "UTF-8", "");
		lines(new File(dir, "short.txt"), 3, "UTF-8", "");
		Files.copy(new File("src/test/resources/books/sample.chm").toPath(), new File(dir, "sample.chm").toPath());
		return dir;
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the viewer's bookmark dialog; its list's rows are populated. */
	static ListView bookmarks(Activity viewer, int menuId) {
		menu(viewer, menuId);
		// The dialog is the latest alert. Its rows exist only after populateItems, which check and
		// getChildAt depend on.
		ListView list = (ListView) shadowOf(latest()).getView().findViewById(R.id.BookmarkListView);
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * The checkbox is the row's second child; checking it selects the bookmark for the dialog's
	 * open (positive) or delete (neutral) button.
	 */
	static void check(ListView bookmarks, int row) {
		((CheckBox) ((ViewGroup) bookmarks.getChildAt(row)).getChildAt(1)).performClick();
	}

	/** Picks entry position of the EncodingList that the viewer starts; returns the list's marked entry. */
	static int pickEncoding(Activity viewer, int menuId, int position) {
		menu(viewer, menuId);
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		EncodingList list = Robolectric.buildActivity(EncodingList.class, started.intent).setup().get();
		// The checked position is read before any click, so it shows the encoding the viewer
		// passed in. A negative position only reads it and leaves the viewer unchanged.
		int marked = list.getListView().getCheckedItemPosition();
		if (position >= 0) {
			shadowOf(list.getListView()).populateItems();
			shadowOf(list.getListView()).performItemClick(position);
			// The list's result code and intent are handed back to the viewer, as happens when a
			// child activity returns.
			shadowOf(viewer).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
			idle();
		}
		return marked;
	}

	/** Opens the first bookmark of MainView's Bookmarks list; returns the viewer that it starts. */
	static Activity openFirstBookmark(MainView main) throws Exception {
		menu(main, R.id.bookmarklist);
		shadowOf(list(main, R.id.SecondListView)).performItemClick(0);
		// Start requests are drained after the row tap and before the confirmation, so started
		// waits for the viewer that the confirmation starts.
		ReadingTest.drain(main);
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		return ReadingTest.started(main);
	}

	static void pickColour(Activity viewer, int scheme) {
		menu(viewer, R.id.colorsetting);
		// The colour dialog's view is the spinner itself. Scheme 1 gives a #000000 background with
		// #EFEFEF text, and scheme 0 gives #000000 text, as the colour test checks.
		AlertDialog dialog = latest();
		((Spinner) shadowOf(dialog).getView()).setSelection(scheme);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void lastPageIsOfferedOnReopening() throws Exception {
		File dir = books();
		MainView main = MainViewTest.start(dir);
		Activity viewer = open(main, "long.txt");
		seek(viewer, 2);
		back(viewer);
		assertEquals("0:0:3", BookMetaInfoManager.loadMetaInfo(new File(dir, "long.txt").getPath()).getLastReadPage());
		// Another book is opened in between, so long.txt is not the current book when it is opened
		// again with the offer to return.
		open(main, "short.txt");
		viewer = open(main, "long.txt");
		assertEquals(viewer.getString(R.string.navigate_to_last_url_confirmation), shadowOf(latest()).getMessage());
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(data(viewer).contains(">line 51<BR>"));

		viewer = open(main, "sample.chm");
		String home = url(viewer);
		ChmBookReader reader = (ChmBookReader) BookReaderManager.getInstance().getCurrentReader();
		// Loading ch2 under the reader's URL prefix moves the viewer within the book, and Back
		// then records that page.
		webView(viewer).loadUrl(reader.getURLPrefix() + "/ch2.htm");
		back(viewer);
		assertTrue(BookMetaInfoManager.loadMetaInfo(new File(dir, "sample.chm").getPath()).getLastReadPage().endsWith("/ch2.htm"));
		viewer = open(main, "sample.chm");
		// Declining the offer keeps the viewer on the home page.
		click(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(home, url(viewer));

		// Back on the offer, then a bookmark and Back before any page has loaded: nothing is
		// bookmarked and the position stays
		back(viewer);
		viewer = open(main, "sample.chm");
		// Back on the offer closes it without moving the viewer.
		latest().onBackPressed();
		bookmarks(viewer, R.id.chmbookmark);
		shadowOf(latest()).getView().findViewById(R.id.AddBookmarkButton).performClick();
		// The stored bookmark count stays at zero.
		assertEquals(0, MainViewTest.prefs("ReaderMainBookMarkFile").getInt("BookMarkCount", 0));
		back(viewer);
		assertTrue(BookMetaInfoManager.loadMetaInfo(new File(dir, "sample.chm").getPath()).getLastReadPage().endsWith("/index.htm"));
	}

	@Test
	public void bookmarksAreAddedOpenedAndDeletedInAViewer() throws Exception {
		MainView main = MainViewTest.start(books());
		Activity viewer = open(main, "long.txt");
		seek(viewer, 1);
		ListView list = bookmarks(viewer, R.id.txtbookmark);
		View dialog = shadowOf(latest()).getView();
		((EditText) dialog.findViewById(R.id.BookmarkDescriptionEditText)).setText("second page");
		dialog.findViewById(R.id.AddBookmarkButton).performClick();
		shadowOf(list).populateItems();
		assertEquals(1, list.getChildCount());
		// A second add at the same page is refused with a toast.
		dialog.findViewById(R.id.AddBookmarkButton).performClick();
		assertTrue(toast().startsWith(viewer.getString(R.string.bookmark_already_exist)));

		seek(viewer, 9);
		// After moving to page 10, checking the bookmark and confirming returns to page 2.
		check(list = bookmarks(viewer, R.id.txtbookmark), 0);
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(data(viewer).contains(">line 26<BR>"));

		check(list = bookmarks(viewer, R.id.txtbookmark), 0);
		// Neutral deletes the checked bookmark, and both the list and the stored count drop to
		// zero.
		click(latest(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, bookmarks(viewer, R.id.txtbookmark).getAdapter().getCount());
		assertEquals(0, MainViewTest.prefs("ReaderMainBookMarkFile").getInt("BookMarkCount", -1));
	}

	@Test
	public void bookmarkOfAnotherBookReopensThroughMainViewAndOutlivesTheApp() throws Exception {
		File dir = books();
		MainView main = MainViewTest.start(dir);
		Activity viewer = open(main, "long.txt");
		seek(viewer, 4);
		bookmarks(viewer, R.id.txtbookmark);
		shadowOf(latest()).getView().findViewById(R.id.AddBookmarkButton).performClick();
		back(viewer);

		viewer = open(main, "short.txt");
		// Opening a bookmark of another book from the short.txt viewer finishes that viewer. Its
		// result, passed on to MainView, makes MainView start a viewer for long.txt at the
		// bookmark.
		check(bookmarks(viewer, R.id.txtbookmark), 0);
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(viewer.isFinishing());
		ReadingTest.drain(main);
		shadowOf(main).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		viewer = ReadingTest.started(main);
		assertTrue(data(viewer).contains(">line 101<BR>"));

		// A fresh MainView still lists the bookmark, read back from storage.
		main = MainViewTest.start(dir);
		assertTrue(data(openFirstBookmark(main)).contains(">line 101<BR>"));
	}

	@Test
	public void reopeningTheBookItsReaderHoldsServesItAndGoesToItsBookmark() throws Exception {
		MainView main = MainViewTest.start(books());
		// Each viewer is closed with Back before the next book opens. On the second CHM open the
		// offered page is declined, and the home page must still be served.
		back(open(main, "sample.chm"));
		back(open(main, "short.txt"));
		Activity viewer = open(main, "sample.chm");
		click(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(fetch(url(viewer)).contains("<p>Welcome</p>"));

		viewer = open(main, "long.txt");
		seek(viewer, 4);
		bookmarks(viewer, R.id.txtbookmark);
		shadowOf(latest()).getView().findViewById(R.id.AddBookmarkButton).performClick();
		// The bookmark is at page 5, and the viewer moves on to page 8 before Back, which shows
		// that the bookmark, not the last page read, decides where the book opens.
		seek(viewer, 7);
		back(viewer);
		assertTrue(data(openFirstBookmark(main)).contains(">line 101<BR>"));
	}

	@Test
	public void htmlBookmarksOfAPageWithSpaceAndPlusInItsNameOpen() throws Exception {
		File dir = tmp.newFolder("site");
		// The name holds a space and a plus, and the bookmark must open both inside the viewer and
		// from MainView.
		MainViewTest.write(new File(dir, "Part 1+2.html"), "<html><body>Both parts</body></html>");
		MainView main = MainViewTest.start(dir);
		Activity viewer = open(main, "Part 1+2.html");
		ListView list = bookmarks(viewer, R.id.htmlbookmark);
		shadowOf(latest()).getView().findViewById(R.id.AddBookmarkButton).performClick();
		shadowOf(list).populateItems();
		check(list, 0);
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(fetch(htmlUrl(viewer)).contains("Both parts"));
		back(viewer);
		assertTrue(fetch(htmlUrl(openFirstBookmark(main))).contains("Both parts"));
	}

	static String htmlUrl(Activity viewer) {
		return shadowOf((WebView) viewer.findViewById(R.id.htmlwv)).getLastLoadedUrl();
	}

	@Test
	public void encodingListMarksTheCurrentOneAndReloadsWithThePick() throws Exception {
		File dir = books();
		// Each file is written in a single-byte encoding and reads correctly only once the
		// matching list entry is picked: 11 for the first file, 2 for the second.
		Files.write(new File(dir, "russian.txt").toPath(), RUSSIAN.getBytes("ISO-8859-5"));
		Files.write(new File(dir, "western.txt").toPath(), "Crème brûlée".getBytes("Cp1252"));
		MainView main = MainViewTest.start(dir);
		Activity viewer = open(main, "russian.txt");
		pickEncoding(viewer, R.id.txtencoding, 11);
		assertTrue(data(viewer).contains(RUSSIAN));
		// Reopening the list then marks entry 11, the encoding now in use.
		assertEquals(11, pickEncoding(viewer, R.id.txtencoding, -1));

		viewer = open(main, "western.txt");
		pickEncoding(viewer, R.id.txtencoding, 2);
		assertTrue(data(viewer).contains("Crème brûlée"));

		viewer = open(main, "sample.chm");
		// For the CHM, the list first marks entry 1. Picking 12 reloads the WebView once, and the
		// page is then served as Cp1251.
		assertEquals(1, pickEncoding(viewer, R.id.chmencoding, 12));
		assertEquals(1, shadowOf(webView(viewer)).getReloadInvocations());
		assertTrue(fetch(url(viewer)).startsWith("text/html;charset=Cp1251"));
		menu(viewer, R.id.chmorientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
	}

	@Test
	public void colourSchemesReloadThePageAndAreSaved() throws Exception {
		File dir = books();
		PDBTxtTest.writePdb(new File(dir, "book.pdb"), "TEXtREAd", 1, "Page one".getBytes());
		BookReadersTest.umdTextBook(new File(dir, "book.umd"));
		MainView main = MainViewTest.start(dir);
		// The .txt book is checked on its inline HTML, and the PDB and UMD books on their served
		// pages. Both spellings of the background attribute are accepted because the two kinds of
		// page differ.
		for (String name : new String[] { "long.txt", "book.pdb", "book.umd" }) {
			Activity viewer = open(main, name);
			pickColour(viewer, 1);
			String page = name.endsWith(".txt") ? data(viewer) : fetch(url(viewer));
			assertTrue(name, page.toLowerCase().contains("bgcolor=\"#000000\"") || page.contains("BGCOLOR=#000000"));
			assertTrue(name, page.contains("color=\"#EFEFEF\""));
			pickColour(viewer, 0);
			page = name.endsWith(".txt") ? data(viewer) : fetch(url(viewer));
			assertTrue(name, page.contains("color=\"#000000\""));
			pickColour(viewer, 1);
			// The txtorientation menu id serves all three paged book kinds here.
			menu(viewer, R.id.txtorientation);
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
			back(viewer);
			// Back saves the chosen scheme as the book's background colour in its meta info.
			assertEquals("#000000", BookMetaInfoManager.loadMetaInfo(new File(dir, name).getPath()).getBgColor());
		}
	}

	@Test
	public void autoPagingOffWarnsThenShowsTheWholeFile() throws Exception {
		Activity viewer = open(MainViewTest.start(books()), "long.txt");
		// Turning auto-paging off first warns that the file is large. Confirming shows all 1010
		// lines at once, and switching it back on restores paging at page 1 of 41.
		menu(viewer, R.id.autopage);
		assertEquals(viewer.getString(R.string.file_too_large_warning), shadowOf(latest()).getMessage());
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(data(viewer).contains(">line 1<BR>") && data(viewer).contains("line 1010<BR>"));
		menu(viewer, R.id.autopage);
		assertFalse(data(viewer).contains("line 1010<BR>"));
		assertEquals("long.txt : 1/41", viewer.getTitle().toString());
	}
}
