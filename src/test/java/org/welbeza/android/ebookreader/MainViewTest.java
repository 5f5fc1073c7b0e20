/*
 * Robolectric tests that drive MainView through its lists, menus, dialogs and Back key. Each test
 * first seeds SharedPreferences to choose the starting folder, the history and the bookmarks. The
 * helpers start the activity, run pending main-looper work after each action, and read names and
 * details back from the list rows.
 */
package org.welbeza.android.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Writes the text as UTF-8, after creating any missing parent folders.
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static MainView start(File dir) {
		// MainView starts in the folder stored under CurrentFilePath in HistoryFile; with null
		// nothing is written, so whatever is already stored applies.
		if (dir != null)
			prefs("HistoryFile").edit().putString("CurrentFilePath", dir.getPath()).commit();
		return Robolectric.buildActivity(MainView.class).setup().get();
	}

	static void idle() {
		// Runs the tasks queued on the main looper, so that posted list updates and dialog actions
		// take effect before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(MainView activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		// Makes the ListView create its row views, so that getChildAt finds every item.
		shadowOf(list).populateItems();
		return list;
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.FileNameTextView)).getText().toString());
		return names;
	}

	static String detail(ListView list, int position) {
		// The row's second text: the size and more for a file, the item count for a folder.
		return ((TextView) list.getChildAt(position).findViewById(R.id.FileSizeTextView)).getText().toString();
	}

	static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void browseListsFoldersAndBooksAndNavigates() throws Exception {
		File root = tmp.newFolder("root");
		write(new File(root, "shelf/Tale.TXT"), "hello");
		write(new File(root, "shelf/deep/x.umd"), "x");
		write(new File(root, "a.chm"), "0123456789");
		write(new File(root, "notes.doc"), "skip");
		write(new File(root, ".hidden.txt"), "skip");
		MainView activity = start(root);
		ListView list = list(activity, R.id.FirstListView);
		// Only folders and book files are listed after . and ..: notes.doc and the hidden
		// .hidden.txt are left out, and the rows follow path order.
		assertEquals(List.of(".", "..", "a.chm", "shelf"), names(list));
		// a.chm holds 10 bytes, and shelf holds Tale.TXT and the folder deep.
		assertTrue(detail(list, 2).startsWith("10B,"));
		assertEquals("2 items", detail(list, 3));
		assertNotNull(((ImageView) list.getChildAt(2).findViewById(R.id.FileImageView)).getDrawable());
		// The activity title must end with the folder being shown.
		assertTrue(activity.getTitle().toString().endsWith(root.getPath()));

		// Position 3 is shelf. Position 1, the .. row, goes back up, and so does Back after
		// entering shelf a second time.
		shadowOf(list).performItemClick(3);
		assertEquals(List.of(".", "..", "Tale.TXT", "deep"), names(list(activity, R.id.FirstListView)));
		shadowOf(list).performItemClick(1);
		assertEquals(List.of(".", "..", "a.chm", "shelf"), names(list(activity, R.id.FirstListView)));
		shadowOf(list).performItemClick(3);
		back(activity);
		assertEquals(List.of(".", "..", "a.chm", "shelf"), names(list(activity, R.id.FirstListView)));

		// a non-book file reached through the history
		prefs("HistoryFile").edit().putInt("Total", 1).putString("FilePath0", new File(root, "notes.doc").getPath())
				.putLong("LastReadTime0", 5).commit();
		// The history holds one entry naming notes.doc, and opening it from the history list must
		// give the not_ebook_file toast.
		activity = start(root);
		shadowOf(activity).clickMenuItem(R.id.history);
		shadowOf(list(activity, R.id.SecondListView)).performItemClick(0);
		assertEquals(activity.getString(R.string.not_ebook_file), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAtTopFolderShowsToastAndRootHasNoUpEntry() {
		MainView activity = start(null);
		back(activity);
		assertEquals(activity.getString(R.string.alreadytopdir), ShadowToast.getTextOfLatestToast());

		activity = start(new File("/tmp"));
		assertFalse(names(list(activity, R.id.FirstListView)).contains(".."));
	}

	@Test
	public void longPressRenamesFilesButNotTheDotEntries() throws Exception {
		File root = tmp.newFolder("root");
		File book = write(new File(root, "my.book.txt"), "text");
		MainView activity = start(root);
		ListView list = list(activity, R.id.FirstListView);
		// Long-pressing the . row at position 0 must open no dialog at all.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		// The rename box starts with the name up to its last dot selected, so my.book.txt selects
		// my.book and keeps .txt.
		assertEquals("my.book", name.getText().subSequence(name.getSelectionStart(), name.getSelectionEnd()).toString());
		name.setText("renamed.txt");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(book.exists());
		assertTrue(new File(root, "renamed.txt").exists());
		// The list must be reloaded after the rename.
		assertEquals(List.of(".", "..", "renamed.txt"), names(list(activity, R.id.FirstListView)));
	}

	@Test
	public void searchListsMatchingBooksUnderTheFolder() throws Exception {
		File root = tmp.newFolder("root");
		write(new File(root, "a/MyTale.TXT"), "x");
		write(new File(root, "b/c/tales.chm"), "x");
		write(new File(root, "tale.doc"), "x");
		write(new File(root, "other.txt"), "x");
		MainView activity = start(root);
		// The keyword is in mixed case because the match ignores case. Only book files under the
		// folder qualify, at any depth, so tale.doc and other.txt must be missing from the
		// results.
		shadowOf(activity).clickMenuItem(R.id.searchbook);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView().findViewById(R.id.KeywordEditText)).setText("tAlE");
		click(dialog, AlertDialog.BUTTON_POSITIVE);

		// the search runs on a worker thread, and its list comes back to the UI thread
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.MainViewFlipper);
		// Polls up to 1000 times at 10 ms each, about 10 seconds in all, for the flipper to show
		// the results view.
		for (int i = 0; i < 1000 && flipper.getCurrentView().getId() != R.id.SecondView; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(R.id.SecondView, flipper.getCurrentView().getId());
		ListView results = list(activity, R.id.SecondListView);
		assertEquals(List.of("MyTale.TXT", "tales.chm"), names(results));
		// Clicking a result must ask for confirmation naming that file.
		shadowOf(results).performItemClick(1);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("tales.chm"));

		activity.findViewById(R.id.ReturnButton).performClick();
		assertEquals(R.id.FirstView, flipper.getCurrentView().getId());
	}

	@Test
	public void backOnTheOpenConfirmationLetsTheNextBookAsk() throws Exception {
		File root = tmp.newFolder("root");
		write(new File(root, "a.txt"), "x");
		write(new File(root, "b.txt"), "x");
		MainView activity = start(root);
		ListView list = list(activity, R.id.FirstListView);
		// The rows are ., .., a.txt and b.txt. Back dismisses the confirmation for a.txt, and
		// b.txt must still get a confirmation of its own.
		shadowOf(list).performItemClick(2);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		// Lets the dismissal finish before the next click.
		idle();
		shadowOf(list).performItemClick(3);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("b.txt"));
	}

	@Test
	public void historyIsNewestFirstAndQuitKeepsItWithTheFolder() throws Exception {
		File root = tmp.newFolder("root");
		File sub = tmp.newFolder("root", "sub");
		File old = write(new File(root, "old.txt"), "x");
		File recent = write(new File(root, "recent.pdb"), "x");
		// Two history entries with read times 100 and 200; the list must show the later one first.
		prefs("HistoryFile").edit().putInt("Total", 2).putString("FilePath0", old.getPath()).putLong("LastReadTime0", 100)
				.putString("FilePath1", recent.getPath()).putLong("LastReadTime1", 200).commit();
		MainView activity = start(root);
		// The rows are ., .., old.txt, recent.pdb and sub, so position 4 enters sub.
		shadowOf(list(activity, R.id.FirstListView)).performItemClick(4);
		shadowOf(activity).clickMenuItem(R.id.history);
		assertEquals(List.of("recent.pdb", "old.txt"), names(list(activity, R.id.SecondListView)));
		shadowOf(activity).clickMenuItem(R.id.quit_app);
		assertTrue(activity.isFinishing());

		// Quitting stored sub as the current folder, so the next start must open there with the
		// history unchanged.
		activity = start(null);
		assertTrue(activity.getTitle().toString().endsWith(sub.getPath()));
		shadowOf(activity).clickMenuItem(R.id.history);
		assertEquals(List.of("recent.pdb", "old.txt"), names(list(activity, R.id.SecondListView)));
	}

	@Test
	public void bookmarkListOpensOperationsAndDeletes() throws Exception {
		File root = tmp.newFolder("root");
		// Two bookmarks stored under numbered keys, together with their count.
		prefs("ReaderMainBookMarkFile").edit().putInt("BookMarkCount", 2)
				.putString("BookMarkFile0", new File(root, "a.txt").getPath()).putString("BookMarkDescription0", "first")
				.putString("BookMarkUrl0", "0:0:3")
				.putString("BookMarkFile1", new File(root, "b.txt").getPath()).putString("BookMarkDescription1", "second")
				.putString("BookMarkUrl1", "0:0:7").commit();
		MainView activity = start(root);
		shadowOf(activity).clickMenuItem(R.id.bookmarklist);
		ListView list = list(activity, R.id.SecondListView);
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(0);
		assertNotNull(row.findViewById(R.id.FileNameTextView));
		shadowOf(list).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking a bookmark must offer open, cancel and a neutral button.
		assertEquals(activity.getString(R.string.open_button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(activity.getString(R.string.cancel_button), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// The neutral button deletes the clicked bookmark. The remaining bookmarks are renumbered
		// from 0, and the count drops to 1.
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, list(activity, R.id.SecondListView).getChildCount());
		assertEquals(1, prefs("ReaderMainBookMarkFile").getInt("BookMarkCount", 0));
		assertEquals("second", prefs("ReaderMainBookMarkFile").getString("BookMarkDescription0", null));
	}
}
