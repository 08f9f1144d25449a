package com.soltenex.android.rosql;

/**
 * One cell of a CustomMenu: caption, icon and the id handed back on selection.
 */
public class CustomMenuItem {
	private String mCaption = "";
	private int mImageResourceId = 0;
	private int mId = 0;

	public void setCaption(String caption) {
		mCaption = caption;
	}

	public String getCaption() {
		return mCaption;
	}

	public void setImageResourceId(int id) {
		mImageResourceId = id;
	}

	public int getImageResourceId() {
		return mImageResourceId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
}
