package com.soltenex.android.rosql;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The statement and its result: list holds the column count, the headers and then the cells row
 * by row; a TEXT cell reads "<CLOB String> a/b" and a BLOB cell "<BLOB Image> a/b", whose values
 * are clist.get(a-1).get(b) and ilist.get(a-1).get(b) (a = record, b = place in that record).
 */
public class SqlData {
	public String sqltext = "";
	public ArrayList<String> list = new ArrayList<String>();
	public List<List<String>> clist = new ArrayList<List<String>>();
	public List<List<Blob>> ilist = new ArrayList<List<Blob>>();

	public static class Blob {
		final byte[] data;

		Blob(byte[] data) {
			this.data = data;
		}

		public Bitmap getImage() {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
	}
}
