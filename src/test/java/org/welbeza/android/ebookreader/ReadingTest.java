/*
 * Opens books of each supported kind through MainView under Robolectric and checks what the viewer
 * shows: inline HTML for paged .txt files, and pages fetched from the viewer's URL for the other
 * formats. It also covers paging, menus, the CHM contents list and the error toasts. Every test
 * goes through open, which taps a row, confirms the dialog and then builds whatever activity
 * MainView asked to start, so tests never create viewers directly. ViewerSettingsTest reuses these
 * static helpers and reads pages the same way, through data, url and fetch.
 */
package org.welbeza.android.ebookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welbeza.android.bookreader.BookReadersTest.fetch;
import static org.welbeza.android.ebookreader.MainViewTest.click;
import static org.welbeza.android.ebookreader.MainViewTest.idle;
import static org.welbeza.android.ebookreader.MainViewTest.list;
import static org.welbeza.android.ebookreader.MainViewTest.names;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.welbeza.android.bookreader.BookReaderManager;
import org.welbeza.android.bookreader.BookReadersTest;
import org.welbeza.android.bookreader.PDBBookReader;
import org.welbeza.android.bookreader.UmdWriter;
import org.welbeza.android.pdb.PDBTxtTest;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	/**
	 * Each test writes its books into a fresh folder, so MainView lists only those books.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Taps the file's row in MainView, confirms, and starts the viewer that MainView asks for. */
	static Activity open(MainView main, String name) throws Exception {
		// Earlier start requests are cleared first, so started picks the viewer for this row and
		// not one left over from a previous open in the same test.
		drain(main);
		ListView list = list(main, R.id.FirstListView);
		// The row is found by its displayed name, which relies on names returning the rows in
		// adapter order.
		shadowOf(list).performItemClick(names(list).indexOf(name));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		return started(main);
	}

	/** Forgets the activities that earlier viewers started. */
	static void drain(MainView main) {
		// The loop body is empty: each call removes one queued start request, and the loop ends
		// when none is left.
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			;
	}

	/** Waits for MainView's loading thread, and starts the viewer that it asks for. */
	static Activity started(MainView main) throws Exception {
		IntentForResult started = null;
		// Polls up to 1000 times with a 10 ms sleep, about ten seconds in all, because MainView
		// loads the book on another thread and asks for the viewer later; idle is called before
		// each check.
		for (int i = 0; i < 1000 && started == null; i++) {
			Thread.sleep(10);
			idle();
			started = shadowOf(main).getNextStartedActivityForResult();
		}
		// The viewer class is taken from the intent's component, so this one helper covers the
		// text, HTML, CHM, PDB and UMD viewers.
		Class<? extends Activity> viewer = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs the creation lifecycle with the intent MainView built, and that intent is how
		// the viewer learns which book to show.
		Activity activity = Robolectric.buildActivity(viewer, started.intent).setup().get();
		idle();
		return activity;
	}

	static Activity open(File book) throws Exception {
		// MainView is started on the book's own folder, so the row to tap is the bare file name.
		return open(MainViewTest.start(book.getParentFile()), book.getName());
	}

	static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.wv);
	}

	/**
	 * Served books (CHM, PDB, UMD and text with other extensions) are loaded by URL and read back
	 * through fetch. Paged .txt books are pushed as HTML data, which data reads.
	 */
	static String url(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	static String data(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** A tap at a height in the page, given as a fraction of the page's height. */
	static void tap(Activity activity, double where, long time) {
		WebView wv = webView(activity);
		// The touch lands at x = 10, at a height taken from the WebView: 0.9 is near the bottom
		// and turns forward, 0.1 is near the top and turns back, as the tests show.
		float y = (float) (wv.getHeight() * where);
		// Down and up share the down time and come 50 ms apart. The tests space separate turns a
		// second apart and send pairs 100 ms apart (5000, 5100) where they toggle the seek bar.
		wv.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
		wv.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, y, 0));
		idle();
	}

	static void seek(Activity activity, int progress) {
		SeekBar bar = (SeekBar) activity.findViewById(R.id.PageSeekBar);
		// The page change is driven through onStopTrackingTouch, called by hand as the end of a
		// drag would be. Progress is the zero-based page, so 40 means page 41.
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
	}

	/** Whether the viewer's WebView leaves a link to url unloaded. */
	static boolean leftUnloaded(Activity viewer, String url) {
		// Under Android's WebViewClient contract, true means the WebView does not load the link
		// itself.
		return shadowOf(webView(viewer)).getWebViewClient().shouldOverrideUrlLoading(webView(viewer), url);
	}

	static void assertPagingTipStarted(Activity activity) {
		// The paged viewers (txt, pdb, umd) queue PagingTip as their next started activity;
		// building it runs its lifecycle.
		Intent tip = shadowOf(activity).getNextStartedActivity();
		assertEquals(PagingTip.class.getName(), tip.getComponent().getClassName());
		Robolectric.buildActivity(PagingTip.class, tip).setup();
	}

	@Test
	public void txtPagesByTapsAndSeekBar() throws Exception {
		File book = BookReadersTest.lines(tmp.newFile("long.txt"), 1010, "UTF-8", "");
		Activity viewer = open(book);
		assertPagingTipStarted(viewer);
		assertTrue(data(viewer).contains(">line 1<BR>"));
		assertEquals("long.txt : 1/41", viewer.getTitle().toString());
		tap(viewer, 0.9, 1000);
		assertTrue(data(viewer).contains(">line 26<BR>"));
		assertEquals("long.txt : 2/41", viewer.getTitle().toString());
		// The seek bar counts from zero, so page 2 is progress 1.
		assertEquals(1, ((SeekBar) viewer.findViewById(R.id.PageSeekBar)).getProgress());
		tap(viewer, 0.1, 2000);
		// The first tap back returns to page 1; the second finds no earlier page and only shows a
		// toast.
		tap(viewer, 0.1, 3000);
		assertEquals(viewer.getString(R.string.alreadyfirstpage), toast());
		assertEquals("long.txt : 1/41", viewer.getTitle().toString());

		seek(viewer, 40);
		assertTrue(data(viewer).contains(">line 1001<BR>"));
		assertEquals("long.txt : 41/41", viewer.getTitle().toString());
		tap(viewer, 0.9, 4000);
		assertEquals(viewer.getString(R.string.alreadylastpage), toast());

		View bar = viewer.findViewById(R.id.PageSeekLinearLayout);
		// A pair of mid-height taps 100 ms apart hides the seek layout, and a second pair shows it
		// again.
		tap(viewer, 0.5, 5000);
		tap(viewer, 0.5, 5100);
		assertEquals(View.GONE, bar.getVisibility());
		tap(viewer, 0.5, 6000);
		tap(viewer, 0.5, 6100);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// performClick returns true only when a click listener ran, so this checks that both zoom
		// buttons are wired.
		assertTrue(viewer.findViewById(R.id.ZoomIn).performClick());
		assertTrue(viewer.findViewById(R.id.ZoomOut).performClick());
	}

	@Test
	public void shortTxtShowsWholeAndOtherTextComesFromTheServer() throws Exception {
		// short.txt is paged inline, while notes.log, having another extension, is served by URL.
		File dir = tmp.newFolder("books");
		BookReadersTest.lines(new File(dir, "short.txt"), 3, "UTF-8", "");
		BookReadersTest.lines(new File(dir, "notes.log"), 2, "UTF-8", "");
		MainView main = MainViewTest.start(dir);
		Activity viewer = open(main, "short.txt");
		assertTrue(data(viewer).contains(">line 1<BR>line 2<BR>line 3<BR></FONT>"));
		// Three lines fit on one page, so the seek bar is hidden.
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.PageSeekBar).getVisibility());

		viewer = open(main, "notes.log");
		// fetch returns the content type first and then the body, so the text's lines come after
		// the type line.
		assertTrue(fetch(url(viewer)).endsWith("\nline 1\nline 2\n\n"));
		assertTrue("a web page is not loaded beside the JSBridge", leftUnloaded(viewer, "http://example.org/"));
		assertFalse(leftUnloaded(viewer, url(viewer)));
		// Replacing the "dummy" part of the served URL names a file that does not exist, and the
		// server answers with an HTML page.
		assertTrue("a missing picture gets the HTML error page", fetch(url(viewer).replace("dummy", "pic.png")).startsWith("text/html"));
		menu(main, R.id.history);
		// The book just opened heads the history list.
		assertEquals("notes.log", names(list(main, R.id.SecondListView)).get(0));
	}

	@Test
	public void htmlPageInItsOwnCharsetAndItsPictureComeFromTheServer() throws Exception {
		File dir = tmp.newFolder("site");
		// The bytes are written in ISO-8859-1 and the page declares that charset, so finding "café
		// Noël" intact in the served page shows the declared charset is honoured.
		Files.write(new File(dir, "page.html").toPath(), ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; "
				+ "charset=iso-8859-1\"></head><body>Hello café Noël<img src=\"pic.png\"></body></html>").getBytes("ISO-8859-1"));
		File picture = new File("src/test/resources/books/chm/pic.png");
		Files.copy(picture.toPath(), new File(dir, "pic.png").toPath());
		Activity viewer = open(new File(dir, "page.html"));
		// HTML pages are shown in a separate WebView, htmlwv, not wv.
		String page = shadowOf((WebView) viewer.findViewById(R.id.htmlwv)).getLastLoadedUrl();
		assertTrue(fetch(page).contains("Hello café Noël"));
		byte[][] body = new byte[1][];
		// The picture URL is resolved against the page, as the WebView would resolve it. The
		// second argument receives the raw body, which is then compared byte for byte.
		assertTrue(fetch(new URL(new URL(page), "pic.png").toString(), body).startsWith("image/png"));
		assertArrayEquals(Files.readAllBytes(picture.toPath()), body[0]);
		File outside = tmp.newFile("notes.css");
		Files.write(outside.toPath(), "p {}".getBytes());
		assertEquals("text/css\n", fetch(page.substring(0, page.indexOf("//", 7) + 1) + outside.getPath()));
		// After the page is served again, every open descriptor under /proc/self/fd (Linux only)
		// is resolved, and none may still point at page.html.
		fetch(page);
		String pageFile = new File(dir, "page.html").getCanonicalPath();
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse("the page is closed once served", pageFile.equals(fd.getCanonicalPath()));
		menu(viewer, R.id.htmlorientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
	}

	@Test
	public void chmFollowsItsContents() throws Exception {
		File book = tmp.newFile("sample.chm");
		// REPLACE_EXISTING is needed because newFile has already created the empty target.
		Files.copy(new File("src/test/resources/books/sample.chm").toPath(), book.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Activity viewer = open(book);
		assertTrue(fetch(url(viewer)).contains("<p>Welcome</p>"));
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		// A CHM with a table of contents hides the Home item.
		assertFalse(menu.findItem(R.id.home).isVisible());

		menu(viewer, R.id.toc);
		IntentForResult tocIntent = shadowOf(viewer).getNextStartedActivityForResult();
		// The contents list runs as its own activity. populateItems is needed after each change so
		// that getChildAt finds the rows.
		ChmTocList toc = Robolectric.buildActivity(ChmTocList.class, tocIntent.intent).setup().get();
		ListView tocList = (ListView) toc.findViewById(R.id.TocListView);
		TextView title = (TextView) toc.findViewById(R.id.TitleTextView);
		View back = toc.findViewById(R.id.BackImageButton);
		shadowOf(tocList).populateItems();
		assertEquals(toc.getString(R.string.tableofcontent), title.getText().toString());
		assertEquals(View.INVISIBLE, back.getVisibility());
		// The first entry has children: clicking it descends into "Part One", which has two
		// entries, and shows the back button.
		tocList.getChildAt(0).findViewById(R.id.tocItemText).performClick();
		shadowOf(tocList).populateItems();
		assertEquals("Part One", title.getText().toString());
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(2, tocList.getChildCount());
		back.performClick();
		shadowOf(tocList).populateItems();
		assertEquals(toc.getString(R.string.tableofcontent), title.getText().toString());
		tocList.getChildAt(0).findViewById(R.id.tocItemText).performClick();
		shadowOf(tocList).populateItems();
		// Clicking a leaf finishes the list with the chosen page as its result, and receiveResult
		// hands that result to the viewer.
		tocList.getChildAt(0).findViewById(R.id.tocItemText).performClick();
		assertTrue(toc.isFinishing());
		shadowOf(viewer).receiveResult(tocIntent.intent, Activity.RESULT_OK, shadowOf(toc).getResultIntent());
		assertTrue(fetch(url(viewer)).contains("Chapter one text"));

		// Next and previous walk the contents in order: chapter one, its part a, then chapter two.
		// Going past either end only shows a toast.
		menu(viewer, R.id.next);
		assertTrue(fetch(url(viewer)).contains("Chapter one, part a"));
		menu(viewer, R.id.next);
		assertTrue(fetch(url(viewer)).contains("Chapter two text"));
		menu(viewer, R.id.next);
		assertEquals(viewer.getString(R.string.alreadylastpage), toast());
		menu(viewer, R.id.prev);
		menu(viewer, R.id.prev);
		assertTrue(fetch(url(viewer)).contains("Chapter one text"));
		menu(viewer, R.id.prev);
		assertEquals(viewer.getString(R.string.alreadyfirstpage), toast());
		// A result whose "url" extra carries a fragment opens the viewer at that anchor.
		Intent section = new Intent().putExtra("url", url(viewer) + "#part");
		shadowOf(viewer).receiveResult(tocIntent.intent, Activity.RESULT_OK, section);
		assertTrue("opens at the section", url(viewer).endsWith("/ch1.htm#part"));
	}

	@Test
	public void chmWithoutContentsKeepsHome() throws Exception {
		File book = tmp.newFile("plain.chm");
		Files.copy(new File("src/test/resources/books/plain.chm").toPath(), book.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Activity viewer = open(book);
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		// Without contents, the TOC item is hidden and Home is offered, which loads the welcome
		// page.
		assertFalse(menu.findItem(R.id.toc).isVisible());
		assertTrue(menu.findItem(R.id.home).isVisible());
		menu(viewer, R.id.home);
		assertTrue(fetch(url(viewer)).contains("<p>Welcome</p>"));
	}

	@Test
	public void pdbPagesInOrder() throws Exception {
		// Compression 1 stores the three strings as they are, each on a page of its own.
		File book = PDBTxtTest.writePdb(tmp.newFile("book.pdb"), "TEXtREAd", 1, "Page one".getBytes(),
				"Page two".getBytes(), "Page three".getBytes());
		Activity viewer = open(book);
		assertPagingTipStarted(viewer);
		assertTrue(fetch(url(viewer)).contains("Page one"));
		tap(viewer, 0.9, 1000);
		assertTrue(fetch(url(viewer)).contains("Page two"));
		assertEquals("book.pdb : 2/3", viewer.getTitle().toString());
		assertEquals(1, ((SeekBar) viewer.findViewById(R.id.PageSeekBar)).getProgress());
		tap(viewer, 0.1, 2000);
		assertTrue(fetch(url(viewer)).contains("Page one"));
		tap(viewer, 0.1, 3000);
		assertEquals(viewer.getString(R.string.alreadyfirstpage), toast());
		// Progress 2 is the third page.
		seek(viewer, 2);
		assertTrue(fetch(url(viewer)).contains("Page three"));
		tap(viewer, 0.9, 4000);
		assertEquals(viewer.getString(R.string.alreadylastpage), toast());
		assertTrue(leftUnloaded(viewer, "http://example.org/"));
		PDBBookReader reader = (PDBBookReader) BookReaderManager.getInstance().getCurrentReader();
		assertTrue(fetch(reader.getPageUrl(0)).endsWith("\nOut of range\n"));

		// a file that is no PalmDOC book, opened after a good one
		viewer = open(MainViewTest.write(tmp.newFile("bad.pdb"), "not a book"));
		assertTrue(fetch(url(viewer)).endsWith("\nOut of range\n"));
	}

	@Test
	public void umdShowsCoverThenChapters() throws Exception {
		// The first page is the cover with title and author, so a tap back only shows a toast;
		// three taps forward show the three chapters.
		Activity viewer = open(BookReadersTest.umdTextBook(tmp.newFile("book.umd")));
		assertPagingTipStarted(viewer);
		String cover = fetch(url(viewer));
		assertTrue(cover.contains("The Title") && cover.contains("An Author"));
		tap(viewer, 0.1, 1000);
		assertEquals(viewer.getString(R.string.alreadyfirstpage), toast());
		for (int n = 0; n < 3; n++) {
			tap(viewer, 0.9, 2000 + 1000 * n);
			assertTrue(fetch(url(viewer)).contains(BookReadersTest.CHAPTERS[n].replace("\u2029", "<br>").replace("<b>", "&lt;b&gt;")));
		}
		tap(viewer, 0.9, 9000);
		assertEquals(viewer.getString(R.string.alreadylastpage), toast());

		byte[] picture = { (byte) 0xFF, (byte) 0xD8, 9 };
		// In a picture book, each page after the cover refers to its picture by index: 0.jpg, then
		// 1.jpg.
		viewer = open(UmdWriter.pictureBook(tmp.newFile("pictures.umd"), "Pictures", picture, picture, picture));
		tap(viewer, 0.9, 1000);
		assertTrue(fetch(url(viewer)).contains("url('0.jpg')"));
		tap(viewer, 0.9, 2000);
		assertTrue(fetch(url(viewer)).contains("url('1.jpg')"));
	}

	@Test
	public void openingTwiceOrAVanishedFileToasts() throws Exception {
		File dir = tmp.newFolder("books");
		File gone = BookReadersTest.lines(new File(dir, "gone.txt"), 1, "UTF-8", "");
		MainView main = MainViewTest.start(dir);
		// The private flag isOpeningABook is set through reflection, as if a book were still
		// loading; while it is set, confirming a row only shows a toast.
		Field opening = MainView.class.getDeclaredField("isOpeningABook");
		opening.setAccessible(true);
		opening.set(main, true);
		ListView list = list(main, R.id.FirstListView);
		shadowOf(list).performItemClick(2);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.opening_another_book), toast());

		opening.set(main, false);
		// With the file deleted after it was listed, confirming its row shows a toast and MainView
		// drops the row from its listing.
		assertTrue(gone.delete());
		shadowOf(list).performItemClick(2);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.ebook_file_not_exist), toast());
		assertFalse(names(list(main, R.id.FirstListView)).contains("gone.txt"));
	}
}
