/*
 * Lets the user browse storage for e-book files, keeps a reading history, and hands a chosen book
 * to a reader object before starting the matching viewer activity. Navigation runs through
 * browseTo. For a directory it rebuilds the first list via fill; for a book file it calls
 * openBook, which shows a confirmation dialog unless a bookmark URL is given. openBookFile then
 * picks a reader and a viewer by file ending, and openFile loads the book on a worker thread and
 * starts the viewer for a result. History is a map from a time in milliseconds to a file entry;
 * onCreate reads it from shared preferences and the quit menu item writes it back. A ViewFlipper
 * switches between the browser list and a second list that history, bookmarks and search results
 * each fill in turn, and mHandler lets worker threads turn the title-bar spinner on and off and
 * change the title text.
 */
package org.welbeza.android.ebookreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welbeza.android.bookreader.BookReader;
import org.welbeza.android.bookreader.BookReaderManager;
import org.welbeza.android.filebrowser.FileBrowserItem;
import org.welbeza.android.filebrowser.FileBrowserListAdapter;
import org.welbeza.android.filebrowser.FileBrowserListViewItem;

public class MainView extends Activity {

    /**
     * Name of the shared-preferences file that holds the history entries and the last browsed
     * directory, read in onCreate and written by the quit menu item.
     */
    private static final String HISTORY_FILE_NAME = "HistoryFile";
    private ViewFlipper vf;
    private AbsListView firstListView;
    private AbsListView secondListView;
    private SharedPreferences settings;

    /**
     * Starting directory. onCreate replaces it with the saved directory when that still exists as
     * a directory, and browseTo replaces it on every directory visit, so the title, fill, Back
     * handling and search all follow it.
     */
    private File currentDir = new File("/sdcard");
    /**
     * Rows of the first list. fill clears and rebuilds it on each directory change before giving
     * it to a new adapter.
     */
    private List<FileBrowserItem> directoryEntries = new ArrayList<FileBrowserItem>();
    /**
     * Accumulator for searchInDir. The search thread fills it only while holding its monitor, and
     * the list shows a copy of it.
     */
    private List<FileBrowserItem> searchEntries = new ArrayList<FileBrowserItem>();
    // Concurrent, as openFile's worker thread adds to it while the UI thread may read it.
    private Map<Long, FileBrowserItem> historyEntriesMap = new ConcurrentHashMap<Long, FileBrowserItem>();
    
    /**
     * When true, fill leaves out files whose names don't end in a book ending. Directories are
     * listed either way.
     */
    private boolean showBookFileOnly = true;
    
    /**
     * Guard for openFile. It is set on the UI thread before the load thread starts and cleared by
     * that thread once the reader is ready.
     */
    private boolean isOpeningABook = false; 

