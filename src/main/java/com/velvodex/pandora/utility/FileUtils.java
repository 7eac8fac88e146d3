/*
 * Maps file names to MIME types through the extension table, and packs and unpacks zip archives
 * with the Apache zip classes, which take a charset for entry names. zip walks a directory tree
 * recursively and writes one entry per regular file. unZip extracts an archive into a sibling
 * folder named after it without its extension, and extracts nothing when that folder already
 * exists.
 */
package com.velvodex.pandora.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velvodex.pandora.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class FileUtils {
	
	// Get File Type
	public static String getFileType(String file) {

		String result = "*/*";
		String ext = FileUtils.getExtension(file);
		
		if (ext != null) {
			// The loop never breaks, so if an extension appears in several rows the last one wins.
			for (int i = 0; i < Constant.MIME_TABLE.length; i++) {
				
				// Column 0 holds the extension, column 1 the MIME type
				if (ext.equals(Constant.MIME_TABLE[i][0]))
					result = Constant.MIME_TABLE[i][1];
			}
		}
		
		return result;
	}
	
	// Get Extension
	public static String getExtension(String file) {
		
		String result;
		// The last dot decides: archive.tar.gz gives .gz, and a hidden name like .bashrc gives
		// .bashrc as a whole.
		int pos = file.lastIndexOf('.');
		
		if (pos == -1)
			result = null;
		else {
			
			result = file.substring(pos);
			result = result.toLowerCase();
		}
		
		return result;
	}
	
	// Zip File
	public static void zip(ZipOutputStream out, File f, String base, boolean isFirst) throws Exception {

		// On the top call the directory's own name is not added; with an empty base, a folder
		// holding sub/x.txt yields the entry sub/x.txt. Empty directories write no entry.
		if (f.isDirectory()) {
			
	        File[] fl = f.listFiles();
	        
	        if (!isFirst)
	        	base = base + "/";
	        else
	        	isFirst = false;
	        
	        for (int i = 0; i < fl.length; i++) {
	            zip(out, fl[i], base + fl[i].getName(), isFirst);
	        }
	        
	     } else {
	    	 
	    	String path;
	    	
	    	// A single file passed on the top call is stored under its bare name, whatever base
	    	// was given.
	    	if (isFirst)
	    		path = f.getName();
	    	else
	    		path = base;
	    	
	        out.putNextEntry(new ZipEntry(path));
	        FileInputStream in = new FileInputStream(f);
	        int b;
	        
	        try {
	            // Copies one byte per read until read returns -1.
	            while ((b = in.read()) != -1)
	                out.write(b);
	        } finally {
	            in.close();
	        }
	    }
	}
	
	// UnZip File
	public static void unZip(final Context context, File file, String charset) throws Exception {

		// Strips everything from the last dot, so /sdcard/a.zip extracts into /sdcard/a.
		String path = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf('.'));
		 
		File pathFile = new File(path);
		
		// An existing folder is left alone: nothing is extracted and only a toast is shown. This
		// runs on the unzip worker thread, so the toast is shown from the UI thread.
		if (!pathFile.exists()) {
			
			pathFile.mkdir();
			// The trailing separator keeps the prefix check below from accepting a sibling such as
			// /sdcard/a2 for the folder /sdcard/a.
			String destPath = pathFile.getCanonicalPath() + File.separator;
			ZipEntry zipEntry = null;
			byte[] buffer = new byte[4096];
			
			ZipFile zipFile = new ZipFile(file.getAbsolutePath(), charset);
			try {
				@SuppressWarnings("unchecked")
				Enumeration<ZipEntry> emu = zipFile.getEntries();
			
				while (emu.hasMoreElements()) {
				
					zipEntry = emu.nextElement();
					File entryFile = new File(path + File.separator + zipEntry.getName());
				
					// Skip entries that would resolve outside the destination folder
					if (!entryFile.getCanonicalPath().startsWith(destPath))
						continue;
				
					// Directory entries only create folders; a file entry creates its missing
					// parent folders itself, since an archive need not list them first.
					if (zipEntry.isDirectory()) {
						entryFile.mkdirs();
						continue;
					} else {

						File entryFileDir = entryFile.getParentFile();
					
						if (!entryFileDir.exists()) entryFileDir.mkdirs();
					
						InputStream in = zipFile.getInputStream(zipEntry);
						FileOutputStream out = new FileOutputStream(entryFile);
						int realLength;
					
						try {
							// Only the realLength bytes actually read are written from the
							// 4096-byte buffer.
							while ((realLength = in.read(buffer)) > 0) 
								out.write(buffer, 0, realLength);
						} finally {
							// Both streams close even if the copy throws, and the zip file closes
							// in the outer finally after all entries or on failure.
							out.close();
							in.close();
						}
					}
				}
			} finally {
				zipFile.close();
			}
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.unzip_dir_exist, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
