/*
 * Runs the app under Robolectric and prints what its main screen shows for a chosen folder. The
 * setting is committed before the application's onCreate runs again and before LimeActivity is
 * built, so both start with it already stored. After the splash, the breadcrumb and the list rows
 * are read back as text and the window is saved as a PNG.
 */
package com.velvodex.pandora;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvodex.pandora.activity.LimeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric plays the host. The app starts with the initial-folder
 * setting naming -Dfolder, as the launcher starts it (LimeApp, then LimeActivity through its
 * lifecycle); the rows and the breadcrumb of the main screen are printed and the screen is
 * written as a PNG to -Dshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// With the default "." and a working directory of /tmp/a, the stored value is "/tmp/a/",
		// and it always ends in a separator.
		String folder = new File(System.getProperty("folder", ".")).getCanonicalPath() + File.separator;
		String shot = System.getProperty("shot", "screen.png");

		// The setting as the settings screen saves it; the app process then starts and reads it.
		LimeApp app = (LimeApp) RuntimeEnvironment.getApplication();
		// commit() stores the value synchronously, unlike apply(), so it is in place before the
		// onCreate call below.
		app.getSharedPreferences("File Manager", 0).edit().putString("initialDir", folder).commit();
		// Robolectric already called onCreate once before the test; this second call runs it with
		// the setting present.
		app.onCreate();
		LimeActivity activity = Robolectric.buildActivity(LimeActivity.class).setup().get();
		// The first launch shows the splash for 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		System.out.println("Folder: " + LimeApp.currentDir);
		// An empty frame gives null here, and collectText then adds nothing, so the breadcrumb
		// prints empty.
		ViewGroup breadcrumb = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.nav_dir_list_frame)).getChildAt(0);
		StringBuilder path = new StringBuilder();
		collectText(breadcrumb, path);
		System.out.println("Breadcrumb:" + path);
		ListView list = (ListView) activity.findViewById(R.id.content_lv);
		ListAdapter adapter = list.getAdapter();
		// A null convertView makes getView build a fresh row for every index, whether or not the
		// list has laid it out.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			System.out.println(String.format("%-30s %10s  %s  %s", text(row, R.id.content_list_name_tv),
					text(row, R.id.content_list_rw_size_tv), text(row, R.id.content_list_date_tv),
					text(row, R.id.content_list_permission_tv)));
		}

		View screen = activity.getWindow().getDecorView();
		// createBitmap throws if the decor view has zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(shot);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + new File(shot).getAbsolutePath());
	}

	/**
	 * The walk is depth-first in child order, so TextViews "sdcard" then "Music" give " / sdcard /
	 * Music"; other leaf views add nothing.
	 */
	private static void collectText(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(" / ").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectText(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
