package com.soltenex.android.rosql;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SListAdapter extends ArrayAdapter<String> {
	TextView tv;
	/**
	 * The list passed to the constructor; rows read their text from it by position.
	 */
	private ArrayList<String> stringArray = null;
	/**
	 * True only when getView has just inflated a row, so each row view gets one listener; a
	 * recycled row keeps its listener, which reads the row's current text when clicked.
	 */
	private boolean lclick = false;
	private int itemLayout;

	public SListAdapter(Context context, int resource,
			int textViewResourceId, ArrayList<String> objects) {

		super(context, resource, textViewResourceId, objects);
		this.stringArray = objects;
		itemLayout = R.layout.spinnerlayoutsmall;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater vi = (LayoutInflater) Rosql.maincontext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = vi.inflate(this.itemLayout, null);
			lclick = true;
		} else {
			lclick = false;
		}
		tv = (TextView) row.findViewById(R.id.text2);
		tv.setText(this.stringArray.get(position).toString());
		if (lclick) {
			tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					TextView x = ((TextView) v);

					Rosql.spinnersearch = x.getText().toString();

					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("Todo", 11);
					msg.setData(bundle);
					Rosql.handler2.sendMessage(msg);
					return true; // consume the long click
				}
			});

		}
		ImageView bm = (ImageView) row.findViewById(R.id.ivm2);
		// "/" is tested before "&", so "a/&b" gets the lm icon.
		if (tv.getText().toString().contains("/"))
			bm.setImageResource(R.drawable.lm);
		else if (tv.getText().toString().contains("&"))
			bm.setImageResource(R.drawable.ls);
		else
			bm.setImageResource(R.drawable.lo);
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater vi = (LayoutInflater) Rosql.maincontext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = vi.inflate(this.itemLayout, null);
		}

		tv = (TextView) row.findViewById(R.id.text2);
		tv.setText(this.stringArray.get(position).toString());
		ImageView bm = (ImageView) row.findViewById(R.id.ivm2);
		if (tv.getText().toString().contains("/"))
			bm.setImageResource(R.drawable.lm);
		else if (tv.getText().toString().contains("&"))
			bm.setImageResource(R.drawable.ls);
		else
			bm.setImageResource(R.drawable.lo);
		return row;
	}

}
