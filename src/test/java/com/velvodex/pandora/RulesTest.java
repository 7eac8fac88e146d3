/*
 * Checks the rules the file manager's jobs rely on by driving LimeActivity under Robolectric with
 * the helpers inherited from AppCase. It covers StringUtils formatting, the favourites string,
 * sorting, ls-based permissions, rename, unzip, paste, progress and the editor. Each test first
 * builds its files under dir and then launches the activity, sometimes with one preference set, so
 * the screen reads files and settings as they stand. Background jobs are awaited with waitFor. The
 * static state on LimeApp (favList, pasteStatus, the paste counters) is read or written directly,
 * either to check the activity or to feed it.
 */
package com.velvodex.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvodex.pandora.activity.LimeActivity;
import com.velvodex.pandora.activity.TextEditActivity;
import com.velvodex.pandora.utility.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules, branches and error paths the jobs rest on. */
public class RulesTest extends AppCase {

	/**
	 * Reads the text a TextView on the main screen shows; the cast throws if the id names a view
	 * of another type.
	 */
	private String shownText(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void sizesDatesAndFolderLists() {
		// formatSize keeps the byte unit at exactly 1024, so KB starts only above it; 1536 is 1.5
		// times 1024.
		assertEquals("1024.0B", StringUtils.formatSize(1024));
		assertEquals("1.5KB", StringUtils.formatSize(1536));
		// Values keep up to two decimals, so 2.33 MB given in bytes comes back as 2.33MB.
		assertEquals("2.33MB", StringUtils.formatSize(2.33f * 1024 * 1024));
		assertEquals("5.0GB", StringUtils.getSpaceValue(5f * 1024 * 1024 * 1024));
		// The calendar's milliseconds are left as they are, which doesn't matter because the
		// format stops at seconds.
		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.MARCH, 5, 7, 8, 9);
		assertEquals("2024.03.05 07:08:09", StringUtils.formatDate(cal.getTimeInMillis()));
		// A root or empty path yields null rather than an empty list. A trailing slash adds no
		// entry, but an inner double slash gives an empty name.
		assertNull(StringUtils.getFolderList("/"));
		assertNull(StringUtils.getFolderList(""));
		assertEquals(Arrays.asList("sdcard", "Download"), StringUtils.getFolderList("/sdcard/Download/"));
		assertEquals(Arrays.asList("a", "", "b"), StringUtils.getFolderList("/a//b"));
	}

	@Test
	public void favouritesAreParsedFromTheirStringAndRemovedFromIt() throws Exception {
		// Each favourite is stored with a trailing comma, so a removal must keep the commas after
		// the entries that remain.
		String a = path(folder("a")), b = path(folder("b")), c = path(folder("c"));
		launch("favList", a + "," + b + "," + c + ",");
		assertEquals(Arrays.asList(a, b, c), LimeApp.favList);
		// Tapping b opens it, and the fav button there removes the current folder from the stored
		// string and, as the last check shows, from favList.
		tap("b");
		click(R.id.action_fav_btn);
		assertEquals(a + "," + c + ",", LimeApp.sharedPref.getString("favList", ""));
		// Goes back up to the parent so that a can be opened and removed the same way.
		click(R.id.nav_up_btn);
		tap("a");
		click(R.id.action_fav_btn);
		assertEquals(c + ",", LimeApp.sharedPref.getString("favList", ""));
		assertEquals(Arrays.asList(c), LimeApp.favList);
	}

	@Test
	public void sortByTimeAndByType() throws Exception {
		// Modification times put a newest, then c, then b oldest. Sort type 2 lists the oldest
		// first. Type 3 gives c, jpg, txt, which matches ordering by extension with the empty one
		// first.
		file("a.txt", "").setLastModified(3000000);
		file("b.jpg", "").setLastModified(1000000);
		file("c", "").setLastModified(2000000);
		launch("contentSortType", 2);
		assertEquals(Arrays.asList("b.jpg", "c", "a.txt"), shown());
		launch("contentSortType", 3);
		assertEquals(Arrays.asList("c", "b.jpg", "a.txt"), shown());
	}

	@Test
	public void permissionsAreReadFromLsForNamesWithSpaces() throws Exception {
		// A space in the name would split a whitespace-based parse of ls output; the check asks
		// only that the first entry holds a well-formed mode string.
		file("a b.txt", "");
		launch();
		assertTrue(LimeApp.filePermissionList[0].matches("-[rwx-]{9}"));
	}

