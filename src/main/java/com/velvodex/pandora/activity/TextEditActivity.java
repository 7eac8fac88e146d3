/*
 * Opens the text file whose path arrives in the "dir" extra, shows it in an editable field and can
 * write it back. Tapping the title bar or the cancel button closes without writing. Choosing a
 * charset in the spinner re-reads the file from disk under that charset, which replaces any
 * unsaved edits. Saving turns every bare \n into \r\n and encodes with the charset the spinner
 * currently shows, so decoding and encoding use the same charset.
 */
package com.velvodex.pandora.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.pandora.R;
import com.velvodex.pandora.utility.DisplayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class TextEditActivity extends Activity {
	
	RelativeLayout title_rl;
	TextView title_tv;
	Spinner table_spinner;
	EditText content_et;
	Button save_btn;
	Button cancel_btn;
	/**
	 * Position in the charset list of the last decode that succeeded. Only the spinner listener
	 * sets it, and its failure path returns the spinner to it.
	 */
	int currentCharsetId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int layoutId = DisplayUtils.getLayoutId(5);
		setContentView(layoutId);
		
		final String dirStr = getIntent().getStringExtra("dir");
		
		title_rl = (RelativeLayout) findViewById(R.id.title_rl);
		title_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title_tv  = (TextView) findViewById(R.id.title_tv);
		// The title is the text after the last '/', e.g. "/sdcard/notes/a.txt" shows "a.txt"; a
		// path with no '/' shows in full.
		String titleStr = dirStr.substring(dirStr.lastIndexOf('/') + 1);
		title_tv.setText(titleStr);

		table_spinner = (Spinner) findViewById(R.id.table_spinner);
		final String[] spinnerlist = {"US-ASCII", "ISO-8859-1", "GB2312", "GBK", "GB18030", "UTF-16", "UTF-16BE", "UTF-16LE", "UTF-8"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerlist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		table_spinner.setAdapter(adapter);		
		// Index 8 is "UTF-8", which matches the default-charset decode used below for the first
		// display.
		table_spinner.setSelection(8, false);
		table_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				try {
					File file = new File(dirStr);
					FileInputStream fis = new FileInputStream(file);
					byte[] sourceBytes = new byte[fis.available()];
					fis.read(sourceBytes);
					// An unsupported charset name or an I/O error goes to the catch and leaves the
					// field's text as it was.
					String contentStr = new String(sourceBytes, spinnerlist[pos]);
					// content_et is looked up only after this listener is attached; the listener
					// reads the field when it runs, not when it is created.
					content_et.setText(contentStr);
					fis.close();
					currentCharsetId = pos;
				} catch (Exception e) {
					e.printStackTrace();
					
					// Moving the selection back to the last good charset runs this listener again
					// with that position.
					table_spinner.setSelection(currentCharsetId);
					Toast.makeText(TextEditActivity.this, R.string.text_editor_change_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		});
		
		content_et = (EditText) findViewById(R.id.content_et);
		File file = new File(dirStr);
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] byteBuf = new byte[fis.available()];
			fis.read(byteBuf);
			// Decodes with the platform default charset, which is UTF-8 on Android and so agrees
			// with the initial spinner selection.
			String contentStr = new String(byteBuf);
			fis.close();
			content_et.setText(contentStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		save_btn = (Button) findViewById(R.id.save_btn);
		save_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String contentStr = "";
				String tempStr = content_et.getText().toString();
				
				// 将单独的 \n 换行统一转换为 \r\n
				while(true) {
					int index = tempStr.indexOf('\n');
					
					if(index == -1) {
						break;
					}

					if(index !=0 && tempStr.charAt(index - 1) == '\r') {
						contentStr = contentStr + tempStr.substring(0, index + 1);
					} else {
						contentStr = contentStr + tempStr.substring(0, index) + "\r\n";
					}
					
					// A \n as the last character ends the scan and leaves nothing for the tail
					// append below.
					if(index == tempStr.length() - 1) {
						tempStr = "";
						break;
					}
					
					tempStr = tempStr.substring(index + 1);	 
				}
				contentStr = contentStr + tempStr;
				
				File file = new File(dirStr);
				try {
					FileOutputStream fos = new FileOutputStream(file);
					// Encodes with the charset the spinner shows, the one the text was decoded in.
					byte[] byteBuf = contentStr.getBytes(spinnerlist[table_spinner.getSelectedItemPosition()]);
					try {
						fos.write(byteBuf);
						fos.flush();
					} finally {
						fos.close();
					}

					// The activity closes only when the write succeeded, so a failed save keeps the edits.
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(TextEditActivity.this, R.string.text_editor_save_error, Toast.LENGTH_SHORT).show();
				}
			}
		});			
		
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
	}

	@Override
    protected void onStart() {
		super.onStart();

		// Runs on each start, not only on creation.
		DisplayUtils.changeSystemBar(getWindow());
	}
}
