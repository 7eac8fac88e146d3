/*
 * Runs the main file-browser screen: it lists the current folder, lets the user select entries and
 * copy, move, rename, delete, zip, share, unzip or re-permission them, and drives a side menu that
 * shows favourites, audio playback and archive and paste progress. Most state lives in static
 * LimeApp fields rather than being passed between methods: currentDir, the name list with its
 * parallel selection, date, size and permission arrays, actionBarStatus and pasteStatus.
 * updateContent rebuilds the listing and resets those arrays, so any index held across it points
 * into the new list. Slow work runs on plain threads that post a Message with one of the integer
 * codes in arg1 to handler, and its handleMessage updates the views on the main thread.
 */
package com.velvodex.pandora.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.velvodex.pandora.LimeApp;
import com.velvodex.pandora.R;
import com.velvodex.pandora.adapter.ContentGridAdapter;
import com.velvodex.pandora.adapter.ContentListAdapter;
import com.velvodex.pandora.adapter.FavListAdapter;
import com.velvodex.pandora.utility.ConsoleUtils;
import com.velvodex.pandora.utility.Constant;
import com.velvodex.pandora.utility.DirectoryUtils;
import com.velvodex.pandora.utility.DisplayUtils;
import com.velvodex.pandora.utility.FileUtils;
import com.velvodex.pandora.utility.StringUtils;
import com.velvodex.pandora.widget.ButtonList;

import eu.chainfire.libsuperuser.Shell;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.tools.zip.ZipOutputStream;

/**
 * Acts as the click, item-click, long-click and text-watch listener for its own views. One
 * instance therefore receives the buttons, both content views and the search field, and tells them
 * apart by view id. The sliding-menu base class supplies getSlidingMenu, setBehindContentView and
 * showContent used below.
 */
public class LimeActivity extends SlidingFragmentActivity implements View.OnClickListener, OnItemClickListener, OnItemLongClickListener, TextWatcher {

	/**
	 * Codes carried in Message.arg1. handleMessage switches on arg1, so the values must stay
	 * distinct. Codes that need more data take it from obj (a Boolean, a path or a name) or from
	 * arg2 (a list position), as read in the handler's cases.
	 */
	public static final int SU_INVALID = 0;
	public static final int MOUNT_SUCCESS = 1;
	public static final int MOUNT_FAIL = 2;
	public static final int RENAME_FINISH = 3;
	public static final int RENAME_CANCEL = 4;
	public static final int DELETE_FINISH = 5;
	public static final int DELETE_CANCEL = 6;
	public static final int ARCHIVE_SUCCESS = 7;
	public static final int ARCHIVE_FAIL = 8;
	public static final int ARCHIVE_CANCEL = 9;
	public static final int RESPONSE_DROP = 10;
	public static final int OPEN_LIME_FILE = 11;
	public static final int UNZIP_SUCCESS = 12;
	public static final int UNZIP_FAIL = 13;
	public static final int DELETE_FAV = 14;
	public static final int SELECT_FAV = 15;
	public static final int UPDATE_PASTE_PROGRESS = 16;
	public static final int PASTE_FINISH = 17;
	
	// title_bar
	RelativeLayout multi_action_bar_frame_rl;
	RelativeLayout normal_action_bar_frame_rl;
	RelativeLayout search_action_bar_frame_rl;
	EditText search_et;
	ImageButton multi_copy_btn;
	ImageButton multi_move_btn;
	ImageButton multi_rename_btn;
	ImageButton multi_delete_btn;
	ImageButton multi_archive_btn;
	ImageButton multi_share_btn;
	ImageButton multi_more_btn;
	ImageButton search_clear_btn;
	ImageButton action_paste_btn;
	ImageButton action_search_btn;
	ImageButton action_create_btn;
	ImageButton action_fav_btn;
	ImageButton action_refresh_btn;
	ImageButton action_multi_btn;
	ImageButton action_mount_btn;

	// navigation bar
	RelativeLayout nav_bar_frame_rl;
	RelativeLayout nav_dir_list_frame;
	ImageButton nav_up_btn;
	ImageButton nav_root_btn;
	ImageButton nav_sd_btn;

	// content
	ListView content_lv;
	GridView content_gv;

	// slide menu
	ListView fav_list;
	TextView fav_tips_tv;
	RelativeLayout audio_rl;
	TextView audio_tv;
	ImageButton audio_play_pause_btn;
	ImageButton audio_stop_btn;
	RelativeLayout archive_rl;
	TextView archive_tv;
	ImageButton archive_cancel_btn;
	RelativeLayout clip_board_rl;
	TextView clip_board_tv;
	ImageButton clip_board_cancel_btn;
	RelativeLayout progress_rl;
	TextView progress_tv;
	ImageButton progress_cancel_btn;
	ProgressBar progress_pb;
	TextView progress_size_tv;
	TextView progress_time_tv;
	TextView task_empty_tv;
	ImageButton settings_btn;
	ImageButton exit_btn;

	/**
	 * The single progress dialog field. Rename, delete and unzip assign it just before starting
	 * their thread, and the RENAME_FINISH, DELETE_FINISH, UNZIP_SUCCESS and UNZIP_FAIL cases
	 * dismiss whichever dialog it holds at that moment.
	 */
	ProgressDialog progressDialog;
	/**
	 * Handed to the adapters when they are built. Each sender here, on any thread, builds and sends
	 * a local Message of its own, so no two threads share one.
	 */
	Message message;
	
	/**
	 * Created lazily by initMediaPlayer when a file is first played, then released and nulled in
	 * onDestroy. The play/pause and stop buttons get their listener only from updateMenuPlay with
	 * a file, and playAudio calls that just before creating the player.
	 */
	MediaPlayer mediaPlayer;

