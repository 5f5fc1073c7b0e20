/*
 * Shows the current TxtBookReader's book in a WebView in one of three ways: one page at a time, as
 * the whole file at once, or, for non-text books, by loading a URL under the reader's prefix.
 * openPage chooses among these. openNextPage, openPrevPage, the seek bar, taps and JavaScript
 * calls through JSBridge all change the page by giving the reader its new page number and
 * reloading the WebView. The reading position is kept as "x:y:page". saveMetaInfo and bookmarks
 * write it, and parseLastXY reads it back, setting lastX, lastY and isLoadingLastUrl so that
 * TxtWebViewClient.onPageFinished scrolls back once the page has loaded.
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
import org.welbeza.android.bookreader.TxtBookReader;
import org.welbeza.android.filebrowser.FileBrowserItem;

/**
 * A text file viewer. It reuse WebView to display text
 */
public class TxtFileViewer extends Activity {
	private WebView wv;//主要展示页面的控件
	private final String mimetype = "text/html";
	/**
	 * Only the charset given to loadDataWithBaseURL; the book's own encoding is kept by the reader
	 * and changed through EncodingList.
	 */
	private String encoding = "UTF8";
	/**
	 * Taken from BookReaderManager when the activity is constructed, so a TxtBookReader must
	 * already be the current reader by then; any other reader type makes this cast throw.
	 */
	private TxtBookReader reader = (TxtBookReader) BookReaderManager.getInstance().getCurrentReader();
	private BookMetaInfo bookMetaInfo;

	/**
	 * True while text is shown page by page rather than as a whole file; it decides how openPage
	 * loads, whether edge taps turn pages, and the checked state of the menu item.
	 */
	private boolean autoPage = false;
	/**
	 * Created during construction on the main thread, so its messages run there. JSBridge posts to
	 * it so page turns asked for by script touch the WebView on that thread. What 0 turns forward,
	 * 1 turns back, and anything else is ignored.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				openNextPage();
			} else if (msg.what == 1)
				openPrevPage();
		}
	};
	/**
	 * Makes openPage start PagingTip only for the first page opened in paged mode during this
	 * activity's life.
	 */
	private boolean firstTime = true;

	private SeekBar pageSeekBar;
	private BookmarkListAdapter bmAdapter;

