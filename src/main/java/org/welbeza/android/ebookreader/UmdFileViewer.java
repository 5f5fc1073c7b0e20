/*
 * Shows a UMD book one page at a time in a WebView, using the reader held by BookReaderManager for
 * page URLs, page counts and colour and encoding settings. Taps in the top or bottom band of the
 * view, or calls from page JavaScript through JSBridge, turn pages; a double tap in the middle
 * band toggles the seek bar panel. Reading position is stored as "scrollX:scrollY:page" strings,
 * which saveMetaInfo and the bookmark dialog write and parseLastXY reads back. parseLastXY and
 * onActivityResult set lastX, lastY and isLoadingLastUrl before a load, and
 * TxtWebViewClient.onPageFinished uses them to scroll back.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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
import org.welbeza.android.bookreader.UMDBookReader;
import org.welbeza.android.filebrowser.FileBrowserItem;

/**
 * An activity which can open a web page
 * 
 */
public class UmdFileViewer extends Activity {
	
	private WebView wv;
	/**
	 * Read once when the activity is constructed, so BookReaderManager must already hold a
	 * UMDBookReader as its current reader, or the cast fails.
	 */
	private UMDBookReader reader = (UMDBookReader) BookReaderManager.getInstance().getCurrentReader();
	/**
	 * Scroll offsets to restore after the next page load; they are only applied while
	 * isLoadingLastUrl is true.
	 */
	private int lastX,lastY;
	private BookMetaInfo bookMetaInfo;
	private BookmarkListAdapter bmAdapter;
	private SeekBar pageSeekBar;
	/**
	 * Makes the PagingTip activity appear only on the first openPage call of this activity
	 * instance.
	 */
	private boolean firstTime = true;
	
