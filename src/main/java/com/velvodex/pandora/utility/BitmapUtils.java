/*
 * Sets an entry's icon in two stages. loadImageAsync puts the type icon from
 * LimeApp.iconResIdTable on the view at once. For image, audio or APK entries whose setting is on,
 * it then uses a cached bitmap or starts a worker thread. The worker calls createBitmap, which
 * picks decodeThumbnail, decodeAlbum or decodeApkIcon by the type icon. The result goes into
 * LimeApp.mMemoryCache under the full path and is posted back through mainHandler, where the
 * view's tag decides whether it still belongs to that view.
 */
package com.velvodex.pandora.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.velvodex.pandora.LimeApp;
import com.velvodex.pandora.R;

/**
 * Icons of the entries: the type icon at once, then, where the settings ask, an image thumbnail,
 * an audio file's album art or an APK's icon, made off the UI thread and kept in
 * LimeApp.mMemoryCache.
 */
public class BitmapUtils {

	// Thumbnails are decoded down to about this many pixels a side.
	private static final int THUMB_SIZE = 96;

	/**
	 * Bound to the main looper, so posted bitmaps reach the views on the UI thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void loadImageAsync(final Context context, final ImageView imageView, String dir, String name) {
		final String path = dir + name;
		String ext = FileUtils.getExtension(name);
		Integer iconResId = (ext == null) ? null : LimeApp.iconResIdTable.get(ext);
		// A missing or unknown extension falls back to the plain file icon, which never qualifies
		// for a bitmap.
		final int type = (iconResId == null) ? R.drawable.file : iconResId;

		// The tag names the file the view shows now; a recycled view gets a new one.
		imageView.setTag(path);
		imageView.setImageResource(type);

		boolean wanted = (type == R.drawable.image && LimeApp.sharedPref.getBoolean("isShowThumb", false))
				|| (type == R.drawable.audio && LimeApp.sharedPref.getBoolean("isShowAlbum", false))
				|| (type == R.drawable.apk && LimeApp.sharedPref.getBoolean("isShowIcon", false));
		// Entries of other types, or with their setting off, keep the type icon alone.
		if (!wanted)
			return;

		Bitmap cached = LimeApp.mMemoryCache.get(path);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = createBitmap(context, type, path);
				if (bitmap == null)
					return;
				// Cached even when the view has moved on, so the next bind of that path finds it.
				LimeApp.mMemoryCache.put(path, bitmap);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A view recycled for another path in the meantime has a different tag and
						// keeps its icon.
						if (path.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	private static Bitmap createBitmap(Context context, int type, String path) {
		try {
			if (type == R.drawable.image)
				return decodeThumbnail(path);
			if (type == R.drawable.audio)
				return decodeAlbum(path);
			return decodeApkIcon(context, path);
		} catch (Exception e) {
			// Any failure gives null, so the worker stops, nothing is cached and the view keeps
			// the type icon.
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles while both sides would still be at least THUMB_SIZE after another halving: a
		// 1000x600 image goes 1, 2, 4 and stops (600/8 = 75), decoding at 250x150. Any side under
		// 192 keeps 1.
		while (options.outWidth / (sampleSize * 2) >= THUMB_SIZE && options.outHeight / (sampleSize * 2) >= THUMB_SIZE)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	private static Bitmap decodeAlbum(String path) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			byte[] picture = retriever.getEmbeddedPicture();
			return (picture == null) ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
		} finally {
			// Released on every path, including a failed setDataSource.
			retriever.release();
		}
	}

	private static Bitmap decodeApkIcon(Context context, String path) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(path, 0);
		if (info == null || info.applicationInfo == null)
			return null;
		// The icon is read from the archive itself, which is not installed.
		ApplicationInfo appInfo = info.applicationInfo;
		appInfo.sourceDir = path;
		appInfo.publicSourceDir = path;
		Drawable icon = appInfo.loadIcon(pm);
		// getIntrinsicWidth and getIntrinsicHeight give -1 for a drawable without a size, and
		// createBitmap needs at least 1.
		int width = Math.max(icon.getIntrinsicWidth(), 1);
		int height = Math.max(icon.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, width, height);
		icon.draw(canvas);
		return bitmap;
	}
}
