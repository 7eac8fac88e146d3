/*
 * Base for the UI tests, run under Robolectric on the JVM. Each test gets a fresh canonical folder
 * and writes files into it. It then calls launch, which stores settings under the app's preference
 * name, reruns LimeApp.onCreate so the application picks them up, and builds LimeActivity. The
 * helpers act through the views as a user would and call idle after each action so posted UI work
 * runs, while waitFor covers work on worker threads. Lookups by name go through
 * LimeApp.fileNameList, whose order matches the rows.
 */
package com.velvodex.pandora;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.velvodex.pandora.activity.LimeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does, on a real temporary folder, and acts on it as a user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected File dir;
	protected ActivityController<LimeActivity> controller;
	protected LimeActivity activity;

	@Before
	public void makeFolder() throws IOException {
		// Canonical, so path(dir) has any symbolic links in the temporary folder resolved before
		// it is compared with LimeApp.currentDir.
		dir = tmp.newFolder("work").getCanonicalFile();
	}

	/** Saves the settings (key, value pairs) as the app stores them, then starts LimeApp and LimeActivity. */
	protected LimeActivity launch(Object... settings) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("File Manager", 0).edit();
		// Defaults go first: the work folder and no splash; a later pair with the same key
		// overrides them.
		editor.putString("initialDir", path(dir)).putBoolean("isFirstLaunch", false);
		// Pairs must come as key, value; an odd count runs past the end of the array. Values that
		// are neither Integer nor Boolean are cast to String.
		for (int i = 0; i < settings.length; i += 2) {
			String key = (String) settings[i];
			Object value = settings[i + 1];
			if (value instanceof Integer)
				editor.putInt(key, (Integer) value);
			else if (value instanceof Boolean)
				editor.putBoolean(key, (Boolean) value);
			else
				editor.putString(key, (String) value);
		}
		// Written synchronously, so LimeApp reads the new values in onCreate.
		editor.commit();
		((LimeApp) RuntimeEnvironment.getApplication()).onCreate();
		controller = Robolectric.buildActivity(LimeActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected static String path(File file) {
		// The trailing separator matches the form of folder paths in the app, as in
		// Constant.SDCARD_PATH.
		return file.getPath() + File.separator;
	}

	protected File file(String name, String content) throws IOException {
		File file = new File(dir, name);
		// Parents are made first, so names like "dest/b.txt" work.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** A file with these rwx flags, dated 2020: older than six months, where GNU ls -l prints a year, not HH:MM. */
	protected File oldFile(String name, String content, String permissions) throws IOException {
		File file = file(name, content);
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(permissions));
		file.setLastModified(java.sql.Timestamp.valueOf("2020-01-01 00:00:00").getTime());
		return file;
	}

	protected File folder(String name) {
		File folder = new File(dir, name);
		folder.mkdirs();
		return folder;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets worker threads finish, running what they post to the UI thread. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, each running what the workers posted
		// before the condition is checked again.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	protected List<String> shown() {
		return Arrays.asList(LimeApp.fileNameList);
	}

	protected ListView list() {
		return (ListView) activity.findViewById(R.id.content_lv);
	}

	/** The entry's row on screen, scrolled into view as a user would. */
	protected View row(String name) {
		int pos = shown().indexOf(name);
		// Off-screen rows have no view, so the list is scrolled first.
		if (pos < list().getFirstVisiblePosition() || pos > list().getLastVisiblePosition()) {
			list().setSelection(pos);
			idle();
		}
		// Children are counted from the first visible row: position 25 with row 20 on top is child
		// 5.
		return list().getChildAt(pos - list().getFirstVisiblePosition());
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected void tap(String name) {
		int pos = shown().indexOf(name);
		// The position doubles as the row id.
		list().performItemClick(row(name), pos, pos);
		idle();
	}

	protected void longPress(String name) {
		int pos = shown().indexOf(name);
		// Calls the listener directly rather than simulating a press.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(name), pos, pos);
		idle();
	}

	/** Long-presses the first name, then taps the others: multi-select. */
	protected void select(String... names) {
		longPress(names[0]);
		for (int i = 1; i < names.length; i++)
			tap(names[i]);
	}

	/** The rows of the operation menu that the entry's open button shows. */
	protected List<String> operations(String name) {
		row(name).findViewById(R.id.content_list_open_imgbtn).performClick();
		idle();
		ListView rows = (ListView) dialog().findViewById(R.id.open_lv);
		List<String> texts = new ArrayList<String>();
		// Each menu row's item is a map whose "content" key holds the visible text.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			texts.add(((Map<?, ?>) rows.getAdapter().getItem(i)).get("content").toString());
		return texts;
	}

	/** Taps the operation menu's row with that text. */
	protected void operate(String name, int textId) {
		int index = operations(name).indexOf(text(textId));
		// A missing row fails here instead of tapping index -1.
		assertTrue(index >= 0);
		((ListView) dialog().findViewById(R.id.open_lv)).performItemClick(null, index, index);
		idle();
	}

	/** How far the content stands aside for the side menu: 0 while the menu is closed. */
	protected float contentOffset() {
		return activity.getSlidingMenu().getChildAt(1).getTranslationX();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static void press(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String text(int resId) {
		return activity.getString(resId);
	}
}