	/**
	 * Straight-line distance between two touch points; for example (0,0) to (9,12) gives 15, which
	 * the touch handler still counts as a tap because it needs more than 15.
	 */
	private double computeDistance(float newx, float newy,
			float oldx, float oldy){
		
		double distance2 = (newx-oldx)*(newx-oldx) +
		                   (newy-oldy)*(newy-oldy);
		
		return Math.sqrt(distance2);		
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.textviewer);
        
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.logo_small);

        wv = (WebView) findViewById(R.id.wv);
        //avoid caching
        wv.clearCache(true);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        wv.setWebChromeClient(new TxtWebChromeClient());
        wv.setWebViewClient(new TxtWebViewClient());
        wv.addJavascriptInterface(new JSBridge(), "JSBridge");
        
        wv.setOnTouchListener(new OnTouchListener() {
        	// Position of the last ACTION_DOWN, used to tell a tap from a drag when the finger
        	// lifts.
        	private float downX = -1,downY = -1;
        	// Time of the previous tap, or -1 after a double tap, so that a third quick tap starts
        	// a new pair instead of toggling again.
        	private long lastEventTime = -1;
        	
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					downX = event.getX();
					downY = event.getY();
				}
				
				if(event.getAction() == MotionEvent.ACTION_UP){
					
					long time = event.getEventTime();
					
					//we want the event to be single click, not a scrolling event
					if(computeDistance(event.getX(), event.getY(), 
							downX, downY)>15){
						// Returning false leaves the gesture to the WebView, so a drag still
						// scrolls the page.
						return false;
					}
					
					float y = event.getY();
					//if the y position is in the center part, check if double tap
					//happens. If so show or close the seekBar.
					int height = wv.getHeight();
					// With a height of 1000, the bands are y < 400 for the previous page, y > 600
					// for the next page, and the middle between them; y exactly 400 or 600 falls
					// in none and only updates lastEventTime.
					int twoFifths = height*2/5;
					int threeFifths = height*3/5;
					if(y < threeFifths && y > twoFifths){
						//check is double tap
						if(lastEventTime>0 && time-lastEventTime < 300){
							//bingo, we think that it is a double tap action
							LinearLayout pageSeekLinearLayout = (LinearLayout)findViewById(R.id.PageSeekLinearLayout);
							if(pageSeekLinearLayout.getVisibility() == View.VISIBLE){
								pageSeekLinearLayout.setVisibility(View.GONE);
							}else{
								pageSeekLinearLayout.setVisibility(View.VISIBLE);
							}
							lastEventTime = -1;
						}else{
							lastEventTime = time;
						}
						return true;
					}
					
					if(y < twoFifths){
						//goto prev page
						openPrevPage();
					}else if(y > threeFifths){
						//goto next page
						openNextPage();
					}
					lastEventTime = time;
					return true;
				}
								
				return false;
			}
		});
        
        ImageButton imageButton = (ImageButton)findViewById(R.id.ZoomIn);
        imageButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				wv.zoomIn();
			}
		});
        
        imageButton = (ImageButton)findViewById(R.id.ZoomOut);
        imageButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				wv.zoomOut();
			}
		});
        
        this.pageSeekBar = (SeekBar)findViewById(R.id.PageSeekBar);
        // Seek progress is zero-based, so a 50-page book uses progress 0 to 49.
        this.pageSeekBar.setMax(reader.getTotalPages()-1);
        this.pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		
    		// One-based page chosen while dragging; it is only opened when the drag ends, so
    		// moving the thumb updates just the title.
    		private int pageNo = 1;
    		
			public void onStopTrackingTouch(SeekBar seekBar) {
				openPage(pageNo);
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				pageNo = progress+1;
				setTitle(pageNo+"/"+reader.getTotalPages());
			}
		});

        this.bookMetaInfo = reader.getBookMetaInfo();
        if (bookMetaInfo == null){
        	//jump to the homepage
        	openPage(reader.getHomepageURL());
        }else{
        	this.reader.setEncoding(bookMetaInfo.getEncoding());
        	this.reader.setBgColor(bookMetaInfo.getBgColor());
        	this.reader.setTextColor(bookMetaInfo.getTxtColor());
			final String lastUrl = bookMetaInfo.getLastReadPage();
			if (!lastUrl.equals("")){
				if (lastUrl.startsWith("bookmark://")){
					String url = parseLastXY(lastUrl.substring("bookmark://".length()));
					// parseLastXY also stores the scroll offsets and sets isLoadingLastUrl, so
					// onPageFinished scrolls back to them.
					openPage(Integer.parseInt(url));
				}else{
					//ask whether the user want to open the last page
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setMessage(getString(R.string.navigate_to_last_url_confirmation));
					alertDialog.setButton(getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									openPage(Integer.parseInt(parseLastXY(lastUrl)));
								}
							});
					alertDialog.setButton2(getString(R.string.cancel_button),
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									openPage(reader.getHomepageURL());
								}
							});
					alertDialog.show();
				}
			}else{
				openPage(reader.getHomepageURL());
			}
        }
        
        bmAdapter = new BookmarkListAdapter(this);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data != null){
			// Results from activities other than EncodingList are filtered out by the request code
			// check below.
			String selectedEncoding = data.getStringExtra("encoding");
	
			//refresh the content
			if (requestCode == EncodingList.class.hashCode() &&
					data != null &&
					resultCode == Activity.RESULT_OK &&
					!this.reader.getEncoding().equalsIgnoreCase(selectedEncoding)){
				this.reader.setEncoding(selectedEncoding);
				// The scroll position is captured before the reload so that onPageFinished can
				// return to the same spot in the page, now shown with the new encoding.
				lastX = wv.getScrollX();
				lastY = wv.getScrollY();
				isLoadingLastUrl = true;
				openPage(reader.getCurrentPage());
			}
		}
	}
	
	private void saveMetaInfo(){
		// Writes the same "x:y:page" format that parseLastXY reads; for example scroll 10,250 on
		// page 7 is stored as "10:250:7".
		bookMetaInfo.setLastReadPage(wv.getScrollX()+":"+wv.getScrollY()+":"+reader.getCurrentPage());
		bookMetaInfo.setType("txt");
		bookMetaInfo.setEncoding(this.reader.getEncoding());
		bookMetaInfo.setLastModifiedTime(String.valueOf(new File(reader.getFilePath()).lastModified()));
		bookMetaInfo.setBgColor(this.reader.getBgColor());
		bookMetaInfo.setTxtColor(this.reader.getTxtColor());
		BookMetaInfoManager.save(bookMetaInfo);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saves the position and bookmarks, then passes the key on so the default back handling
		// still closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			this.saveMetaInfo();
			if (bmAdapter != null)
				bmAdapter.save();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * open a webpage according to the url
	 * @param url
	 */
	private void openPage(String url){
		if(firstTime){
			firstTime = false;
			Intent myIntent = new Intent(this, PagingTip.class);
			startActivity(myIntent);
		}
		wv.loadUrl(url);
	}

	/**
	 * open a page according to the page number
	 * @param pageNumber
	 */
	private void openPage(int pageNumber){
		if(firstTime){
			firstTime = false;
			Intent myIntent = new Intent(this, PagingTip.class);
			startActivity(myIntent);
		}
		// The cache is cleared so the page is loaded again rather than served from cache, which
		// matters when it is reopened after an encoding or colour change.
		wv.clearCache(true);
		wv.loadUrl(reader.getPageUrl(pageNumber));
		this.pageSeekBar.setVisibility(View.VISIBLE);
		updateSeekBar();
	}

	private void updateSeekBar() {
		// The reader's current page is read after the load call, and one is subtracted to match
		// the zero-based seek range.
		this.pageSeekBar.setProgress(reader.getCurrentPage()-1);
		setTitle(new File(reader.getFilePath()).getName()+" : "+reader.getCurrentPage() + "/" + reader.getTotalPages());
	}

	private void openNextPage(){
		// The reader returns -1 when there is no next page; in that case only a toast is shown and
		// the page stays as it is.
		int nextPageNumber = reader.getNextPage();
		if(nextPageNumber == -1){
			Toast t = Toast.makeText(this, getText(R.string.alreadylastpage), 2000);
			t.show();
		}else{
			wv.loadUrl(reader.getPageUrl(nextPageNumber));
			updateSeekBar();
		}
	}
	
	private void openPrevPage(){
		// As with the next page, -1 means the first page is already shown.
		int prevPageNumber = reader.getPrevPage();
		if(prevPageNumber == -1){
			Toast t = Toast.makeText(this, getText(R.string.alreadyfirstpage), 2000);
			t.show();
		}else{
			wv.loadUrl(reader.getPageUrl(prevPageNumber));
			updateSeekBar();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.txtviewer_menu, menu);
	    
	    // These two items of the shared text viewer menu are hidden in this viewer.
	    menu.findItem(R.id.autopage).setVisible(false);
	    menu.findItem(R.id.txtencoding).setVisible(false);
        
	    return true;
	}
	
	/**
	 * colorTheme is the spinner position: 0 gives dark text on light grey, 1 gives light grey text
	 * on black, and any other value keeps the colours. The current page is reloaded in every case.
	 */
	private void changeColor(int colorTheme){
		switch (colorTheme) {
		case 0:
			this.reader.setBgColor("#EFEFEF");
			this.reader.setTextColor("#000000");
			break;
		case 1:
			this.reader.setBgColor("#000000");
			this.reader.setTextColor("#EFEFEF");
			break;
		default:
			break;
		}
		openPage(reader.getCurrentPage());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.txtorientation:	        
	        if (getResources().getConfiguration().orientation !=
	            Configuration.ORIENTATION_PORTRAIT) {
	            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        } else {
	            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
	        return true;
	    case R.id.txtbookmark:
	    	// A new adapter is made each time the dialog opens, and the back key saves whichever
	    	// adapter is current.
	    	bmAdapter = new BookmarkListAdapter(this);
	    	
	    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	        alertDialog.setTitle(R.string.bookmark_title);
	        final View view = View.inflate(this, R.layout.bookmarklist, null);
			alertDialog.setView(view);
			alertDialog.setTitle(R.string.bookmark_title);
			
			Button addButton = (Button)view.findViewById(R.id.AddBookmarkButton);
			addButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					EditText et = (EditText)view.findViewById(R.id.BookmarkDescriptionEditText);
					// The bookmark key uses the same "x:y:page" format as the saved reading
					// position.
					UmdFileViewer.this.bmAdapter.addBookMark(wv.getScrollX()+":"+wv.getScrollY()+":"+reader.getCurrentPage(),
							et.getText().toString());
				}
			});
			ListView bmListView = (ListView)view.findViewById(R.id.BookmarkListView);
			bmListView.setAdapter(bmAdapter);
			
	        alertDialog.setButton(getString(R.string.open_button),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	FileBrowserItem selectedItem = bmAdapter.getSelectedBookmark();
	                    	if (selectedItem != null){
		                    	if (selectedItem.getFilePath().equals(
		                    			BookReaderManager.getInstance().getCurrentReader().getFilePath())){
		                    		//open position
		                    		String url = parseLastXY(selectedItem.getLastReadPage());
		                    		openPage(Integer.parseInt(url));
		                    	}else{
		                    		//hand the bookmark of another book back to the caller
				    	        	Intent resultIntent = new Intent();
		    	        			resultIntent.putExtra("bookmark", true);
		    	        			resultIntent.putExtra("filepath", selectedItem.getFilePath());
		    	        			resultIntent.putExtra("lastUrl", "bookmark://"+
		    	        					selectedItem.getLastReadPage());
		    	        			setResult(Activity.RESULT_OK, resultIntent);
		    	        			// Saves this book's position before finishing, because the
		    	        			// back key handler does not run on this path.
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
	    case R.id.colorsetting:
	    	AlertDialog colorSettingDialog = new AlertDialog.Builder(this).create();
	    	colorSettingDialog.setTitle(R.string.color_setting);
	    	final Spinner spinner = new Spinner(this);
	    	
	    	ArrayAdapter<String> spinnerArrayAdapter = 
	    		new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
	    				new String[]{this.getString(R.string.color_setting_1),
	    					this.getString(R.string.color_setting_2)});
	    	spinner.setAdapter(spinnerArrayAdapter);
	    	colorSettingDialog.setView(spinner);
	    	
	    	colorSettingDialog.setButton(this.getString(R.string.ok_button), 
    			new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	changeColor(spinner.getSelectedItemPosition());
                }
	    	});
	    	
	    	colorSettingDialog.setButton2(this.getString(R.string.cancel_button),
	    			new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	
                }
	    	});
	    	
	    	colorSettingDialog.show();
	    	return true;
	    default:
	        return false;
		}
	}	
	
	/**
	 * Parse the x:y string to get the link
	 * @param lastUrl
	 * @return the page number string
	 */
	private String parseLastXY(String lastUrl){
		// For "10:250:7" the first colon is at 2 and the second at 6, which gives lastX 10, lastY
		// 250 and the return value "7". A string without two colons is returned unchanged and
		// leaves the offsets and flag as they are.
		int firstPos = lastUrl.indexOf(':');
		if (firstPos < 0 )
			return lastUrl;
		else{
			String xString = lastUrl.substring(0, firstPos);
			int secondPos = lastUrl.indexOf(':', firstPos+1);
			if (secondPos < 0)
				return lastUrl;
			String yString = lastUrl.substring(firstPos+1, secondPos);
			//parse the values
			this.lastX = 0;
			this.lastY = 0;
			try{
				this.lastX = Integer.parseInt(xString);
				this.lastY = Integer.parseInt(yString);
			}catch (NumberFormatException e) {
				// After a parse failure the whole input is returned, since secondPos+1 becomes 0.
				// The flag is still set, so the page scrolls to whatever offsets were stored: 0,
				// or x alone when only y failed.
				secondPos = -1;
			}
			isLoadingLastUrl = true;
			return lastUrl.substring(secondPos+1);
		}
	}  
	
    /**
     * Its methods are called from page JavaScript, not on the UI thread, so they only post
     * messages to mHandler, which opens pages on the thread that created it.
     */
    public class JSBridge {
    	
    	public void nextPage(){
    		Message msg = new Message();
    		msg.what = 0;
    		mHandler.sendMessage(msg);
    	}
    	
    	public void prevPage(){
    		Message msg = new Message();
    		msg.what = 1;
    		mHandler.sendMessage(msg);
    	}
    }
	
	/**
	 * Message code 0 opens the next page and 1 opens the previous page, matching JSBridge.
	 */
	private final Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			if (msg.what == 0){
				openNextPage();
			}else if (msg.what == 1){
				openPrevPage();
			}
		}
	};

    class TxtWebViewClient extends WebViewClient {
        /**
         * True from the start of a load until the zoom is replayed, so scale changes made by
         * loading or by the replay are not counted as user zoom steps.
         */
        private boolean ignoreScaleChange = false;
        
        /*
         * Counts how many times the user zoomed in or out,
         * so the zoom can be restored after a new page is loaded.
         */
        private int zoomLevel = 0;
    	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			ignoreScaleChange = true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Replays the net zoom steps counted since the last load and then clears the count;
			// for example, two zoom-ins give two zoomIn calls on the new page.
			int zoom = zoomLevel;
			zoomLevel = 0;
			for(int i = 0;i < Math.abs(zoom); i ++)
				if (zoom > 0)
					view.zoomIn();
				else
					view.zoomOut();
			ignoreScaleChange = false;
            // Only loads started through parseLastXY or an encoding change set this flag, so
            // ordinary page turns keep the scroll position the WebView gives them.
            if(isLoadingLastUrl){
            	view.scrollTo(lastX, lastY);
            	isLoadingLastUrl = false;
            }
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links are loaded inside this WebView.
			return false;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale,
				float newScale) {
			if (!ignoreScaleChange){
				if (oldScale < newScale)
					zoomLevel++;
				else
					zoomLevel--;
			}
		}
    }

    class TxtWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The page title replaces the "file : page/total" title that updateSeekBar set.
            UmdFileViewer.this.setTitle(title);
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Window progress runs from 0 to 10000, so the WebView's 0 to 100 value is multiplied
            // by 100.
            UmdFileViewer.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
            if(newProgress == 100) {
                CookieSyncManager.getInstance().sync();
            }
        }
    }
	/**
	 * Shared between parseLastXY, onActivityResult and TxtWebViewClient.onPageFinished, and
	 * cleared once the saved scroll position has been applied.
	 */
	private boolean isLoadingLastUrl = false;
}
