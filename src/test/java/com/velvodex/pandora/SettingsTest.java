/*
 * Opens SettingsActivity from the main screen's settings button, changes its controls, and checks
 * both the saved preferences and how a fresh main screen reads them. open builds the settings
 * activity from the intent the main screen fired and keeps it in settings, which choose and tick
 * then act on, so open must come first in each test. choose and tick idle after each change, so
 * the saving listeners and any dialog they open have run before the next step.
 */
package com.velvodex.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvodex.pandora.activity.SettingsActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 26: the settings screen saves each setting, and the app reads it. */
public class SettingsTest extends AppCase {

	/**
	 * Set by open and null until then; choose and tick rely on it.
	 */
	private SettingsActivity settings;

	private SettingsActivity open() {
		launch();
		click(R.id.settings_btn);
		settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		idle();
		return settings;
	}

	private void choose(int spinnerId, int position) {
		((Spinner) settings.findViewById(spinnerId)).setSelection(position);
		idle();
	}

	private void tick(int checkBoxId, boolean checked) {
		((CheckBox) settings.findViewById(checkBoxId)).setChecked(checked);
		idle();
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	@Test
	public void eachChoiceIsSavedAndTheMainScreenFollowsIt() {
		open();
		// The saved ints checked below equal the chosen spinner positions for the back function,
		// font and sort settings.
		choose(R.id.back_function_sp, 1);
		choose(R.id.font_sp, 0);
		choose(R.id.banner_pos_sp, 1);
		choose(R.id.sort_basis_sp, 2);
		choose(R.id.sort_sequence_sp, 1);
		choose(R.id.list_grid_show_sp, 1);
		tick(R.id.show_invisible_cb, true);
		tick(R.id.apk_icon_cb, true);
		tick(R.id.system_bar_cb, true);
		// Ticking the system bar box leaves the settings window without the fullscreen flag.
		assertEquals(0, settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Thumbnails and album art each ask for confirmation: confirming keeps thumbnails on,
		// while cancelling unticks album and saves false.
		tick(R.id.image_thumb_cb, true);
		press(dialog(), R.id.confirm_btn);
		tick(R.id.audio_album_cb, true);
		press(dialog(), R.id.cancel_btn);
		assertFalse(((CheckBox) settings.findViewById(R.id.audio_album_cb)).isChecked());
		assertEquals(1, LimeApp.sharedPref.getInt("backFunction", 0));
		assertEquals(0, LimeApp.sharedPref.getInt("fontType", 1));
		assertEquals(2, LimeApp.sharedPref.getInt("contentSortType", 0));
		assertEquals(1, LimeApp.sharedPref.getInt("contentSortSequence", 0));
		assertTrue(LimeApp.sharedPref.getBoolean("isShowInvisible", false));
		assertTrue(LimeApp.sharedPref.getBoolean("isShowIcon", false));
		assertTrue(LimeApp.sharedPref.getBoolean("isShowThumb", false));
		assertFalse(LimeApp.sharedPref.getBoolean("isShowAlbum", false));

		// The app started again (a new process: no typeface yet) reads them: no font, bars at the
		// bottom, a grid, the exit button.
		LimeApp.typeface = null;
		((LimeApp) org.robolectric.RuntimeEnvironment.getApplication()).onCreate();
		// A new LimeActivity reads the saved preferences as a fresh start would.
		activity = Robolectric.buildActivity(com.velvodex.pandora.activity.LimeActivity.class).setup().get();
		idle();
		assertEquals(null, LimeApp.typeface);
		View actionBar = activity.findViewById(R.id.normal_action_bar_frame_rl);
		View grid = activity.findViewById(R.id.content_gv);
		assertEquals(View.VISIBLE, grid.getVisibility());
		int[] barAt = new int[2], gridAt = new int[2];
		actionBar.getLocationInWindow(barAt);
		grid.getLocationInWindow(gridAt);
		// The bar's vertical position lies below the grid's, so the bars sit at the bottom.
		assertTrue(barAt[1] > gridAt[1]);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exit_btn).getVisibility());
	}

	@Test
	public void theLaunchPasswordIsSetChangedAndCleared() {
		open();
		// With no password yet, ticking the box asks only for a new one, without the old-password
		// field.
		tick(R.id.launch_pw_cb, true);
		Dialog set = dialog();
		assertEquals(View.GONE, set.findViewById(R.id.old_pw_et).getVisibility());
		type(set, R.id.new_pw_et, "one");
		type(set, R.id.confirm_pw_et, "two");
		// Mismatched entries are refused and the dialog stays open, so the confirm field can be
		// corrected in place.
		press(set, R.id.confirm_btn);
		assertEquals(settings.getString(R.string.settings_launch_pw_diff), toast());
		type(set, R.id.confirm_pw_et, "one");
		press(set, R.id.confirm_btn);
		assertEquals("one", LimeApp.sharedPref.getString("launchPW", ""));
		View change = settings.findViewById(R.id.launch_pw_change_rl);
		assertEquals(View.VISIBLE, change.getVisibility());
		// Changing the password needs the old one; a wrong one is refused and the same dialog
		// stays open.
		change.performClick();
		Dialog dialog = dialog();
		type(dialog, R.id.old_pw_et, "bad");
		press(dialog, R.id.confirm_btn);
		assertEquals(settings.getString(R.string.settings_launch_pw_old_wrong), toast());
		type(dialog, R.id.old_pw_et, "one");
		type(dialog, R.id.new_pw_et, "three");
		type(dialog, R.id.confirm_pw_et, "three");
		press(dialog, R.id.confirm_btn);
		assertEquals("three", LimeApp.sharedPref.getString("launchPW", ""));
		// Unticking stores an empty string rather than removing the key, since the null default is
		// not returned, and it also hides the change row.
		tick(R.id.launch_pw_cb, false);
		assertEquals("", LimeApp.sharedPref.getString("launchPW", null));
		assertEquals(View.GONE, change.getVisibility());
	}

	@Test
	public void theInitialFolderMustBeAFolder() throws Exception {
		File file = file("a.txt", "");
		File sub = folder("sub");
		open();
		// A path to a file is rejected. Only a folder is saved, and path(sub) is the form both
		// stored and shown.
		settings.findViewById(R.id.initial_dir_rl).performClick();
		Dialog dialog = dialog();
		type(dialog, R.id.initial_dir_et, file.getPath());
		press(dialog, R.id.confirm_btn);
		assertEquals(settings.getString(R.string.settings_initial_dir_wrong), toast());
		type(dialog, R.id.initial_dir_et, sub.getPath());
		press(dialog, R.id.confirm_btn);
		assertEquals(path(sub), LimeApp.sharedPref.getString("initialDir", ""));
		assertEquals(path(sub), ((TextView) settings.findViewById(R.id.initial_dir_current_tv)).getText().toString());
	}
}
