/*
 * A manual runner rather than a check: it asserts nothing and falls back to /sdcard when no folder
 * property is given.
 */
package org.welbeza.android.ebookreader;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the launcher activity, MainView, under Robolectric on the folder given as -Dfolder=...,
 * and prints the screen's title and the rows it lists (README: "Start").
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainView {
	@Test
	public void start() {
		MainView activity = MainViewTest.start(new File(System.getProperty("folder", "/sdcard")).getAbsoluteFile());
		ListView list = MainViewTest.list(activity, R.id.FirstListView);
		System.out.println(activity.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter is asked for each row directly, with no view to recycle, so every row is
			// printed without any layout pass.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.FileNameTextView)).getText() + "    "
					+ ((TextView) row.findViewById(R.id.FileSizeTextView)).getText());
		}
	}
}
