/*
 * Shows the paging_tip string in a single large, padded TextView that fills the activity, with no
 * other layout or input handling.
 */
package org.welbeza.android.ebookreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Tells how to page in the text viewers; Back closes it.
 */
public class PagingTip extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tip = new TextView(this);
		tip.setText(R.string.paging_tip);
		tip.setTextSize(20);
		tip.setPadding(16, 16, 16, 16);
		setContentView(tip);
	}
}
