/*
 * Shows a single-choice list of text encodings, pre-checks the one the current book reader uses,
 * and hands the tapped entry's charset name back to the calling activity. The list shows localized
 * labels, but each tap returns the charset string at the same index in a second list.
 */
package org.welbeza.android.ebookreader;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.welbeza.android.bookreader.BookReaderManager;

public class EncodingList extends ListActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Display labels, one per row; their order must match the charset names in encodings index
		// for index, since both lists hold 23 entries and a row position is used directly as an
		// index into encodings.
		List<String> encodingStrings = new ArrayList<String>();
		encodingStrings.add(getString(R.string.utf8_encoding));
		encodingStrings.add(getString(R.string.western_encoding));
		encodingStrings.add(getString(R.string.western_win_encoding));
		encodingStrings.add(getString(R.string.schinese_encoding));
		encodingStrings.add(getString(R.string.schinese_2312_encoding));
		encodingStrings.add(getString(R.string.tchinese_encoding));
		encodingStrings.add(getString(R.string.tchinese_hk_encoding));
		
		encodingStrings.add(getString(R.string.japanese_encoding));
		encodingStrings.add(getString(R.string.japanese_win_encoding));
		encodingStrings.add(getString(R.string.korean_encoding));
		encodingStrings.add(getString(R.string.korean_win_encoding));
		
		encodingStrings.add(getString(R.string.cyrillic_encoding));
		encodingStrings.add(getString(R.string.cyrillic_win_encoding));
		
		encodingStrings.add(getString(R.string.arabic_encoding));
		encodingStrings.add(getString(R.string.arabic_win_encoding));
		
		encodingStrings.add(getString(R.string.greek_encoding));
		encodingStrings.add(getString(R.string.greek_win_encoding));
		
		encodingStrings.add(getString(R.string.hebrew_encoding));
		encodingStrings.add(getString(R.string.hebrew_win_encoding));
		
		encodingStrings.add(getString(R.string.turkish_encoding));
		encodingStrings.add(getString(R.string.turkish_win_encoding));
		
		encodingStrings.add(getString(R.string.thai_win_encoding));
		encodingStrings.add(getString(R.string.vietnamese_win_encoding));
		
		// Charset names parallel to encodingStrings; the list is final because the click listener
		// below reads it after onCreate returns.
		final List<String> encodings = new ArrayList<String>();
		encodings.add("UTF8");
		encodings.add("ISO-8859-1");
		encodings.add("Cp1252");
		encodings.add("GBK");
		encodings.add("EUC_CN");
		encodings.add("BIG5");
		encodings.add("Big5_HKSCS");
		encodings.add("EUC-JP");
		encodings.add("MS932");
		encodings.add("EUC-KR");
		encodings.add("MS949");
		encodings.add("ISO-8859-5");
		encodings.add("Cp1251");
		encodings.add("ISO-8859-6");
		encodings.add("Cp1256");
		encodings.add("ISO-8859-7");
		encodings.add("Cp1253");
		encodings.add("ISO-8859-8");
	    encodings.add("Cp1255");
	    encodings.add("ISO-8859-9");
		encodings.add("Cp1254");
	    encodings.add("MS874");
	    encodings.add("Cp1258");
		
		setListAdapter(new ArrayAdapter<String>(this, 
				android.R.layout.simple_list_item_single_choice, 
				encodingStrings.toArray(new String[0])));
		ListView listView = getListView();
		
		// Rows do not take focus, and single-choice mode lets the setItemChecked call further down
		// show a check mark on one row.
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent resultIntent = new Intent();
				// The tapped row's position selects the charset, so tapping the third row returns
				// "Cp1252" under the "encoding" extra.
				resultIntent.putExtra("encoding", encodings.get(position));
				EncodingList.this.setResult(RESULT_OK, resultIntent);
				finish();
			}
		});
		
		// Pre-checks the first entry whose name contains the reader's current encoding. The match
		// is a substring test that ignores case (a CHM book's encoding may be "iso-8859-1"), not
		// equality, and the loop stops at the first hit.
		for (int i = 0; i < encodings.size(); i++) {
			String encoding = encodings.get(i).toLowerCase();
			// For example, a current encoding of "Big5" becomes "big5", which is contained in both
			// "big5" at index 5 and "big5_hkscs" at index 6, so index 5 is checked because the
			// loop stops at the first match.
			if (encoding.contains(BookReaderManager.getInstance().getCurrentReader().getEncoding().toLowerCase())) {
				listView.setItemChecked(i, true);
				break;
			}
		}
	}


}
