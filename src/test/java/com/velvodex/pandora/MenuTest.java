/*
 * Checks the side menu with its favourites and audio player, multi-select with the more menu,
 * opening files, the per-entry operation menu and the landscape layout. Gestures go through
 * activity.dispatchTouchEvent as whole down, move and up sequences, so the sliding menu sees them
 * as a finger would produce them. Positions come from the rows' window coordinates. contentOffset
 * tells whether the menu is open, and the media player is reached by reflection because the
 * activity keeps it private.
 */
package com.velvodex.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velvodex.pandora.activity.SettingsActivity;
import com.velvodex.pandora.utility.Constant;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

/** Jobs 8, 9, 17, 18, 22, 28 and 29: favourites, multi-select, open, operation menu, audio, side menu, rotation. */
public class MenuTest extends AppCase {

	/** A finger's swipe at height y, sent through the window; from and to the same x, a tap. */
	private void swipe(float y, float fromX, float toX) {
		// All events share one down time and come 10 ms apart; the middle move sits halfway
		// between the ends.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}

	/** The window height of the middle of the side menu's favourite row. */
	private float favRowY(int index) {
		View row = favList().getChildAt(index);
		int[] at = new int[2];
		row.getLocationInWindow(at);
		// Half the row height as a float, so the touch lands on the row's middle.
		return at[1] + row.getHeight() / 2f;
	}

	private ListView favList() {
		return (ListView) activity.getSlidingMenu().findViewById(R.id.fav_list);
	}

	@Test
	public void favouritesAreStarredListedPersistedOpenedAndFlungAway() throws Exception {
		folder("sub");
		launch();
		click(R.id.action_fav_btn);
		tap("sub");
		click(R.id.action_fav_btn);
		// Each favourite is stored as its path followed by a comma, in the order added.
		assertEquals(path(dir) + "," + path(dir) + "sub/,", LimeApp.sharedPref.getString("favList", ""));
		// Relaunching reads the list back from the preferences.
		launch();
		assertEquals(Arrays.asList(path(dir), path(dir) + "sub/"), LimeApp.favList);
		// A swipe from x 20 to 250 at height 100 opens the menu.
		swipe(100, 20, 250);
		assertEquals("sub", ((TextView) favList().getChildAt(1).findViewById(R.id.fav_path_tv)).getText().toString());
		// A tap jumps there.
		swipe(favRowY(1), 10, 10);
		assertEquals(path(dir) + "sub/", LimeApp.currentDir);
		// The current folder is a favourite, so the star button offers removal.
		assertEquals(R.drawable.action_bar_fav_remove, favIcon());
		// A right fling on the open menu removes one.
		swipe(100, 20, 250);
		// Same height, moving right from x 10: a fling on the row, which removes that favourite.
		swipe(favRowY(1), 10, 250);
		assertEquals(Arrays.asList(path(dir)), LimeApp.favList);
		// The current folder, sub, is no longer a favourite, so the button offers adding again.
		assertEquals(R.drawable.action_bar_fav_add, favIcon());
		assertEquals(text(R.string.menu_fav_remove), ((TextView) activity.findViewById(R.id.fav_tips_tv)).getText().toString());
		swipe(favRowY(0), 10, 250);
		assertTrue(LimeApp.favList.isEmpty());
		// An empty list is stored as "", not removed.
		assertEquals("", LimeApp.sharedPref.getString("favList", null));
		assertEquals(text(R.string.menu_fav_empty), ((TextView) activity.findViewById(R.id.fav_tips_tv)).getText().toString());
	}

	private int favIcon() {
		// The resource id the button's drawable was created from.
		return shadowOf(((ImageView) activity.findViewById(R.id.action_fav_btn)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void multiSelectByLongPressTapsAndTheMoreMenu() throws Exception {
		file("a", "");
		file("b", "");
		file("c", "");
		launch();
		longPress("a");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.multi_action_bar_frame_rl).getVisibility());
		tap("b");
		tap("a");
		// a was selected by the long press and unselected by the second tap; b was added.
		assertEquals(Arrays.asList(false, true, false), Arrays.asList(LimeApp.fileSelectStatus));
		click(R.id.multi_more_btn);
		PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
		PopupMenu.OnMenuItemClickListener listener = shadowOf(more).getOnMenuItemClickListener();
		// The listener is called directly with each menu item in turn.
		listener.onMenuItemClick(more.getMenu().findItem(R.id.multi_more_invert));
		// Invert flips each entry.
		assertEquals(Arrays.asList(true, false, true), Arrays.asList(LimeApp.fileSelectStatus));
		listener.onMenuItemClick(more.getMenu().findItem(R.id.multi_more_all));
		assertEquals(Arrays.asList(true, true, true), Arrays.asList(LimeApp.fileSelectStatus));
		listener.onMenuItemClick(more.getMenu().findItem(R.id.multi_more_none));
		assertEquals(Arrays.asList(false, false, false), Arrays.asList(LimeApp.fileSelectStatus));
		listener.onMenuItemClick(more.getMenu().findItem(R.id.multi_more_cancel));
		// Cancel ends multi-select, leaving actionBarStatus at 0.
		assertEquals(0, LimeApp.actionBarStatus);
		longPress("c");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, LimeApp.actionBarStatus);
		// The back key clears the selection as it leaves multi-select.
		assertFalse(LimeApp.fileSelectStatus[2]);
	}

	@Test
	public void aTapOpensTheFileWithAnotherAppOrToastsWhenNoneCan() throws Exception {
		file("a.pdf", "");
		launch();
		tap("a.pdf");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The intent carries the file's own path as its data.
		assertEquals(new File(dir, "a.pdf").getPath(), view.getData().getPath());
		// From here a start with no matching activity throws, and the app shows its error toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap("a.pdf");
		assertEquals(text(R.string.open_file_error), toast());
	}

	@Test
	public void theOperationMenuRowsFollowTheEntryTypeAndTheFolder() throws Exception {
		file("a.zip", "");
		file("b.db", "");
		file("c.txt", "");
		folder("d");
		launch();
		assertEquals(Arrays.asList(text(R.string.permission), text(R.string.property), text(R.string.multi_copy),
				text(R.string.multi_move), text(R.string.multi_rename), text(R.string.multi_delete),
				text(R.string.multi_archive), text(R.string.multi_share), text(R.string.text_editor),
				text(R.string.unzip_gbk), text(R.string.unzip_utf8)), operations("a.zip"));
		// For a .db file the tenth row is the database viewer.
		assertEquals(text(R.string.db_viewer), operations("b.db").get(9));
		assertEquals(9, operations("c.txt").size());
		// A .txt gets nine rows, a folder seven.
		assertEquals(7, operations("d").size());
		// Opening is refused in multi-select.
		longPress("c.txt");
		row("c.txt").findViewById(R.id.content_list_open_imgbtn).performClick();
		// The open button is refused while entries are selected.
		assertEquals(text(R.string.multi_action_status_waring), toast());
	}

	@Test
	public void underTheSdCardThePermissionRowIsLeftOutAndTheRowsStillMatch() throws Exception {
		File sd = new File(Constant.SDCARD_PATH, "sdwork");
		sd.mkdirs();
		new File(sd, "c.txt").createNewFile();
		launch("initialDir", path(sd));
		// Under the SD card no permission row is offered, so property comes first.
		assertEquals(text(R.string.property), operations("c.txt").get(0));
		// Rows are tapped by their text, so the shifted rows must still run the matching action.
		operate("c.txt", R.string.property);
		assertTrue(dialog().findViewById(R.id.property_name_tv) != null);
		operate("c.txt", R.string.multi_copy);
		// pasteStatus 1 with the file on the paste list marks a copy waiting to be pasted.
		assertEquals(1, LimeApp.pasteStatus);
		assertEquals(Arrays.asList("c.txt"), LimeApp.pasteFileNameList);
	}

	@Test
	public void playAudioInTheSideMenu() throws Exception {
		File song = file("song.mp3", "");
		// Tells the shadow player the file lasts 1000 ms and prepares with no delay; the file
		// itself is empty.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		launch();
		operate("song.mp3", R.string.audio_play);
		// Starting playback opens the side menu to show the player.
		assertTrue(contentOffset() > 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_rl).getVisibility());
		assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.audio_tv)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.task_empty_tv).getVisibility());
		click(R.id.audio_play_pause_btn);
		// The play/pause button toggles between paused and started.
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(lastPlayer()).getState());
		click(R.id.audio_play_pause_btn);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lastPlayer()).getState());
		click(R.id.audio_stop_btn);
		assertEquals(View.GONE, activity.findViewById(R.id.audio_rl).getVisibility());
		// With the player gone, the menu's empty-task note returns.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.task_empty_tv).getVisibility());
		operate("song.mp3", R.string.audio_play);
		// Reaching the end of the track closes the player panel, as stopping does.
		shadowOf(lastPlayer()).invokeCompletionListener();
		assertEquals(View.GONE, activity.findViewById(R.id.audio_rl).getVisibility());
	}

	private android.media.MediaPlayer lastPlayer() throws Exception {
		// getDeclaredField looks only at the activity's own class, so the field must be declared
		// on LimeActivity itself.
		java.lang.reflect.Field field = activity.getClass().getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (android.media.MediaPlayer) field.get(activity);
	}

	@Test
	public void theSideMenuSlidesBySwipeAndHoldsSettingsAndExit() throws Exception {
		launch("backFunction", 1);
		// The content starts in place: the menu is closed.
		assertEquals(0f, contentOffset(), 0f);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.task_empty_tv).getVisibility());
		swipe(100, 20, 250);
		assertTrue(contentOffset() > 0);
		click(R.id.settings_btn);
		// The settings button starts SettingsActivity and closes the menu.
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0f, contentOffset(), 0f);
		swipe(100, 20, 250);
		// Only the content's strip beside the open menu takes the swipe that closes it.
		swipe(100, 300, 20);
		// The swipe from x 300 to 20 closes it again.
		assertEquals(0f, contentOffset(), 0f);
		click(R.id.exit_btn);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitAsksWhileACopyRuns() throws Exception {
		file("a.txt", "alpha");
		folder("dest");
		launch("backFunction", 1);
		select("a.txt");
		click(R.id.multi_copy_btn);
		tap("dest");
		// No idle, so the copy is still running when exit is pressed.
		activity.findViewById(R.id.action_paste_btn).performClick();
		activity.findViewById(R.id.exit_btn).performClick();
		Dialog confirm = dialog();
		assertEquals(text(R.string.exit_confirm), ((TextView) confirm.findViewById(R.id.content_tv)).getText().toString());
		// Exit during a copy waits for confirmation.
		assertFalse(activity.isFinishing());
		press(confirm, R.id.confirm_btn);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void inLandscapeTheMenuStandsBesideTheContent() throws Exception {
		launch();
		assertTrue(activity.getSlidingMenu().isSlidingEnabled());
		RuntimeEnvironment.setQualifiers("+land");
		// A configuration change with the new qualifiers, as a rotation delivers it.
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		idle();
		// In landscape the menu is laid out beside the content and no longer slides.
		assertFalse(activity.getSlidingMenu().isSlidingEnabled());
		View menu = activity.findViewById(R.id.menu_rl);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertTrue(menu.getWidth() > 0);
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		idle();
		assertTrue(activity.getSlidingMenu().isSlidingEnabled());
	}
}
