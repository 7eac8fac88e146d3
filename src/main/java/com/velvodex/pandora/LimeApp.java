/*
 * Holds app-wide state in static fields that activities read and write directly, and fills the
 * startup part of it in onCreate. Startup opens the "File Manager" preferences, picks a typeface,
 * builds an extension-to-icon table and parses the favourites string, then chooses the start
 * directory and sizes a bitmap cache at a third of the heap. Of the remaining statics, only
 * actionBarStatus, pasteStatus and dirHeadPosStack are set here; the rest keep Java defaults until
 * assigned elsewhere.
 */
package com.velvodex.pandora;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.velvodex.pandora.utility.Constant;

import eu.chainfire.libsuperuser.Debug;

import java.io.File;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

/**
 * <p>
 * This class should organize all shared info between different activities. 
 * </p>
 */
public class LimeApp extends Application {

	public static Typeface typeface;
	/**
	 * Both are set once in onCreate; the editor is created without being committed, which is why
	 * CommitPrefEdits is suppressed.
	 */
	public static SharedPreferences sharedPref;
	public static SharedPreferences.Editor editor;
	
	/**
	 * Maps a lowercase extension with its leading dot, such as ".mp3", to a drawable id; several
	 * extensions share one icon.
	 */
	public static HashMap<String, Integer> iconResIdTable;
	
	public static String currentDir;
	public static int currentSelection;
	public static Stack<Integer> dirHeadPosStack;
	public static Vector<String> favList;
	public static String favListStr;
	public static int font;
	
	/**
	 * Heap limit in kilobytes, so the cache budget and sizeOf below use the same unit.
	 */
	public static int maxMemory;
	public static int cacheSize;
	public static LruCache<String, Bitmap> mMemoryCache;
	
	public static String[] fileNameList;
	public static Boolean[] fileSelectStatus;
	public static String[] fileSizeList;
	public static String[] filePermissionList;
	public static String[] fileDateList;
	
	public static int actionBarStatus;
	
	public static int pasteStatus;
	public static String sourceDir;
	public static String destDir;
	public static boolean isCopy;
	public static boolean isArchiveCancel;
	public static boolean isPasteCancel;
	public static Vector<String> pasteFileNameList;
	public static long start_time, sizeSinceProgressUpdate;
	public static Vector<String> failFileNameList;
	
	public static long paste_total_size;
	public static long pasted_size;
	
	@Override
	@SuppressLint("CommitPrefEdits")
	public void onCreate() {
		
		super.onCreate();
		
		// Must run before loadFont, loadFavList and the initialDir read, which all use sharedPref.
		sharedPref = getSharedPreferences("File Manager", MODE_PRIVATE);
	    editor = sharedPref.edit();
		
		loadFont();
		cacheIconResId();
		loadFavList();
		
		currentDir = sharedPref.getString("initialDir", Constant.DEFAULT_INITIAL_PATH);
    	
    	// fall back to the root path when the stored directory cannot be listed
    	File testIfExist = new File(currentDir);
    	// File.list returns null when the path is not a directory or cannot be read, so the app
    	// starts at the root instead.
    	if (testIfExist.list() == null)
    		currentDir = Constant.ROOT_PATH;
		
		maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// For example, a 96 MB heap gives maxMemory 98304 and cacheSize 32768, so the cache holds
		// up to about 32 MB of bitmaps.
		cacheSize = maxMemory / 3;
		
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				
				// Returns each bitmap's size in kilobytes to match cacheSize; older API levels
				// lack getByteCount, so rows times height is used there.
				return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) ? (bitmap
						.getRowBytes() * bitmap.getHeight()) / 1024 : bitmap
						.getByteCount() / 1024;
			}
		};
		
		actionBarStatus = 0;
		pasteStatus = 0;
		dirHeadPosStack = new Stack<Integer>();
		
		Debug.setDebug(false);
		
	}
	
	private void loadFont()
	{
		// Defaults to 1, so the bundled font is loaded unless another value was stored, in which
		// case typeface stays null.
		int font = sharedPref.getInt("fontType", 1);
		
		switch (font)
		{
		case 1:
			typeface = Typeface.createFromAsset(getAssets(), "zzgf-shanghei.otf");
			break;
		}
	}
	
	private void cacheIconResId()
	{
		iconResIdTable = new HashMap<String, Integer>();
		iconResIdTable.put(".txt", R.drawable.text);
		
		iconResIdTable.put(".pdf", R.drawable.pdf);
		iconResIdTable.put(".doc", R.drawable.doc);
		iconResIdTable.put(".docx", R.drawable.doc);
		iconResIdTable.put(".ppt", R.drawable.ppt);
		iconResIdTable.put(".pptx", R.drawable.ppt);
		iconResIdTable.put(".xls", R.drawable.xls);
		iconResIdTable.put(".xlsx", R.drawable.xls);
		
		iconResIdTable.put(".jpg", R.drawable.image);
		iconResIdTable.put(".gif", R.drawable.image);
		iconResIdTable.put(".png", R.drawable.image);
		iconResIdTable.put(".bmp", R.drawable.image);
		iconResIdTable.put(".webp", R.drawable.image);
		
		iconResIdTable.put(".3gp", R.drawable.audio);
		iconResIdTable.put(".m4a", R.drawable.audio);
		iconResIdTable.put(".acc", R.drawable.audio);
		iconResIdTable.put(".flac", R.drawable.audio);
		iconResIdTable.put(".mp3", R.drawable.audio);
		iconResIdTable.put(".ogg", R.drawable.audio);
		iconResIdTable.put(".wav", R.drawable.audio);
		
		iconResIdTable.put(".mp4", R.drawable.video);
		iconResIdTable.put(".mkv", R.drawable.video);
		iconResIdTable.put(".ts", R.drawable.video);
		iconResIdTable.put(".webm", R.drawable.video);
		
		iconResIdTable.put(".apk", R.drawable.apk);
		iconResIdTable.put(".db", R.drawable.db);
		iconResIdTable.put(".zip", R.drawable.zip);

		iconResIdTable.put(".htm", R.drawable.webpage);
		iconResIdTable.put(".html", R.drawable.webpage);
		iconResIdTable.put(".asp", R.drawable.webpage);
		iconResIdTable.put(".aspx", R.drawable.webpage);
		iconResIdTable.put(".php", R.drawable.webpage);
		iconResIdTable.put(".jsp", R.drawable.webpage);

	}
	
	// favourites are stored as one comma-separated string
	private void loadFavList() {

		// Expects every entry followed by a comma, for example "a,b," yields ["a", "b"]; an empty
		// string yields an empty list.
		favListStr = sharedPref.getString("favList", "");
		favList = new Vector<String>();
		String tmp = favListStr, favName = "";
		int index = 0;
		while (!tmp.equals("")) {
			index = tmp.indexOf(',');
			favName = tmp.substring(0, index);
			
			favList.add(favName);
			// With "a,b," the first pass takes "a" and keeps "b,"; the second finds the comma at
			// the last index and ends the loop.
			if (index != tmp.length()-1) 
				tmp = tmp.substring(index + 1);
			else
				tmp = "";
		}
	}
}