	@Test
	public void batchRenameCountsOnlySuccessfulRenames() throws Exception {
		folder("f");
		file("y.txt", "");
		launch();
		select("f", "y.txt");
		click(R.id.multi_rename_btn);
		((EditText) dialog().findViewById(R.id.content_et)).setText("f/x");
		// Both entries are renamed to f/x plus an index, and the failed rename of f still uses up
		// index 0 in no way that shows on disk.
		press(dialog(), R.id.confirm_btn);
		// Waits for the rename job to take y.txt off the list before checking the disk.
		waitFor(() -> !shown().contains("y.txt"));
		// A folder can't move into itself, so the number 0 goes to the next entry.
		assertTrue(new File(dir, "f/x0.txt").exists());
		// The toast names only the entry that failed, followed by the failure text.
		assertEquals("f " + text(R.string.operation_fail), toast());
	}

	@Test
	public void unzipSkipsEntriesEscapingTheFolderAndRefusesAnExistingFolder() throws Exception {
		// Builds an archive with one entry that climbs out through .. and one plain entry, each
		// one byte long.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "a.zip")));
		for (String entry : new String[] { "../evil.txt", "ok.txt" }) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(1);
		}
		out.close();
		launch();
		// Unzipping extracts into a folder named after the archive, a, beside it.
		operate("a.zip", R.string.unzip_gbk);
		waitFor(() -> shown().contains("a"));
		assertTrue(new File(dir, "a/ok.txt").exists());
		assertFalse(new File(dir, "evil.txt").exists());
		// With ok.txt deleted but folder a still there, a second unzip is refused outright, so
		// ok.txt is not written again.
		new File(dir, "a/ok.txt").delete();
		operate("a.zip", R.string.unzip_gbk);
		waitFor(() -> text(R.string.unzip_dir_exist).equals(toast()));
		assertFalse(new File(dir, "a/ok.txt").exists());
	}

	/**
	 * Selects the names, copies them, opens the folder dest and pastes, so the target is dest
	 * under dir.
	 */
	private void copyToDest(String... names) {
		select(names);
		click(R.id.multi_copy_btn);
		tap("dest");
		click(R.id.action_paste_btn);
	}

	@Test
	public void pasteRefusesTheSameFolderAndTooLittleSpace() throws Exception {
		file("a.txt", "alpha");
		folder("dest");
		launch();
		select("a.txt");
		click(R.id.multi_copy_btn);
		// Pasting back into the folder the selection came from is refused before any copying.
		click(R.id.action_paste_btn);
		assertEquals(text(R.string.paste_same_directory), toast());
		// A sparse file larger than the free space takes no room itself.
		sparse(new File(dir, "big"), dir.getFreeSpace() + (1L << 30));
		// Relaunches so the list includes big.
		launch();
		copyToDest("big");
		assertEquals(text(R.string.paste_no_enough_space), toast());
		// The space check comes before any copying, so dest stays empty.
		assertEquals(0, new File(dir, "dest").list().length);
	}

	@Test
	public void pasteAsksBeforeOverwritingAndShortensTheNames() throws Exception {
		// Four clashing names: the question lists only the first three and adds an ellipsis, yet
		// gamma, left unnamed, is still part of the overwrite.
		for (String name : new String[] { "alpha.txt", "beta.txt", "d.txt", "gamma.txt" }) {
			file(name, "new");
			file("dest/" + name, "old");
		}
		launch();
		copyToDest("alpha.txt", "beta.txt", "d.txt", "gamma.txt");
		Dialog ask = dialog();
		assertEquals(activity.getString(R.string.copy_duplication_file, "alpha.txt, beta.txt, d.txt..."),
				((TextView) ask.findViewById(R.id.content_tv)).getText().toString());
		// Cancel leaves every old file untouched, including the one left out of the shown list.
		press(ask, R.id.cancel_btn);
		assertEquals("old", new String(Files.readAllBytes(new File(dir, "dest/gamma.txt").toPath())));
		// The copied selection survives the cancel, so pasting again asks again.
		click(R.id.action_paste_btn);
		press(dialog(), R.id.confirm_btn);
		// pasteStatus goes back to 0 once the paste job is done.
		waitFor(() -> LimeApp.pasteStatus == 0);
		assertEquals("new", new String(Files.readAllBytes(new File(dir, "dest/gamma.txt").toPath())));
	}

	/**
	 * setLength extends the file without writing data, so on file systems with sparse files the
	 * size takes no disk space.
	 */
	private static File sparse(File file, long length) throws Exception {
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		out.setLength(length);
		out.close();
		return file;
	}

	@Test
	public void aBigCopyOpensTheMenuAndCancelStopsAfterTheCurrentFile() throws Exception {
		// A 105 MiB file makes this copy large enough to open the progress panel, as the next
		// asserts show; small comes after it in the selection.
		File big = sparse(new File(dir, "big"), 105L << 20);
		file("small", "x");
		folder("dest");
		launch();
		select("big", "small");
		click(R.id.multi_copy_btn);
		tap("dest");
		activity.findViewById(R.id.action_paste_btn).performClick();
		// A positive content offset shows the panel has opened and pushed the content aside.
		assertTrue(contentOffset() > 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_rl).getVisibility());
		waitFor(() -> new File(dir, "dest/big").exists());
		// Cancel hides the panel and resets pasteStatus at once, but the file in flight is still
		// finished: big reaches full length and small is never started.
		click(R.id.progress_cancel_btn);
		assertEquals(View.GONE, activity.findViewById(R.id.progress_rl).getVisibility());
		assertEquals(0, LimeApp.pasteStatus);
		waitFor(() -> new File(dir, "dest/big").length() == big.length());
		// The pause gives the worker the time it would need to start small if the cancel did not
		// hold.
		Thread.sleep(200);
		assertFalse(new File(dir, "dest/small").exists());
	}

	@Test
	public void aBigArchiveOpensTheMenuAndCancelDeletesTheZip() throws Exception {
		sparse(new File(dir, "big"), 1L << 20);
		file("small", "x");
		launch();
		select("big", "small");
		click(R.id.multi_archive_btn);
		// Confirms the archive dialog as offered, and the test expects the result as work.zip in
		// dir.
		dialog().findViewById(R.id.confirm_btn).performClick();
		assertTrue(contentOffset() > 0);
		File zip = new File(dir, "work.zip");
		waitFor(() -> zip.exists());
		// Cancel hides the archive panel, and the partial zip is deleted afterwards, so the test
		// waits for it to go.
		click(R.id.archive_cancel_btn);
		assertEquals(View.GONE, activity.findViewById(R.id.archive_rl).getVisibility());
		waitFor(() -> !zip.exists());
	}

	/**
	 * What the copy worker reports: bytes done of the total, since it started elapsed ms ago. The
	 * figures keep the whole bytes-per-ms speed the same for up to a few seconds more.
	 */
	private void progress(long done, long total, long elapsed) throws Exception {
		LimeApp.pasted_size = done;
		LimeApp.paste_total_size = total;
		LimeApp.start_time = System.currentTimeMillis() - elapsed;
		// handler is private in LimeActivity, so reflection reaches it to post an
		// UPDATE_PASTE_PROGRESS message as the copy job would.
		java.lang.reflect.Field field = LimeActivity.class.getDeclaredField("handler");
		field.setAccessible(true);
		Message message = new Message();
		message.arg1 = LimeActivity.UPDATE_PASTE_PROGRESS;
		((Handler) field.get(activity)).sendMessage(message);
		// Runs the queued message so the views are updated before the caller checks them.
		idle();
	}

	@Test
	public void progressShowsPercentSizesAndTimeLeft() throws Exception {
		launch();
		// 1000 bytes a ms: 3725 s left, half done.
		progress(3725000000L, 7450000000L, 3721282);
		assertEquals(50, ((ProgressBar) activity.findViewById(R.id.progress_pb)).getProgress());
		// 3725000000 bytes is about 3.47 GiB and twice that is about 6.94 GiB, because sizes go
		// through the same 1024-based formatting.
		assertEquals("3.47GB/6.94GB", shownText(R.id.progress_size_tv));
		// 3725 s is 1 h, 2 min and 5 s; as the next lines show, zero units above the highest
		// nonzero one are dropped.
		assertEquals("1 h 2 min 5 s", shownText(R.id.progress_time_tv));
		// 1000999000 bytes in 1000000 ms truncates to 1000 bytes a ms, so 125000000 bytes left
		// take 125000 ms, which is 2 min 5 s.
		progress(1000999000L, 1000999000L + 125000000L, 1000000);
		assertEquals("2 min 5 s", shownText(R.id.progress_time_tv));
		// 25000000 bytes at 1000 a ms is 25000 ms, so only seconds remain.
		progress(1000999000L, 1000999000L + 25000000L, 1000000);
		assertEquals("25 s", shownText(R.id.progress_time_tv));
		// Zero bytes in 1000 ms gives a speed of 0, so no time can be computed and the unknown
		// text shows.
		progress(0, 1000, 1000);
		assertEquals(text(R.string.paste_time_unknown), shownText(R.id.progress_time_tv));
	}

	@Test
	public void theEditorAsksBeforeALargeFileAndEndsEveryLineWithCrlf() throws Exception {
		// 40000 characters, enough for the editor to ask before opening the file.
		char[] large = new char[40000];
		Arrays.fill(large, 'x');
		File big = file("big.txt", new String(large));
		launch();
		operate("big.txt", R.string.text_editor);
		// Nothing is started until the question is confirmed.
		assertNull(shadowOf(activity).getNextStartedActivity());
		press(dialog(), R.id.confirm_btn);
		TextEditActivity editor = Robolectric.buildActivity(TextEditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		idle();
		((EditText) editor.findViewById(R.id.content_et)).setText("\nx\n");
		editor.findViewById(R.id.save_btn).performClick();
		// Every LF becomes CRLF on save, the leading and trailing ones included.
		assertEquals("\r\nx\r\n", new String(Files.readAllBytes(big.toPath())));
	}
}
