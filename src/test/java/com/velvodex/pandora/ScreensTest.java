/*
 * Drives the screens reached from the main list: the permission and property dialogs, the text
 * editor and database viewer started by intent, unzip, the system mount toggle and list icons.
 * Each test prepares files under dir, launches LimeActivity and picks an operation on an entry. It
 * then inspects the dialog, the screen built from the started intent, or the files on disk.
 * startedScreen consumes the next intent the main activity fired, so it must be called right after
 * the operation that starts the screen.
 */
package com.velvodex.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvodex.pandora.activity.DatabaseViewActivity;
import com.velvodex.pandora.activity.TextEditActivity;
import com.velvodex.pandora.utility.ConsoleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 19, 20, 21, 23, 24, 25 and 27: permissions, properties, editor, database viewer, unzip, mount, icons. */
public class ScreensTest extends AppCase {

	private <T extends Activity> T startedScreen(Class<T> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Fails early, showing both class names, if the operation started some other screen.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		// Lets the new screen run any loading it posted before the test reads it.
		idle();
		return screen;
	}

	private static void check(Dialog dialog, int id, boolean checked) {
		((CheckBox) dialog.findViewById(id)).setChecked(checked);
	}

	@Test
	public void changePermissionsThroughTheRootShell() throws Exception {
		// oldFile gives a.txt the mode rw-r--r--, which the dialog must read back into its boxes.
		File a = oldFile("a.txt", "", "rw-r--r--");
		folder("d");
		launch();
		operate("d", R.string.permission);
		// The include section appears for a folder only, as the check on the file below shows.
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.include_rl).getVisibility());
		press(dialog(), R.id.cancel_btn);
		operate("a.txt", R.string.permission);
		Dialog dialog = dialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.include_rl).getVisibility());
		assertTrue(((CheckBox) dialog.findViewById(R.id.user_write_cb)).isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.group_write_cb)).isChecked());
		// Starting from rw-r--r--, adding user execute and other write and removing group read
		// gives rwx---rw-.
		check(dialog, R.id.user_excute_cb, true);
		check(dialog, R.id.other_write_cb, true);
		check(dialog, R.id.group_read_cb, false);
		press(dialog, R.id.confirm_btn);
		assertEquals(text(R.string.change_permission_success), toast());
		assertEquals("rwx---rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(a.toPath())));
		// The list's cached mode string is updated with its leading type character, at the index
		// where a.txt is shown.
		assertEquals("-rwx---rw-", LimeApp.filePermissionList[shown().indexOf("a.txt")]);
	}

	@Test
	public void propertiesOfAFileAndOfAFolder() throws Exception {
		// Five bytes of content, which the dialog shows as 5.0B.
		oldFile("a.txt", "hello", "rw-r--r--");
		folder("d");
		launch();
		operate("a.txt", R.string.property);
		Dialog dialog = dialog();
		assertEquals(activity.getString(R.string.property_permission, "-rw-r--r--"),
				((TextView) dialog.findViewById(R.id.property_permission_tv)).getText().toString());
		assertEquals(activity.getString(R.string.property_name, "a.txt"), ((TextView) dialog.findViewById(R.id.property_name_tv)).getText().toString());
		assertEquals(activity.getString(R.string.property_size, "5.0B"), ((TextView) dialog.findViewById(R.id.property_size_tv)).getText().toString());
		// A file shows its size but no free space; a folder shows space figures but no size.
		assertEquals(View.GONE, dialog.findViewById(R.id.property_free_space_tv).getVisibility());
		press(dialog, R.id.confirm_btn);
		operate("d", R.string.property);
		dialog = dialog();
		assertEquals(activity.getString(R.string.property_type, text(R.string.property_type_folder)),
				((TextView) dialog.findViewById(R.id.property_type_tv)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.property_size_tv).getVisibility());
		assertTrue(((TextView) dialog.findViewById(R.id.property_total_space_tv)).getText().length() > 0);
	}

	@Test
	public void theTextEditorOpensRedecodesSavesWithCrlfAndCancels() throws Exception {
		// é is not ASCII, so decoding the file in another charset gives different text.
		File a = file("a.txt", "héllo");
		launch();
		operate("a.txt", R.string.text_editor);
		TextEditActivity editor = startedScreen(TextEditActivity.class);
		EditText content = (EditText) editor.findViewById(R.id.content_et);
		assertEquals("héllo", content.getText().toString());
		assertEquals("a.txt", ((TextView) editor.findViewById(R.id.title_tv)).getText().toString());
		((Spinner) editor.findViewById(R.id.table_spinner)).setSelection(1);
		idle();
		// Choosing position 1 of the charset spinner re-decoded the same bytes, and the two UTF-8
		// bytes of é read as ISO-8859-1 become two characters.
		assertEquals(new String("héllo".getBytes("UTF-8"), "ISO-8859-1"), content.getText().toString());
		// The input mixes LF and CRLF, yet every break comes out as a single CRLF with no doubled
		// CR.
		content.setText("oné\ntwo\r\nthree\n");
		editor.findViewById(R.id.save_btn).performClick();
		// Saved in the charset the file was last decoded in.
		assertEquals("oné\r\ntwo\r\nthree\r\n", new String(Files.readAllBytes(a.toPath()), "ISO-8859-1"));
		// A successful save closes the editor.
		assertTrue(editor.isFinishing());
		operate("a.txt", R.string.text_editor);
		editor = startedScreen(TextEditActivity.class);
		((EditText) editor.findViewById(R.id.content_et)).setText("changed");
		// Cancel closes the editor without writing, so the file keeps the last saved text.
		editor.findViewById(R.id.cancel_btn).performClick();
		assertTrue(editor.isFinishing());
		assertEquals("oné\r\ntwo\r\nthree\r\n", new String(Files.readAllBytes(a.toPath()), "ISO-8859-1"));
		// A save that can't be written keeps the editor and its text open.
		operate("a.txt", R.string.text_editor);
		editor = startedScreen(TextEditActivity.class);
		((EditText) editor.findViewById(R.id.content_et)).setText("kept");
		// Replacing the file with a folder of the same name makes the write fail.
		a.delete();
		a.mkdir();
		editor.findViewById(R.id.save_btn).performClick();
		assertEquals(text(R.string.text_editor_save_error), toast());
		assertFalse(editor.isFinishing());
		assertEquals("kept", ((EditText) editor.findViewById(R.id.content_et)).getText().toString());
	}

	@Test
	public void theDatabaseViewerShowsTablesAsHtml() throws Exception {
		// Two tables, one holding a row with angle brackets so that the HTML escaping can be
		// checked.
		File db = new File(dir, "t.db");
		SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(db.getPath(), null,
				SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		sqlite.execSQL("create table people (name text, age integer)");
		sqlite.execSQL("insert into people values ('<Ann>', 30)");
		sqlite.execSQL("create table empty (x)");
		sqlite.close();
		launch();
		operate("t.db", R.string.db_viewer);
		DatabaseViewActivity viewer = startedScreen(DatabaseViewActivity.class);
		Spinner tables = (Spinner) viewer.findViewById(R.id.table_spinner);
		// Tables are listed with empty before people, not in the order they were created.
		assertEquals("empty", tables.getAdapter().getItem(0));
		assertEquals("people", tables.getAdapter().getItem(1));
		tables.setSelection(1);
		String[] html = new String[1];
		// The page loads asynchronously, so the test waits until a loaded page holds the people
		// columns and keeps it in html[0].
		waitFor(() -> (html[0] = lastHtml(viewer)) != null && html[0].contains("age"));
		assertTrue(html[0].contains("<th><font color=\"white\">name</font></th>"));
		// Cell text is escaped, so <Ann> comes out as &lt;Ann&gt;.
		assertTrue(html[0].contains("<td><font color=\"white\">&lt;Ann&gt;</font></td><td><font color=\"white\">30</font></td>"));
	}

	/**
	 * Returns the data of the last loadDataWithBaseURL call on the viewer's WebView, or null
	 * before any load.
	 */
	private static String lastHtml(DatabaseViewActivity viewer) {
		android.webkit.WebView web = (android.webkit.WebView) viewer.findViewById(R.id.content_wv);
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Each entry's content is its own name, so an extracted file can be checked against its path.
	 */
	private File zip(String name, String... entries) throws Exception {
		File file = new File(dir, name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (String entry : entries) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(entry.getBytes("UTF-8"));
		}
		out.close();
		return file;
	}

	@Test
	public void unzipBesideTheArchive() throws Exception {
		// The nested entry checks that folders inside the archive are created.
		zip("a.zip", "x/y.txt", "top.txt");
		launch();
		// This time the UTF-8 option is used; the result lands in a folder a beside a.zip.
		operate("a.zip", R.string.unzip_utf8);
		waitFor(() -> shown().contains("a"));
		assertEquals(text(R.string.unzip_success), toast());
		assertEquals("x/y.txt", new String(Files.readAllBytes(new File(dir, "a/x/y.txt").toPath()), "UTF-8"));
		assertTrue(new File(dir, "a/top.txt").isFile());
	}

	@Test
	public void mountSystemFromAFolderUnderSystem() throws Exception {
		folder("system/app");
		launch();
		tap("system");
		View mount = activity.findViewById(R.id.action_mount_btn);
		assertEquals(View.VISIBLE, mount.getVisibility());
		// Reads the current mount state first, so the test holds whether system starts read-write
		// or read-only.
		boolean wasRW = ConsoleUtils.getSystemMount();
		click(R.id.action_mount_btn);
		String expected = text(wasRW ? R.string.mount_ro_success : R.string.mount_rw_success);
		waitFor(() -> expected.equals(toast()));
		// After the toggle, the button's description offers the opposite change.
		assertEquals(text(wasRW ? R.string.action_mount_rw : R.string.action_mount_ro), mount.getContentDescription());
		// Going down to system/app and then to the root hides the button again.
		tap("app");
		click(R.id.nav_root_btn);
		assertEquals(View.GONE, mount.getVisibility());
	}

	// Native graphics decode the image file for real, as the start's screenshot does.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void typeIconsImageThumbnailsAndApkIcons() throws Exception {
		// One known extension and one unknown; the unknown one falls back to the generic file
		// icon.
		file("a.pdf", "");
		file("b.qqq", "");
		File png = new File(dir, "c.png");
		FileOutputStream out = new FileOutputStream(png);
		// A 300 by 200 PNG, whose thumbnail comes out 150 wide, half its width.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		launch();
		assertEquals(R.drawable.pdf, iconOf("a.pdf"));
		assertEquals(R.drawable.file, iconOf("b.qqq"));
		assertEquals(R.drawable.image, iconOf("c.png"));
		// With thumbnails on, the decoded bitmap is cached under the file's path, and the row's
		// icon shows that same bitmap.
		launch("isShowThumb", true);
		waitFor(() -> LimeApp.mMemoryCache.get(png.getPath()) != null);
		ImageView icon = (ImageView) row("c.png").findViewById(R.id.content_list_image_iv);
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap() == LimeApp.mMemoryCache.get(png.getPath()));
		assertEquals(150, LimeApp.mMemoryCache.get(png.getPath()).getWidth());
		// The build's resource package is an APK without code; its icon is R.drawable.folder.
		File apk = new File(dir, "app.apk");
		Files.copy(new File("target/pandora.ap_").toPath(), apk.toPath());
		// With APK icons on, an icon is cached under the apk's path.
		launch("isShowIcon", true);
		waitFor(() -> LimeApp.mMemoryCache.get(apk.getPath()) != null);
	}

	/**
	 * Returns the resource id the row's drawable was created from, read through Robolectric's
	 * shadow.
	 */
	private int iconOf(String name) {
		return shadowOf(((ImageView) row(name).findViewById(R.id.content_list_image_iv)).getDrawable()).getCreatedFromResId();
	}
}
