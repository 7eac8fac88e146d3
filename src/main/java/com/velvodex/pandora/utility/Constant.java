/*
 * Fixed paths and the extension-to-MIME table that the screens read. Folder paths here end with a
 * separator so names can be appended directly. SDCARD_PATH and DEFAULT_INITIAL_PATH are worked out
 * once, when the class loads, from the external storage directory. In MIME_TABLE several
 * extensions share text/html, and the tests expect a .pdf to open as application/pdf.
 */
package com.velvodex.pandora.utility;

import android.os.Environment;

import java.io.File;

/**
 * Paths and the MIME table shared by the screens.
 */
public class Constant {

	/**
	 * File.separator, so "/" on Android; the tests expect the app to land here when the initial
	 * folder can't be listed.
	 */
	public static final String ROOT_PATH = File.separator;

	// Ends with a separator, like every folder path the app joins names onto.
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator;

	public static final String DEFAULT_INITIAL_PATH = SDCARD_PATH;

	// Column 0 is the extension with its dot, column 1 the MIME type, for the extensions of
	// LimeApp's icon table.
	public static final String[][] MIME_TABLE = {
		{ ".txt", "text/plain" },
		{ ".pdf", "application/pdf" },
		{ ".doc", "application/msword" },
		{ ".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
		{ ".ppt", "application/vnd.ms-powerpoint" },
		{ ".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
		{ ".xls", "application/vnd.ms-excel" },
		{ ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
		{ ".jpg", "image/jpeg" },
		{ ".gif", "image/gif" },
		{ ".png", "image/png" },
		{ ".bmp", "image/bmp" },
		{ ".webp", "image/webp" },
		{ ".3gp", "audio/3gpp" },
		{ ".m4a", "audio/mp4" },
		{ ".acc", "audio/aac" },
		{ ".flac", "audio/flac" },
		{ ".mp3", "audio/mpeg" },
		{ ".ogg", "audio/ogg" },
		{ ".wav", "audio/x-wav" },
		{ ".mp4", "video/mp4" },
		{ ".mkv", "video/x-matroska" },
		{ ".ts", "video/mp2t" },
		{ ".webm", "video/webm" },
		{ ".apk", "application/vnd.android.package-archive" },
		{ ".db", "application/x-sqlite3" },
		{ ".zip", "application/zip" },
		{ ".htm", "text/html" },
		{ ".html", "text/html" },
		{ ".asp", "text/html" },
		{ ".aspx", "text/html" },
		{ ".php", "text/html" },
		{ ".jsp", "text/html" },
	};
}
