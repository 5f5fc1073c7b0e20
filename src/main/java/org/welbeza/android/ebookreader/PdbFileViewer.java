/*
 * Shows the pages of the book held by the current PDB reader in a WebView, one page URL at a time,
 * and moves between pages by taps, by a seek bar, or from the page's own JavaScript through a
 * bridge that posts to a handler. Taps in the top two fifths of the view go back, taps in the
 * bottom two fifths go forward, and a quick double tap in the middle fifth shows or hides the seek
 * bar. The reading position is kept as an "x:y:page" string: parseLastXY splits it, stores the
 * scroll offsets and raises isLoadingLastUrl, and the WebView client scrolls there once the next
 * page finishes loading. On creation the saved position, encoding and colours are restored, and
 * the back key writes them and the bookmarks back.
 */
package org.welbeza.android.ebookreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;

import org.welbeza.android.bookreader.BookReaderManager;
import org.welbeza.android.bookreader.HttpFileServer;
import org.welbeza.android.bookreader.PDBBookReader;
import org.welbeza.android.filebrowser.FileBrowserItem;

/**
 * Activity to view PDB file
 */
public class PdbFileViewer extends Activity {
    
  /**
   * Web View
   */
	private WebView wv;
    
	/**
	 * Bookmark list adapter
	 */
	private BookmarkListAdapter bmAdapter;
  	
	/**
	 * Saved settings and reading position for this book, as returned by the reader; may be null,
	 * in which case the home page is opened.
	 */
	private BookMetaInfo bookMetaInfo;
	
	/**
	 * Taken from the manager when the activity object is built, so the manager's current reader
	 * must already be a PDBBookReader or the cast throws.
	 */
	private PDBBookReader reader = (PDBBookReader)BookReaderManager.getInstance().getCurrentReader();
	
	/**
	 * Makes the first openPage call of this activity start the PagingTip activity, and only that
	 * call.
	 */
	private boolean firstTime = true;
	
    private SeekBar pageSeekBar;
    
    /**
     * Scroll offsets to restore after the next page load; set by parseLastXY or an encoding change
     * and applied in onPageFinished while isLoadingLastUrl is set.
     */
    private int lastX;
    private int lastY;
    
    /**
     * Straight-line distance between two points, e.g. (3,4) against (0,0) gives 5.
     */
    private double computeDistance(float newx, float newy, float oldx, float oldy) {
		double distance2 = (newx - oldx) * (newx - oldx) + (newy - oldy) * (newy - oldy);
        return Math.sqrt(distance2);
    }
    
    @Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
    