    /**
     * Message codes: what 0 turns the title-bar spinner on and, when obj holds a string, puts it
     * in the title. What 1 turns the spinner off and restores the default title through
     * setTitleInfo(null). Other codes are ignored. The handler is built with the activity on the
     * main thread, so worker threads can post title updates through it.
     */
    private final Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0)
            {
                setProgressBarIndeterminateVisibility(true);
                if(msg.obj != null)
                {
                    setTitleInfo((String)msg.obj);
                }
            }
            else if(msg.what == 1)
            {
                setProgressBarIndeterminateVisibility(false);
                setTitleInfo(null);
            }

        }
    };
    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which is why both requests
        // come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.main);
        
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo_small);
        // currentDir still holds its default here. browseTo sets the title again once the saved
        // directory is restored below.
        setTitleInfo(null);
        
        settings = getSharedPreferences(HISTORY_FILE_NAME, MODE_PRIVATE);
        // History is stored flat: Total holds the count, and entry i, for i from 0 to Total-1,
        // sits under "FilePath"+i and "LastReadTime"+i, the same layout the quit menu item writes.
        // With no saved data Total is 0 and the loop is skipped.
        int total = settings.getInt("Total", 0);
        for(int i = 0; i < total; i++)
        {
            String filePath = settings.getString("FilePath" + i, null);
            long lastReadTime = settings.getLong("LastReadTime" + i, 0);
            File file = new File(filePath);
            
            // The saved read time becomes the map key, and the icon is picked from the file name's
            // ending, the same way the browser list picks it.
            historyEntriesMap.put(lastReadTime, new FileBrowserItem(file.getAbsolutePath(), getFileIcon(file.getName())));
        }
        String lastDirPath = settings.getString("CurrentFilePath", "/sdcard");
        File dir = new File(lastDirPath);
        // Falls back to the default directory when the saved one has been removed or is no longer
        // a directory.
        if(dir.exists() && dir.isDirectory())currentDir = dir;
        
        vf = (ViewFlipper)findViewById(R.id.MainViewFlipper);
        firstListView = (ListView)findViewById(R.id.FirstListView); 
        
        // The two pseudo rows are recognised by their path being equal to the label string, since
        // fill stores them with the label as the path. "Current dir" reloads the listing, "up one
        // level" moves to the parent, and any other row goes to browseTo, which enters folders or
        // offers to open books.
        firstListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String selectedFilePath = ((FileBrowserListViewItem)v).getFileBrowserItem().getFilePath();
                if(selectedFilePath.equals(getString(R.string.current_dir))) browseTo(currentDir);
                else if(selectedFilePath.equals(getString(R.string.up_one_level))) upOneLevel();
                else browseTo(new File(selectedFilePath));
            }
        });
        firstListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                String selectedFilePath = ((FileBrowserListViewItem)v).getFileBrowserItem().getFilePath();
                
                // A long press offers rename. renameFile ignores the two pseudo entries.
                renameFile(selectedFilePath);
                
                return true;
            }
            
        });
        
    
        // First fill of the browser list, from the restored or default directory.
        browseTo(currentDir);
        
        ImageButton ib = (ImageButton)findViewById(R.id.ReturnButton);
        // Flips to the flipper's next child, which takes the user from the second list back to the
        // browser.
        ib.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                vf.showNext();
            }
        });
        
        // The second list has no adapter until history, bookmarks or a search fills it;
        // onActivityResult checks for that before using it.
        secondListView = (ListView)findViewById(R.id.SecondListView);
    }
    
    /**
     * Runs when a viewer started by openFile returns; the request code is not checked. If the
     * second list is on screen, it is rebuilt from the same source its adapter type shows,
     * bookmarks or history, so entries added while reading appear. A result with the bookmark
     * extra set reopens the file at lastUrl; when lastUrl is non-null, openBook skips the
     * confirmation dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(secondListView.getAdapter() != null)
        {
            if(vf.getCurrentView().getId() == R.id.SecondView)
            {
                if(secondListView.getAdapter() instanceof BookmarkListAdapter)
                {
                    showBookMark();
                }
                else if(secondListView.getAdapter() instanceof FileBrowserListAdapter)
                {
                    showHistory();
                }
            }
            ((BaseAdapter)secondListView.getAdapter()).notifyDataSetChanged();
        }
        if(data != null && data.getBooleanExtra("bookmark", false))
        {
            String lastUrl = data.getStringExtra("lastUrl");
            String filepath = data.getStringExtra("filepath");
            openBook(new File(filepath), lastUrl);
        }
        System.gc();
        // Clears a spinner that openFile may have left on while the viewer was running.
        setProgressBarIndeterminateVisibility(false);
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back never leaves the activity. At /sdcard it only shows a toast, and elsewhere it
        // climbs one level; both cases report the key as handled so the default back action does
        // not run. Leaving goes through the quit menu item. The path test is an exact string
        // match, so only a currentDir whose path is exactly "/sdcard" counts as the top.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(currentDir.getPath().equals("/sdcard"))
            {
                Toast t = Toast.makeText(this, getText(R.string.alreadytopdir), 2000);
                t.show();
            }
            else upOneLevel();
            handled = true;
        }
        else handled = super.onKeyDown(keyCode, event);
        return handled;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_view_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = false;
        
        // Each recognised item reports true. Unknown ids fall through and report false, leaving
        // them unhandled.
        switch(item.getItemId())
        {
        case R.id.history:
            
            showHistory();
            handled = true;
            break;
            
        case R.id.bookmarklist:
            
            showBookMark();
            handled = true;
            break;
            
        case R.id.searchbook:
            
            showSearchBookDialog();
            handled = true;
            break;
            
        case R.id.quit_app:
            
            // Writes history in the flat layout onCreate reads. The map's key order is arbitrary,
            // which does not matter because onCreate keys entries by their time again. commit
            // writes synchronously, so the data is stored before finish runs. Higher-numbered keys
            // left from an earlier, larger save stay in the file but are never read, because Total
            // bounds the loop.
            SharedPreferences.Editor editor = settings.edit();
            
            List<Long> keys = new ArrayList<Long>(historyEntriesMap.keySet());
            
            editor.putInt("Total", keys.size());
            
            for(int i = 0; i < keys.size(); i++)
            {
                editor.putString("FilePath" + i, historyEntriesMap.get(keys.get(i)).getFilePath());
                editor.putLong("LastReadTime" + i, keys.get(i));
            }
            editor.putString("CurrentFilePath", currentDir.getPath());
            editor.commit();
            finish();
            handled = true;
            break;
        }
        
        return handled;
    }
    
    /**
     * Shows history newest first by sorting the time keys in descending order; keys 1000, 3000 and
     * 2000 become 3000, 2000, 1000. Tapping a row goes through browseTo, so a book still asks for
     * confirmation, and a file that no longer exists is caught later by openFile.
     */
    private void showHistory()
    {
        TextView tv = (TextView) findViewById(R.id.SearchTextView);
        tv.setText(getString(R.string.history));
        
        FileBrowserListAdapter listAdapter = new FileBrowserListAdapter(this);
        
        List<Long> keys = new ArrayList<Long>(historyEntriesMap.keySet());
        Collections.sort(keys, Collections.reverseOrder());
        List<FileBrowserItem> historyEntries = new ArrayList<FileBrowserItem>();
        for(Long key : keys)
        {
            historyEntries.add(historyEntriesMap.get(key));
        }
        
        listAdapter.setListItems(historyEntries);

        secondListView.setAdapter(listAdapter);
        
        secondListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String selectedFilePath = ((FileBrowserListViewItem)v).getFileBrowserItem().getFilePath();
                browseTo(new File(selectedFilePath));
            }
        });
        // Flips only from the browser, so calling this while the second list is already showing,
        // as onActivityResult does, keeps it on screen.
        if(vf.getCurrentView().getId() == R.id.FirstView)vf.showNext();
    
    }
    
    private void showBookMark()
    {
        TextView tv = (TextView) findViewById(R.id.SearchTextView);
        tv.setText(getString(R.string.bookmark));
        
        final BookmarkListAdapter bmAdapter = new BookmarkListAdapter(this, false);
        
        secondListView.setAdapter(bmAdapter);
        
        secondListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                
                AlertDialog alertDialog = new AlertDialog.Builder(MainView.this).create();
                alertDialog.setIcon(R.drawable.alert_dialog_icon);
                alertDialog.setTitle(getString(R.string.select_operation));
                alertDialog.setButton(getString(R.string.open_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileBrowserItem fbi = bmAdapter.getItem(position);
                        openBook(new File(fbi.getFilePath()), "bookmark://" + fbi.getLastReadPage());
                    }
                });
                alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }
                });
                alertDialog.setButton3(getString(R.string.delete_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bmAdapter.deleteItem(position);
                    }
                });
                alertDialog.show();
                
                
            }
        });
        if(vf.getCurrentView().getId() == R.id.FirstView)vf.showNext();
    }
    
    /**
     * With null, the title is the app name plus a version suffix while at /sdcard, or the app name
     * and the current path elsewhere; for /sdcard/books it becomes the app name, " : " and
     * "/sdcard/books". If the package lookup fails the suffix stays empty. A non-null info is
     * shown after the app name in place of the path.
     */
    private void setTitleInfo(String info)
    {
        if(info == null)
        {
            PackageManager pm = getPackageManager();
            String version = "";
            try {
                PackageInfo pi = pm.getPackageInfo("com.mappn.android.achmreader", 0);
                version = " v" + pi.versionName;
            } catch (NameNotFoundException e) {
                
            }
            if(currentDir.getPath().equals("/sdcard"))setTitle(getString(R.string.app_name) + version);
            else setTitle(getString(R.string.app_name) + " : " + currentDir.getPath());
        }
        else
            setTitle(getString(R.string.app_name) + " : " + info);
    }

    /**
     * Depth-first walk that skips every entry whose name starts with a dot, hidden folders
     * included. A file is collected when its name contains the keyword, ignoring case, and ends in
     * a book ending; "War" matches "Peace_and_war.pdb" if ".pdb" is such an ending. An empty
     * keyword matches every book file. It adds straight to searchEntries, so it must only run
     * while searchBooks holds that list's monitor.
     */
    private void searchInDir(File file, String keyword)
    {
        File[] files = file.listFiles();
        // unreadable directories cannot be listed
        if(files == null) return;
        for(File f : files)
        {
            if(f.getName().startsWith(".")) continue;
            
            if(f.isDirectory()) searchInDir(f, keyword);
            else
            {
                if(f.getName().toLowerCase().contains(keyword.toLowerCase()) && isBookFile(f.getName()))
                    searchEntries.add(new FileBrowserItem(f.getAbsolutePath(), getFileIcon(f.getName())));
            }
        }
    }

    /**
     * Searches below currentDir. The first title message is posted from the UI thread, so the
     * spinner appears only after this method returns. The walk then runs on a new thread, and the
     * result list is built and shown back on the UI thread.
     */
    private void searchBooks(final String keyword)
    {
        TextView tv = (TextView) findViewById(R.id.SearchTextView);
        tv.setText(getString(R.string.search_book_title) + ": " + keyword);
        
        secondListView = (ListView)findViewById(R.id.SecondListView);
        
        // These messages go through the handler while the search below runs on a worker thread,
        // as a book is loaded in openFile, so the UI thread stays free to show the spinner.
        Message msg = new Message();
        msg.obj = getString(R.string.searchbookwith) + " '" + keyword + "'";
        msg.what = 0;
        mHandler.sendMessage(msg);
        
        new Thread(new Runnable() {
            public void run() {
                // One search at a time fills searchEntries; the list shows a copy, made here.
                final List<FileBrowserItem> found;
                synchronized (searchEntries) {
                    searchEntries.clear();
                    
                    searchInDir(currentDir, keyword);
                    
                    Collections.sort(searchEntries);
                    found = new ArrayList<FileBrowserItem>(searchEntries);
                }
                
                // Turns the spinner off and restores the title before the results are shown.
                Message msg1 = new Message();
                msg1.what = 1;
                mHandler.sendMessage(msg1);            
                
                // The list is filled on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        FileBrowserListAdapter listAdapter = new FileBrowserListAdapter(MainView.this);
                        listAdapter.setListItems(found);
                        
                        secondListView.setAdapter(listAdapter);
                        
                        secondListView.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                String selectedFilePath = ((FileBrowserListViewItem)v).getFileBrowserItem().getFilePath();
                                browseTo(new File(selectedFilePath));
                            }
                        });
                        // The results replace whatever the second list held, and the view flips
                        // only when the browser is showing.
                        if(vf.getCurrentView().getId() == R.id.FirstView)vf.showNext();
                    }
                });
            }
        }).start();
    }
    
    /**
     * Asks for a keyword. OK passes the field's text, which may be empty, to searchBooks; Cancel
     * does nothing.
     */
    private void showSearchBookDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();    
        
        final View view = View.inflate(this, R.layout.searchbook, null);
        alertDialog.setView(view);
        alertDialog.setTitle(getString(R.string.search_book_in_dir));
        final EditText keywordEditText = (EditText) view.findViewById(R.id.KeywordEditText);
        alertDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchBooks(keywordEditText.getText().toString());
            }
        });
        alertDialog.setButton2(getString(R.string.cancel_button),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
        alertDialog.show();
    }
    
    /**
     * The name field starts with the current name, and the part before the last dot is selected,
     * so typing replaces the base name and keeps the ending. For "novel.txt" characters 0 to 5,
     * "novel", are selected. With no dot the whole name is selected, and for ".hidden" the
     * selection is empty at the start.
     */
    private void renameFile(final String filePath)
    {
        if(filePath.equals(getString(R.string.current_dir)) || 
                filePath.equals(getString(R.string.up_one_level))){
            //do nothing
        }
        else
        {
            final File bookFile = new File(filePath);
            
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setIcon(R.drawable.alert_dialog_icon);
            
            String confirmationTitle = getString(R.string.rename_confirmation_title_file);
            
            if(bookFile.isDirectory()) confirmationTitle = getString(R.string.rename_confirmation_title_dir) + " "
                +bookFile.getName();
            else confirmationTitle = getString(R.string.rename_confirmation_title_file)+        
            " " +bookFile.getName();
                
            alertDialog.setTitle(confirmationTitle);
            
            final EditText newNameEditor = new EditText(this);
            newNameEditor.setHint(getString(R.string.rename_hint));
            newNameEditor.setText(bookFile.getName());
            newNameEditor.setSingleLine();
            String fileName = bookFile.getName();
            int pos = fileName.lastIndexOf('.');                
            if (pos >= 0)
                newNameEditor.setSelection(0, pos);   
            else                  
                newNameEditor.setSelection(0, fileName.length());
            
            alertDialog.setView(newNameEditor);
            
            alertDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The new name is put in the same parent directory, so a rename never moves
                    // the entry elsewhere. An unchanged name does nothing. The list is reloaded
                    // from disk afterwards, so it shows whatever name the file really has.
                    String dir = bookFile.getParentFile().getPath();
                    String newFilePath = dir + "/"+newNameEditor.getText().toString();
                    if (!newFilePath.equals(filePath)) {
                        bookFile.renameTo(new File(newFilePath));
                        browseTo(currentDir);
                    }
                }
            });
            
            alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {            
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });                

            alertDialog.show();
        }
    }
    
    
    /**
     * Checks the name only, never the content. It returns true if the name ends in any ending from
     * the five book-type resource arrays, which are the same five openBookFile dispatches on.
     */
    private boolean isBookFile(String fileName) 
    {
        return (checkEndsWithInStringArray(fileName, 
            getResources().getStringArray(R.array.fileEndingPdb)) 
                  || checkEndsWithInStringArray(fileName, 
                          getResources().getStringArray(R.array.fileEndingUmd))
                   || checkEndsWithInStringArray(fileName, 
                           getResources().getStringArray(R.array.fileEndingChm))   
                   || checkEndsWithInStringArray(fileName, 
                           getResources().getStringArray(R.array.fileEndingText)) 
                   || checkEndsWithInStringArray(fileName, 
                           getResources().getStringArray(R.array.fileEndingWebText)));
    }

    
    /**
     * Only the file name is lower-cased, not the endings, so an ending matches only when it is
     * written in lower case in the resources. "Book.PDB" becomes "book.pdb" and matches ".pdb" but
     * never ".PDB". An empty array gives false.
     */
    private boolean checkEndsWithInStringArray(String checkItsEnd,
          String[] fileEndings) {
        for (String aEnd : fileEndings) {
            if (checkItsEnd.toLowerCase().endsWith(aEnd))
                return true;
        }
        return false;
    }
    
    /**
     * For a directory, currentDir is set first so that setTitleInfo and the up-one-level test in
     * fill see the new directory. For anything else, including a path that no longer exists, the
     * name alone decides between offering to open the book and a toast.
     */
    private void browseTo(final File fileOrDirectory){
        if (fileOrDirectory.isDirectory()){
            currentDir = fileOrDirectory;
            setTitleInfo(null);
            fill(fileOrDirectory.listFiles());
        } else {
            if(isBookFile(fileOrDirectory.getName()))
            {
                openBook(fileOrDirectory, null);
            }
            else
            {
                Toast t = Toast.makeText(this, getText(R.string.not_ebook_file), 2000);
                t.show();
            }
        }
    }

    /**
     * Tests the endings in a fixed order: image, web text, package, audio, chm, umd, text, then
     * pdb, with a generic icon when nothing matches. A name that fits two arrays gets the icon of
     * the earlier one.
     */
    private Drawable getFileIcon(String fileName)
    {
        return (checkEndsWithInStringArray(fileName,
                getResources().getStringArray(R.array.fileEndingImage)))
                ? getResources().getDrawable(R.drawable.image)
                        : (checkEndsWithInStringArray(fileName,
                                getResources().getStringArray(R.array.fileEndingWebText)))
                                ? getResources().getDrawable(R.drawable.webtext)
                                        : (checkEndsWithInStringArray(fileName,
                                                getResources().getStringArray(R.array.fileEndingPackage)))
                                                ? getResources().getDrawable(R.drawable.packed)
                                                        : (checkEndsWithInStringArray(fileName,
                                                                getResources().getStringArray(R.array.fileEndingAudio)))
                                                                ? getResources().getDrawable(R.drawable.audio)
                                                                        : (checkEndsWithInStringArray(fileName,
                                                                                getResources().getStringArray(R.array.fileEndingChm)))
                                                                                ? getResources().getDrawable(R.drawable.chm)
                                                                                        :(checkEndsWithInStringArray(fileName,
                                                                                                getResources().getStringArray(R.array.fileEndingUmd)))
                                                                                                ? getResources().getDrawable(R.drawable.umd)
                                                                                                        : (checkEndsWithInStringArray(fileName,
                                                                                                                getResources().getStringArray(R.array.fileEndingText)))
                                                                                                                ? getResources().getDrawable(R.drawable.text)
                                                                                                                        : (checkEndsWithInStringArray(fileName,
                                                                                                                                getResources().getStringArray(R.array.fileEndingPdb)))
                                                                                                                                ? getResources().getDrawable(R.drawable.pdb)
                                                                                                                                        : getResources().getDrawable(R.drawable.file);
        
    }
    
    /**
     * Rebuilds the browser list for currentDir. The "current dir" row is always added. The "up one
     * level" row is added only when the parent exists and is not "/", so /sdcard, whose parent is
     * "/", gets none, while /sdcard/books gets one.
     */
    private void fill(File[] files) {
        // unreadable directories cannot be listed
        if(files == null) files = new File[0];
        directoryEntries.clear();
        directoryEntries.add(new FileBrowserItem(getString(R.string.current_dir), getResources().getDrawable(R.drawable.folder)));
        if(currentDir.getParent() != null && !currentDir.getParent().equals("/"))
            directoryEntries.add(new FileBrowserItem(getString(R.string.up_one_level),getResources().getDrawable(R.drawable.uponelevel)));
        Drawable currentIcon = null;
        for (File file : files) {
            // Hidden entries, files and folders alike, are never listed.
            if(file.getName().startsWith(".")) continue;
            
            if(file.isDirectory())
            {
                currentIcon = getResources().getDrawable(R.drawable.folder);
            }
            else
            {
                String fileName = file.getName();
                // With the filter on, non-book files are dropped. Folders have passed already and
                // are always kept so the user can walk into them.
                if(showBookFileOnly && !isBookFile(fileName)) continue;
                currentIcon = getFileIcon(fileName);
                
            }
           directoryEntries
                    .add(new FileBrowserItem(file.getAbsolutePath(), currentIcon));
        }
        
        // Ordering comes from FileBrowserItem's own comparison, applied to the pseudo rows
        // together with the real entries.
        Collections.sort(directoryEntries);
        FileBrowserListAdapter listAdapter = new FileBrowserListAdapter(this);
        listAdapter.setListItems(directoryEntries);
        firstListView.setAdapter(listAdapter);
    }
    
    /**
     * At the file-system root getParent returns null, so nothing happens there.
     */
    private void upOneLevel(){
        if(currentDir.getParent() != null)
            browseTo(currentDir.getParentFile());
    }
    
    /**
     * Set while the open-confirmation dialog is up, so a second tap does not stack another dialog.
     * The OK and Cancel buttons clear it, and so does closing the dialog with Back.
     */
    private boolean openConfirm = false;
    
    /**
     * Picks the reader by a type key and a fresh viewer instance; openFile uses the viewer only
     * for its class, to build the intent and the request code. The first match wins, in the order
     * pdb, umd, chm, text, web text. A name that matches none of them does nothing.
     */
    private void openBookFile(File bookFile, String bookmarkURL)
    {
        if(checkEndsWithInStringArray(bookFile.getName(), 
                getResources().getStringArray(R.array.fileEndingPdb)))
        {
            openFile(BookReaderManager.getInstance().getReader("pdb"), new PdbFileViewer(), bookFile.getPath(), bookmarkURL);
        }
        else if(checkEndsWithInStringArray(bookFile.getName(), 
                getResources().getStringArray(R.array.fileEndingUmd)))
        {
            openFile(BookReaderManager.getInstance().getReader("umd"), new UmdFileViewer(), bookFile.getPath(), bookmarkURL);
        }
        else if(checkEndsWithInStringArray(bookFile.getName(), 
                getResources().getStringArray(R.array.fileEndingChm)))
        {
            openFile(BookReaderManager.getInstance().getReader("chm"), new ChmFileViewer(), bookFile.getPath(), bookmarkURL);
        }
        else if(checkEndsWithInStringArray(bookFile.getName(), 
                getResources().getStringArray(R.array.fileEndingText)))
        {
            openFile(BookReaderManager.getInstance().getReader("txt"), new TxtFileViewer(), 
                    bookFile.getPath(), bookmarkURL);
        }
        else if(checkEndsWithInStringArray(bookFile.getName(), 
                getResources().getStringArray(R.array.fileEndingWebText)))
        {
            openFile(BookReaderManager.getInstance().getReader("html"), new HtmlFileViewer(), 
                    bookFile.getPath(),bookmarkURL);
        }
    }
    
    /**
     * A non-null bookmark URL opens at once. Otherwise a confirmation dialog is shown, at most one
     * at a time; openConfirm turns away repeat taps until OK, Cancel or Back closes it. Setting
     * the flag after show is enough, because the dialog's listeners run later on the same UI
     * thread.
     */
    private void openBook(final File bookFile, final String bookmarkURL) {
        
        System.gc();
        setProgressBarIndeterminateVisibility(false);
        
        if(bookmarkURL != null)
        {
            openBookFile(bookFile, bookmarkURL);
        }
        else
        {
            if(!openConfirm)
            {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setIcon(R.drawable.alert_dialog_icon);
                alertDialog.setTitle(getString(R.string.open_book_confirmation_title));
                alertDialog.setMessage(getString(R.string.open_book_confirmation) + " " + bookFile.getName() + " ?");
                alertDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openConfirm = false;
                        openBookFile(bookFile, null);
                    }
                });
                alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openConfirm = false;
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        openConfirm = false;
                    }
                });
                alertDialog.show();
                openConfirm = true;    
            }
        }
    }
    
    /**
     * Both guards run on the UI thread before any work starts. A missing file shows a toast and
     * reloads the current directory, so the list stops showing it. After that the load runs on a
     * new thread, which starts the viewer and records the file in history once the reader is
     * ready.
     */
    private void openFile(final BookReader reader, final Activity viewer, final String filePath, final String bookmarkURL){
        if(isOpeningABook)
        {
            Toast t = Toast.makeText(this, getString(R.string.opening_another_book), 2000);
            t.show();
            return;
        }
        if(!new File(filePath).exists())
        {
            Toast t = Toast.makeText(this, getString(R.string.ebook_file_not_exist), 2000);
            t.show();
            browseTo(currentDir);
            return;
        }
        setProgressBarIndeterminateVisibility(true);
        // While this flag is true, later calls to openFile show a toast and return without
        // starting another load. It is set before the worker starts, so a second call made before
        // the worker runs is turned away too.
        isOpeningABook = true;
        new Thread(new Runnable() {
            public void run() {
                
                // If the reader already holds this file, loading and parsing are skipped: only the
                // bookmark URL, if any, is loaded into it and its server is started again.
                if(!reader.isReading(filePath))
                {
                    Message msg = new Message();
                    msg.obj = getString(R.string.load_file);
                    msg.what = 0;
                    mHandler.sendMessage(msg); 

                    reader.loadFile(filePath);

                    Message msg1 = new Message();
                    msg1.obj = getString(R.string.parsing_file);
                    msg1.what = 0;
                    mHandler.sendMessage(msg1); 
                    // The spinner stays on through loading, parsing and startService, and the what
                    // 1 message below turns it off on this path only. On the reuse path no message
                    // is sent, and the spinner stays on until onActivityResult or openBook clears
                    // it.
                    if(!reader.loadMetaInfo(bookmarkURL))
                    {
                        reader.parseFile();
                    }
                    reader.startService();


                    Message msg2 = new Message();
                    msg2.what = 1;
                    mHandler.sendMessage(msg2); 
                }
                else
                {
                    if(bookmarkURL != null)
                        reader.loadMetaInfo(bookmarkURL);
                    reader.startService();
                }
                
                // Cleared before the viewer starts, so a new open is accepted as soon as this
                // reader is ready.
                isOpeningABook = false;
                
                Intent myIntent = new Intent(MainView.this, viewer.getClass());
                // The request code is the viewer class's hash code; onActivityResult receives it
                // back.
                startActivityForResult(myIntent, viewer.getClass().hashCode());
            
                File file = new File(filePath);
                
                List<Long> keys = new ArrayList<Long>(historyEntriesMap.keySet());
                
                // Keys are times in milliseconds and are never negative, so -1 marks "path not in
                // history yet".
                long updateKey = -1;
                
                for(Long key : keys)
                {
                    FileBrowserItem item = historyEntriesMap.get(key);
                    if(item.getFilePath().equals(filePath))
                    {
                        updateKey = key;
                        break;
                    }
                }
                // A new path is added under the current time as its key. A path already in history
                // has its entry replaced under the key it already has. The map is a
                // ConcurrentHashMap, so this worker can write to it while the UI thread reads it.
                if(updateKey < 0)
                    historyEntriesMap.put(new Date().getTime(), new FileBrowserItem(file.getAbsolutePath(), getFileIcon(file.getName())));
                else
                    historyEntriesMap.put(updateKey, new FileBrowserItem(file.getAbsolutePath(), getFileIcon(file.getName())));                
            }
        }).start();
    }
}