	/**
	 * The font preference is read before the layout is set. The splash and password overlays start
	 * before initUI, and the password check only shows a dialog, so the listing is still built
	 * behind it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get font
		LimeApp.font = LimeApp.sharedPref.getInt("fontType", 0);

		// Argument 0 asks DisplayUtils for the main screen layout; initSlideMenu asks for layout 1
		// when it needs a separate menu layout.
		int layoutId = DisplayUtils.getLayoutId(0);
		setContentView(layoutId);
		DisplayUtils.changeSystemBar(getWindow());
		showSplash();
		checkPassword();
		initUI();
	}

	/**
	 * The first-launch flag is written and committed before the timer starts. The splash therefore
	 * shows only once per stored preference, even if the app is left before the three seconds
	 * pass.
	 */
	private void showSplash() {
		boolean isFirstLaunch = LimeApp.sharedPref.getBoolean("isFirstLaunch", true);
		if (isFirstLaunch) {
			LimeApp.editor.putBoolean("isFirstLaunch", false);
			LimeApp.editor.commit();
			final RelativeLayout splash_rl = (RelativeLayout) findViewById(R.id.splash_rl);
			splash_rl.setVisibility(View.VISIBLE);
			// Counts 3000 ms in 1000 ms ticks. The ticks do nothing; only onFinish fades the
			// splash out.
			CountDownTimer timer = new CountDownTimer(3000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					Animation alphaOutAnimation = AnimationUtils.loadAnimation(LimeActivity.this, R.anim.alpha_out);
					splash_rl.startAnimation(alphaOutAnimation);
					splash_rl.setVisibility(View.GONE);
				}
			};
			timer.start();
		}
	}

	/**
	 * An empty stored launchPW, which is also the default, means no password is set and nothing is
	 * shown. The dialog cannot be cancelled by back or outside touches, so only a correct entry or
	 * the cancel button closes it, and cancel also finishes the activity.
	 */
	private void checkPassword() {
		final String launch_pw = LimeApp.sharedPref.getString("launchPW", "");
		if (!launch_pw.equals("")) {
			final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
			dialog.setContentView(R.layout.password_enter_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
			Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
			final EditText pw_et = (EditText) dialog.findViewById(R.id.pw_et);
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String str = pw_et.getText().toString();
					// Empty input gets its own message. Any other input must match the stored text
					// exactly, case included.
					if (str.equalsIgnoreCase("")) {
						Toast.makeText(LimeActivity.this, R.string.launch_pw_null, Toast.LENGTH_LONG).show();
					} else if (str.equals(launch_pw)) {
						DisplayUtils.hideKeyBoard(LimeActivity.this, dialog.getCurrentFocus());
						dialog.dismiss();
					} else {
						Toast.makeText(LimeActivity.this, R.string.launch_pw_wrong, Toast.LENGTH_LONG).show();
					}
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DisplayUtils.hideKeyBoard(LimeActivity.this, dialog.getCurrentFocus());
					dialog.dismiss();
					finish();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Handles configuration changes in place. The layout for the new configuration is set and
	 * initUI finds the views again, since the old references belong to the discarded layout.
	 * initActionBar resets actionBarStatus to 0 and updateContent rebuilds the selection array, so
	 * multi-select and search are left on such a change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int layoutId = DisplayUtils.getLayoutId(0);
		setContentView(layoutId);
		initUI();
	}

	/**
	 * Runs on create and after each configuration change. Each step looks up its views from the
	 * current layout before using them, so none of them can run before setContentView.
	 */
	private void initUI() {
		initActionBar();
		initNavBar();
		initContent();
		initSlideMenu();
	}

	private void initActionBar() {
		initNormalActionBar();
		initMultiActionBar();
		initSearchActionBar();
		// actionBarStatus is 0 for the normal bar, 1 for multi-select and 2 for search, as
		// switchActionBar maps them. Navigation handlers refuse to act unless it is 0.
		LimeApp.actionBarStatus = 0;
		switchActionBar();
	}

	private void initNormalActionBar() {
		normal_action_bar_frame_rl = (RelativeLayout) findViewById(R.id.normal_action_bar_frame_rl);
		action_paste_btn = (ImageButton) findViewById(R.id.action_paste_btn);
		action_search_btn = (ImageButton) findViewById(R.id.action_search_btn);
		action_create_btn = (ImageButton) findViewById(R.id.action_create_btn);
		action_mount_btn = (ImageButton) findViewById(R.id.action_mount_btn);
		action_fav_btn = (ImageButton) findViewById(R.id.action_fav_btn);
		action_refresh_btn = (ImageButton) findViewById(R.id.action_refresh_btn);
		action_multi_btn = (ImageButton) findViewById(R.id.action_multi_btn);

		action_paste_btn.setOnClickListener(this);
		action_search_btn.setOnClickListener(this);
		action_create_btn.setOnClickListener(this);
		action_mount_btn.setOnClickListener(this);
		action_fav_btn.setOnClickListener(this);
		action_refresh_btn.setOnClickListener(this);
		action_multi_btn.setOnClickListener(this);
		updateNormalActionBar();
	}

	private void updateNormalActionBar() {
		updateMountBtn();
		updateFavBtn();
	}

	/**
	 * The mount button appears only when currentDir contains "/system/", so "/system/bin/" shows
	 * it but "/system" without the trailing separator does not. Its icon offers the opposite of
	 * the current state: while /system is read-write it offers read-only, and the other way round.
	 */
	private void updateMountBtn() {
		if (LimeApp.currentDir.contains("/system/")) {
			action_mount_btn.setVisibility(View.VISIBLE);
			// getSystemMount is called on the main thread each time the bar is updated, including
			// each directory change inside /system.
			boolean isSystemRW = ConsoleUtils.getSystemMount();
			if (isSystemRW) {
				action_mount_btn.setImageResource(R.drawable.action_bar_mount_ro);
				action_mount_btn.setContentDescription(getText(R.string.action_mount_ro));
			} else {
				action_mount_btn.setImageResource(R.drawable.action_bar_mount_rw);
				action_mount_btn.setContentDescription(getText(R.string.action_mount_rw));
			}
		} else {
			action_mount_btn.setVisibility(View.GONE);
		}
	}

	/**
	 * Compares currentDir exactly as stored, trailing separator included, against the favourite
	 * list. The icon offers removal when the folder is already a favourite.
	 */
	private void updateFavBtn() {
		if (LimeApp.favList.contains(LimeApp.currentDir)) {
			action_fav_btn.setImageResource(R.drawable.action_bar_fav_remove);
		} else {
			action_fav_btn.setImageResource(R.drawable.action_bar_fav_add);
		}
	}

	private void initMultiActionBar() {
		multi_action_bar_frame_rl = (RelativeLayout) findViewById(R.id.multi_action_bar_frame_rl);
		multi_copy_btn = (ImageButton) findViewById(R.id.multi_copy_btn);
		multi_move_btn = (ImageButton) findViewById(R.id.multi_move_btn);
		multi_rename_btn = (ImageButton) findViewById(R.id.multi_rename_btn);
		multi_delete_btn = (ImageButton) findViewById(R.id.multi_delete_btn);
		multi_archive_btn = (ImageButton) findViewById(R.id.multi_archive_btn);
		multi_share_btn = (ImageButton) findViewById(R.id.multi_share_btn);
		multi_more_btn = (ImageButton) findViewById(R.id.multi_more_btn);

		multi_copy_btn.setOnClickListener(this);
		multi_move_btn.setOnClickListener(this);
		multi_rename_btn.setOnClickListener(this);
		multi_delete_btn.setOnClickListener(this);
		multi_archive_btn.setOnClickListener(this);
		multi_share_btn.setOnClickListener(this);
		multi_more_btn.setOnClickListener(this);
	}

	private void initSearchActionBar() {
		search_action_bar_frame_rl = (RelativeLayout) findViewById(R.id.search_action_bar_frame_rl);
		search_et = (EditText) findViewById(R.id.search_et);
		search_clear_btn = (ImageButton) findViewById(R.id.search_clear_btn);

		search_et.addTextChangedListener(this);
		search_clear_btn.setOnClickListener(this);
	}

	/**
	 * Shows exactly one of the three bars. A status other than 0, 1 or 2 leaves their visibility
	 * unchanged.
	 */
	private void switchActionBar() {
		switch (LimeApp.actionBarStatus) {
			case 0:
				normal_action_bar_frame_rl.setVisibility(View.VISIBLE);
				multi_action_bar_frame_rl.setVisibility(View.GONE);
				search_action_bar_frame_rl.setVisibility(View.GONE);
				break;
			case 1:
				normal_action_bar_frame_rl.setVisibility(View.GONE);
				multi_action_bar_frame_rl.setVisibility(View.VISIBLE);
				search_action_bar_frame_rl.setVisibility(View.GONE);
				break;
			case 2:
				normal_action_bar_frame_rl.setVisibility(View.GONE);
				multi_action_bar_frame_rl.setVisibility(View.GONE);
				search_action_bar_frame_rl.setVisibility(View.VISIBLE);
				break;
		}
	}

	private void initNavBar() {
		nav_bar_frame_rl = (RelativeLayout) findViewById(R.id.nav_bar_frame_rl);
		nav_up_btn = (ImageButton) findViewById(R.id.nav_up_btn);
		nav_up_btn.setOnClickListener(this);
		nav_root_btn = (ImageButton) findViewById(R.id.nav_root_btn);
		nav_root_btn.setOnClickListener(this);
		nav_sd_btn = (ImageButton) findViewById(R.id.nav_sd_btn);
		nav_sd_btn.setOnClickListener(this);
		nav_dir_list_frame = (RelativeLayout) findViewById(R.id.nav_dir_list_frame);
		updateNavBar();
	}

	/**
	 * Rebuilds the breadcrumb from the folder names of currentDir on each call. An empty or null
	 * list just clears the frame.
	 */
	private void updateNavBar() {
		final 	ArrayList<String> folderList = StringUtils.getFolderList(LimeApp.currentDir);
		if (folderList != null && folderList.size() > 0) {
			nav_dir_list_frame.removeAllViews();
			ButtonList buttonList = new ButtonList(this, folderList);
			nav_dir_list_frame.addView(buttonList);

			buttonList.setOnItemClickListener(new ButtonList.OnItemClickListener() {
				@Override
				public void onClick(int pos) {
					if (LimeApp.actionBarStatus == 0) {
						// Rebuilds the absolute path from the root through the clicked crumb: with
						// folders [sdcard, Download], position 1 gives "/sdcard/Download/". In
						// multi-select and search modes a click only shows a warning.
						String path = File.separator;
						for (int i = 0; i <= pos; i++) {
							path += folderList.get(i) + File.separator;
						}
						if (StringUtils.isStringNotEmpty(path) && !path.equals(LimeApp.currentDir)) {
							changeDirectory(path, false);
							// A jump is not a single step up, so the saved scroll positions no
							// longer match and are discarded. The clear runs after changeDirectory
							// even when that call fails.
							LimeApp.dirHeadPosStack.clear();
						}
					} else {
						Toast.makeText(LimeActivity.this, R.string.multi_search_action_status_waring, Toast.LENGTH_LONG).show();
					}
				}
			});
		} else {
			nav_dir_list_frame.removeAllViews();
		}
	}

	/**
	 * dir.list() returns null when the path is not a readable directory; then only a toast is
	 * shown and currentDir stays as it was. Otherwise currentDir is set first, because the three
	 * updates below all read it.
	 */
	private void changeDirectory(String path, boolean isUp) {
		File dir = new File(path);
		if (dir.list() == null) {
			Toast.makeText(this, R.string.operation_fail, Toast.LENGTH_SHORT).show();
		} else {
			LimeApp.currentDir = path;
			updateNormalActionBar();
			updateNavBar();
			updateContent(null, isUp);
		}
	}

	private void initContent() {
		content_lv = (ListView) findViewById(R.id.content_lv);
		content_gv = (GridView) findViewById(R.id.content_gv);
		updateContent(null, false);
	}

	/**
	 * Always rebuilds the data and permissions, then installs a new adapter. When going up, both
	 * views are hidden and left hidden; up() shows the right one after restoring the saved scroll,
	 * so the new list is not seen at its top first. contentShowType 0 is the list and 1 the grid;
	 * other values install no new adapter.
	 */
	private void updateContent(String searchContent, boolean isUp) {
		updateContentData(searchContent);
		updateContentPermission();
		if (isUp) {
			content_lv.setVisibility(View.GONE);
			content_gv.setVisibility(View.GONE);
			int showType = LimeApp.sharedPref.getInt("contentShowType", 0);
			switch (showType) {
				case 0:
					updateListContent();
					break;
				case 1:
					updateGridContent();
					break;
			}
		} else {
			int showType = LimeApp.sharedPref.getInt("contentShowType", 0);
			switch (showType) {
				case 0:
					content_lv.setVisibility(View.VISIBLE);
					content_gv.setVisibility(View.GONE);
					updateListContent();
					break;
				case 1:
					content_lv.setVisibility(View.GONE);
					content_gv.setVisibility(View.VISIBLE);
					updateGridContent();
					break;
			}
		}
	}

	/**
	 * searchContent is null for a plain listing or holds the search bar text. The filter also
	 * hides invisible entries unless isShowInvisible is set.
	 */
	private void updateContentData(String searchContent) {
		File folder = new File(LimeApp.currentDir);
		boolean showInvisible = LimeApp.sharedPref.getBoolean("isShowInvisible", false);
		String[] tempFileNameList = folder.list(new DirectoryUtils.LimeFileNameFilter(showInvisible, searchContent));

		// when file list update, others have to be reset
		LimeApp.fileNameList = tempFileNameList;
		// The parallel arrays are sized from the unsorted list. sortFileList's result replaces
		// fileNameList below, so it must keep the same count for the indexes to line up. The date,
		// size and permission arrays start out holding nulls.
		LimeApp.fileSelectStatus = new Boolean[LimeApp.fileNameList.length];
		Arrays.fill(LimeApp.fileSelectStatus, false);
		LimeApp.fileDateList = new String[LimeApp.fileNameList.length];
		LimeApp.fileSizeList = new String[LimeApp.fileNameList.length];
		LimeApp.filePermissionList = new String[LimeApp.fileNameList.length];

		int sortType = LimeApp.sharedPref.getInt("contentSortType", 0);
		int sortDirection = LimeApp.sharedPref.getInt("contentSortSequence", 0);
		LimeApp.fileNameList = DirectoryUtils.sortFileList(sortType, sortDirection, searchContent);
	}

	/**
	 * Fills filePermissionList from the long-listing lines that ConsoleUtils returns. Each line is
	 * matched to an entry by the text four characters past its last ':', which skips a time's
	 * minutes and the space after them. In "-rw-r--r-- root root 120 12:34 a.txt" the name is
	 * "a.txt", and the first ten characters, "-rw-r--r--", become its mode. A null or empty result
	 * leaves the permissions null.
	 */
	private void updateContentPermission() {
		List<String> propertyList = ConsoleUtils.getDirPropertyList(LimeApp.currentDir);
		if (propertyList == null || propertyList.size() <= 0) {
			return;
		}
		for (int i = 0; i < propertyList.size(); i++) {
			String propertyStr = propertyList.get(i);
			if (StringUtils.isStringNotEmpty(propertyStr)) {
				int index = propertyStr.lastIndexOf(":");
				// The bound guarantees at least one character after the three skipped ones, so a
				// line that ends right after a time yields no empty name.
				if (index != -1 && index < propertyStr.length() - 4) {
					String fileName = propertyStr.substring(index + 4);
					for (int j = 0; j < LimeApp.fileNameList.length; j++) {
						if (fileName.equals(LimeApp.fileNameList[j])) {
							// Stops at the first equal name. A line whose name is not in the
							// filtered listing is ignored.
							LimeApp.filePermissionList[j] = propertyStr.substring(0, 10);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * A fresh adapter is built on each refresh and given the shared message and handler. Listeners
	 * are set again on the same view each time, replacing the previous ones.
	 */
	private void updateListContent() {
		ContentListAdapter contentListAdapter = new ContentListAdapter(this, message, handler);
		content_lv.setAdapter(contentListAdapter);
		content_lv.setOnItemClickListener(this);
		content_lv.setOnItemLongClickListener(this);
	}

	private void updateGridContent() {
		ContentGridAdapter contentGridAdapter = new ContentGridAdapter(this, message, handler);
		content_gv.setAdapter(contentGridAdapter);
		content_gv.setOnItemClickListener(this);
		content_gv.setOnItemLongClickListener(this);
	}

	/**
	 * Recolours only the rows currently attached to the view: with first visible position 20 and 8
	 * children, entries 20 to 27 map to children 0 to 7. Rows out of view are not touched here.
	 * fileSelectStatus must cover the visible range, which holds while it comes from the same
	 * listing as the adapter.
	 */
	private void updateItemBackground() {
		int showType = LimeApp.sharedPref.getInt("contentShowType", 0);
		switch (showType) {
			case 0:
				int listPos = content_lv.getFirstVisiblePosition();
				int listChildCount = content_lv.getChildCount();
				for (int i = listPos; i < listPos + listChildCount; i++) {
					if (LimeApp.fileSelectStatus[i])
						content_lv.getChildAt(i - listPos).setBackgroundResource(R.color.light_lime_green);
					else
						content_lv.getChildAt(i - listPos).setBackgroundResource(R.color.transparent);
				}
				break;
			case 1:
				int gridPos = content_gv.getFirstVisiblePosition();
				int gridChildCount = content_gv.getChildCount();
				for (int i = gridPos; i < gridPos + gridChildCount; i++) {
					if (LimeApp.fileSelectStatus[i])
						content_gv.getChildAt(i - gridPos).setBackgroundResource(R.color.light_lime_green);
					else
						content_gv.getChildAt(i - gridPos).setBackgroundResource(R.color.transparent);
				}
				break;
		}

	}

	/**
	 * checkSlide tells whether the current layout already embeds the menu. When it does not, the
	 * menu layout is inflated as the sliding menu's behind view and sliding is enabled. When it
	 * does, an empty view goes behind with an offset of the full screen width, sliding is turned
	 * off and the embedded views are used. Both branches bind the same fields, so the rest of the
	 * class treats the menu the same way.
	 */
	private void initSlideMenu() {
		boolean isSlide = checkSlide();
		if (isSlide) {
			int layoutId = DisplayUtils.getLayoutId(1);
			View menu = getLayoutInflater().inflate(layoutId, null);
			setBehindContentView(menu);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			// customize the SlidingMenu
			SlidingMenu sm = getSlidingMenu();
			sm.setShadowDrawable(R.drawable.slide_menu_shadow);
			sm.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
			sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			sm.setBehindScrollScale(0.25f);
			sm.setFadeDegree(0.25f);
			fav_tips_tv = (TextView) menu.findViewById(R.id.fav_tips_tv);
			fav_list = (ListView) menu.findViewById(R.id.fav_list);
			task_empty_tv = (TextView) menu.findViewById(R.id.task_empty_tv);
			audio_rl = (RelativeLayout) menu.findViewById(R.id.audio_rl);
			audio_tv = (TextView) menu.findViewById(R.id.audio_tv);
			audio_play_pause_btn = (ImageButton) menu.findViewById(R.id.audio_play_pause_btn);
			audio_stop_btn = (ImageButton) menu.findViewById(R.id.audio_stop_btn);
			archive_rl = (RelativeLayout) menu.findViewById(R.id.archive_rl);
			archive_tv = (TextView) menu.findViewById(R.id.archive_tv);
			archive_cancel_btn = (ImageButton) menu.findViewById(R.id.archive_cancel_btn);
			clip_board_rl = (RelativeLayout) menu.findViewById(R.id.clip_board_rl);
			clip_board_tv = (TextView) menu.findViewById(R.id.clip_board_tv);
			clip_board_cancel_btn = (ImageButton) menu.findViewById(R.id.clip_board_cancel_btn);
			progress_rl = (RelativeLayout) menu.findViewById(R.id.progress_rl);
			progress_tv = (TextView) menu.findViewById(R.id.progress_tv);
			progress_cancel_btn = (ImageButton) menu.findViewById(R.id.progress_cancel_btn);
			progress_pb = (ProgressBar) menu.findViewById(R.id.progress_pb);
			progress_size_tv = (TextView) menu.findViewById(R.id.progress_size_tv);
			progress_time_tv = (TextView) menu.findViewById(R.id.progress_time_tv);
			settings_btn = (ImageButton) menu.findViewById(R.id.settings_btn);
			exit_btn = (ImageButton) menu.findViewById(R.id.exit_btn);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			Point outSize = new Point();
			getWindowManager().getDefaultDisplay().getSize(outSize);
			// An offset equal to the screen width leaves no room for the empty behind view, and
			// sliding is off, so it takes no space in this layout.
			getSlidingMenu().setBehindOffset(outSize.x);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			fav_tips_tv = (TextView) findViewById(R.id.fav_tips_tv);
			fav_list = (ListView) findViewById(R.id.fav_list);
			task_empty_tv = (TextView) findViewById(R.id.task_empty_tv);
			audio_rl = (RelativeLayout) findViewById(R.id.audio_rl);
			audio_tv = (TextView) findViewById(R.id.audio_tv);
			audio_play_pause_btn = (ImageButton) findViewById(R.id.audio_play_pause_btn);
			audio_stop_btn = (ImageButton) findViewById(R.id.audio_stop_btn);
			archive_rl = (RelativeLayout) findViewById(R.id.archive_rl);
			archive_tv = (TextView) findViewById(R.id.archive_tv);
			archive_cancel_btn = (ImageButton) findViewById(R.id.archive_cancel_btn);
			clip_board_rl = (RelativeLayout) findViewById(R.id.clip_board_rl);
			clip_board_tv = (TextView) findViewById(R.id.clip_board_tv);
			clip_board_cancel_btn = (ImageButton) findViewById(R.id.clip_board_cancel_btn);
			progress_rl = (RelativeLayout) findViewById(R.id.progress_rl);
			progress_tv = (TextView) findViewById(R.id.progress_tv);
			progress_cancel_btn = (ImageButton) findViewById(R.id.progress_cancel_btn);
			progress_pb = (ProgressBar) findViewById(R.id.progress_pb);
			progress_size_tv = (TextView) findViewById(R.id.progress_size_tv);
			progress_time_tv = (TextView) findViewById(R.id.progress_time_tv);
			settings_btn = (ImageButton) findViewById(R.id.settings_btn);
			exit_btn = (ImageButton) findViewById(R.id.exit_btn);
		}
		initMenu();
	}

	/**
	 * findViewById searches the main layout. A layout with menu_rl embeds the menu, so sliding is
	 * needed only when menu_rl is missing.
	 */
	private boolean checkSlide() {
		// find menu item, null when slide
		View menu_rl = findViewById(R.id.menu_rl);
		return menu_rl == null;
	}

	private void initMenu() {
		updateMenuFav();
		updateMenuPlay(null);
		updateMenuArchive(null);
		updateMenuPaste();

		settings_btn.setOnClickListener(this);
		exit_btn.setOnClickListener(this);

		// With backFunction 0 the back key exits the app (see onKeyDown), so the exit button is
		// hidden; any other value shows it.
		int backFunction = LimeApp.sharedPref.getInt("backFunction", 0);
		if (backFunction == 0) {
			exit_btn.setVisibility(View.GONE);
		} else {
			exit_btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the favourite list adapter from LimeApp.favList each time. The list height is then
	 * set from its rows; this must follow setAdapter so that the new rows are measured.
	 */
	private void updateMenuFav() {
		if (LimeApp.favList.size() == 0) {
			fav_tips_tv.setText(R.string.menu_fav_empty);
			fav_tips_tv.setTextColor(Color.DKGRAY);
		} else {
			fav_tips_tv.setText(R.string.menu_fav_remove);
			fav_tips_tv.setTextColor(Color.GRAY);
		}
		FavListAdapter favAdapter = new FavListAdapter(this, LimeApp.favList, message, handler);
		fav_list.setAdapter(favAdapter);
		DisplayUtils.setListViewHeightBaseOnChildren(fav_list);
	}

	/**
	 * The empty-task text shows only while all four task panels are hidden. Each panel update ends
	 * by calling this.
	 */
	private void updateMenuTaskEmpty() {
		if (audio_rl.getVisibility() == View.GONE && archive_rl.getVisibility() == View.GONE && clip_board_rl.getVisibility() == View.GONE
				&& progress_rl.getVisibility() == View.GONE) {
			task_empty_tv.setVisibility(View.VISIBLE);
		} else {
			task_empty_tv.setVisibility(View.GONE);
		}
	}

	/**
	 * A null file hides the audio panel. A file shows its name and a pause icon, since playAudio
	 * starts playback right after.
	 */
	private void updateMenuPlay(File file) {
		if (file == null) {
			audio_rl.setVisibility(View.GONE);
			audio_tv.setText("");
		} else {
			audio_rl.setVisibility(View.VISIBLE);
			String name = file.getName();
			if (StringUtils.isStringNotEmpty(name)) {
				audio_tv.setText(name);
			}
			audio_play_pause_btn.setImageResource(R.drawable.pause);
			audio_play_pause_btn.setOnClickListener(this);
			audio_stop_btn.setOnClickListener(this);
		}
		updateMenuTaskEmpty();
	}

	/**
	 * A null name hides the archive panel. Otherwise name is the summary built in archive() and is
	 * placed in the formatted description.
	 */
	private void updateMenuArchive(String name) {
		if (name == null) {
			archive_rl.setVisibility(View.GONE);
			archive_tv.setText("");
		} else {
			archive_rl.setVisibility(View.VISIBLE);
			String description = getString(R.string.menu_archive_description, name);
			archive_tv.setText(description);
			archive_cancel_btn.setOnClickListener(this);
		}
		updateMenuTaskEmpty();
	}

	/**
	 * pasteStatus is 0 when nothing is pending, 1 when the clipboard is filled and waiting, and 2
	 * while a copy or move runs, until PASTE_FINISH or a cancel. States 1 and 2 read the first
	 * clipboard name, so pasteFileNameList must be non-empty then.
	 */
	private void updateMenuPaste() {
		switch (LimeApp.pasteStatus) {
			case 0:
				clip_board_rl.setVisibility(View.GONE);
				progress_rl.setVisibility(View.GONE);
				break;
			case 1:
				progress_rl.setVisibility(View.GONE);
				clip_board_rl.setVisibility(View.VISIBLE);
				String clipboardTips;
				if (LimeApp.isCopy) {
					clipboardTips = getString(R.string.menu_clip_board_tips_copy, LimeApp.pasteFileNameList.get(0));
				} else {
					clipboardTips = getString(R.string.menu_clip_board_tips_move, LimeApp.pasteFileNameList.get(0));
				}
				clip_board_tv.setText(clipboardTips);
				clip_board_cancel_btn.setOnClickListener(this);
				break;
			case 2:
				clip_board_rl.setVisibility(View.GONE);
				progress_rl.setVisibility(View.VISIBLE);
				String progressTips;
				if (LimeApp.isCopy) {
					progressTips = getString(R.string.menu_progress_tips_copy, LimeApp.pasteFileNameList.get(0));
				} else {
					progressTips = getString(R.string.menu_progress_tips_move, LimeApp.pasteFileNameList.get(0));
				}
				progress_tv.setText(progressTips);
				progress_cancel_btn.setOnClickListener(this);
				break;
		}
		updateMenuTaskEmpty();
	}

	/**
	 * Asks for confirmation only while a copy or move is running (pasteStatus 2). Confirming sets
	 * isPasteCancel, which the worker loops check between entries and before each file and folder,
	 * and then finishes the activity.
	 */
	private void exit() {
		if (LimeApp.pasteStatus == 2) {
			final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
			dialog.setContentView(R.layout.alert_dialog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			TextView content_tv = (TextView) dialog.findViewById(R.id.content_tv);
			content_tv.setText(R.string.exit_confirm);
			Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
			Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					LimeApp.isPasteCancel = true;
					finish();
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			finish();
		}
	}

	/**
	 * Single dispatcher for the buttons registered with this. Some buttons, such as the audio,
	 * archive and clipboard cancel ones, get their listener only when their panel is shown.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.settings_btn:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				showContent();
				break;
			case R.id.exit_btn:
				exit();
				break;
			case R.id.audio_stop_btn:
				// stop() leaves the player needing a reset before reuse; playAudio resets it
				// before setting a new source.
				mediaPlayer.stop();
				updateMenuPlay(null);
				break;
			case R.id.audio_play_pause_btn:
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					audio_play_pause_btn.setImageResource(R.drawable.play);
				} else {
					mediaPlayer.start();
					audio_play_pause_btn.setImageResource(R.drawable.pause);
				}
				break;
			case R.id.archive_cancel_btn:
				// Only raises the flag and hides the panel. The archive thread checks the flag
				// before each top-level entry, deletes the partial zip and then sends no success
				// message.
				LimeApp.isArchiveCancel = true;
				updateMenuArchive(null);
				break;
			case R.id.clip_board_cancel_btn:
				// Empties the clipboard by status alone. pasteFileNameList keeps its names until
				// the next copy or move overwrites it.
				LimeApp.pasteStatus = 0;
				updateMenuPaste();
				action_paste_btn.setVisibility(View.GONE);
				break;
			case R.id.progress_cancel_btn:
				if (LimeApp.actionBarStatus != 0) {
					Toast.makeText(this, R.string.multi_search_action_status_waring, Toast.LENGTH_LONG).show();
				} else {
					// After a cancel the worker never sends PASTE_FINISH, so the status reset and
					// refresh that the handler would do happen here instead. Files already copied
					// or moved stay where they are.
					LimeApp.isPasteCancel = true;
					LimeApp.pasteStatus = 0;
					updateMenuPaste();
					updateContent(null, false);
				}
				break;
			case R.id.multi_more_btn:
				more();
				break;
			case R.id.multi_share_btn:
				share();
				break;
			case R.id.multi_archive_btn:
				archive(false);
				break;
			case R.id.multi_delete_btn:
				delete(false);
				break;
			case R.id.multi_rename_btn:
				rename(false);
				break;
			case R.id.multi_move_btn:
				prepareMultiPaste(false);
				break;
			case R.id.multi_copy_btn:
				prepareMultiPaste(true);
				break;
			case R.id.nav_up_btn:
				up();
				break;
			case R.id.nav_root_btn:
				root();
				break;
			case R.id.nav_sd_btn:
				sdcard();
				break;
			case R.id.action_multi_btn:
				LimeApp.actionBarStatus = 1;
				switchActionBar();
				break;
			case R.id.action_refresh_btn:
				updateContent(null, false);
				break;
			case R.id.action_fav_btn:
				fav();
				break;
			case R.id.action_mount_btn:
				mount();
				break;
			case R.id.action_create_btn:
				create();
				break;
			case R.id.action_search_btn:
				LimeApp.actionBarStatus = 2;
				switchActionBar();
				DisplayUtils.showKeyBoard(this, search_et);
				break;
			case R.id.action_paste_btn:
				// Pasting targets the folder being viewed; paste() rejects it when it equals the
				// source folder.
				LimeApp.destDir = LimeApp.currentDir;
				paste();
				break;
			case R.id.search_clear_btn:
				search_et.setText("");
				break;
		}
	}

	/**
	 * Creates an entry named by the user inside currentDir. The folder option uses mkdirs, so a
	 * name such as "a/b" creates nested folders. When neither option is checked nothing is
	 * created, yet the list is still refreshed and the dialog closed. An IOException from
	 * createNewFile is only printed.
	 */
	private void create() {
		final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
		dialog.setContentView(R.layout.create_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		final EditText content_et = (EditText) dialog.findViewById(R.id.content_et);
		final RadioButton folder_rb = (RadioButton) dialog.findViewById(R.id.folder_rb);
		final RadioButton text_file_rb = (RadioButton) dialog.findViewById(R.id.text_file_rb);
		Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
		Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);

		confirm_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = content_et.getText().toString();
				if (StringUtils.isStringEmpty(name)) {
					Toast.makeText(LimeActivity.this, getText(R.string.create_dialog_null), Toast.LENGTH_LONG).show();
				} else {
					String path = LimeApp.currentDir + name;
					File file = new File(path);
					if (file.exists()) {
						Toast.makeText(LimeActivity.this, getText(R.string.create_dialog_exit), Toast.LENGTH_LONG).show();
					} else {
						if (folder_rb.isChecked()) {
							file.mkdirs();
						} else if (text_file_rb.isChecked()) {
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						updateContent(null, false);
						// The new name is looked up after the refresh. If the current filter
						// leaves it out, the position is -1 and setSelection does nothing.
						int position = getPositionByName(name);
						setSelection(position, 0);
						dialog.dismiss();
					}
				}
			}
		});
		cancel_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Linear search of the current listing; returns the first exact match or -1.
	 */
	private int getPositionByName(String name) {
		int pos = -1;
		for (int i = 0; i < LimeApp.fileNameList.length; i++) {
			if (LimeApp.fileNameList[i].equals(name)) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * offset is added before the -1 test. So setSelection(-1, 1) selects position 0, and
	 * setSelection(12, 1) selects 13. The handler, onRestart and changePermission pass 1; create
	 * and up pass 0.
	 */
	private void setSelection(int pos, int offset) {
		pos += offset;
		if (pos != -1) {
			int showType = LimeApp.sharedPref.getInt("contentShowType", 0);
			switch (showType) {
				case 0:
					content_lv.setSelection(pos);
					break;
				case 1:
					content_gv.setSelection(pos);
					break;
			}
		}
	}

	/**
	 * Toggles the /system mount on a worker thread, since Shell.SU.available starts a shell
	 * process. The target state is the inverse of the current one and travels in obj, so the
	 * handler's text and icon match what was attempted.
	 */
	private void mount() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				boolean isSystemRW = false;
				boolean suAvailable = Shell.SU.available();
				if (!suAvailable) {
					Message message = new Message();
					message.arg1 = SU_INVALID;
					handler.sendMessageAtFrontOfQueue(message);
				} else {
					isSystemRW = !ConsoleUtils.getSystemMount();
					if (ConsoleUtils.mountSystem(isSystemRW)) {
						Message message = new Message();
						message.arg1 = MOUNT_SUCCESS;
						message.obj = isSystemRW;
						handler.sendMessageAtFrontOfQueue(message);
					} else {
						Message message = new Message();
						message.arg1 = MOUNT_FAIL;
						message.obj = isSystemRW;
						handler.sendMessageAtFrontOfQueue(message);
					}
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Favourites are kept twice: in favList, and persisted as favListStr with each entry followed
	 * by a comma. Removing "/sdcard/a/" from "/sdcard/a/,/sdcard/b/," finds "/sdcard/a/," at 0
	 * with end 11, keeps nothing before it and "/sdcard/b/," after it. Both copies and the menu
	 * are updated together.
	 */
	private void fav() {
		if (LimeApp.favList.contains(LimeApp.currentDir)) {
			LimeApp.favList.remove(LimeApp.currentDir);
			String deleteStr = LimeApp.currentDir + ",";
			int start = LimeApp.favListStr.indexOf(deleteStr);
			int end = LimeApp.favListStr.indexOf(deleteStr) + deleteStr.length();
			String firstStr = "";
			String lastStr = "";
			if (start > 0) {
				firstStr = LimeApp.favListStr.substring(0, start);
			}
			if (end < LimeApp.favListStr.length()) {
				lastStr = LimeApp.favListStr.substring(end);
			}
			LimeApp.favListStr = firstStr + lastStr;
			LimeApp.editor.putString("favList", LimeApp.favListStr);
			LimeApp.editor.commit();
			updateMenuFav();
			action_fav_btn.setImageResource(R.drawable.action_bar_fav_add);
		} else {
			LimeApp.favList.add(LimeApp.currentDir);
			// Appending keeps one trailing comma per entry, which the removal code above relies
			// on.
			LimeApp.favListStr += LimeApp.currentDir + ",";
			LimeApp.editor.putString("favList", LimeApp.favListStr);
			LimeApp.editor.commit();
			updateMenuFav();
			action_fav_btn.setImageResource(R.drawable.action_bar_fav_remove);
		}
	}

	/**
	 * Nothing selected returns silently. A filled clipboard (pasteStatus 1) asks before it is
	 * replaced. A running paste (2) refuses, since readyMultiPaste overwrites the shared paste
	 * list that the worker reads.
	 */
	private void prepareMultiPaste(final boolean isCopy) {
		boolean isSelected = checkSelectContent();
		if (!isSelected) {
			return;
		} else {
			if (LimeApp.pasteStatus == 1) {
				final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
				dialog.setContentView(R.layout.alert_dialog);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				TextView content_tv = (TextView) dialog.findViewById(R.id.content_tv);
				content_tv.setText(R.string.paste_clipboard_now);
				Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
				Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
				confirm_btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						readyMultiPaste(isCopy);
					}
				});
				cancel_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else if (LimeApp.pasteStatus == 2) {
				Toast.makeText(this, getText(R.string.paste_progress_now), Toast.LENGTH_LONG).show();
			} else {
				readyMultiPaste(isCopy);
			}
		}
	}

	private boolean checkSelectContent() {
		boolean isSelected = false;
		for (int i = 0; i < LimeApp.fileSelectStatus.length; i++) {
			if (LimeApp.fileSelectStatus[i]) {
				isSelected = true;
				break;
			}
		}
		return isSelected;
	}

	/**
	 * updatePasteInfo must run before exitMulti, because exitMulti clears fileSelectStatus, which
	 * updatePasteInfo reads to collect the names.
	 */
	private void readyMultiPaste(boolean isCopy) {
		updatePasteInfo(isCopy);
		exitMulti(false);
		LimeApp.pasteStatus = 1;
		updateMenuPaste();
		action_paste_btn.setVisibility(View.VISIBLE);
	}

	/**
	 * refresh true relists the folder, which is needed after rename or delete changed its entries.
	 * false only clears and repaints the selection and keeps the adapter. Search mode is left as
	 * it is.
	 */
	private void exitMulti(boolean refresh) {
		if (LimeApp.actionBarStatus == 1) {
			LimeApp.actionBarStatus = 0;
			switchActionBar();
		}
		Arrays.fill(LimeApp.fileSelectStatus, false);
		if (refresh) {
			updateContent(null, false);
		} else {
			updateItemBackground();
		}
	}

	/**
	 * Copies the names of the selected entries and records the folder they come from. Paths are
	 * later rebuilt as sourceDir + name, so the list holds names only.
	 */
	private void updatePasteInfo(boolean isCopy) {
		LimeApp.isCopy = isCopy;
		LimeApp.pasteFileNameList = new Vector<String>();
		for (int i = 0; i < LimeApp.fileSelectStatus.length; i++) {
			if (LimeApp.fileSelectStatus[i]) {
				LimeApp.pasteFileNameList.add(LimeApp.fileNameList[i]);
			}
		}
		LimeApp.sourceDir = LimeApp.currentDir;
	}

	/**
	 * With one entry selected, the dialog starts with its name. With several, the worker renames
	 * by pattern: a name without '*' gets the counter appended before the extension, and with '*'
	 * each '*' is replaced by the counter. For "pic" with a.jpg and b.png the results are pic0.jpg
	 * and pic1.png; "img_*" gives img_0.jpg. isSingle marks a call from the item menu.
	 */
	private void rename(final boolean isSingle) {
		boolean isSelected = checkSelectContent();
		if (!isSelected) {
			return;
		}
		// checkSingleMulti returns -1 when several entries are selected; the case of none selected
		// was ruled out just above.
		final int singleIndex = checkSingleMulti();
		final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
		dialog.setContentView(R.layout.rename_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		final EditText content_et = (EditText) dialog.findViewById(R.id.content_et);
		TextView tips_tv = (TextView) dialog.findViewById(R.id.tips_tv);
		if (singleIndex != -1) {
			content_et.setText(LimeApp.fileNameList[singleIndex]);
			content_et.setSelection(LimeApp.fileNameList[singleIndex].length());
			tips_tv.setVisibility(View.GONE);
		} else {
			content_et.setHint(R.string.rename_dialog_hint);
		}
		Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
		Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
		confirm_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				progressDialog = ProgressDialog.show(LimeActivity.this, null, getText(R.string.rename_dialog));
				Runnable r = new Runnable() {

					@Override
					public void run() {
						// A new fail list for each run; the RENAME_FINISH handler reads it to
						// report names that could not be renamed.
						LimeApp.failFileNameList = new Vector<String>();

						String name = content_et.getText().toString();
						if (singleIndex != -1) {
							String tempDir = LimeApp.currentDir + LimeApp.fileNameList[singleIndex];
							File tempFile = new File(tempDir);
							String newDir = LimeApp.currentDir + name;
							File newFile = new File(newDir);
							boolean result = tempFile.renameTo(newFile);
							if (!result) {
								LimeApp.failFileNameList.add(LimeApp.fileNameList[singleIndex]);
							}
						} else {
							int index = 0;
							for (int i = 0; i < LimeApp.fileSelectStatus.length; i++) {
								if (LimeApp.fileSelectStatus[i]) {
									String tempDir = LimeApp.currentDir + LimeApp.fileNameList[i];
									File tempFile = new File(tempDir);
									String extension = "";
									// The extension is everything from the last '.', dot included.
									// A name without '.' gets none.
									if (LimeApp.fileNameList[i].indexOf('.') != -1) {
										extension = LimeApp.fileNameList[i].substring(LimeApp.fileNameList[i].lastIndexOf('.'));
									}
									String newDir;
									if (name.indexOf('*') == -1) {
										newDir = LimeApp.currentDir + name + index + extension;
									} else {
										newDir = LimeApp.currentDir + name + extension;
										newDir = newDir.replace("*", index + "");
									}
									File newFile = new File(newDir);
									boolean result = tempFile.renameTo(newFile);
									if (result) {
										// when rename succeed, index should add 1
										index++;
									} else {
										LimeApp.failFileNameList.add(LimeApp.fileNameList[i]);
									}
								}
							}
						}
						Message message = new Message();
						message.arg1 = RENAME_FINISH;
						handler.sendMessageAtFrontOfQueue(message);
					}
				};
				new Thread(r).start();
			}
		});
		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// From the item menu, only that entry was selected by handleOperationSelect, so
				// cancelling sends RENAME_CANCEL and the handler clears the selection. From the
				// multi bar, the selection is kept.
				if (isSingle) {
					Message message = new Message();
					message.arg1 = RENAME_CANCEL;
					handler.sendMessageAtFrontOfQueue(message);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Returns the index of the only selected entry, or -1 as soon as a second one is found: with 3
	 * and 7 selected, reaching 7 returns -1. With nothing selected it also returns -1.
	 */
	private int checkSingleMulti() {
		int index = -1;
		for (int i = 0; i < LimeApp.fileSelectStatus.length; i++) {
			if (LimeApp.fileSelectStatus[i]) {
				if (index != -1) {
					return -1;
				} else {
					index = i;
				}
			}
		}
		return index;
	}

	/**
	 * Deletes the selected entries on a worker thread after confirmation. A folder is emptied by
	 * deleteFolder first, because File.delete removes only empty folders. When the folder cannot
	 * be listed, deleteFolder returns false, the folder itself is not tried and no name is
	 * recorded.
	 */
	private void delete(final boolean isSingle) {
		boolean isSelected = checkSelectContent();
		if (!isSelected) {
			return;
		} else {
			final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
			dialog.setContentView(R.layout.alert_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			TextView content_tv = (TextView) dialog.findViewById(R.id.content_tv);
			content_tv.setText(R.string.delete_confirm);
			Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
			Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					progressDialog = ProgressDialog.show(LimeActivity.this, null, getText(R.string.delete_dialog));
					Runnable r = new Runnable() {

						@Override
						public void run() {
							LimeApp.failFileNameList = new Vector<String>();
							for (int i = 0; i < LimeApp.fileSelectStatus.length; i++) {
								if (LimeApp.fileSelectStatus[i]) {
									String tempDir = LimeApp.currentDir + LimeApp.fileNameList[i];
									File tempFile = new File(tempDir);
									if (tempFile.isDirectory()) {
										if (deleteFolder(tempFile)) {
											boolean deleteResult = tempFile.delete();
											if (!deleteResult) {
												LimeApp.failFileNameList.add(tempFile.getName());
											}
										}
									} else {
										boolean deleteResult = tempFile.delete();
										if (!deleteResult) {
											LimeApp.failFileNameList.add(tempFile.getName());
										}
									}
								}
							}
							Message message = new Message();
							message.arg1 = DELETE_FINISH;
							handler.sendMessageAtFrontOfQueue(message);
						}
					};
					new Thread(r).start();
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (isSingle) {
						Message message = new Message();
						message.arg1 = DELETE_CANCEL;
						handler.sendMessageAtFrontOfQueue(message);
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Recursively deletes the contents of dir, but not dir itself. It returns false only when dir
	 * cannot be listed, and true otherwise even if some children failed. Those children's names go
	 * to failFileNameList; the caller's delete of dir then fails and adds it as well.
	 */
	private boolean deleteFolder(File dir) {
		File[] fileList = dir.listFiles();
		if (fileList == null) {
			return false;
		} else {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					if (deleteFolder(fileList[i])) {
						boolean deleteResult = fileList[i].delete();
						if (!deleteResult) {
							LimeApp.failFileNameList.add(fileList[i].getName());
						}
					}
				} else {
					boolean deleteResult = fileList[i].delete();
					if (!deleteResult) {
						LimeApp.failFileNameList.add(fileList[i].getName());
					}
				}
			}
			return true;
		}
	}

	/**
	 * Only one archive runs at a time, and a visible archive panel is the marker. The zip is named
	 * after the current folder and written into it: in "/sdcard/Music/" it is
	 * "/sdcard/Music/Music.zip". Archives over 1 MiB (1048576 bytes) open the menu so its panel is
	 * seen.
	 */
	private void archive(final boolean isSingle) {
		if (archive_rl.getVisibility() == View.VISIBLE) {
			Toast.makeText(LimeActivity.this, R.string.menu_archive_now, Toast.LENGTH_LONG).show();
		} else {
			boolean isSelected = checkSelectContent();
			if (!isSelected) {
				return;
			} else {
				final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
				dialog.setContentView(R.layout.alert_dialog);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				TextView content_tv = (TextView) dialog.findViewById(R.id.content_tv);
				content_tv.setText(R.string.archive_confirm);
				Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
				Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
				confirm_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						String name = "";
						int count = 0;
						// Builds the panel text from the first five selected names and, if there
						// are more, the sixth plus "...". With a to g selected it reads "a, b, c,
						// d, e, f...".
						for (int i = 0; i < LimeApp.fileSelectStatus.length; i++) {
							if (LimeApp.fileSelectStatus[i]) {
								count++;
								if (count > 5) {
									name += ", " + LimeApp.fileNameList[i] + "...";
									break;
								} else {
									if (name.equals("")) {
										name += LimeApp.fileNameList[i];
									} else {
										name += ", " + LimeApp.fileNameList[i];
									}
								}
							}
						}
						updateMenuArchive(name);
						// The names are copied before exitMulti clears fileSelectStatus. The
						// worker uses only this copy and archiveDir, so later navigation does not
						// change what is zipped.
						final Vector<String> zipFileNameList = new Vector<String>();
						for (int i = 0; i < LimeApp.fileSelectStatus.length; i++) {
							if (LimeApp.fileSelectStatus[i]) {
								zipFileNameList.add(LimeApp.fileNameList[i]);
							}
						}
						final String archiveDir = LimeApp.currentDir;
						File file = new File(archiveDir);
						final String zipName = file.getName() + ".zip";
						exitMulti(false);
						// Reset before the worker starts, so an earlier cancel does not stop this
						// run.
						LimeApp.isArchiveCancel = false;
						if (checkRequireSpace(LimeApp.currentDir, zipFileNameList) > 1048576L) {
							getSlidingMenu().showMenu();
						}
						Runnable r = new Runnable() {
							@Override
							public void run() {
								try {
									// This ZipOutputStream is the Apache Ant one, whose
									// setEncoding makes entry names be written as UTF-8.
									ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archiveDir + zipName));
									try {
										out.setEncoding("UTF-8");
										for (int i = 0; i < zipFileNameList.size(); i++) {
											// Cancel is checked only between top-level entries; a
											// large folder already being added runs to its end
											// first.
											if (LimeApp.isArchiveCancel) {
												break;
											}
											File inputFile = new File(archiveDir + zipFileNameList.get(i));
											FileUtils.zip(out, inputFile, "", true);
										}
									} catch (Exception e) {
										// A failed archive is closed and deleted, like a cancelled one.
										new File(archiveDir + zipName).delete();
										out.close();
										throw e;
									}
									out.close();
									if (LimeApp.isArchiveCancel) {
										String path = archiveDir + zipName;
										File zipFile = new File(path);
										if (zipFile.exists()) {
											zipFile.delete();
										}
									} else {
										Message message = new Message();
										message.arg1 = ARCHIVE_SUCCESS;
										// obj carries the folder that was zipped into, so the
										// handler refreshes only if the user is still viewing it.
										message.obj = archiveDir;
										handler.sendMessageAtFrontOfQueue(message);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Message message = new Message();
									message.arg1 = ARCHIVE_FAIL;
									handler.sendMessageAtFrontOfQueue(message);
								}
							}
						};
						new Thread(r).start();
					}
				});
				cancel_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (isSingle) {
							Message message = new Message();
							message.arg1 = ARCHIVE_CANCEL;
							handler.sendMessageAtFrontOfQueue(message);
						}
					}
				});
				dialog.show();
			}
		}
	}

	private void share() {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		String curType = "";
		String curPre = "";
		for (int i = 0; i < LimeApp.fileSelectStatus.length; i++) {
			if (LimeApp.fileSelectStatus[i]) {
				String name = LimeApp.fileNameList[i];
				File file = new File(LimeApp.currentDir + name);
				if (!file.isDirectory()) {
					Uri uri = Uri.fromFile(file);
					uris.add(uri);
					if (!curType.equals("*/*")) {
						String type = FileUtils.getFileType(name);
						if (curType.equals("")) {
							curType = type;
							curPre = curType.substring(0, curType.indexOf("/"));
						} else if (!type.equals(curType)) {
							String pre = type.substring(0, type.indexOf("/"));
							if (pre.equals(curPre)) {
								curType = curPre + "/*";
							} else {
								curType = "*/*";
							}
						}
					}
				}
			}
		}
		if (uris.size() != 0) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			shareIntent.setType(curType);
			startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_title)));
			// The selection is cleared only when something was shared. A selection of folders only
			// leaves multi-select as it was.
			exitMulti(false);
		}
	}

	/**
	 * Offers select all, invert, none and leave multi-select. Before Honeycomb, where PopupMenu is
	 * unavailable, this is a dialog list; from Honeycomb on it is a PopupMenu anchored to the more
	 * button. List positions 0 to 3 match the popup items in that order.
	 */
	@SuppressLint("NewApi")
	private void more() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
			dialog.setContentView(R.layout.open_dialog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			ListView open_lv = (ListView) dialog.findViewById(R.id.open_lv);

			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("content", getString(R.string.multi_all));
			data.add(item);
			Map<String, Object> item1 = new HashMap<String, Object>();
			item1.put("content", getString(R.string.multi_invert));
			data.add(item1);
			Map<String, Object> item2 = new HashMap<String, Object>();
			item2.put("content", getString(R.string.multi_none));
			data.add(item2);
			Map<String, Object> item3 = new HashMap<String, Object>();
			item3.put("content", getString(R.string.multi_cancel));
			data.add(item3);

			SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.open_list_item, new String[] { "content" }, new int[] { R.id.item_content });
			open_lv.setAdapter(adapter);
			open_lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
					dialog.dismiss();
					switch (pos) {
						case 0:
							selectAll();
							break;
						case 1:
							selectInvert();
							break;
						case 2:
							selectNone();
							break;
						case 3:
							exitMulti(false);
							break;
					}
				}
			});
			dialog.show();
		} else {
			PopupMenu popup = new PopupMenu(LimeActivity.this, multi_more_btn);
			popup.inflate(R.menu.multi_more_overflow);
			popup.show();
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.multi_more_all:
							selectAll();
							break;
						case R.id.multi_more_invert:
							selectInvert();
							break;
						case R.id.multi_more_none:
							selectNone();
							break;
						case R.id.multi_more_cancel:
							exitMulti(false);
							break;
					}
					return false;
				}
			});
		}
	}

	/**
	 * These three rewrite the whole selection array and repaint only the visible rows.
	 */
	private void selectAll() {
		for (int i = 0; i < LimeApp.fileSelectStatus.length; i++) {
			LimeApp.fileSelectStatus[i] = true;
		}
		updateItemBackground();
	}

	private void selectInvert() {
		for (int i = 0; i < LimeApp.fileSelectStatus.length; i++) {
			LimeApp.fileSelectStatus[i] = !LimeApp.fileSelectStatus[i];
		}
		updateItemBackground();
	}

	private void selectNone() {
		for (int i = 0; i < LimeApp.fileSelectStatus.length; i++) {
			LimeApp.fileSelectStatus[i] = false;
		}
		updateItemBackground();
	}

	/**
	 * Moves to the parent of currentDir: the trailing separator is dropped and the text is cut
	 * after the last remaining one. So "/sdcard/Download/" gives "/sdcard/", and "/sdcard/" gives
	 * "/". Nothing happens at the root, and outside normal mode a warning is shown instead.
	 */
	private void up() {
		if (LimeApp.actionBarStatus != 0) {
			Toast.makeText(this, R.string.multi_search_action_status_waring, Toast.LENGTH_LONG).show();
		} else {
			if (!LimeApp.currentDir.equals(File.separator)) {
				String path = LimeApp.currentDir.substring(0, LimeApp.currentDir.length() - 1);
				int index = path.lastIndexOf(File.separator);
				path = path.substring(0, index + 1);
				if (StringUtils.isStringNotEmpty(path)) {
					changeDirectory(path, true);

					// With no saved position, the view for the current type is simply shown again.
					// Otherwise the position pushed when the child folder was opened is popped and
					// restored in a posted runnable. That runs after this call returns, with the
					// new adapter in place, and only then is the view shown.
					if (LimeApp.dirHeadPosStack.isEmpty()) {
						int showType = LimeApp.sharedPref.getInt("contentShowType", 0);
						switch (showType) {
							case 0:
								content_lv.setVisibility(View.VISIBLE);
								break;
							case 1:
								content_gv.setVisibility(View.VISIBLE);
								break;
						}
					} else {
						int showType = LimeApp.sharedPref.getInt("contentShowType", 0);
						switch (showType) {
							case 0:
								content_lv.post(new Runnable() {
									public void run() {
										int position = LimeApp.dirHeadPosStack.pop();
										setSelection(position, 0);
										content_lv.setVisibility(View.VISIBLE);
									}
								});
								break;
							case 1:
								content_lv.post(new Runnable() {
									public void run() {
										int position = LimeApp.dirHeadPosStack.pop();
										setSelection(position, 0);
										content_gv.setVisibility(View.VISIBLE);
									}
								});
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Jumps to a fixed path from Constant; as with crumb jumps, the saved scroll positions are
	 * dropped.
	 */
	private void root() {
		if (LimeApp.actionBarStatus != 0) {
			Toast.makeText(this, R.string.multi_search_action_status_waring, Toast.LENGTH_LONG).show();
		} else {
			if (!LimeApp.currentDir.equals(Constant.ROOT_PATH)) {
				changeDirectory(Constant.ROOT_PATH, false);
				LimeApp.dirHeadPosStack.clear();
			}
		}
	}

	private void sdcard() {
		if (LimeApp.actionBarStatus != 0) {
			Toast.makeText(this, R.string.multi_search_action_status_waring, Toast.LENGTH_LONG).show();
		} else {
			if (!LimeApp.currentDir.equals(Constant.SDCARD_PATH)) {
				changeDirectory(Constant.SDCARD_PATH, false);
				LimeApp.dirHeadPosStack.clear();
			}
		}
	}

	/**
	 * Checks before starting a paste: the destination must differ from the source folder, destDir
	 * must have free space for the total size of the sources, and names that already exist there
	 * need a confirmation that lists them. pasted_size is reset here so the progress starts from
	 * zero.
	 */
	private void paste() {
		if (LimeApp.destDir.equals(LimeApp.sourceDir)) {
			Toast.makeText(this, R.string.paste_same_directory, Toast.LENGTH_LONG).show();
		} else {
			LimeApp.paste_total_size = checkRequireSpace(LimeApp.sourceDir, LimeApp.pasteFileNameList);
			LimeApp.pasted_size = 0;
			boolean spaceEnough = checkRestSpace();
			if (!spaceEnough) {
				Toast.makeText(this, R.string.paste_no_enough_space, Toast.LENGTH_LONG).show();
			} else {
				String duplicateFile = checkDuplicateFile(LimeApp.destDir);
				if (!duplicateFile.equals("")) {
					final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
					dialog.setContentView(R.layout.alert_dialog);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					TextView content_tv = (TextView) dialog.findViewById(R.id.content_tv);

					// A long duplicate list is cut to 30 characters and then back to the last full
					// name. "report_final.pdf, holiday_photos.zip" becomes "report_final.pdf,
					// holiday_phot", then "report_final.pdf...". With no comma in the first 30
					// characters, the cut name is kept with "..." added.
					if (duplicateFile.length() > 30) {
						duplicateFile = duplicateFile.substring(0, 30);
						// cut at the last complete name when there is one
						int splitIndex = duplicateFile.lastIndexOf(',');
						if (splitIndex != -1) {
							duplicateFile = duplicateFile.substring(0, splitIndex);
						}
						duplicateFile = duplicateFile + "...";
					}
					content_tv.setText(getString(R.string.copy_duplication_file, duplicateFile));

					Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
					Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
					confirm_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							startPaste();
						}
					});
					cancel_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					startPaste();
				}
			}
		}
	}

	/**
	 * getFreeSpace returns 0 for a path that does not exist, so then any non-empty paste is
	 * refused. A total of 0 always passes.
	 */
	private boolean checkRestSpace() {
		File dir = new File(LimeApp.destDir);
		long restSpace = dir.getFreeSpace();
		return LimeApp.paste_total_size <= restSpace;
	}

	/**
	 * Returns the clashing names joined by ", ", or "" when none of them exists in targetDir.
	 */
	private String checkDuplicateFile(String targetDir) {
		String result = "";
		for (int i = 0; i < LimeApp.pasteFileNameList.size(); i++) {
			File file = new File(targetDir + LimeApp.pasteFileNameList.get(i));
			if (file.exists()) {
				if (result.equals("")) {
					result += LimeApp.pasteFileNameList.get(i);
				} else {
					result += ", " + LimeApp.pasteFileNameList.get(i);
				}
			}
		}
		return result;
	}

	/**
	 * Copies and moves both switch the menu to the progress panel, so a new copy, move or drop
	 * is refused until this one ends. For copies over 100 MiB (104857600 bytes), the menu is also
	 * opened if it can slide. isPasteCancel is reset before the thread starts so that an earlier
	 * cancel does not stop this run.
	 */
	private void startPaste() {
		LimeApp.pasteStatus = 2;
		updateMenuPaste();
		// With pasted_size just reset to 0, this shows 0% and an unknown remaining time. If the
		// total is 0, it returns without touching the panel.
		updateProgress();
		if (LimeApp.isCopy) {
			boolean isSlide = getSlidingMenu().isSlidingEnabled();
			if (isSlide && LimeApp.paste_total_size > 104857600L) {
				getSlidingMenu().showMenu();
			}
		}
		action_paste_btn.setVisibility(View.GONE);
		LimeApp.isPasteCancel = false;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// These counters are reset on the worker before the first entry, so start_time
				// measures only the transfer itself.
				LimeApp.failFileNameList = new Vector<String>();
				LimeApp.start_time = System.currentTimeMillis();
				LimeApp.sizeSinceProgressUpdate = 0;
				if (LimeApp.isCopy) {
					for (int i = 0; i < LimeApp.pasteFileNameList.size(); i++) {
						copy(LimeApp.pasteFileNameList.get(i));
						if (LimeApp.isPasteCancel) {
							break;
						}
					}
				} else {
					for (int i = 0; i < LimeApp.pasteFileNameList.size(); i++) {
						move(LimeApp.pasteFileNameList.get(i));
						if (LimeApp.isPasteCancel) {
							break;
						}
					}
				}
				// After a cancel no message is sent, because the cancel paths reset pasteStatus
				// themselves. The list is nulled before PASTE_FINISH sets status 0, and the menu's
				// status 0 case does not read it.
				if (!LimeApp.isPasteCancel) {
					LimeApp.pasteFileNameList = null;
					Message message = new Message();
					message.arg1 = PASTE_FINISH;
					handler.sendMessageAtFrontOfQueue(message);
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Sums the sizes of the named entries under dir, counting folders recursively through
	 * checkFolderSize. Used for the free-space check, the progress total and the archive menu
	 * threshold.
	 */
	private long checkRequireSpace(String dir, Vector<String> fileNameList) {
		long result = 0;
		for (int i = 0; i < fileNameList.size(); i++) {
			File file = new File(dir + fileNameList.get(i));
			if (file.isDirectory()) {
				result += checkFolderSize(file);
			} else {
				result += file.length();
			}
		}
		return result;
	}

	/**
	 * A folder that cannot be listed counts as 0 bytes, contents included. Folder entries
	 * themselves add nothing.
	 */
	private long checkFolderSize(File file) {
		long size = 0;
		File[] fileList = file.listFiles();
		if (fileList == null) {
			return 0;
		} else {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size += checkFolderSize(fileList[i]);
				} else {
					size += fileList[i].length();
				}
			}
			return size;
		}
	}

	/**
	 * While nothing has been counted yet, an early progress message makes the panel show 0%.
	 * pasted_size grows only after a file is copied, so this fires again for each top-level entry
	 * as long as everything before it was empty.
	 */
	private void copy(String fileName) {
		if (LimeApp.pasted_size == 0) {
			Message message = new Message();
			message.arg1 = UPDATE_PASTE_PROGRESS;
			handler.sendMessageAtFrontOfQueue(message);
		}
		File tempFile = new File(LimeApp.sourceDir + fileName);
		if (tempFile.isDirectory()) {
			File destDir = new File(LimeApp.destDir + fileName);
			copyFolder(tempFile, destDir);
		} else {
			File destFile = new File(LimeApp.destDir + fileName);
			copyFile(tempFile, destFile);
		}
	}

	/**
	 * Recreates the tree under targetDir and copies each file into it. mkdirs returns false when
	 * targetDir already exists, so a folder pasted over an existing one is recorded as failed and
	 * none of its contents are copied. Cancel is checked on entry to each folder and file.
	 */
	private void copyFolder(File sourceDir, File targetDir) {
		if (LimeApp.isPasteCancel) {
			return;
		} else {
			File[] fileList = sourceDir.listFiles();
			if (fileList == null) {
				LimeApp.failFileNameList.add(sourceDir.getName());
			} else {
				if (!targetDir.mkdirs()) {
					LimeApp.failFileNameList.add(sourceDir.getName());
				} else {
					for (int i = 0; i < fileList.length; i++) {
						if (fileList[i].isDirectory()) {
							copyFolder(new File(sourceDir.getAbsolutePath() + File.separator + fileList[i].getName()), new File(targetDir.getAbsolutePath()
									+ File.separator + fileList[i].getName()));
						} else {
							File targetFile = new File(targetDir.getAbsolutePath() + File.separator + fileList[i].getName());
							copyFile(fileList[i], targetFile);
						}
					}
				}
			}
		}
	}

	private void copyFile(File sourceFile, File targetFile) {
		if (LimeApp.isPasteCancel) {
			return;
		} else {
			try {
				FileInputStream input = new FileInputStream(sourceFile);
				BufferedInputStream inBuff = new BufferedInputStream(input);
				try {
					FileOutputStream output = new FileOutputStream(targetFile);
					BufferedOutputStream outBuff = new BufferedOutputStream(output);
					try {
						// Copies in 1 KiB chunks through buffered streams. The nested finally
						// blocks close the output before the input, even when reading or writing
						// throws.
						byte[] b = new byte[1024];
						int len;
						while ((len = inBuff.read(b)) != -1) {
							outBuff.write(b, 0, len);
						}
						outBuff.flush();
					} finally {
						outBuff.close();
						output.close();
					}
				} finally {
					inBuff.close();
					input.close();
				}
				// Progress counts the source length only after the copy completes, so a failed
				// file adds nothing. A message is posted once at least 100 KiB (102400 bytes) has
				// built up since the last one. With 40 KiB files, the third reaches 120 KiB, posts
				// and resets the count.
				LimeApp.pasted_size += sourceFile.length();

				// update progress
				LimeApp.sizeSinceProgressUpdate += sourceFile.length();
				if (LimeApp.sizeSinceProgressUpdate >= 102400L) {
					LimeApp.sizeSinceProgressUpdate = 0;
					Message message = new Message();
					message.arg1 = UPDATE_PASTE_PROGRESS;
					handler.sendMessageAtFrontOfQueue(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LimeApp.failFileNameList.add(sourceFile.getName());
			}
		}
	}

	/**
	 * A move renames each file into a rebuilt tree rather than renaming the folder itself, then
	 * deletes the emptied source folders bottom-up. File.delete fails silently on a folder that
	 * still holds entries that could not be moved. Moves post no UPDATE_PASTE_PROGRESS messages
	 * and do not add to pasted_size.
	 */
	private void move(String fileName) {
		File tempFile = new File(LimeApp.sourceDir + fileName);
		if (tempFile.isDirectory()) {
			File destDir = new File(LimeApp.destDir + fileName);
			moveFolder(tempFile, destDir);
			tempFile.delete();
		} else {
			File destFile = new File(LimeApp.destDir + fileName);
			moveFile(tempFile, destFile);
		}
	}

	/**
	 * Same structure as copyFolder, with the same result when targetDir already exists. Each
	 * subfolder is deleted after its recursive move.
	 */
	private void moveFolder(File sourceDir, File targetDir) {
		if (LimeApp.isPasteCancel) {
			return;
		} else {
			File[] fileList = sourceDir.listFiles();
			if (fileList == null) {
				LimeApp.failFileNameList.add(sourceDir.getName());
			} else {
				if (!targetDir.mkdirs()) {
					LimeApp.failFileNameList.add(sourceDir.getName());
				} else {
					for (int i = 0; i < fileList.length; i++) {
						if (fileList[i].isDirectory()) {
							moveFolder(new File(sourceDir.getAbsolutePath() + File.separator + fileList[i].getName()), new File(targetDir.getAbsolutePath()
									+ File.separator + fileList[i].getName()));
							fileList[i].delete();
						} else {
							File targetFile = new File(targetDir.getAbsolutePath() + File.separator + fileList[i].getName());
							moveFile(fileList[i], targetFile);
						}
					}
				}
			}
		}
	}

	/**
	 * renameTo moves without copying. A false result records the name as failed.
	 */
	private void moveFile(File sourceFile, File targetFile) {
		if (LimeApp.isPasteCancel) {
			return;
		} else {
			if (!sourceFile.renameTo(targetFile)) {
				LimeApp.failFileNameList.add(sourceFile.getName());
			}
		}
	}

	/**
	 * In multi-select a tap toggles the entry. Otherwise the path is built with a trailing
	 * separator, which File drops, so the same path also serves a file. A folder is entered and a
	 * file is handed to openFile.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3) {
		switch (parent.getId()) {
			case R.id.content_lv:
			case R.id.content_gv:
				if (LimeApp.actionBarStatus == 1) {
					LimeApp.fileSelectStatus[pos] = !LimeApp.fileSelectStatus[pos];
					updateItemBackground();
				} else {
					String path = LimeApp.currentDir + LimeApp.fileNameList[pos] + File.separator;
					if (StringUtils.isStringNotEmpty(path)) {
						File file = new File(path);
						if (file != null) {
							if (file.isDirectory()) {
								// The parent's scroll position is read before changeDirectory
								// replaces the adapter.
								int position = getSelection();
								changeDirectory(path, false);
								// Pushed only when the folder opened, so up() pops the position of
								// the folder it returns to.
								if (LimeApp.currentDir.equals(path)) {
									LimeApp.dirHeadPosStack.push(position);
								}
								if (LimeApp.actionBarStatus == 2) {
									LimeApp.actionBarStatus = 0;
									switchActionBar();
									// Entering a folder ends search. Clearing the text fires
									// afterTextChanged, which relists the new folder with an empty
									// search.
									search_et.setText("");
									DisplayUtils.hideKeyBoard(this, getCurrentFocus());
								}
							} else {
								openFile(file, LimeApp.fileNameList[pos]);
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * First visible position of the active view, or -1 when contentShowType is neither 0 nor 1.
	 */
	private int getSelection() {
		int pos = -1;
		int showType = LimeApp.sharedPref.getInt("contentShowType", 0);
		switch (showType) {
			case 0:
				pos = content_lv.getFirstVisiblePosition();
				break;
			case 1:
				pos = content_gv.getFirstVisiblePosition();
				break;
		}
		return pos;
	}

	/**
	 * Opens the file in another app, with a MIME type derived from its name. startActivity throws
	 * when no app handles the intent; that is caught and reported by a toast.
	 */
	private void openFile(File file, String fileName) {
		String type = FileUtils.getFileType(fileName);
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.fromFile(file);
			intent.setDataAndType(uri, type);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.open_file_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A long press in the normal bar starts multi-select with that entry selected; in multi-select
	 * it starts a drag. Returning true for both content views stops the press from also counting
	 * as a click. In search mode the press is consumed and does nothing.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long arg3) {
		boolean handled = true;
		switch (parent.getId()) {
			case R.id.content_lv:
			case R.id.content_gv:
				if (LimeApp.actionBarStatus == 0) {
					LimeApp.actionBarStatus = 1;
					switchActionBar();
					LimeApp.fileSelectStatus[pos] = true;
					updateItemBackground();
				} else if (LimeApp.actionBarStatus == 1) {
					startDrag(view, pos);
				}
				break;
			default:
				handled = false;
		}
		return handled;
	}

	/**
	 * A drag needs Honeycomb or later and starts only from an entry that is already selected. No
	 * clip data or local state is attached, only the shadow.
	 */
	@SuppressLint("NewApi")
	private void startDrag(View view, int pos) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && LimeApp.fileSelectStatus[pos]) {
			boolean isSelected = checkSelectContent();
			if (!isSelected) {
				return;
			} else {
				LimeDragShadowBuilder limeDragShadowBuilder = new LimeDragShadowBuilder(view);
				view.startDrag(null, limeDragShadowBuilder, null, 0);
			}
		}
	}

	/**
	 * Draws a fixed image instead of a snapshot of the dragged row.
	 */
	@SuppressLint("NewApi")
	class LimeDragShadowBuilder extends View.DragShadowBuilder {

		Drawable shadow;

		public LimeDragShadowBuilder(View v) {
			super(v);
			Resources res = getResources(); 
			Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.menu_title);
			shadow = new BitmapDrawable(res, bm);
		}

		/**
		 * Scales the image to 1.5 times its intrinsic size, for example 80 x 40 to 120 x 60. The
		 * touch point goes at its lower-right corner, so the shadow sits above and left of the
		 * finger. Bounds are set here because the framework asks for metrics before calling
		 * onDrawShadow.
		 */
		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {
			int width = shadow.getIntrinsicWidth() * 3 / 2;
			int height = shadow.getIntrinsicHeight() * 3 / 2;
			shadow.setBounds(0, 0, width, height);
			size.set(width, height);
			touch.set(width, height);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			shadow.draw(canvas);
		}
	}

	/**
	 * Relists the folder on each edit, filtered by the search text. The clear button shows only
	 * while there is text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (s.toString().equals("")) {
			search_clear_btn.setVisibility(View.GONE);
		} else {
			search_clear_btn.setVisibility(View.VISIBLE);
		}
		String searchStr = search_et.getText().toString();
		updateContent(searchStr, false);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Saves the first visible position so onRestart can restore it after the listing is rebuilt.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		LimeApp.currentSelection = getSelection();
	}

	/**
	 * Stops the player only if it is playing, then releases it. Nulling it lets initMediaPlayer
	 * create a new one if needed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Relists because files may have changed while the activity was stopped, then scrolls one past
	 * the saved position (12 becomes 13). backFunction is read again so the exit button matches
	 * the current preference.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (LimeApp.currentDir != null) {
			updateContent(null, false);
			setSelection(LimeApp.currentSelection, 1);
		}
		DisplayUtils.changeSystemBar(getWindow());

		int backFunction = LimeApp.sharedPref.getInt("backFunction", 0);
		if (backFunction == 0) {
			exit_btn.setVisibility(View.GONE);
		} else {
			exit_btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Back depends on the mode. In the normal bar, backFunction 0 exits, 1 goes up, and other
	 * values fall back to the default handling. In multi-select it clears the selection. In search
	 * it returns to the normal bar and relists without a filter.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (LimeApp.actionBarStatus) {
				case 0:
					int backFunction = LimeApp.sharedPref.getInt("backFunction", 0);
					switch (backFunction) {
						case 0:
							exit();
							break;
						case 1:
							up();
							break;
						default:
							handled = super.onKeyDown(keyCode, event);
							break;
					}
					break;
				case 1:
					exitMulti(false);
					break;
				// setText("") already relists through afterTextChanged with an empty search;
				// updateContent then relists once more with null.
				case 2:
					LimeApp.actionBarStatus = 0;
					switchActionBar();
					search_et.setText("");
					updateContent(null, false);
					break;
				default:
					handled = super.onKeyDown(keyCode, event);
					break;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Joins the failed names into one toast. A name already found anywhere in the text is skipped,
	 * so "a.txt" after "data.txt" is left out, as are exact repeats.
	 */
	public void showFailListAlert() {
		String failStr = "";
		for (int i = 0; i < LimeApp.failFileNameList.size(); i++) {
			if (failStr.equals("")) {
				failStr = LimeApp.failFileNameList.get(0);
			} else {
				if (failStr.indexOf(LimeApp.failFileNameList.get(i)) == -1) {
					failStr += ", " + LimeApp.failFileNameList.get(i);
				}
			}
		}
		Toast.makeText(this, failStr + " " + getText(R.string.operation_fail), Toast.LENGTH_LONG).show();
	}

	/**
	 * Created when the activity is constructed, which happens on the main thread, so handleMessage
	 * runs there and may touch views. The worker threads above post their results to it.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				case SU_INVALID:
					Toast.makeText(LimeActivity.this, R.string.no_root_permission, Toast.LENGTH_SHORT).show();
					break;
				case MOUNT_SUCCESS:
					// obj is the state that was requested. On success the icon offers the opposite
					// of it, matching updateMountBtn.
					boolean isSystemRW = (Boolean) msg.obj;
					if (isSystemRW) {
						action_mount_btn.setImageResource(R.drawable.action_bar_mount_ro);
						action_mount_btn.setContentDescription(getText(R.string.action_mount_ro));
						Toast.makeText(LimeActivity.this, R.string.mount_rw_success, Toast.LENGTH_LONG).show();
					} else {
						action_mount_btn.setImageResource(R.drawable.action_bar_mount_rw);
						action_mount_btn.setContentDescription(getText(R.string.action_mount_rw));
						Toast.makeText(LimeActivity.this, R.string.mount_ro_success, Toast.LENGTH_LONG).show();
					}
					break;
				case MOUNT_FAIL:
					isSystemRW = (Boolean) msg.obj;
					if (isSystemRW) {
						Toast.makeText(LimeActivity.this, R.string.mount_rw_fail, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(LimeActivity.this, R.string.mount_ro_fail, Toast.LENGTH_LONG).show();
					}
					break;
				case RENAME_FINISH:
				case DELETE_FINISH:
					// The scroll is saved, the listing rebuilt because names changed, and the
					// scroll restored one position later. The progress dialog from rename or
					// delete is then dismissed, and any failures are reported.
					int rdPosition = getSelection();
					exitMulti(true);
					setSelection(rdPosition, 1);
					progressDialog.dismiss();
					if (LimeApp.failFileNameList != null && LimeApp.failFileNameList.size() > 0) {
						showFailListAlert();
					}
					break;
				case RENAME_CANCEL:
				case DELETE_CANCEL:
				// Cancels from a single-item dialog clear the one entry that handleOperationSelect
				// selected.
				case ARCHIVE_CANCEL:
					exitMulti(false);
					break;
				case ARCHIVE_SUCCESS:
					String archiveDir = (String) msg.obj;
					if (archiveDir.equals(LimeApp.currentDir)) {
						updateContent(null, false);
					}
					updateMenuArchive(null);
					Toast.makeText(LimeActivity.this, R.string.archive_success, Toast.LENGTH_LONG).show();
					break;
				case ARCHIVE_FAIL:
					updateMenuArchive(null);
					Toast.makeText(LimeActivity.this, R.string.archive_fail, Toast.LENGTH_LONG).show();
					break;
				case RESPONSE_DROP:
					String targetDir = (String) msg.obj;
					responseDrop(targetDir);
					break;
				case OPEN_LIME_FILE:
					String name = (String) msg.obj;
					int itemPos = msg.arg2;
					openLimeFile(name, itemPos);
					break;
				case UNZIP_SUCCESS:
					updateContent(null, false);
					progressDialog.dismiss();
					Toast.makeText(LimeActivity.this, R.string.unzip_success, Toast.LENGTH_SHORT).show();
					break;
				case UNZIP_FAIL:
					updateContent(null, false);
					progressDialog.dismiss();
					Toast.makeText(LimeActivity.this, R.string.unzip_fail, Toast.LENGTH_SHORT).show();
					break;
				case DELETE_FAV:
					int location = msg.arg2;
					// arg2 is the index into favList. The entry is removed from the list and from
					// favListStr the same way fav() does it. The fav icon is reset when the entry
					// was the current folder.
					String deleteStr = LimeApp.favList.get(location);
					if (LimeApp.currentDir.equals(deleteStr)) {
						action_fav_btn.setImageResource(R.drawable.action_bar_fav_add);
					}
					LimeApp.favList.remove(location);
					deleteStr += ",";
					int start = LimeApp.favListStr.indexOf(deleteStr);
					int end = LimeApp.favListStr.indexOf(deleteStr) + deleteStr.length();
					String firstStr = "";
					String lastStr = "";
					if (start > 0) {
						firstStr = LimeApp.favListStr.substring(0, start);
					}
					if (end < LimeApp.favListStr.length()) {
						lastStr = LimeApp.favListStr.substring(end);
					}
					LimeApp.favListStr = firstStr + lastStr;
					LimeApp.editor.putString("favList", LimeApp.favListStr);
					LimeApp.editor.commit();
					updateMenuFav();
					break;
				case SELECT_FAV:
					int pos = msg.arg2;
					if (LimeApp.actionBarStatus != 0) {
						Toast.makeText(LimeActivity.this, R.string.multi_search_action_status_waring, Toast.LENGTH_LONG).show();
					} else {
						String dir = LimeApp.favList.get(pos);
						if (!LimeApp.currentDir.equals(dir)) {
							changeDirectory(dir, false);
							LimeApp.dirHeadPosStack.clear();
							// showContent closes the sliding menu so the chosen folder is visible.
							showContent();
						}
					}
					break;
				case UPDATE_PASTE_PROGRESS:
					updateProgress();
					break;
				case PASTE_FINISH:
					LimeApp.pasteStatus = 0;
					updateMenuPaste();
					// The list is refreshed when the user is viewing the destination, or, for a
					// move, the source that lost entries. This happens only in the normal bar, so
					// an active selection or search is not wiped.
					boolean isContentUpdate = false;
					if (LimeApp.destDir.equals(LimeApp.currentDir)) {
						isContentUpdate = true;
					} else if (!LimeApp.isCopy) {
						if (LimeApp.sourceDir.equals(LimeApp.currentDir)) {
							isContentUpdate = true;
						}
					}
					if (isContentUpdate && LimeApp.actionBarStatus == 0) {
						updateContent(null, false);
					}
					if (LimeApp.failFileNameList.size() > 0) {
						showFailListAlert();
					}
					break;
			}
		}
	};

	/**
	 * Handles a drop onto a folder as a move of the current selection into targetDir. The same
	 * clipboard and running-paste rules apply as in prepareMultiPaste.
	 */
	private void responseDrop(final String targetDir) {
		if (LimeApp.pasteStatus == 1) {
			final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
			dialog.setContentView(R.layout.alert_dialog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			TextView content_tv = (TextView) dialog.findViewById(R.id.content_tv);
			content_tv.setText(R.string.paste_clipboard_now);
			Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
			Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
			confirm_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					startDropPaste(targetDir);
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else if (LimeApp.pasteStatus == 2) {
			Toast.makeText(this, getText(R.string.paste_progress_now), Toast.LENGTH_LONG).show();
		} else {
			startDropPaste(targetDir);
		}
	}

	/**
	 * Order matters: the selection is collected before exitMulti clears it, and destDir is set
	 * before paste() compares it with sourceDir.
	 */
	private void startDropPaste(String targetDir) {
		updatePasteInfo(false);
		exitMulti(false);
		LimeApp.destDir = targetDir;
		paste();
	}

	/**
	 * Per-entry menu: name is the entry's name and itemPos its listing index. The chosen row
	 * position goes to handleOperationSelect.
	 */
	private void openLimeFile(final String name, final int itemPos) {
		final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
		dialog.setContentView(R.layout.open_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		ListView open_lv = (ListView) dialog.findViewById(R.id.open_lv);

		List<Map<String, Object>> data = fetchOperationList(name);

		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.open_list_item, new String[] { "content" }, new int[] { R.id.item_content });
		open_lv.setAdapter(adapter);
		open_lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				dialog.dismiss();
				handleOperationSelect(name, pos, itemPos);
			}
		});
		dialog.show();
	}

	/**
	 * Row order must match the case numbers in handleOperationSelect. The rows are permission,
	 * property, copy, move, rename, delete and archive; files then add share and text editor, and
	 * one or two rows for audio, database or zip files.
	 */
	private List<Map<String, Object>> fetchOperationList(String name) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// The permission row is left out under the SD path, which shifts the rest up by one.
		// handleOperationSelect adds the one back using the same test.
		if (!LimeApp.currentDir.contains(Constant.SDCARD_PATH)) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("content", getString(R.string.permission));
			data.add(item);
		}
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("content", getString(R.string.property));
		data.add(item);
		Map<String, Object> item1 = new HashMap<String, Object>();
		item1.put("content", getString(R.string.multi_copy));
		data.add(item1);
		Map<String, Object> item2 = new HashMap<String, Object>();
		item2.put("content", getString(R.string.multi_move));
		data.add(item2);
		Map<String, Object> item3 = new HashMap<String, Object>();
		item3.put("content", getString(R.string.multi_rename));
		data.add(item3);
		Map<String, Object> item4 = new HashMap<String, Object>();
		item4.put("content", getString(R.string.multi_delete));
		data.add(item4);
		Map<String, Object> item5 = new HashMap<String, Object>();
		item5.put("content", getString(R.string.multi_archive));
		data.add(item5);
		File file = new File(LimeApp.currentDir + name);
		if (file.isFile()) {
			Map<String, Object> item6 = new HashMap<String, Object>();
			item6.put("content", getString(R.string.multi_share));
			data.add(item6);
			Map<String, Object> item7 = new HashMap<String, Object>();
			item7.put("content", getString(R.string.text_editor));
			data.add(item7);
			String extension = FileUtils.getExtension(name);
			if (extension != null) {
				// iconResIdTable maps an extension to its icon resource, and that icon id selects
				// the extra rows.
				Integer type = LimeApp.iconResIdTable.get(extension);
				if (type != null) {
					switch (type) {
						case R.drawable.audio:
							Map<String, Object> item8 = new HashMap<String, Object>();
							item8.put("content", getString(R.string.audio_play));
							data.add(item8);
							break;
						case R.drawable.db:
							Map<String, Object> item9 = new HashMap<String, Object>();
							item9.put("content", getString(R.string.db_viewer));
							data.add(item9);
							break;
						case R.drawable.zip:
							Map<String, Object> item10 = new HashMap<String, Object>();
							item10.put("content", getString(R.string.unzip_gbk));
							data.add(item10);
							Map<String, Object> item11 = new HashMap<String, Object>();
							item11.put("content", getString(R.string.unzip_utf8));
							data.add(item11);
							break;
					}
				}
			}
		}
		return data;
	}

	/**
	 * Turns a row position into the action number used by fetchOperationList; under the SD path,
	 * row 0 (property) becomes 1. Copy through archive select the entry and reuse the multi-select
	 * actions, which act on the selected entries.
	 */
	private void handleOperationSelect(String name, int operationIndex, int itemPos) {
		File file = new File(LimeApp.currentDir + name);
		if (LimeApp.currentDir.contains(Constant.SDCARD_PATH)) {
			operationIndex++;
		}
		switch (operationIndex) {
			case 0:
				changePermission(itemPos);
				break;
			case 1:
				showProperty(itemPos);
				break;
			case 2:
				LimeApp.fileSelectStatus[itemPos] = true;
				prepareMultiPaste(true);
				break;
			case 3:
				LimeApp.fileSelectStatus[itemPos] = true;
				prepareMultiPaste(false);
				break;
			case 4:
				LimeApp.fileSelectStatus[itemPos] = true;
				rename(true);
				break;
			case 5:
				LimeApp.fileSelectStatus[itemPos] = true;
				delete(true);
				break;
			case 6:
				LimeApp.fileSelectStatus[itemPos] = true;
				archive(true);
				break;
		}
		if (file.isFile()) {
			// Numbers 7 and up exist only for files. 9 and 10 depend on the file's type: for
			// example, 9 plays audio or unzips with GBK names, and 10 unzips with UTF-8 names.
			if (operationIndex >= 7) {
				if (operationIndex == 7) {
					LimeApp.fileSelectStatus[itemPos] = true;
					share();
				} else if (operationIndex == 8) {
					openTextEditor(file);
				} else {
					String extension = FileUtils.getExtension(name);
					if (extension != null) {
						Integer type = LimeApp.iconResIdTable.get(extension);
						if (type != null) {
							switch (type) {
								case R.drawable.audio:
									switch (operationIndex) {
										case 9:
											playAudio(file);
											break;
									}
									break;
								case R.drawable.db:
									switch (operationIndex) {
										case 9:
											openDBViewer(file);
											break;
									}
									break;
								case R.drawable.zip:
									switch (operationIndex) {
										case 9:
											unzip(file, "GBK");
											break;
										case 10:
											unzip(file, "UTF-8");
											break;
									}
									break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Unzips on a worker thread, using the named charset for entry names. Either result relists
	 * the folder and dismisses the progress dialog.
	 */
	private void unzip(final File file, final String encode) {
		progressDialog = ProgressDialog.show(this, null, getText(R.string.unzip_dialog));
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					FileUtils.unZip(LimeActivity.this, file, encode);
					Message message = new Message();
					message.arg1 = UNZIP_SUCCESS;
					handler.sendMessageAtFrontOfQueue(message);
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.arg1 = UNZIP_FAIL;
					handler.sendMessageAtFrontOfQueue(message);
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Edits the mode of one entry through su. permission is the ten-character mode from
	 * updateContentPermission; characters 1 to 9 fill the read, write and execute boxes for user,
	 * group and other. The recursion box is hidden for files.
	 */
	private void changePermission(int position) {
		String permission = LimeApp.filePermissionList[position];
		if (StringUtils.isStringEmpty(permission)) {
			Toast.makeText(this, R.string.permission_error_null, Toast.LENGTH_SHORT).show();
		} else {
			final String name = LimeApp.fileNameList[position];
			final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
			dialog.setContentView(R.layout.permission_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			RelativeLayout include_rl = (RelativeLayout) dialog.findViewById(R.id.include_rl);
			File file = new File(LimeApp.currentDir + name);
			if (file.isFile()) {
				include_rl.setVisibility(View.GONE);
			}
			final CheckBox include_cb = (CheckBox) dialog.findViewById(R.id.include_cb);
			Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
			Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);

			final CheckBox user_read_cb = (CheckBox) dialog.findViewById(R.id.user_read_cb);
			user_read_cb.setChecked(permission.charAt(1) == 'r');
			final CheckBox user_write_cb = (CheckBox) dialog.findViewById(R.id.user_write_cb);
			user_write_cb.setChecked(permission.charAt(2) == 'w');
			final CheckBox user_excute_cb = (CheckBox) dialog.findViewById(R.id.user_excute_cb);
			user_excute_cb.setChecked(permission.charAt(3) == 'x');

			final CheckBox group_read_cb = (CheckBox) dialog.findViewById(R.id.group_read_cb);
			group_read_cb.setChecked(permission.charAt(4) == 'r');
			final CheckBox group_write_cb = (CheckBox) dialog.findViewById(R.id.group_write_cb);
			group_write_cb.setChecked(permission.charAt(5) == 'w');
			final CheckBox group_excute_cb = (CheckBox) dialog.findViewById(R.id.group_excute_cb);
			group_excute_cb.setChecked(permission.charAt(6) == 'x');

			final CheckBox other_read_cb = (CheckBox) dialog.findViewById(R.id.other_read_cb);
			other_read_cb.setChecked(permission.charAt(7) == 'r');
			final CheckBox other_write_cb = (CheckBox) dialog.findViewById(R.id.other_write_cb);
			other_write_cb.setChecked(permission.charAt(8) == 'w');
			final CheckBox other_excute_cb = (CheckBox) dialog.findViewById(R.id.other_excute_cb);
			other_excute_cb.setChecked(permission.charAt(9) == 'x');
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					boolean isSystemRW = ConsoleUtils.getSystemMount();
					// Any path containing '/system' is refused while /system is mounted read-only.
					if ((LimeApp.currentDir + name).contains("/system") && !isSystemRW) {
						Toast.makeText(LimeActivity.this, R.string.permission_error_system_ro, Toast.LENGTH_SHORT).show();
					} else {
						// Each triplet becomes one octal digit, with 4 for read, 2 for write and 1
						// for execute. "-rwxr-x---" gives 7, 5 and 0, so "750".
						int user = (user_read_cb.isChecked() ? 4 : 0) + (user_write_cb.isChecked() ? 2 : 0) + (user_excute_cb.isChecked() ? 1 : 0);
						int group = (group_read_cb.isChecked() ? 4 : 0) + (group_write_cb.isChecked() ? 2 : 0) + (group_excute_cb.isChecked() ? 1 : 0);
						int other = (other_read_cb.isChecked() ? 4 : 0) + (other_write_cb.isChecked() ? 2 : 0) + (other_excute_cb.isChecked() ? 1 : 0);
						String permissionValue = String.valueOf(user) + String.valueOf(group) + String.valueOf(other);
						int position = getSelection();
						boolean suAvailable = Shell.SU.available();
						if (!suAvailable) {
							Toast.makeText(LimeActivity.this, R.string.no_root_permission, Toast.LENGTH_SHORT).show();
						} else {
							boolean result;
							String path = LimeApp.currentDir + name;
							boolean isDangerous = false;
							// With recursion on, a path is refused when it is contained in one of
							// the fixed protected paths, so parent folders such as "/system/xbin"
							// are refused too. Without recursion, only an exact match is refused.
							if (include_cb.isChecked()) {
								if ("/data/data/eu.chainfire.supersu/files/supersu.cfg".contains(path)
										|| "/data/user/0/eu.chainfire.supersu/files/supersu.cfg".contains(path)) {
									isDangerous = true;
								}
								if ("/system/xbin/su".contains(path)) {
									isDangerous = true;
								}
							} else {
								if (path.equals("/data/data/eu.chainfire.supersu/files/supersu.cfg")
										|| path.equals("/data/user/0/eu.chainfire.supersu/files/supersu.cfg")) {
									isDangerous = true;
								}
								if (path.equals("/system/xbin/su")) {
									isDangerous = true;
								}
							}
							if (isDangerous) {
								Toast.makeText(LimeActivity.this, R.string.permission_dangerous_file, Toast.LENGTH_SHORT).show();
							} else {
								result = ConsoleUtils.changePermission(permissionValue, name, include_cb.isChecked());
								Toast.makeText(LimeActivity.this, result ? R.string.change_permission_success : R.string.change_permission_fail, Toast.LENGTH_SHORT)
										.show();
								updateContent(null, false);
								// After the change the listing is rebuilt to show the new mode,
								// then scrolled one past the position saved before.
								setSelection(position, 1);
							}
						}
					}
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Shows the name, type, date and mode from the parallel arrays at position. A file then gets
	 * its size; a folder gets the free and total space of its partition. The date and mode rows
	 * are hidden when empty.
	 */
	private void showProperty(int position) {
		String name = LimeApp.fileNameList[position];
		String date = LimeApp.fileDateList[position];
		String permission = LimeApp.filePermissionList[position];
		String size = null;
		String freeSpace = null;
		String totalSpace = null;
		File file = new File(LimeApp.currentDir + name);
		if (file.isFile()) {
			size = LimeApp.fileSizeList[position];
		} else if (file.isDirectory()) {
			freeSpace = StringUtils.formatSize(file.getFreeSpace());
			totalSpace = StringUtils.formatSize(file.getTotalSpace());
		}

		final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
		dialog.setContentView(R.layout.property_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		TextView property_name_tv = (TextView) dialog.findViewById(R.id.property_name_tv);
		TextView property_type_tv = (TextView) dialog.findViewById(R.id.property_type_tv);
		TextView property_date_tv = (TextView) dialog.findViewById(R.id.property_date_tv);
		TextView property_permission_tv = (TextView) dialog.findViewById(R.id.property_permission_tv);
		TextView property_size_tv = (TextView) dialog.findViewById(R.id.property_size_tv);
		TextView property_free_space_tv = (TextView) dialog.findViewById(R.id.property_free_space_tv);
		TextView property_total_space_tv = (TextView) dialog.findViewById(R.id.property_total_space_tv);
		if (StringUtils.isStringNotEmpty(name)) {
			name = getString(R.string.property_name, name);
			property_name_tv.setText(name);
		}
		String type;
		if (file.isFile()) {
			type = getString(R.string.property_type_file);
		} else {
			type = getString(R.string.property_type_folder);
		}
		type = getString(R.string.property_type, type);
		property_type_tv.setText(type);
		if (StringUtils.isStringNotEmpty(date)) {
			date = getString(R.string.property_date, date);
			property_date_tv.setText(date);
		} else {
			property_date_tv.setVisibility(View.GONE);
		}
		if (StringUtils.isStringNotEmpty(permission)) {
			permission = getString(R.string.property_permission, permission);
			property_permission_tv.setText(permission);
		} else {
			property_permission_tv.setVisibility(View.GONE);
		}
		if (file.isFile()) {
			property_free_space_tv.setVisibility(View.GONE);
			property_total_space_tv.setVisibility(View.GONE);
			if (StringUtils.isStringNotEmpty(size)) {
				size = getString(R.string.property_size, size);
				property_size_tv.setText(size);
			}
		} else if (file.isDirectory()) {
			property_size_tv.setVisibility(View.GONE);
			if (StringUtils.isStringNotEmpty(freeSpace)) {
				freeSpace = getString(R.string.property_free_space, freeSpace);
				property_free_space_tv.setText(freeSpace);
			}
			if (StringUtils.isStringNotEmpty(totalSpace)) {
				totalSpace = getString(R.string.property_total_space, totalSpace);
				property_total_space_tv.setText(totalSpace);
			}
		}

		Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void openTextEditor(final File tempFile) {
		// Files larger than 37888 bytes (37 KiB) need a confirmation before the editor opens. Both
		// branches pass the absolute path in the "dir" extra.
		if (tempFile.length() > 37888L) {
			final Dialog dialog = new Dialog(this, R.style.default_dialog_style);
			dialog.setContentView(R.layout.alert_dialog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			TextView content_tv = (TextView) dialog.findViewById(R.id.content_tv);
			content_tv.setText(R.string.file_large_confirm);
			Button confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
			Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent i = new Intent();
					i.setClassName(getPackageName(), "com.velvodex.pandora.activity.TextEditActivity");
					i.putExtra("dir", tempFile.getAbsolutePath());
					startActivity(i);
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			Intent i = new Intent();
			i.setClassName(getPackageName(), "com.velvodex.pandora.activity.TextEditActivity");
			i.putExtra("dir", tempFile.getAbsolutePath());
			startActivity(i);
		}
	}

	/**
	 * Opens the menu and shows the panel, then plays the file. reset() is needed before
	 * setDataSource on a player that was used before. prepare() runs synchronously on the main
	 * thread, and any failure is only printed, which leaves the panel visible.
	 */
	private void playAudio(final File file) {
		getSlidingMenu().showMenu();
		updateMenuPlay(file);

		initMediaPlayer();

		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created once. When playback completes the panel is hidden, but the player is kept for the
	 * next file.
	 */
	private void initMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					updateMenuPlay(null);
				}
			});
		}
	}

	private void openDBViewer(final File tempFile) {
		Intent i = new Intent();
		i.setClassName(getPackageName(), "com.velvodex.pandora.activity.DatabaseViewActivity");
		i.putExtra("dir", tempFile.getAbsolutePath());
		startActivity(i);
	}

	/**
	 * Computes percent done, speed and remaining time. A total of 0 returns at once, which also
	 * keeps the division below from dividing by zero.
	 */
	private void updateProgress() {
		if (LimeApp.paste_total_size == 0) {
			return;
		} else {
			// pasted_size * 100 is divided by the total in long arithmetic: 30,000,000 of
			// 120,000,000 bytes gives 25.
			int progress = (int) (LimeApp.pasted_size * 100 / LimeApp.paste_total_size);
			progress_pb.setProgress(progress);
			String pastedSizeStr = StringUtils.getSpaceValue(LimeApp.pasted_size);
			String totalSizeStr = StringUtils.getSpaceValue(LimeApp.paste_total_size);
			progress_size_tv.setText(pastedSizeStr + File.separator + totalSizeStr);

			long pasteTime = System.currentTimeMillis() - LimeApp.start_time;
			long speed;
			if (pasteTime == 0) {
				speed = 0;
			} else {
				// Speed is in bytes per millisecond, rounded down, so a very slow paste can yield
				// 0 and an unknown time.
				speed = LimeApp.pasted_size / pasteTime;
			}
			long restTime;
			long hour, minute, second;
			String restTimeStr;
			if (LimeApp.pasted_size == 0 || speed == 0) {
				restTimeStr = getResources().getString(R.string.paste_time_unknown);
			} else {
				// Remaining bytes divided by speed give milliseconds, and dividing by 1000 gives
				// seconds: 90,000,000 bytes left at 3000 bytes per ms is 30000 ms, so 30 s. With
				// 3725 s, hours are 1, minutes are (3725 % 3600) / 60 = 2 and seconds are 5.
				restTime = (LimeApp.paste_total_size - LimeApp.pasted_size) / speed / 1000;
				hour = restTime / 3600;
				if (hour == 0) {
					minute = restTime / 60;
					if (minute == 0) {
						second = restTime;
					} else {
						second = restTime % 60;
					}
				} else {
					minute = restTime % 3600 / 60;
					if (minute == 0) {
						second = restTime % 3600;
					} else {
						second = restTime % 3600 % 60;
					}
				}

				if (hour == 0) {
					if (minute == 0) {
						restTimeStr = String.format(getResources().getString(R.string.paste_second_format), second);
					} else {
						restTimeStr = String.format(getResources().getString(R.string.paste_minute_format), minute)
								+ String.format(getResources().getString(R.string.paste_second_format), second);
					}
				} else {
					restTimeStr = String.format(getResources().getString(R.string.paste_hour_format), hour)
							+ String.format(getResources().getString(R.string.paste_minute_format), minute)
							+ String.format(getResources().getString(R.string.paste_second_format), second);
				}
			}
			progress_time_tv.setText(restTimeStr);
		}
	}

}
