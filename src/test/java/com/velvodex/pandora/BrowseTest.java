/*
 * Launches the app on the temporary folder with different settings. It checks the listing, the
 * launch password, navigation, the list and grid views, sorting and hidden files, and search. Each
 * test builds its files before launch, because the listing is read when the activity starts.
 * AppCase's helpers find rows by name through LimeApp.fileNameList.
 */
package com.velvodex.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.velvodex.pandora.utility.Constant;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

/** Jobs 1 to 6: launch, password, browse, list or grid, sort and hidden files, search. */
public class BrowseTest extends AppCase {

	/**
	 * Reads one text view of the entry's row, scrolling it into view first.
	 */
	private String rowText(String name, int id) {
		return ((TextView) row(name).findViewById(id)).getText().toString();
	}

	private void back() {
		// Only a key-down is sent, which is enough for the back handling to act.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void launchListsTheInitialFolderWithDateSizeAndPermission() throws Exception {
		// ls -l of a file older than six months still gives its permission.
		oldFile("a.txt", "hello", "rw-r-----");
		folder("sub");
		launch();
		assertEquals(path(dir), LimeApp.currentDir);
		assertEquals(Arrays.asList("a.txt", "sub"), shown());
		// "hello" is 5 bytes, shown as "5.0B".
		assertEquals("5.0B", rowText("a.txt", R.id.content_list_rw_size_tv));
		assertEquals("-rw-r-----", rowText("a.txt", R.id.content_list_permission_tv));
		// Date text follows yyyy.MM.dd HH:mm:ss.
		assertTrue(rowText("a.txt", R.id.content_list_date_tv).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Folders show no size.
		assertEquals("", rowText("sub", R.id.content_list_rw_size_tv));
	}

	@Test
	public void anUnlistableInitialFolderFallsBackToRoot() {
		// "missing" is never created, so the folder can't be listed.
		launch("initialDir", path(new File(dir, "missing")));
		assertEquals(Constant.ROOT_PATH, LimeApp.currentDir);
	}

	@Test
	public void theFirstLaunchShowsTheSplashForThreeSeconds() {
		launch("isFirstLaunch", true);
		View splash = activity.findViewById(R.id.splash_rl);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// Advances the looper clock so the delayed hide runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void theLaunchPasswordIsAskedFor() {
		launch("launchPW", "secret");
		Dialog dialog = dialog();
		assertTrue(dialog.isShowing());
		press(dialog, R.id.confirm_btn);
		// An empty entry is refused with its own toast.
		assertEquals(text(R.string.launch_pw_null), toast());
		((EditText) dialog.findViewById(R.id.pw_et)).setText("Secret");
		press(dialog, R.id.confirm_btn);
		// The check is case-sensitive: "Secret" is wrong.
		assertEquals(text(R.string.launch_pw_wrong), toast());
		((EditText) dialog.findViewById(R.id.pw_et)).setText("secret");
		press(dialog, R.id.confirm_btn);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancellingThePasswordClosesTheApp() {
		launch("launchPW", "secret");
		press(dialog(), R.id.cancel_btn);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void browseByTapUpRootSdCardAndBreadcrumb() throws Exception {
		folder("sub/inner");
		launch();
		tap("sub");
		tap("inner");
		assertEquals(path(dir) + "sub/inner/", LimeApp.currentDir);
		// The breadcrumb's buttons follow the path; the one before the last jumps to sub.
		ViewGroup crumbs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.nav_dir_list_frame)).getChildAt(0);
		ViewGroup buttons = (ViewGroup) crumbs.getChildAt(0);
		// Counting from the end, the third child is expected to be sub's button.
		View subButton = buttons.getChildAt(buttons.getChildCount() - 3);
		assertEquals("sub", ((TextView) subButton).getText().toString());
		subButton.performClick();
		idle();
		assertEquals(path(dir) + "sub/", LimeApp.currentDir);
		click(R.id.nav_up_btn);
		assertEquals(path(dir), LimeApp.currentDir);
		click(R.id.nav_root_btn);
		assertEquals("/", LimeApp.currentDir);
		// Made first so the SD folder exists to be listed.
		new File(Constant.SDCARD_PATH).mkdirs();
		click(R.id.nav_sd_btn);
		assertEquals(Constant.SDCARD_PATH, LimeApp.currentDir);
	}

	@Test
	public void upRestoresTheScrollPosition() throws Exception {
		// Two-digit names, so name order runs f10 to f39 and the folder g comes last, at position
		// 30.
		for (int i = 10; i < 40; i++)
			file("f" + i, "");
		folder("g");
		launch();
		list().setSelection(20);
		idle();
		int top = list().getFirstVisiblePosition();
		assertTrue(top > 0);
		// A null view is enough: the click handler goes by position.
		list().performItemClick(null, shown().indexOf("g"), 0);
		idle();
		click(R.id.nav_up_btn);
		assertEquals(top, list().getFirstVisiblePosition());
	}

	@Test
	public void theBackKeyGoesUpOrExitsBySetting() throws Exception {
		folder("sub");
		launch("backFunction", 1);
		tap("sub");
		back();
		assertEquals(path(dir), LimeApp.currentDir);
		assertFalse(activity.isFinishing());
		// A second launch builds a fresh activity with the other setting.
		launch("backFunction", 0);
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theGridViewShowsEntriesAndTheSelection() throws Exception {
		file("a.txt", "");
		launch("contentShowType", 1);
		GridView grid = (GridView) activity.findViewById(R.id.content_gv);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, list().getVisibility());
		View cell = grid.getChildAt(0);
		assertEquals("a.txt", ((TextView) cell.findViewById(R.id.content_grid_name_tv)).getText().toString());
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, 0);
		// A long press selects the cell and colours its background.
		assertEquals(activity.getResources().getColor(R.color.light_lime_green), ((ColorDrawable) cell.getBackground()).getColor());
	}

	@Test
	public void sortAndHiddenFilesFollowTheSettings() throws Exception {
		file("a", "xxx");
		file("b", "x");
		file("c", "xx");
		file(".h", "");
		launch("contentSortType", 1);
		// Sizes a=3, b=1, c=2 bytes sort to b, c, a; .h is hidden by default.
		assertEquals(Arrays.asList("b", "c", "a"), shown());
		launch("contentSortType", 1, "contentSortSequence", 1, "isShowInvisible", true);
		// Descending puts the empty .h last.
		assertEquals(Arrays.asList("a", "c", "b", ".h"), shown());
	}

	@Test
	public void searchFiltersAsYouTypeAndBackLeavesIt() throws Exception {
		file("apple", "");
		file("grape", "");
		file("melon", "");
		launch();
		click(R.id.action_search_btn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_action_bar_frame_rl).getVisibility());
		((EditText) activity.findViewById(R.id.search_et)).setText("ap");
		idle();
		// "ap" is contained in both "apple" and "grape".
		assertEquals(Arrays.asList("apple", "grape"), shown());
		click(R.id.search_clear_btn);
		assertEquals(3, shown().size());
		((EditText) activity.findViewById(R.id.search_et)).setText("mel");
		// Back leaves search with "mel" still typed, and the full list returns.
		back();
		assertEquals(3, shown().size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.normal_action_bar_frame_rl).getVisibility());
	}
}