	/**
	 * Set just before a load whose scroll must be restored; onPageFinished scrolls to lastX/lastY
	 * and clears it, so later loads keep their own scroll.
	 */
	private boolean isLoadingLastUrl=false;
	private int lastX;//页面加载完成后要恢复的滚动位置
	private int lastY;

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	//计算屏幕坐标差值
	private double computeDistance(float newx, float newy, float oldx,
			float oldy) {
		// Straight-line distance: a move of 9 across and 12 down gives 15, which the touch
		// listener still treats as a tap because only more than 15 is refused.
		double distance2 = (newx - oldx) * (newx - oldx) + (newy - oldy)
				* (newy - oldy);
		return Math.sqrt(distance2);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);// 窗口特征：进度
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.textviewer);//设置ContextView
		//窗口特征：左侧图标
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.logo_small);
		wv = (WebView) findViewById(R.id.wv);
		wv.clearCache(true);//清理缓存
		wv.getSettings().setJavaScriptEnabled(true);//允许javascript脚本
		wv.setWebChromeClient(new TxtWebChromeClient());
		wv.setWebViewClient(new TxtWebViewClient());
		// The reader looks up the files that a served page asks for, such as pictures, in the assets.
		reader.setAssets(getAssets());
		
		// Script in the shown pages can call JSBridge.nextPage() and prevPage() to turn pages.
		wv.addJavascriptInterface(new JSBridge(), "JSBridge");
		
		wv.setOnTouchListener(new View.OnTouchListener() {
			// Event time of the last tap that was not a double tap. It is set to -1 after a double
			// tap so a third tap cannot pair with the second.
			private long lastEventTime = -1;
			private float downX = -1;
			private float downY = -1;

			//覆写onTouch
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();//x坐标
					downY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					long time = event.getEventTime();
					// A finger that moved more than 15 pixels is a drag or scroll, so the event is
					// left to the WebView.
					if (computeDistance(event.getX(), event.getY(), downX,
							downY) > 15) {
						return false;//不处理
					}
					
					float y = event.getY();
					int height = wv.getHeight();
					// Splits the view into three bands. With a height of 500, y below 200 is the
					// top band, y above 300 is the bottom band, and the rest is the middle.
					int twoFifths = height * 2 / 5;
					int threeFifths = height * 3 / 5;
					
					// Two middle-band taps less than 300 ms apart toggle the page seek controls.
					if (y < threeFifths && y > twoFifths && lastEventTime>0 && (time - lastEventTime) < 300) {
						LinearLayout pageSeekLinearLayout = (LinearLayout) findViewById(R.id.PageSeekLinearLayout);
						if(pageSeekLinearLayout.getVisibility()==View.VISIBLE)
							pageSeekLinearLayout.setVisibility(View.GONE);
						else
							pageSeekLinearLayout.setVisibility(View.VISIBLE);
						
						lastEventTime = -1;
					}
					else{
						
						// In paged mode a top-band tap goes back a page and a bottom-band tap goes
						// forward. A middle-band tap, or any tap when not paged, only records its
						// time for double-tap detection.
						if (autoPage && y < twoFifths) {
							openPrevPage();
						} else if (autoPage && y > threeFifths) {
							openNextPage();
						}
						lastEventTime = time;
					}
					return true;//是被处理了的
				}
				return false;
			}
		});
		
		ImageButton zoomIn = (ImageButton) findViewById(R.id.ZoomIn);
		zoomIn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				wv.zoomIn();
			}
		});
		
		ImageButton zoomOut = (ImageButton) findViewById(R.id.ZoomOut);
		zoomOut.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				wv.zoomOut();
			}
		});
	
		
		pageSeekBar = (SeekBar) findViewById(R.id.PageSeekBar);
		// Progress counts from 0 while pages count from 1: with 50 pages the range is 0 to 49, and
		// progress 49 means page 50.
		pageSeekBar.setMax(reader.getTotalPages()-1);//页码，从0开始
		// While dragging, only the title follows the thumb. The page is loaded once, on release,
		// from the last pageNo seen.
		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private int pageNo = 1;
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				pageNo = progress+1;
				TxtFileViewer.this.setTitle(pageNo+"/"+reader.getTotalPages());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				openPage(pageNo);
			}
		});
		
		// Text books of more than 40 pages start in paged mode; shorter ones are loaded whole.
		if(reader.isReadingTxt()) {
			if(reader.getTotalPages()>40) {
				autoPage = true;
			}
		}
		
		// Saved settings are applied to the reader before the first page opens, so that page
		// renders with them.
		bookMetaInfo = reader.getBookMetaInfo();
		if (bookMetaInfo != null) {
			//set configuration
			reader.setEncoding(bookMetaInfo.getEncoding());
			reader.setBgColor(bookMetaInfo.getBgColor());
			reader.setTextColor(bookMetaInfo.getTxtColor());
			//load last reading page
			final String lastUrl = bookMetaInfo.getLastReadPage();
			
			if (!lastUrl.equals("")) {
				if(lastUrl.startsWith("bookmark://")) {
					String url = parseLastXY(lastUrl.substring(11));
					openPage(Integer.parseInt(url));
				}
				else {
					// Any other saved position is restored only if the user agrees. Cancelling
					// opens the reader's home page, whose URL must parse as a page number.
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setMessage(getString(R.string.navigate_to_last_url_confirmation));
					alertDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openPage(Integer.parseInt(parseLastXY(lastUrl)));
						}
					});
					alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									openPage(Integer.parseInt(reader.getHomepageURL()));
								}
							});
					alertDialog.show();
				}
			}
			else {
				openPage(Integer.parseInt(reader.getHomepageURL()));
			}
		} else {
			openPage(Integer.parseInt(reader.getHomepageURL()));
		}
		
		bmAdapter = new BookmarkListAdapter(TxtFileViewer.this);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String selectedEncoding = null;
		if(data != null)
			selectedEncoding = data.getStringExtra("encoding");
		// Matches the request code used when starting EncodingList, which tells this result apart.
		if (requestCode == EncodingList.class.hashCode()) {
			if (data != null && resultCode == Activity.RESULT_OK) {
				// Only a different encoding reloads. The scroll is stored first and restored by
				// onPageFinished, so the reader stays at the same spot on the re-decoded page.
				if (!reader.getEncoding().equalsIgnoreCase(selectedEncoding)) {
					reader.setEncoding(selectedEncoding);
					lastX = wv.getScrollX();
					lastY = wv.getScrollY();
					isLoadingLastUrl = true;
					openPage(reader.getCurrentPage());
				}
			}
		}
	}
	
	private void saveMetaInfo() {
		// Stored as "scrollX:scrollY:page", the form parseLastXY reads back; the file's
		// lastModified time is saved alongside as text.
		bookMetaInfo.setLastReadPage(wv.getScrollX() + ":" + wv.getScrollY()+":" + reader.getCurrentPage());
		bookMetaInfo.setType("txt");
		bookMetaInfo.setEncoding(reader.getEncoding());
		bookMetaInfo.setLastModifiedTime(new File(reader.getFilePath())
				.lastModified() + "");
		bookMetaInfo.setBgColor(reader.getBgColor());
		bookMetaInfo.setTxtColor(reader.getTxtColor());
		BookMetaInfoManager.save(bookMetaInfo);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saving happens before super.onKeyDown, which finishes the activity for the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveMetaInfo();
			
			if(bmAdapter!=null)
				bmAdapter.save();
		}
		return super.onKeyDown(keyCode, event);
	}


	private void openPage(int pageNo) {
		if(autoPage&&firstTime) {
			firstTime = false;
			Intent myIntent = new Intent(this, PagingTip.class);
			startActivity(myIntent);
		}
		
		wv.clearCache(true);
		
		// Non-text books are served by the reader under its URL prefix, so a URL is loaded and
		// pageNo is unused. Text is handed over as HTML data, either one page or the whole file.
		if(!reader.isReadingTxt()) {
			wv.loadUrl(reader.getURLPrefix()+"/"+"dummy");
		}
		else if (autoPage) {
			wv.loadDataWithBaseURL("", reader.getPageAt(pageNo), mimetype, encoding, "");
			// The reader's page number must be set before updateSeekBar, which reads it back to
			// position the bar and title.
			reader.setPageNumber(pageNo);
			pageSeekBar.setVisibility(View.VISIBLE);
			updateSeekBar();
		}
		else {
			setTitle(new File(reader.getFilePath()).getName());
			wv.loadDataWithBaseURL("", reader.getFileContent(), mimetype, encoding, "");
			// INVISIBLE rather than GONE keeps the bar's space in the layout.
			pageSeekBar.setVisibility(View.INVISIBLE);
		}
	}
	
	private void updateSeekBar() {
		pageSeekBar.setProgress(reader.getCurrentPage()-1);//基于reader内部的currentPage，所以要在setPageNumber之后调用
		TxtFileViewer.this.setTitle(new File(reader.getFilePath()).getName()+" : "+reader.getCurrentPage()+"/"+reader.getTotalPages());
	}

	private void openNextPage() {
		// The reader answers -1 when there is no further page; a toast is shown and nothing is
		// loaded.
		int nextPageNumber = reader.getNextPage();
		if (nextPageNumber == -1) {
			Toast t = Toast.makeText(this,
					getText(R.string.alreadylastpage), 2000);
			t.show();
		} else {
			reader.setPageNumber(nextPageNumber);
			wv.loadDataWithBaseURL("", reader.getPageAt(nextPageNumber),
					mimetype, encoding, "");
			updateSeekBar();
		}
	}

	private void openPrevPage() {
		// Mirrors openNextPage, with -1 meaning the first page is already shown.
		int prevPageNumber = reader.getPrevPage();
		if (prevPageNumber == -1) {
			Toast t = Toast.makeText(this,
					getText(R.string.alreadyfirstpage), 2000);
			t.show();
		} else {
			reader.setPageNumber(prevPageNumber);
			wv.loadDataWithBaseURL("", reader.getPageAt(prevPageNumber),
					mimetype, encoding, "");
			updateSeekBar();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.txtviewer_menu, menu);
		// Paging only applies to text books, so the toggle is hidden for others and otherwise
		// shows the current mode.
		menu.findItem(R.id.autopage).setVisible(reader.isReadingTxt());//设置是否隐藏
		menu.findItem(R.id.autopage).setChecked(autoPage);
		
		return true;
	}
	
	private void changeColor(int colorTheme) {
		// Theme 0 is a light background with dark text, and 1 is the reverse. Any other value
		// keeps the colours. The page is reopened either way so the colours render.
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

	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.txtorientation:
			// Forces the opposite of the current orientation; any orientation other than portrait,
			// such as undefined, goes to portrait.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;

		case R.id.txtbookmark:
			// A fresh adapter is made for each dialog; it is also the one onKeyDown saves on back.
			bmAdapter = new BookmarkListAdapter(this);
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.bookmark_title);
			final View view = View.inflate(this, R.layout.bookmarklist, null);
			alertDialog.setView(view);
			alertDialog.setTitle(R.string.bookmark_title);
			Button addButton = (Button) view.findViewById(R.id.AddBookmarkButton);
			addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText et = (EditText) view.findViewById(R.id.BookmarkDescriptionEditText);
					// The bookmark records the position in the same "x:y:page" form as the saved
					// reading position.
					bmAdapter.addBookMark(wv.getScrollX()+":"+wv.getScrollY()+":"+reader.getCurrentPage(), et.getText().toString());
				}

			});
			
			ListView bmListView = (ListView)view.findViewById(R.id.BookmarkListView);
			bmListView.setAdapter(bmAdapter);
			
			alertDialog.setButton(getString(R.string.open_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							FileBrowserItem selectedItem = bmAdapter.getSelectedBookmark();
							if(selectedItem != null) {
								if(selectedItem.getFilePath().equals(BookReaderManager.getInstance().getCurrentReader().getFilePath())) {
									String url = parseLastXY(selectedItem.getLastReadPage());
									openPage(Integer.parseInt(url));
								}
								else {
									Intent resultIntent = new Intent();
									resultIntent.putExtra("bookmark", true);
									resultIntent.putExtra("filepath", selectedItem.getFilePath());
									resultIntent.putExtra("lastUrl", "bookmark://"+
											selectedItem.getLastReadPage());
									setResult(Activity.RESULT_OK,resultIntent);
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
			break;

		case R.id.txtencoding:
			Intent myIntent = new Intent(this, EncodingList.class);
			startActivityForResult(myIntent, EncodingList.class.hashCode());
			break;

		case R.id.autopage:
			// Turning paging off for a book of more than 40 pages loads the whole file, so the
			// user is warned first; every other toggle applies at once, and the check mark follows
			// the change.
			if(reader.getTotalPages()>40 && autoPage) {
				AlertDialog alertDialog2 = new AlertDialog.Builder(this).create();
				alertDialog2.setMessage(getString(R.string.file_too_large_warning));
				alertDialog2.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						autoPage = !autoPage;
						openPage(reader.getCurrentPage());
						item.setChecked(autoPage);
					}
				});
				alertDialog2.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				alertDialog2.show();
			}
			else {
				autoPage = !autoPage;
				openPage(reader.getCurrentPage());
				item.setChecked(autoPage);
			}
			break;
		case R.id.colorsetting:
			AlertDialog alertDialog2 = new AlertDialog.Builder(this).create();
			alertDialog2.setTitle(R.string.color_setting);
			final Spinner spinner = new Spinner(this);
			// Spinner positions 0 and 1 are the theme numbers changeColor takes.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new String[] {getString(R.string.color_setting_1), getString(R.string.color_setting_2)});
			spinner.setAdapter(spinnerArrayAdapter);
			alertDialog2.setView(spinner);
            alertDialog2.setButton(getString(R.string.ok_button),
                    new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                    changeColor(spinner.getSelectedItemPosition());
                            }
                    });
			alertDialog2.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			
			alertDialog2.show();
			break;

		default:
			handled = false;
		}
		return handled;
	}
	//解析上次阅读的进度信息
	private String parseLastXY(String lastUrl) {
		// Returns the page part of "x:y:page". As a side effect it sets lastX and lastY and marks
		// the next load for scroll restoring: "0:350:12" gives lastX 0, lastY 350 and returns
		// "12". Text with fewer than two colons is returned unchanged and sets nothing.
		String xString, yString;
		int firstPos = lastUrl.indexOf(':');
		if (firstPos < 0)
			return lastUrl;
		xString = lastUrl.substring(0, firstPos);
		int secondPos = lastUrl.indexOf(':', firstPos + 1);
		if (secondPos < 0)
			return lastUrl;
		yString = lastUrl.substring(firstPos + 1, secondPos);
		lastX = 0;
		lastY = 0;
		try {
			lastX = Integer.parseInt(xString);
			lastY = Integer.parseInt(yString);
		} catch (NumberFormatException ne) {
			// If either number fails to parse, secondPos -1 makes the whole input come back, while
			// the restore flag below is still set.
			secondPos = -1;
		}
		
		isLoadingLastUrl = true;
		return lastUrl.substring(secondPos + 1);
	}
	//下面是两个内部类
	class TxtWebViewClient extends WebViewClient {
		/**
		 * True from the start of a load to its finish, so scale changes made by the load and by
		 * the zoom replay are not counted as the user's.
		 */
		private boolean ignoreScaleChange = false;
		/**
		 * Net zoom steps the user made since the last replay: each scale increase adds one and
		 * each decrease takes one away.
		 */
		private int zoomLevel = 0;
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			ignoreScaleChange = true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// The count is read and cleared before replaying so the steps apply once: two zoom-ins
			// and one zoom-out leave 1, so one zoomIn runs.
			final int zoom = zoomLevel;
			
			zoomLevel = 0;
			
			for(int i=0; i<Math.abs(zoom); i++) {
				if(zoom > 0)
					view.zoomIn();
				else
					view.zoomOut();
			}
			
			ignoreScaleChange = false;
			
			// Scrolling waits for the finished load because the content must exist before the
			// stored offset can be reached.
			if(isLoadingLastUrl) {
				view.scrollTo(lastX, lastY);
				isLoadingLastUrl = false;
			}
			
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the book's own pages, from the local server, load here beside the JSBridge; a
			// link to any other page is left unloaded.
			return !url.startsWith(reader.getURLPrefix() + "/");
		}
		
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			if (!ignoreScaleChange) {
				if (oldScale < newScale)
					zoomLevel++;
				else
					zoomLevel--;
			}
		}
	}
	
	class TxtWebChromeClient extends WebChromeClient {
		/**
		 * Display title in activity's title bar.
		 */
		public void onReceivedTitle(WebView view, String title) {
			TxtFileViewer.this.setTitle(title);
		}

		/**
		 * Display progress in activity's title bar.
		 */
		public void onProgressChanged(WebView view, int newProgress) {
			// The window progress bar runs from 0 to 10000 while the WebView reports 0 to 100,
			// hence the factor of 100.
			TxtFileViewer.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
					newProgress * 100);
			if (newProgress == 100) {
				// Cookies set during the load are written out once it completes.
				CookieSyncManager.getInstance().sync();
			}
		}
	}
	
	/**
	 * The page's script calls these methods off the main thread, so they only post a message to
	 * mHandler instead of touching the WebView.
	 */
	public class JSBridge { 
		public void nextPage() {  
			Message msg = new Message();
		    msg.what = 0; 
		    mHandler.sendMessage(msg); 
		 }   
		   
		 public void prevPage() {  
		    Message msg =  new Message();
		    msg.what = 1; 
		    mHandler.sendMessage(msg); 
		  } 
	
	}
}
