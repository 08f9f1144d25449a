package com.soltenex.android.rosql;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class parseSql extends Activity {
	TextView etext;
	ArrayList<String> list = new ArrayList<String>();
	public static boolean setcounter = false;
	public static Handler handler;
	boolean end;
	public static Context parsecontext;
	int asize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Characters a name may continue with; "&" is included, so "&a&b" is collected as one
		// token, and the scan from the second "&" also adds "&b".
		String nameChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_&";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listdialog);
		parsecontext = this;
		// The trailing space gives a name at the very end a terminating character; without it
		// "where id=&id" would add nothing.
		String sqltext =  Rosql.connInstance.sqltext + " ";
		// Example: "where id=&id and n='&nm'" yields ["&id", "&nm"].
		for (int x = 0; x < sqltext.length(); x++) {
			if (sqltext.substring(x,x+1).equals("&")) {
				for (int y = x+1; y < sqltext.length(); y++) {
					boolean ok = false;
					for (int z = 0; z < nameChars.length(); z++) {
						if (nameChars.substring(z,z+1).equals(sqltext.substring(y,y+1))) {
							ok = true;
							break;
						}
					}
					if (!ok) {
						boolean has =false;
						for (int z = 0; z < list.size();z++) {
							if (list.get(z).toString().equals(sqltext.substring(x,y))) {
								has = true;
							}
						}	
						// Keeps first-seen order and skips duplicate names and an "&" with no name.
						if (!has && y > x + 1) list.add(sqltext.substring(x,y));
						break;
					}
				}
			}
		}
		setTitle("RoSQL - Sql Parser");

		final ListView sval = (ListView) findViewById(R.id.listViewStat1);
		RelativeLayout sval1 =(RelativeLayout) findViewById(R.id.listViewStat0);
		sval1.setBackgroundColor(Rosql.BColor);
		ArrayList<HashMap<String, String>> mylistData = new ArrayList<HashMap<String, String>>();
		String[] columnTags = new String[] { "col1", "col2" };
		int[] columnIds = new int[] { R.id.col1, R.id.col2 };
		for (int x=0;x<list.size();x++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(columnTags[0], list.get(x).toString());
			// Prefilled from SearchList, empty when no saved entry exists.
			map.put(columnTags[1], SearchList(list.get(x)));              
			mylistData.add(map);
		}

		SimpleAdapter arrayAdapter = new SimpleAdapter(this, mylistData,
				R.layout.textdialog, columnTags, columnIds)
		{
			@Override public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				TextView t1    = (TextView) view.findViewById(R.id.col1);
				EditText e1    = (EditText) view.findViewById(R.id.col2);
				t1.setTextColor(Rosql.TColor);
				e1.setTextColor(Rosql.TColor);
				return view;
			}
		};
		sval.setAdapter(arrayAdapter);
		// Sizing the list to its full content height lets every row exist as a child, which the OK
		// handler needs when it reads getChildAt(x) for each name.
		setListViewHeightBasedOnItems(sval);	
		final Button m1 = (Button) this.findViewById(R.id.bpok);
		// Static, so other code can post to it; any message finishes this activity.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				finish();
			}
		};
		m1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (int x = 0; x< list.size();x++) {
					View view = sval.getChildAt(x);
					EditText e1    = (EditText) view.findViewById(R.id.col2);
					// Replacement is literal and hits each occurrence where the name ends, so
					// replacing "&id" leaves "&id2".
					Rosql.connInstance.sqltext = Rosql.connInstance.sqltext.replaceAll(Pattern.quote(list.get(x).toString()) + "(?![" + nameChars + "])", Matcher.quoteReplacement(e1.getText().toString())); 

					boolean h = false;
					for (int y = 0; y < Rosql.parselist.size();y++) {
						// Entries are matched on the text before "--1--", and empty entries are
						// skipped; a match is overwritten, otherwise a new entry is appended.
						if (Rosql.parselist.get(y).length() > 0 && Rosql.parselist.get(y).substring(0,Rosql.parselist.get(y).indexOf("--1--")).equals(list.get(x).toString())) {
							Rosql.parselist.set(y,list.get(x).toString() + "--1--" + e1.getText().toString() + "--End--");
							h = true;
							break;
						}
					}
					if (!h) {
						Rosql.parselist.add(list.get(x).toString() + "--1--" + e1.getText().toString() + "--End--");
					}
				}
				try {

					FileOutputStream foso;
					// MODE_PRIVATE replaces the file, and entries are written back to back with
					// "--End--" as the only separator. Any write failure is ignored.
					foso = openFileOutput("SqlParsedat",
							Context.MODE_PRIVATE);			
					for (int x = 0; x < Rosql.parselist.size(); x++) {
						foso.write((Rosql.parselist.get(x)).getBytes());
					}
					foso.close();
				} catch (Exception e) {
				}
				setcounter = false;
				LinearLayout statView = (LinearLayout) findViewById(R.id.listViewStatMain);
				statView.setVisibility(View.GONE);	
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("Todo", 4);
				msg.setData(bundle);
				Rosql.handler2.sendMessage(msg);					

				
			}
		});	
	}

	/**
	 * Returns the value of the first parselist entry whose name matches, or "" if none does. For
	 * "&id--1--42--End--", the +5 skips the five-character "--1--", giving "42".
	 */
	public String SearchList(String what) {
		String s="";
		for (int x= 0;x < Rosql.parselist.size(); x++) {
			if (what.equals(Rosql.parselist.get(x).substring(0,Rosql.parselist.get(x).indexOf("--1--")))) {
				s = Rosql.parselist.get(x).substring(Rosql.parselist.get(x).indexOf("--1--")+5, Rosql.parselist.get(x).indexOf("--End--"));
				break;
			}
		}
		return s;
	}
	/**
	 * Measures each item unconstrained and sums the heights plus one divider between each pair.
	 * For 3 items of 40px with 2px dividers, that is 120 + 4 = 124. Returns false when the list
	 * has no adapter.
	 */
	public static boolean setListViewHeightBasedOnItems(ListView listView) {

		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter != null) {

			int numberOfItems = listAdapter.getCount(); 

			// Get total height of all items.
			int totalItemsHeight = 0;
			for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
				View item = listAdapter.getView(itemPos, null, listView);
				item.measure(0, 0);
				totalItemsHeight += item.getMeasuredHeight();
			}

			// Get total height of all item dividers.
			int totalDividersHeight = listView.getDividerHeight() * 
					(numberOfItems - 1);

			// Set list height.
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalItemsHeight + totalDividersHeight;
			listView.setLayoutParams(params);
			listView.requestLayout();

			return true;

		} else {
			return false;
		}

	}
}