    /**
     * android message handler to handle the page requests
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Code 0 comes from JSBridge.nextPage and 1 from prevPage; the handler is built with
        	// the activity, so paging runs on that thread instead of the thread that called the
        	// bridge.
        	if (msg.what == 0) {
        		openNextPage();
        	}
        	else if (msg.what == 1) {
        		openPrevPage();
        	}
        }
    };
    
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, while the icon drawable can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.textviewer);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo_small);
		wv = (WebView)findViewById(R.id.wv);
		wv.clearCache(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new TxtWebChromeClient());
		wv.setWebViewClient(new TxtWebViewClient());
		// Page scripts reach the JSBridge object under the name "JSBridge" to turn pages.
		wv.addJavascriptInterface(new JSBridge(), "JSBridge");
		
		wv.setOnTouchListener(new View.OnTouchListener() {
			private float downX = -1;
			private float downY = -1;
			private long lastEventTime = -1;
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					this.downX = event.getX();
					this.downY = event.getY();
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					long time = event.getEventTime();
					// A finger that moved more than 15 pixels between down and up is a drag, so
					// the event is left to the WebView to scroll.
					if (computeDistance(event.getX(), event.getY(), this.downX, this.downY) > 15)
						return false;
					float y = event.getY();
					int height = wv.getHeight();
					// With a height of 500 the bands are below 200 (previous page), above 300
					// (next page) and 200 to 300 (toggle).
					int twoFifths = height * 2 / 5;
					int threeFifths = height * 3 / 5;
					// A middle tap within 300 ms of the last recorded tap toggles the seek bar;
					// resetting lastEventTime afterwards keeps a third quick tap from toggling it
					// back.
					if (y < threeFifths && y > twoFifths && lastEventTime > 0 && (time - lastEventTime < 300)) {
						LinearLayout pageSeekLinearLayout = (LinearLayout)findViewById(R.id.PageSeekLinearLayout);
						if (pageSeekLinearLayout.getVisibility() == View.VISIBLE)
							pageSeekLinearLayout.setVisibility(View.GONE);
						else
							pageSeekLinearLayout.setVisibility(View.VISIBLE);
						lastEventTime = -1;
					}
					else {
						// A tap exactly on 2/5 or 3/5 of the height, or a single middle tap, turns
						// no page but still records its time.
						if (y < twoFifths) 
							openPrevPage();
						else if (y > threeFifths)
							openNextPage();
						lastEventTime = time;
					}
					// Taps are consumed here, while down and move events fall through to the
					// WebView.
					return true;
				}
				return false;
			}

		});
		
		final ImageButton zoomIn = (ImageButton)findViewById(R.id.ZoomIn);
		zoomIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wv.zoomIn();
			}
		});
		
		final ImageButton zoomOut = (ImageButton)findViewById(R.id.ZoomOut);
		zoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wv.zoomOut();
			}
		});
		
		this.pageSeekBar = (SeekBar)findViewById(R.id.PageSeekBar);
		// The seek bar is zero-based: with 10 pages its range is 0 to 9 and progress p stands for
		// page p + 1.
		pageSeekBar.setMax(reader.getTotalPages() - 1);
		
		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Holds the page last shown while dragging; setProgress from updateSeekBar also passes
			// through onProgressChanged.
			private int pageNo = 1;
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				this.pageNo = progress + 1;
				setTitle(this.pageNo + "/" + reader.getTotalPages());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only releasing the thumb loads a page; dragging just updates the title.
				openPage(this.pageNo);
			}
			
		});
		
		// see if we need to display last read page
		bookMetaInfo = reader.getBookMetaInfo();
    	if (bookMetaInfo != null) {
    		reader.setEncoding(bookMetaInfo.getEncoding());
    		reader.setBgColor(bookMetaInfo.getBgColor());
    		reader.setTextColor(bookMetaInfo.getTxtColor());
    		final String lastUrl = bookMetaInfo.getLastReadPage();
    		if (!lastUrl.equals("")) {
    			// A value with this 11-character prefix opens the saved page straight away without
    			// asking.
    			if (lastUrl.startsWith("bookmark://")) {
    				// parseLastXY returns the page part and prepares the scroll restore; if the
    				// page part is not a number, parseInt throws.
    				String url = parseLastXY(lastUrl.substring(11));
    				openPage(Integer.parseInt(url));
    			}
    			else {
    				// Any other saved position asks first: OK restores the saved page and scroll,
    				// Cancel opens the home page; onCreate carries on while the dialog is open.
    				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        			alertDialog.setMessage(getString(R.string.navigate_to_last_url_confirmation));
        			alertDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					openPage(Integer.parseInt(parseLastXY(lastUrl)));	
        				}
        			});
        			alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					openPage(reader.getHomepageURL());
        				}
        			});
        			alertDialog.show();
    			}
    		}
    		else
    			openPage(reader.getHomepageURL());
    	}
    	else {
    		openPage(reader.getHomepageURL());
    	}
		
    	bmAdapter = new BookmarkListAdapter(this);	
	}

	/**
	 * Tells onPageFinished to scroll to lastX/lastY once; it is cleared after that scroll.
	 */
	private boolean isLoadingLastUrl = false;
	
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			final String selectedEncoding = data.getStringExtra("encoding");
			// Only the request whose code equals the EncodingList class hash is handled here.
			if (requestCode == EncodingList.class.hashCode()) {
				if (data == null || resultCode != RESULT_OK) 
					return;
				// Choosing the encoding already in use, in any letter case, reloads nothing.
				if (!reader.getEncoding().equalsIgnoreCase(selectedEncoding)) {
					reader.setEncoding(selectedEncoding);
					// The current scroll is kept so that the page reloaded in the new encoding
					// returns to the same place.
					lastX = wv.getScrollX();
					lastY = wv.getScrollY();
					isLoadingLastUrl = true;
					openPage(reader.getCurrentPage());
				}
			}
		}
	}
	
	/**
	 * Save meta information of the file. 
	 */
	private void saveMetaInfo() {
		// Stored in the form parseLastXY reads, e.g. "0:1200:5" for scroll (0,1200) on page 5.
		bookMetaInfo.setLastReadPage(wv.getScrollX() + ":" + wv.getScrollY() + ":" + reader.getCurrentPage());
		bookMetaInfo.setType("txt");
		bookMetaInfo.setEncoding(reader.getEncoding());
		// The file's modification time in milliseconds is kept as a string next to the position.
		bookMetaInfo.setLastModifiedTime(String.valueOf(new File(reader.getFilePath()).lastModified()));
		bookMetaInfo.setBgColor(reader.getBgColor());
		bookMetaInfo.setTxtColor(reader.getTxtColor());
		BookMetaInfoManager.save(bookMetaInfo);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Settings and bookmarks are written before the default back handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			saveMetaInfo();
			if (bmAdapter != null) {
				bmAdapter.save();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Loads a URL as given, e.g. the home page, without touching the seek bar.
	 */
	private void openPage(final String url) {
		if (firstTime) {
			firstTime = false;
			Intent myIntent = new Intent(this, PagingTip.class);
			startActivity(myIntent);
		}
		wv.loadUrl(url);
	}
	
	private void openPage(final int pageNo) {
		if (firstTime) {
			firstTime = false;
			Intent myIntent = new Intent(this, PagingTip.class);
			startActivity(myIntent);
		}
		// The cache is cleared so a page rebuilt with new colours or encoding is not shown from
		// the old copy.
		wv.clearCache(true);
		wv.loadUrl(reader.getPageUrl(pageNo));
		pageSeekBar.setVisibility(View.VISIBLE);
		updateSeekBar();
	}
	
	private void updateSeekBar() {
		// setProgress can fire onProgressChanged, which sets a short "n/total" title; the next
		// line replaces it with the file name form, e.g. "book.pdb : 3/10".
		pageSeekBar.setProgress(reader.getCurrentPage() - 1);
		setTitle(new File(reader.getFilePath()).getName() + " : " + reader.getCurrentPage() + "/" + reader.getTotalPages());
	}
	private void openNextPage() {
		// The reader answers -1 when there is no next page.
		int nextPageNumber = reader.getNextPage();
		if (nextPageNumber == -1 ) {
			Toast t = Toast.makeText(this, getText(R.string.alreadylastpage), 2000);
			t.show();
		}
		else {
			wv.loadUrl(reader.getPageUrl(nextPageNumber));
			updateSeekBar();
		}
	}

	private void openPrevPage() {
		int prevPageNumber = reader.getPrevPage();
		// The reader answers 0 when there is no previous page, since pages count from 1.
		if (prevPageNumber == 0 ) {
			Toast t = Toast.makeText(this, getText(R.string.alreadyfirstpage), 2000);
			t.show();
		}
		else {
			wv.loadUrl(reader.getPageUrl(prevPageNumber));
			updateSeekBar();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.txtviewer_menu, menu);
		//disable auto paging at this time
		menu.findItem(R.id.autopage).setVisible(false);	
		//disable encoding setting at this time
		menu.findItem(R.id.txtencoding).setVisible(false);	
		return true;
	}
	
	/**
	 * Page scripts call these methods on a WebView thread, so they only post codes to mHandler
	 * instead of loading pages themselves.
	 */
	public class JSBridge {
		public void nextPage() {
			Message msg = new Message();
    		msg.what = 0;
    		mHandler.sendMessage(msg);
		}
		
		public void prevPage() {
			Message msg = new Message();
    		msg.what = 1;
    		mHandler.sendMessage(msg);
		}
	}
	
	class TxtWebChromeClient extends WebChromeClient {
	     public void onReceivedTitle(WebView view, String title) {
	    	 PdbFileViewer.this.setTitle(title);
	     }
	     
	     public void onProgressChanged(WebView view, int newProgress) {
	    	 // WebView progress runs 0 to 100 and the window progress bar 0 to 10000, hence the
	    	 // factor of 100.
	    	 PdbFileViewer.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
	    	 if(newProgress == 100){
	    		 CookieSyncManager.getInstance().sync();
	    	 }
	     }
	}

	/**
	 * Carries the user's zoom over to the next page: onScaleChanged counts zoom steps between
	 * loads and onPageFinished replays them.
	 */
	class TxtWebViewClient extends WebViewClient {
		private boolean ignoreScaleChange = false;
		private int zoomLevel = 0;	  
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			ignoreScaleChange = true;
		}
		
		public void onPageFinished(WebView view, String url) {
			// E.g. two user zoom-ins give zoomLevel 2, so the finished page gets two zoomIn calls
			// and the count returns to 0.
			int zoom = zoomLevel;
			zoomLevel = 0;
			for (int i = 0; i < Math.abs(zoom); i++) {
				if (zoom > 0) {
					view.zoomIn();
				}
				else {
					view.zoomOut();
				}
			}
			// The flag stays on through the replay loop so scale changes reported during loading
			// or replay are not counted.
			ignoreScaleChange = false;	
			if (isLoadingLastUrl) {
				view.scrollTo(lastX, lastY);
				isLoadingLastUrl = false;
			}
		}
		
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the book's own pages, from the local server, are loaded inside this WebView,
			// which holds the JSBridge; a link to any other page is left unloaded.
			return !url.startsWith("http://127.0.0.1:" + HttpFileServer.getInstance().getPort() + "/");
		}
		
		public void onScaleChanged (WebView view, float oldScale, float newScale) {
			if (!ignoreScaleChange) {
				// Each reported change counts as one step in its direction, whatever its size.
				if (oldScale < newScale)
					zoomLevel++;
				else 
					zoomLevel--;
			}
		}
	}
	
	private void changeColor(int colorTheme) {
		// Position 0 of the colour spinner gives a light background with dark text and position 1
		// the reverse; any other value keeps the colours but still reloads the page.
		switch(colorTheme) {
			case 0:
				reader.setBgColor("#EFEFEF");
				reader.setTextColor("#000000");
				break;
			case 1:
				reader.setBgColor("#000000");
				reader.setTextColor("#EFEFEF");
				break;
		}
		
		openPage(reader.getCurrentPage());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) { 
			case R.id.txtorientation:
				// Any orientation other than portrait, not only landscape, switches to portrait.
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
					setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				result = true;
				break;
			case R.id.txtbookmark:
				// A new adapter replaces the field each time, so the one saved on back is the last
				// one built.
				bmAdapter = new BookmarkListAdapter(this);
				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(R.string.bookmark_title);
				final View view = View.inflate(this, R.layout.bookmarklist, null);
				alertDialog.setView(view);
				alertDialog.setTitle(R.string.bookmark_title);
				final Button addButton = (Button)view.findViewById(R.id.AddBookmarkButton);
				addButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final EditText et = (EditText) view.findViewById(R.id.BookmarkDescriptionEditText);
						// The bookmark stores the same "x:y:page" form as saveMetaInfo, with the
						// typed description.
						bmAdapter.addBookMark(wv.getScrollX() + ":" + wv.getScrollY() + ":" + reader.getCurrentPage(),
								et.getText().toString());
						
					}
				});
				final ListView bmListView = (ListView) view.findViewById(R.id.BookmarkListView);
				bmListView.setAdapter(bmAdapter);
				alertDialog.setButton(getString(R.string.open_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final FileBrowserItem selectedItem = bmAdapter.getSelectedBookmark();
						if (selectedItem != null) {
							if (selectedItem.getFilePath().equals(BookReaderManager.getInstance().getCurrentReader().getFilePath())) {
								final String url = parseLastXY(selectedItem.getLastReadPage());
								openPage(Integer.parseInt(url));
								return; 
							}
							final Intent resultIntent = new Intent();
							resultIntent.putExtra("bookmark", true);
							resultIntent.putExtra("filepath", selectedItem.getFilePath());
							resultIntent.putExtra("lastUrl", "bookmark://" + selectedItem.getLastReadPage());
				    		PdbFileViewer.this.setResult(Activity.RESULT_OK, resultIntent);
				    		saveMetaInfo();
				    		finish();
						}
					}
				});
				alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;	
					}
				});
				alertDialog.setButton3(getString(R.string.delete_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bmAdapter.deleteSelectedBookmark();
					}
				});
				alertDialog.show();
				result = true;
				break;
			case R.id.colorsetting:
				final AlertDialog colorSelectDialog = new AlertDialog.Builder(this).create();
				colorSelectDialog.setTitle(R.string.color_setting);
				final Spinner spinner = new Spinner(this);
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, 
						new String[] {getString(R.string.color_setting_1), getString(R.string.color_setting_2)});
				spinner.setAdapter(spinnerArrayAdapter);
				colorSelectDialog.setView(spinner);
				colorSelectDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						changeColor(spinner.getSelectedItemPosition());
					}
				});
				colorSelectDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});	
				colorSelectDialog.show();
				result = true;
				break;
		}
		return result;
	}
  
	/**
	 * Splits "x:y:rest", sets lastX, lastY and isLoadingLastUrl and returns rest; e.g. "0:1200:5"
	 * gives 0, 1200 and "5". Input with fewer than two colons comes back unchanged with nothing
	 * set.
	 */
	private String parseLastXY(String lastUrl) {
		final int firstPos = lastUrl.indexOf(":");
		if (firstPos < 0)
			return lastUrl;
		final String xString = lastUrl.substring(0, firstPos);
		int secondPos = lastUrl.indexOf(":", firstPos + 1);
		if (secondPos < 0)
			return lastUrl;
		final String yString = lastUrl.substring(firstPos + 1, secondPos); 
		lastX = 0;
		lastY = 0;
		try {
			lastX = Integer.parseInt(xString);
			lastY = Integer.parseInt(yString);
		}
		catch (NumberFormatException e) {
			// When x or y is not a number, secondPos becomes -1, so the whole input is returned,
			// although isLoadingLastUrl is still raised.
			secondPos = -1;
		}
		isLoadingLastUrl = true;
		return lastUrl.substring(secondPos + 1);
	}
}
