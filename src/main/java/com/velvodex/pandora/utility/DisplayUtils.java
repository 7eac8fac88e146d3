/*
 * Reads LimeApp.sharedPref and LimeApp.typeface to choose layouts, the fullscreen flag and the
 * font, and wraps the input method service for the keyboard. The helpers keep no state and read
 * the settings at call time, so a changed setting applies on the next call.
 */
package com.velvodex.pandora.utility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvodex.pandora.LimeApp;
import com.velvodex.pandora.R;

/**
 * Layouts, system bar, keyboard and font, as the settings ask.
 */
public class DisplayUtils {

	// 0 main screen, 1 side menu, 2 list row, 3 grid cell, 4 settings, 5 text editor, 6 database
	// viewer. The main screen has its bars at the top (bannerPosition 0) or at the bottom (1).
	public static int getLayoutId(int type) {
		// Any type outside 0 to 5 gets the database viewer layout.
		switch (type) {
		case 0:
			return LimeApp.sharedPref.getInt("bannerPosition", 0) == 1 ? R.layout.main_bottom : R.layout.main_top;
		case 1:
			return R.layout.menu;
		case 2:
			return R.layout.content_list_item;
		case 3:
			return R.layout.content_grid_item;
		case 4:
			return R.layout.settings;
		case 5:
			return R.layout.text_edit;
		default:
			return R.layout.database_view;
		}
	}

	// The status bar shows only when "isShowSystemBar" is set.
	public static void changeSystemBar(Window window) {
		// Off by default, so without the setting the window is fullscreen.
		if (LimeApp.sharedPref.getBoolean("isShowSystemBar", false))
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void hideKeyBoard(Context context, View view) {
		// A null view does nothing; the window token comes from the view.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static void showKeyBoard(Context context, View view) {
		// Focus comes first, as the input method shows for the focused view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	// LimeApp loads the typeface only for the font setting that names one.
	public static void setFont(TextView textView) {
		if (LimeApp.typeface != null)
			textView.setTypeface(LimeApp.typeface);
	}

	// Sizes a list inside a scrolling parent to the height of all its rows and dividers.
	public static void setListViewHeightBaseOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int height = 0;
		// Each row is built fresh and measured with no limit, giving its natural height.
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: three rows of 40 px with a 2 px divider give 124, and an
		// empty adapter gives 0.
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}
}
