/*
 * Shows a CHM book's pages in a WebView, loading them by URL from a local HTTP file server whose
 * port appears in each URL. Page turning uses the reader's table of contents
 * (getPrevURL/getNextURL) when it has a root node, and WebView history when it does not; menu
 * items and horizontal swipes share that logic. The reading position is stored as "x:y:url" on the
 * back key and when leaving for another file's bookmark. parseLastXY splits such a string and sets
 * lastX, lastY and isLoadingLastUrl, so ChmWebViewClient scrolls to the offsets once the page
 * finishes loading. TOC and encoding choices come back through onActivityResult, keyed by the hash
 * codes of the launched activity classes.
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
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.welbeza.android.bookreader.BookReaderManager;
import org.welbeza.android.bookreader.ChmBookReader;
import org.welbeza.android.bookreader.HttpFileServer;
import org.welbeza.android.filebrowser.FileBrowserItem;

public class ChmFileViewer extends Activity implements GestureDetector.OnGestureListener {
	/**
	 * Taken from BookReaderManager when the activity is constructed; the cast throws
	 * ClassCastException if the current reader is not a ChmBookReader.
	 */
	private ChmBookReader reader = 
		(ChmBookReader) BookReaderManager.getInstance().getCurrentReader();
	private WebView wv;
	private GestureDetector gestureScanner;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private BookMetaInfo bookMetaInfo;
	private BookmarkListAdapter bmAdapter;
	private String anchor; // anchor within the page
	/**
	 * Scroll offsets to restore after a load. They are set by parseLastXY and before an encoding
	 * reload, and used only while isLoadingLastUrl is true.
	 */
	private int lastX, lastY;
	/**
	 * One-shot flag: onPageFinished scrolls to lastX/lastY and then clears it.
	 */
	private boolean isLoadingLastUrl = false;
	
	private String encodeURL(String url) {
		// find out the port number in the url
		String portString = Integer.toString(
				HttpFileServer.getInstance().getPort());
		int startOfPort = url.indexOf(portString);
		// The extra 1 skips the character after the port, the slash that starts the path.
		int startOfsuffix = startOfPort + portString.length() + 1;
		String suffix = url.substring(startOfsuffix);
		
		StringBuilder sb  = new StringBuilder(url.substring(0,  startOfPort + portString.length()));
		// split and encode each suffix
		String[] frags = suffix.split("/");
		for (String s : frags)
			try {
				sb.append("/" + URLEncoder.encode(s, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
		return sb.toString();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The bare root URL (prefix plus "/") is never loaded.
	 */
	private void navigateTo(String url) {
		if (! url.equals(reader.getURLPrefix() + "/"))
		{
			// check if url contains ".htm"
			int dotPos = url.indexOf(".htm");
			int poundPos = url.indexOf("#");
			// Taken when a "#" follows ".htm", and also when there is a "#" but no ".htm" (dotPos
			// is -1). With no "#", poundPos is -1 and the whole URL is encoded.
			if (dotPos < poundPos)
			{
				// Only the path is encoded; the anchor goes with it, so the page opens at it.
				wv.loadUrl(encodeURL(url.substring(0, poundPos)) + url.substring(poundPos));
				int start = url.indexOf(":", url.indexOf(":") + 1);
				int slashPos = url.indexOf("/", start);
				anchor = url.substring(slashPos+1);
			}
			else
				wv.loadUrl(encodeURL(url));
		}
	}
	
	/**
	 * Writes the position, "scrollX:scrollY:url", together with the type, the reader's encoding
	 * and the book file's modification time, then saves through BookMetaInfoManager.
	 */
	private void saveMetaInfo() {
		String lastUrl = wv.getUrl();
		// Before any page has loaded there is no position, and the stored one stays.
		if (lastUrl == null)
			return;
		try {
			// Decoding undoes the percent escapes added by encodeURL; navigateTo encodes again on
			// restore. URLDecoder also turns "+" back into a space.
			lastUrl = URLDecoder.decode(wv.getUrl(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
		lastUrl = wv.getScrollX() + ":" + wv.getScrollY() + ":" + lastUrl;
		bookMetaInfo.setLastReadPage(lastUrl);
		bookMetaInfo.setType("chm");
		bookMetaInfo.setEncoding(reader.getEncoding());
		
		String lastModifiedTime = "" + new File(reader.getFilePath()).lastModified();
		bookMetaInfo.setLastModifiedTime(lastModifiedTime);
		BookMetaInfoManager.save(bookMetaInfo);
	}
	
	/**
	 * On back, the position and the bookmarks are saved first. The event is not consumed, so the
	 * default back handling still runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveMetaInfo();
			// save the current bookmark
			if(bmAdapter != null)
				bmAdapter.save();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.chmviewer_menu, menu);

	    // Only one of the two items is shown: TOC when the book has a root node, home when it does
	    // not.
	    if (reader.getRootNode() == null)
	    	menu.findItem(R.id.toc).setVisible(false);
	    else
	    	menu.findItem(R.id.home).setVisible(false);
	    return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent myIntent;
		Toast t;
		switch (item.getItemId())
		{
		case (R.id.prev):
			// With no TOC, prev/next walk WebView history; with one, the reader picks the
			// neighbour of the current URL, and a toast reports the first or last page.
			if (reader.getRootNode() == null)
			{
				if (wv.canGoBack())
					wv.goBack();
			}
			else
			{
				String prevURL = reader.getPrevURL(wv.getUrl());
				if (prevURL != null)
					navigateTo(prevURL);
				else
				{
					t = Toast.makeText(this, getText(R.string.alreadyfirstpage), 2000);
					t.show();
				}
			}
			return true;
		case (R.id.next):
			if (reader.getRootNode() == null)
			{
				if (wv.canGoForward())
					wv.goForward();
			}
			else
			{
				String nextURL = reader.getNextURL(wv.getUrl());
				if (nextURL != null)
					navigateTo(nextURL);
				else
				{
					t = Toast.makeText(this, getText(R.string.alreadylastpage), 2000);
					t.show();
				}
			}
			return true;
		case (R.id.home):
			navigateTo(reader.getHomepageURL());
			return true;
		case (R.id.toc):
			myIntent = new Intent(this, ChmTocList.class);
			// The class hash code serves as the request code and is matched again in
			// onActivityResult.
			startActivityForResult(myIntent, ChmTocList.class.hashCode());
			return true;
		case (R.id.chmencoding):
			myIntent = new Intent(this, EncodingList.class);
			startActivityForResult(myIntent, EncodingList.class.hashCode());
			return true;
		case (R.id.chmbookmark):
			// A new adapter replaces the one made in onCreate each time the dialog opens; the back
			// key saves whichever adapter is current.
			bmAdapter = new BookmarkListAdapter(this);
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.bookmark_title);
			final View view = View.inflate(this, R.layout.bookmarklist, null);
			alertDialog.setView(view);
			alertDialog.setTitle(R.string.bookmark_title);
			Button addButton = (Button) view.findViewById(R.id.AddBookmarkButton);
			addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText et = (EditText) view.findViewById(R.id.BookmarkDescriptionEditText);
					String lastUrl = wv.getUrl();
					// Before any page has loaded there is nothing to bookmark.
					if (lastUrl == null)
						return;
					try {
						lastUrl = URLDecoder.decode(wv.getUrl(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// ignore
					}
					// Same "x:y:url" format as saveMetaInfo, so bookmarks and the last position
					// are parsed the same way.
					lastUrl = wv.getScrollX() + ":" + wv.getScrollY() + ":" + lastUrl;
					bmAdapter.addBookMark(lastUrl, et.getText().toString());
				}
				});
			ListView bmListView = (ListView) view.findViewById(R.id.BookmarkListView);
			bmListView.setAdapter(bmAdapter);
			alertDialog.setButton(getString(R.string.open_button), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	FileBrowserItem selectedItem = bmAdapter.getSelectedBookmark();
			    	if (selectedItem != null) {
			    		if (selectedItem.getFilePath().equals(
			    				BookReaderManager.getInstance().getCurrentReader().getFilePath()))
			    		{
			    			// the same file, just load the bookmark url
			    			String url = parseLastXY(selectedItem.getLastReadPage());
			    			navigateTo(url);
			    		}
			    		else
			    		{
							Intent resultIntent = new Intent();
				    		resultIntent.putExtra("bookmark", true);
				    		resultIntent.putExtra("filepath", selectedItem.getFilePath());
				    		resultIntent.putExtra("lastUrl", "bookmark://" + selectedItem.getLastReadPage());
				    		setResult(RESULT_OK, resultIntent);
				    		// Stores this book's position before the activity finishes.
				    		saveMetaInfo();
				    		finish();
			    		}
			    	}
			    }
			});
			alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    }
			});
			alertDialog.setButton3(getString(R.string.delete_button), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	bmAdapter.deleteSelectedBookmark();
			    }
			});
			alertDialog.show();
			return true;
		case (R.id.chmorientation):
			// Any orientation other than portrait, not only landscape, switches to portrait.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return true;
		}
		return false;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == ChmTocList.class.hashCode())
		{
			if (resultCode == RESULT_OK)
			{
				String url = data.getStringExtra("url");
				
				navigateTo(url);
			}
		}
		else if (requestCode == EncodingList.class.hashCode())
		{
			// data is null when the encoding list was closed without a result.
			if (data == null)
			{
				// exit
				return;
			}
			String selectedEncoding = data.getStringExtra("encoding");
			// Reloads only when the encoding really changed, comparing without case.
			if ((resultCode == RESULT_OK) && 
					(! reader.getEncoding().equalsIgnoreCase(selectedEncoding)))
			{
				reader.setEncoding(selectedEncoding);
				// save current x,y position 
				lastX = wv.getScrollX(); lastY = wv.getScrollY();
				// reload
				isLoadingLastUrl = true;
				wv.reload();
			}
		}
	}
	
	private String parseLastXY(String lastUrl)
	{
		int firstPos = lastUrl.indexOf(':');
		if (firstPos < 0)
			return lastUrl;
		else
		{
			String xString = lastUrl.substring(0, firstPos);
			int secondPos = lastUrl.indexOf(':', firstPos + 1);
			if (secondPos < 0)
				return lastUrl;
			String yString = lastUrl.substring(firstPos + 1, secondPos);
			lastX = 0; lastY = 0;
			try {
				lastX = Integer.parseInt(xString);
				lastY = Integer.parseInt(yString);
			} catch (NumberFormatException nfe) {
				// keep the whole string as the url
				secondPos = -1;
			}
			isLoadingLastUrl = true;
			return lastUrl.substring(secondPos + 1);
		}
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		gestureScanner = new GestureDetector(this);
		
	    setContentView(R.layout.chmviewer);
	    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo_small);
	    wv = (WebView) findViewById(R.id.wv);
	    // Clears cached pages, including those on disk, so pages are fetched from the server
	    // again.
	    wv.clearCache(true);
	    wv.getSettings().setJavaScriptEnabled(true);
	    wv.setWebViewClient(new ChmWebViewClient());
	    wv.setWebChromeClient(new ChmWebChromeClient());
	    
	    FrameLayout mContentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
	    View zoom = wv.getZoomControls();
    	// The WebView's zoom controls are added at the bottom of the content frame and start
    	// hidden.
    	mContentView.addView(zoom,
    			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
    										 ViewGroup.LayoutParams.WRAP_CONTENT,
    										 Gravity.BOTTOM)
                							 );
    	zoom.setVisibility(View.GONE);
	    
	    // GestureDetector returns whatever the listener returned. onDown and onScroll return
	    // false, so the WebView still receives the touches for scrolling and links. Only a
	    // horizontal swipe is consumed.
	    wv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				return gestureScanner.onTouchEvent(me);
			}
	    	
	    });
	    
	    bookMetaInfo = reader.getBookMetaInfo();
	    if (bookMetaInfo != null)
	    {
	    	// The stored encoding is applied first, so the first page loads in it.
	    	reader.setEncoding(bookMetaInfo.getEncoding());
	    	final String lastUrl = bookMetaInfo.getLastReadPage();
	    	if (! lastUrl.equals(""))
	    	{
	    		if (lastUrl.startsWith("bookmark://"))
	    		{
	    			String url = lastUrl.substring(11);
	    			url = parseLastXY(url);
	    			navigateTo(url);
	    		}
	    		else
	    		{
	    			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    			alertDialog.setMessage(getString(R.string.navigate_to_last_url_confirmation));
	    			alertDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					navigateTo(parseLastXY(lastUrl));
	    				}
	    			});
	    			alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					navigateTo(reader.getHomepageURL());
	    				}
	    			});
	    			alertDialog.show();
	    		}
	    	}
	    	else
	    	{
	    		navigateTo(reader.getHomepageURL());
	    	}
	    }
	    else
	    	navigateTo(reader.getHomepageURL());
	    
		// Created here so the back key can save bookmarks even if the bookmark dialog was never
		// opened.
		bmAdapter = new BookmarkListAdapter(this);
	}
		
	class ChmWebChromeClient extends WebChromeClient {
		public void onReceivedTitle(WebView view, String title) {
			setTitle(title);
		}
		
		public void onProgressChanged(WebView view, int newProgress) {
			// Activities and WebViews measure progress with different scales.
		    // The progress meter will automatically disappear when we reach 100%
			// set progress bar value
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			if (newProgress == 100)
			{
				CookieSyncManager.getInstance().sync();
			}
		}
	}
	
	/**
	 * Counts the user's zoom steps as a net level and replays them after the next page finishes,
	 * so a new page keeps the zoom. Scale changes between onPageStarted and onPageFinished are
	 * ignored.
	 */
	class ChmWebViewClient extends WebViewClient {
		private boolean ignoreScaleChange = false;
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	ignoreScaleChange = true;
	    }	    
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	// set the zoom level accordingly
	    	int zoom = zoomLevel;
	    	zoomLevel = 0;
	    	
	    	// zoomLevel 2 gives two zoomIn calls; -1 gives one zoomOut. It is reset before the
	    	// loop, so the steps are applied once.
	    	for (int i = 0; i < Math.abs(zoom); i++) {
	    		if (zoom > 0)
	    			view.zoomIn();
	    		else
	    			view.zoomOut();
	    	}

	    	// Cleared only after the replay, so scale changes reported while it runs are not
	    	// counted again.
	    	ignoreScaleChange = false;
	    	
	    	if (isLoadingLastUrl) {
	    		// set x and y to the offset
	    		wv.scrollTo(lastX, lastY);
	    		isLoadingLastUrl = false;
	    	}
	    	
	    	// is this an anchored page?
	    	if (anchor != null)
	    	{
	    		anchor = null;
	    	}
	    }

	    /**
	     * Net zoom-in minus zoom-out steps since the last finished page.
	     */
	    private int zoomLevel = 0;
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// let the WebView handle all navigation
	    	return false;
	    }
	    
	    @Override
	    public void onScaleChanged(WebView view, float oldScale, float newScale) {
	    	if (! ignoreScaleChange)
	    	{
	       		if (oldScale < newScale)
	    			zoomLevel++;
	    		else
	    			zoomLevel--;
	    	}
	    }
	}
	
	/**
	 * A horizontal swipe needs more than 120 px of travel, more than 200 px/s horizontal speed and
	 * at most 250 px of vertical drift. Right-to-left goes to the next page, left-to-right to the
	 * previous one. The vertical branches take no action, and leave the fling to the WebView.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Toast t;
		boolean swiped = false;
		// too far away from vertical line?
	    try {
	        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	            return false;
	        // right to left swipe
	        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE 
	        		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	swiped = true;
				if (reader.getRootNode() == null)
				{
					if (wv.canGoForward())
						wv.goForward();
				}
				else
				{
					// Same neighbour logic as the next menu item.
					String nextURL = reader.getNextURL(wv.getUrl());
					if (nextURL != null)
						navigateTo(nextURL);
					else
					{
						t = Toast.makeText(this, getText(R.string.alreadylastpage), 2000);
						t.show();
					}
				}
	        }
	        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE 
	        		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	swiped = true;
				if (reader.getRootNode() == null)
				{
					if (wv.canGoBack())
						wv.goBack();
				}
				else
				{
					// Same neighbour logic as the prev menu item.
					String prevURL = reader.getPrevURL(wv.getUrl());
					if (prevURL != null)
						navigateTo(prevURL);
					else
					{
						t = Toast.makeText(this, getText(R.string.alreadyfirstpage), 2000);
						t.show();
					}
				}
	        } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE 
	        		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            // bottom to top
	        } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE 
	        		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            // top to bottom
	        }
	    } catch (Exception e) {
	        // ignore
	    }
	    // Only a swipe is reported as handled. Any exception, such as from a null e1, is
	    // swallowed.
	    return swiped;
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
		
	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
