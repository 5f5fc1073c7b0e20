package org.welbeza.android.ebookreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.welbeza.android.bookreader.BookReaderManager;
import org.welbeza.android.bookreader.ChmBookReader;
import org.welbeza.android.chmlib.HhcNode;

/**
 * A list of TOC items in an CHM file.
 * 
 */
public class ChmTocList extends Activity {

	/**
	 * Lists the children of the reader's current node. The browse position is kept in the reader,
	 * not in this activity.
	 */
	class BookTocAdapter extends BaseAdapter {
		private Context context;

		public BookTocAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Return the number of children in the current node
		 */
		public int getCount() {
			// The list calls getCount on every data change, so the title and back button are
			// refreshed here. At the root the title is generic and back is hidden.
			HhcNode currentNode = reader.getCurrentNode();
			if (currentNode.isRoot()) {
				titleTextView.setText(context.getString(R.string.tableofcontent));
				backButton.setVisibility(View.INVISIBLE);
			} else {
				titleTextView.setText(currentNode.getName());
				backButton.setVisibility(View.VISIBLE);
			}
			return currentNode.getChildren().size();
		}

		public Object getItem(int position) {
			// Placeholder only; getView reads the child by position from the current node.
			return new Object();
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Perform transition to goes into a single node, either by clicking the
		 * item text or the expand button
		 * 
		 * @param parent
		 *            The parent list view
		 * @param node
		 *            The HhcNode that we want to go into
		 */
		private void itemClicked(ViewGroup parent, HhcNode node) {
			// go into the current node
			reader.setCurrentNode(node);
			backButton.setVisibility(View.VISIBLE);
			notifyDataSetChanged();
			Animation animation = AnimationUtils.loadAnimation(context,
					R.anim.slide_in_from_right);
			parent.startAnimation(animation);
		}

		/**
		 * Generate the item view given it is with or without children
		 */
		public View getView(int position, View convertView, final ViewGroup parent) {
			View returnedView = null;
			if (convertView == null)
				returnedView = View.inflate(context, R.layout.tocitem, null);
			else
				returnedView = convertView;

			final HhcNode currentNode = reader.getCurrentNode().getChildren().get(position);
			TextView tocItemTextView = (TextView) returnedView
					.findViewById(R.id.tocItemText);
			tocItemTextView.setText(currentNode.getName());
			tocItemTextView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// A node whose local path is "/" opens as a folder. Any other node
							// returns its URL with RESULT_OK, and ChmFileViewer navigates to it.
							if (currentNode.getLocal().equals("/"))
							{
								itemClicked(parent, currentNode);
							}
							else
							{
								Intent resultIntent = new Intent();
								resultIntent.putExtra("url", reader.getCurrentNodeURL(currentNode));
								setResult(RESULT_OK, resultIntent);
								finish();
							}
						}
					});
			ImageButton button = (ImageButton) returnedView.findViewById(R.id.expandButton);
			button.setVisibility(View.INVISIBLE); // make it invisible by default
			// this is needed as we are reusing the convertViews of those
			// with children
			// but no expand button
			if (currentNode.getChildren().size() > 0) {
				// if it has sub nodes, show the expand button
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// go into the current node
						itemClicked(parent, currentNode);
					}
				});
			}
			returnedView.setMinimumHeight(75);
			return returnedView;
		}
	}

	private ChmBookReader reader = (ChmBookReader) BookReaderManager
			.getInstance().getCurrentReader();
	private BookTocAdapter adapter;
	private ListView lw;
	private TextView titleTextView;
	private ImageButton backButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toclist);
		titleTextView = (TextView) findViewById(R.id.TitleTextView);
		backButton = (ImageButton) findViewById(R.id.BackImageButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// get the direct parent of this node
				HhcNode currentNode = reader.getCurrentNode();
				// At the root the back button does nothing.
				if (!currentNode.isRoot()) {
					currentNode = currentNode.getParent();
					reader.setCurrentNode(currentNode);
					adapter.notifyDataSetChanged();
					Animation animation = AnimationUtils.loadAnimation(ChmTocList.this,
							R.anim.slide_in_from_left);
					lw.startAnimation(animation);
				}
			}
		});
		lw = (ListView) findViewById(R.id.TocListView);
		// initialize
		adapter = new BookTocAdapter(this);
		lw.setAdapter(adapter);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.toc_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contentview:
			// go back to content view
			setResult(RESULT_CANCELED);
			finish(); // terminate the current activity
			break;
		default:
			break;
		}
		return false;
	}
}
