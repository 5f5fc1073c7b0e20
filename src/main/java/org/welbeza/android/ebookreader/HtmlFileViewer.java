/*
 * Displays an HTML book in a WebView, loading pages through the local HTTP file server the reader
 * starts, and restores, saves and bookmarks the reading position. A position is stored as
 * "x:y:url"; parseLastXY splits it, keeps x and y in lastX and lastY, and sets isLoadingLastUrl so
 * that onPageFinished scrolls there once the page has loaded. The WebView client counts the user's
 * zoom steps on one page and replays them on the next. On Back, the position, encoding and file
 * time go to BookMetaInfoManager, and the bookmark adapter is saved.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.welbeza.android.bookreader.BookReaderManager;
import org.welbeza.android.bookreader.HtmlBookReader;
import org.welbeza.android.bookreader.HttpFileServer;
import org.welbeza.android.filebrowser.FileBrowserItem;

public class HtmlFileViewer extends Activity {
	private WebView wv;
	private HtmlBookReader reader;
	
	private boolean isLoadingLastUrl = false;
	private int lastX;
	private int lastY;
	
	private BookMetaInfo bookMetaInfo;

	private BookmarkListAdapter bmAdapter;

	/**
	 * Skips the bare server prefix, and drops a "#fragment" when it follows ".htm":
	 * ".../ch1.htm#s2" loads ".../ch1.htm". Without "#", poundPos is -1, so the whole URL is
	 * loaded.
	 */
	private void navigateTo(String url) {
		if (!url.equals(reader.getHttpPrefix())) {
			int dotPos = url.indexOf(".htm");
			int poundPos = url.indexOf("#");
			if (dotPos < poundPos) {
				wv.loadUrl(encodeURL(url.substring(0, poundPos)));
			} else {
				wv.loadUrl(encodeURL(url));
			}
		}
	}
	
	public HtmlFileViewer() {
		// The current reader must already be an HtmlBookReader when the activity is built, or the
		// cast throws.
		reader = (HtmlBookReader) BookReaderManager.getInstance().getCurrentReader();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, which Android requires.
		requestWindowFeature(Window.FEATURE_PROGRESS); 
	    getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.htmlviewer);
	    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo_small);

	    // The server is started before any navigateTo call, so the first page load has something
	    // to connect to.
	    reader.startService();
		
		wv = (WebView) findViewById(R.id.htmlwv);
		wv.clearCache(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new HtmlWebChromeClient());
		wv.setWebViewClient(new HtmlWebViewClient());
		wv.getSettings().setBuiltInZoomControls(true);
		
        bookMetaInfo = reader.getBookMetaInfo();
        if (bookMetaInfo != null) {
        	// The book's saved encoding is set on the reader before any page is loaded.
        	reader.setEncoding(bookMetaInfo.getEncoding());
        	
        	final String lastUrl = bookMetaInfo.getLastReadPage();        	
        	if (lastUrl.equals("")) {
        		navigateTo(reader.getHomepageURL());
        	} else {
        		if (lastUrl.startsWith("bookmark://")) {
        			String url = parseLastXY(lastUrl.substring(11));
        			navigateTo(url);
        		} else {
        			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        			alertDialog.setMessage(getString(R.string.navigate_to_last_url_confirmation));
        			alertDialog.setButton(getString(R.string.ok_button), 
        					new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int which) {
        							navigateTo(parseLastXY(lastUrl));
        						}
        					});
        			alertDialog.setButton2(getString(R.string.cancel_button), 
        					new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int which) {
        							navigateTo(reader.getHomepageURL());
        						}
        					});
        			alertDialog.show();
        		}
        	}
        } else {
    		navigateTo(reader.getHomepageURL());
    	}
        
        // Created here as well as from the menu, so that Back can save bookmarks even if the
        // dialog was never opened.
        bmAdapter = new BookmarkListAdapter(this);
	}
	
	/**
	 * Keeps everything up to and including the first occurrence of the server port, then
	 * URL-encodes each path segment as UTF-8 and joins them with "/": "host:8080/a b/c.htm"
	 * becomes "host:8080/a+b/c.htm".
	 */
	private String encodeURL(String url) {
		String portString = Integer.toString(HttpFileServer.getInstance().getPort());
		int startOfPort = url.indexOf(portString);
		int startOfsuffix = startOfPort + portString.length() + 1;
		String suffix = url.substring(startOfsuffix);
		
		StringBuilder sb = new StringBuilder(url.substring(0, startOfPort + portString.length()));
		String[] frags = suffix.split("/");
		for (String s : frags) {
			try {
				// UTF-8 is a charset that every Java platform must support, so the empty catch is
				// not reached.
				sb.append("/" + URLEncoder.encode(s, "UTF-8")); 
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		return sb.toString(); 
	}

	class HtmlWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			HtmlFileViewer.this.setTitle(title);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
	        // The progress feature runs from 0 to 10000 while WebView reports 0 to 100, so 50
	        // percent becomes 5000.
	        HtmlFileViewer.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);         
		}
		
	}
	
	class HtmlWebViewClient extends WebViewClient {
		/**
		 * Scale changes are ignored from page start until page finish, so that zooming caused by a
		 * page load is not counted as a user step; zoomLevel is the net number of user zoom-ins
		 * minus zoom-outs on the current page.
		 */
		private boolean ignoreScaleChange = false;
		private int zoomLevel = 0;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView follow links itself, so they stay inside this
			// viewer.
			return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			ignoreScaleChange = true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			int zoom = zoomLevel;
			// Reset before the replay, and scale changes counted again, so that replayed steps
			// start a fresh count and the zoom carries on to the page after.
			zoomLevel = 0;
			ignoreScaleChange = false;
			// Two zoom-ins and one zoom-out on the previous page leave zoom at 1, so the new page
			// gets one zoomIn.
			for (int i = 0; i < Math.abs(zoom); i++) {
				if (zoom > 0) {
					view.zoomIn();
				} else {
					view.zoomOut();
				}
			}
			
			// A restored or bookmarked position is applied only once, on the first page finish
			// after parseLastXY.
			if (isLoadingLastUrl) {
				wv.scrollTo(lastX, lastY);
				isLoadingLastUrl = false;
			}
		}
		
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			if (!ignoreScaleChange) {
				if (oldScale < newScale) {
					zoomLevel++;
				} else {
					zoomLevel--;
				}
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves first, then the superclass handles the key, which closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveMetaInfo();
			if (bmAdapter != null) {
				bmAdapter.save();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.htmlviewer_menu, menu);
		return true;
	}
	
	private void saveMetaInfo() {
		String lastUrl = wv.getUrl();
		// Before any page has loaded there is no position, and the stored one stays.
		if (lastUrl == null)
			return;
		try {
			// Decoding undoes encodeURL's per-segment encoding, so the stored URL can be passed to
			// navigateTo again.
			lastUrl = URLDecoder.decode(wv.getUrl(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}  
		lastUrl = wv.getScrollX() + ":" + wv.getScrollY() + ":" + lastUrl;
		bookMetaInfo.setLastReadPage(lastUrl);
		bookMetaInfo.setType("chm");
		bookMetaInfo.setEncoding(reader.getEncoding());
		
		File f = new File(reader.getFilePath());
		// The book file's modification time is stored as a decimal string next to the position.
		bookMetaInfo.setLastModifiedTime(String.valueOf(f.lastModified()));
		
		BookMetaInfoManager.save(bookMetaInfo);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.htmlbookmark:
			// A fresh adapter is made each time the dialog opens.
			bmAdapter = new BookmarkListAdapter(this);
			
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.bookmark_title);
            final View view = View.inflate(this, R.layout.bookmarklist, null);
            alertDialog.setView(view);
            alertDialog.setTitle(R.string.bookmark_title);
            
            Button addButton = (Button)view.findViewById(R.id.AddBookmarkButton);
            addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText et = (EditText)view.findViewById(R.id.BookmarkDescriptionEditText);
					String lastUrl = wv.getUrl();
					// Before any page has loaded there is nothing to bookmark.
					if (lastUrl == null)
						return;
					try {
						lastUrl = URLDecoder.decode(wv.getUrl(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}  
					lastUrl = wv.getScrollX() + ":" + wv.getScrollY() + ":" + lastUrl;

					// A bookmark holds its position in the same "x:y:url" form that saveMetaInfo
					// writes.
					bmAdapter.addBookMark(lastUrl, et.getText().toString());
				}
			});
            
            // Add adapter
            ListView bmListView = (ListView)view.findViewById(R.id.BookmarkListView);
            bmListView.setAdapter(bmAdapter);
            
            alertDialog.setButton(getString(R.string.open_button), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							FileBrowserItem selectedItem = bmAdapter.getSelectedBookmark();
							if (selectedItem != null) {
								if (selectedItem.getFilePath().equals(BookReaderManager.
										getInstance().getCurrentReader().getFilePath())) {
									String url = parseLastXY(selectedItem.getLastReadPage());
									navigateTo(url);
								} else {
									Intent resultIntent = new Intent();
									resultIntent.putExtra("bookmark", true);
									resultIntent.putExtra("filepath", selectedItem.getFilePath());
				        			resultIntent.putExtra("lastUrl", "bookmark://" + selectedItem.getLastReadPage());
				        			HtmlFileViewer.this.setResult(RESULT_OK, resultIntent);
				        			saveMetaInfo();
									finish();
								}							
							}
						}
					});
            
            alertDialog.setButton2(getString(R.string.cancel_button), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

            alertDialog.setButton3(getString(R.string.delete_button), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							bmAdapter.deleteSelectedBookmark();
						}
					});

            alertDialog.show();
			return true;
		case R.id.htmlorientation:
			// Any orientation other than portrait switches to portrait; portrait switches to
			// landscape.
			Configuration config = getResources().getConfiguration();
			if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			return true;
		}
		return false;
	}
	
	private String parseLastXY(final String lastUrl) {
		int firstPos = lastUrl.indexOf(':');
        if (firstPos < 0) return lastUrl;
        
        String xString = lastUrl.substring(0, firstPos);
        int secondPos = lastUrl.indexOf(':', firstPos + 1);
        if (secondPos < 0) return lastUrl;
        
        String yString = lastUrl.substring(firstPos + 1, secondPos);
        lastX = 0;
        lastY = 0;
        try {
        	lastX = Integer.parseInt(xString);
        	lastY = Integer.parseInt(yString);
        } catch (NumberFormatException e) {
        	secondPos = -1;
        }
        
        isLoadingLastUrl = true;
        
        return lastUrl.substring(secondPos + 1);
	}
}
