/*
 * Shows menu items as a grid in a popup window. Items are set with setMenuItems while the popup is
 * hidden. Each call to show inflates a new table, splits the items into rows by the per-line count
 * for the current orientation, and wires each cell to hide the popup (when mHideOnSelect is set)
 * before calling the listener. The popup window is created on every show and kept in mPopupWindow,
 * which isShowing and hide act on. Gravity, height, width and the display divisor are read only in
 * show, so changes to them take effect at the next show.
 */
package com.soltenex.android.rosql;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A grid of captioned icons in a popup window; a tap on a cell reports its item to the listener.
 */
public class CustomMenu {

	public interface OnMenuItemSelectedListener {
		void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	private final Activity mContext;
	private final OnMenuItemSelectedListener mListener;
	private final LayoutInflater mLayoutInflater;
	/**
	 * setMenuItems stores the caller's list itself, so later changes to that list appear at the
	 * next show.
	 */
	private ArrayList<CustomMenuItem> mMenuItems = new ArrayList<CustomMenuItem>();
	private PopupWindow mPopupWindow;
	private boolean mHideOnSelect = true;
	/**
	 * The per-line counts must be above 0, because show takes the item index modulo this count and
	 * a modulo by 0 throws ArithmeticException as soon as there is an item.
	 */
	private int mItemsPerLinePortrait = 3;
	private int mItemsPerLineLandscape = 6;
	private int mgravity = Gravity.BOTTOM;
	private int mheight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int mwidth = ViewGroup.LayoutParams.MATCH_PARENT;
	// when above 0 the menu is the display width divided by it
	private int mdisplaydivisor = 0;

	public CustomMenu(Activity context, OnMenuItemSelectedListener listener, LayoutInflater li) {
		mContext = context;
		mListener = listener;
		mLayoutInflater = li;
	}

	public void setHideOnSelect(boolean doHide) {
		mHideOnSelect = doHide;
	}

	public void setItemsPerLineInPortraitOrientation(int count) {
		mItemsPerLinePortrait = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count) {
		mItemsPerLineLandscape = count;
	}

	public void setmgravity(int gravity) {
		mgravity = gravity;
	}

	public void setmheight(int height) {
		mheight = height;
	}

	public void setmwidth(int width) {
		mwidth = width;
	}

	public void setmdisplaydivisor(int divisor) {
		mdisplaydivisor = divisor;
	}

	/**
	 * Refused while the popup is visible, so the list cannot be swapped under a shown grid.
	 */
	public synchronized void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
		if (isShowing())
			throw new Exception("Menu list may not be modified while the menu is shown.");
		mMenuItems = items;
	}

	public boolean isShowing() {
		// Is false before the first show, while mPopupWindow is still null.
		return mPopupWindow != null && mPopupWindow.isShowing();
	}

	public void hide() {
		if (isShowing())
			mPopupWindow.dismiss();
	}

	public synchronized void show(View anchor) {
		TableLayout table = (TableLayout) mLayoutInflater.inflate(R.layout.custom_menu, null);
		int perline = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? mItemsPerLineLandscape : mItemsPerLinePortrait;
		TableRow tr = null;
		for (int i = 0; i < mMenuItems.size(); i++) {
			// Starts a new row at every perline-th item; for example, 7 items with 3 per line give
			// rows of 3, 3 and 1.
			if (i % perline == 0) {
				tr = new TableRow(mContext);
				table.addView(tr);
			}
			final CustomMenuItem cmi = mMenuItems.get(i);
			// Inflated against the row so it gets row layout params, but with attachToRoot false,
			// because the cell is added to the row explicitly below.
			View cell = mLayoutInflater.inflate(R.layout.custom_menu_item, tr, false);
			((TextView) cell.findViewById(R.id.custom_menu_item_caption)).setText(cmi.getCaption());
			((ImageView) cell.findViewById(R.id.custom_menu_item_icon)).setImageResource(cmi.getImageResourceId());
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Hides before calling the listener, so the listener already sees isShowing()
					// as false.
					if (mHideOnSelect)
						hide();
					mListener.MenuItemSelectedEvent(cmi);
				}
			});
			tr.addView(cell);
		}
		int width = mwidth;
		// With a divisor, the width is a fraction of the screen; for example, widthPixels 1080
		// with divisor 2 gives 540 pixels. Otherwise mwidth applies, which is MATCH_PARENT by
		// default.
		if (mdisplaydivisor > 0)
			width = mContext.getResources().getDisplayMetrics().widthPixels / mdisplaydivisor;
		// The last argument makes the popup non-focusable.
		mPopupWindow = new PopupWindow(table, width, mheight, false);
		mPopupWindow.showAtLocation(anchor, mgravity, 0, 0);
	}
}
