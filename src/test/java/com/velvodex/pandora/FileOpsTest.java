/*
 * Drives file operations through the UI on the temporary folder: create, copy and move with paste,
 * drag onto a folder, rename, delete, archive and share. Copy, move, rename, delete and archive
 * finish on worker threads. Their results are therefore awaited with waitFor, which also runs what
 * the workers post back. Files are checked on disk as well as in LimeApp.fileNameList.
 */
package com.velvodex.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;

/** Jobs 7 and 10 to 16: create, copy, move, drag, rename, delete, archive, share. */
public class FileOpsTest extends AppCase {

	/**
	 * Opens the create dialog, types the name and confirms; without the text-file radio it makes a
	 * folder.
	 */
	private void create(String name, boolean textFile) {
		click(R.id.action_create_btn);
		Dialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.content_et)).setText(name);
		if (textFile)
			((RadioButton) dialog.findViewById(R.id.text_file_rb)).setChecked(true);
		press(dialog, R.id.confirm_btn);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void createAFolderOrATextFileAndRefuseEmptyOrExistingNames() throws Exception {
		launch();
		create("new", false);
		assertTrue(new File(dir, "new").isDirectory());
		create("note.txt", true);
		assertTrue(new File(dir, "note.txt").isFile());
		// Both appear in the list at once, in name order.
		assertEquals(List.of("new", "note.txt"), shown());
		create("", false);
		assertEquals(text(R.string.create_dialog_null), toast());
		create("new", true);
		// An existing name is refused even though "new" is a folder and a text file was asked for,
		// and the dialog stays open for another try.
		assertEquals(text(R.string.create_dialog_exit), toast());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void copyAndPasteIntoAnotherFolder() throws Exception {
		file("a.txt", "alpha");
		folder("dest");
		launch();
		select("a.txt");
		click(R.id.multi_copy_btn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.clip_board_rl).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.action_paste_btn).getVisibility());
		tap("dest");
		click(R.id.action_paste_btn);
		// pasteStatus back at 0 marks the paste finished; the copy shows up in dest, the folder
		// now listed.
		waitFor(() -> LimeApp.pasteStatus == 0 && shown().contains("a.txt"));
		assertEquals("alpha", read(new File(dir, "dest/a.txt")));
		assertTrue(new File(dir, "a.txt").exists());
		assertEquals(View.GONE, activity.findViewById(R.id.progress_rl).getVisibility());
	}

	@Test
	public void moveAndPasteIntoAnotherFolder() throws Exception {
		file("a.txt", "alpha");
		file("dest/b.txt", "beta");
		launch();
		select("a.txt");
		click(R.id.multi_move_btn);
		tap("dest");
		// No idle here, so the move is still running when the next steps act.
		activity.findViewById(R.id.action_paste_btn).performClick();
		// While the move runs, a new selection can't replace what it moves.
		list().getOnItemLongClickListener().onItemLongClick(list(), row("b.txt"), 0, 0);
		activity.findViewById(R.id.multi_move_btn).performClick();
		assertEquals(text(R.string.paste_progress_now), toast());
		// Leaves multi-select; waitFor then runs the move's posted work.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> shown().contains("a.txt"));
		assertEquals("alpha", read(new File(dir, "dest/a.txt")));
		assertFalse(new File(dir, "a.txt").exists());
	}

	@Test
	public void dragTheSelectionOntoAFolderMovesIt() throws Exception {
		file("a.txt", "alpha");
		file("b.txt", "beta");
		folder("dest");
		launch();
		select("a.txt", "b.txt");
		longPress("a.txt");
		// The host delivers the drag: its start to every view, then the drop where the finger lifts.
		View dest = row("dest");
		// The drop point is 5 px inside dest's row, in window coordinates, so it lands on that
		// row.
		int[] at = new int[2];
		dest.getLocationInWindow(at);
		View decor = activity.getWindow().getDecorView();
		decor.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
		decor.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(at[0] + 5).setY(at[1] + 5).build());
		// Both selected files leave the listing and arrive in dest with their content.
		waitFor(() -> !shown().contains("a.txt") && !shown().contains("b.txt"));
		assertEquals("beta", read(new File(dir, "dest/b.txt")));
		assertEquals("alpha", read(new File(dir, "dest/a.txt")));
	}

	/**
	 * Works on a selection made by select, so the first name is long-pressed and the others
	 * tapped.
	 */
	private void rename(String name, String... selection) {
		select(selection);
		click(R.id.multi_rename_btn);
		Dialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.content_et)).setText(name);
		press(dialog, R.id.confirm_btn);
	}

	@Test
	public void renameOneEntry() throws Exception {
		file("a.txt", "alpha");
		launch();
		select("a.txt");
		click(R.id.multi_rename_btn);
		// With one entry the dialog starts with its current name.
		assertEquals("a.txt", ((EditText) dialog().findViewById(R.id.content_et)).getText().toString());
		((EditText) dialog().findViewById(R.id.content_et)).setText("b.md");
		press(dialog(), R.id.confirm_btn);
		waitFor(() -> shown().contains("b.md"));
		assertEquals(List.of("b.md"), shown());
	}

	@Test
	public void renameSeveralNumbersThemAndKeepsEachExtension() throws Exception {
		file("x.jpg", "");
		file("y.png", "");
		file("z", "");
		launch();
		rename("photo", "x.jpg", "y.png", "z");
		waitFor(() -> shown().contains("photo0.jpg"));
		// A number from 0 is appended in selection order, before each entry's own extension; "z"
		// has none and becomes photo2.
		assertEquals(List.of("photo0.jpg", "photo1.png", "photo2"), shown());
		rename("img_*", "photo0.jpg", "photo1.png");
		waitFor(() -> shown().contains("img_0.jpg"));
		// With "img_*" the number stands where the * was, giving img_0.jpg and img_1.png; photo2
		// was not selected and keeps its name.
		assertEquals(List.of("img_0.jpg", "img_1.png", "photo2"), shown());
	}

	@Test
	public void deleteFoldersRecursivelyAfterConfirmationAndListFailures() throws Exception {
		file("tree/a/b.txt", "");
		File gone = file("gone.txt", "");
		file("keep.txt", "");
		launch();
		select("tree", "gone.txt");
		click(R.id.multi_delete_btn);
		Dialog confirm = dialog();
		assertEquals(text(R.string.delete_confirm), ((TextView) confirm.findViewById(R.id.content_tv)).getText().toString());
		// Deleted by someone else before the confirmation: its delete fails.
		gone.delete();
		press(confirm, R.id.confirm_btn);
		// tree holds a/b.txt, so its removal shows the delete goes down through subfolders.
		waitFor(() -> !shown().contains("tree"));
		assertFalse(new File(dir, "tree").exists());
		assertEquals(List.of("keep.txt"), shown());
		// The failed entry is named in a toast: its name, a space, then the failure text.
		assertEquals("gone.txt " + text(R.string.operation_fail), toast());
	}

	@Test
	public void archiveTheSelectionToAZipNamedAfterTheFolder() throws Exception {
		file("a.txt", "alpha");
		file("sub/b.txt", "beta");
		launch();
		select("a.txt", "sub");
		click(R.id.multi_archive_btn);
		// Confirms without idle, so the progress panel can be seen while the zip is built.
		dialog().findViewById(R.id.confirm_btn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.archive_rl).getVisibility());
		// The panel lists the selected names joined by ", ".
		assertEquals(activity.getString(R.string.menu_archive_description, "a.txt, sub"),
				((TextView) activity.findViewById(R.id.archive_tv)).getText().toString());
		// The archive takes the current folder's name, "work", and lands in that folder.
		waitFor(() -> shown().contains("work.zip"));
		assertEquals(text(R.string.archive_success), toast());
		ZipFile zip = new ZipFile(new File(dir, "work.zip"));
		List<String> names = new ArrayList<String>();
		// Read with the Ant zip classes; entry order is not relied on, hence the sort.
		for (Enumeration<ZipEntry> e = zip.getEntries(); e.hasMoreElements();)
			names.add(e.nextElement().getName());
		zip.close();
		Collections.sort(names);
		// sub/b.txt is stored as b.txt, without its folder.
		assertEquals(List.of("a.txt", "b.txt"), names);
		assertEquals(View.GONE, activity.findViewById(R.id.archive_rl).getVisibility());
	}

	@Test
	public void shareSendsTheSelectedFilesWithACommonType() throws Exception {
		file("a.txt", "");
		file("b.html", "");
		folder("sub");
		launch();
		select("a.txt", "b.html", "sub");
		click(R.id.multi_share_btn);
		// The app starts a chooser wrapping the send intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("text/*", send.getType());
		// The folder is left out: two streams for two files.
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}
}
