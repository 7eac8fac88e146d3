/*
 * Shows an SQLite file's tables as HTML in a WebView, opening the file read-only from the path in
 * the "dir" extra. onCreate lists table names from sqlite_master into a spinner; picking a table
 * shows a progress dialog and starts a worker thread that builds the HTML with createHtml. The
 * worker sends the result or a failure code in arg1 to the handler, which runs on the main thread,
 * dismisses the dialog and loads the page. The database and the table-name cursor are shared by
 * the UI and worker threads until onDestroy closes them.
 */
package com.velvodex.pandora.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.pandora.R;
import com.velvodex.pandora.utility.DisplayUtils;

public class DatabaseViewActivity extends Activity {

	/**
	 * Carried in Message.arg1 from the worker thread to the handler.
	 */
	public static final int CREATE_HTML_SUCCESS = 0;
	public static final int CREATE_HTML_FAIL = 1;
	
	RelativeLayout title_rl;
	Spinner table_spinner;
	TextView title_tv;
	WebView content_wv;
	
	SQLiteDatabase db;
	Cursor tableCursor;
	ProgressDialog progressDialog;
	Message message;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		int layoutId = DisplayUtils.getLayoutId(6);
		setContentView(layoutId);
		
		String dirStr = getIntent().getStringExtra("dir");
		
		title_rl = (RelativeLayout) findViewById(R.id.title_rl);
		title_rl.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		title_tv = (TextView) findViewById(R.id.title_tv);
		// Shows only the file name, so "/sdcard/a.db" becomes "a.db"; a path without a slash is
		// shown whole.
		String titleStr = dirStr.substring(dirStr.lastIndexOf('/')+1);
		title_tv.setText(titleStr);
		
		table_spinner = (Spinner) findViewById(R.id.table_spinner);

		content_wv = (WebView) findViewById(R.id.content_wv);
		
		try {
			
			db = SQLiteDatabase.openDatabase(dirStr, null, SQLiteDatabase.OPEN_READONLY);
			String queryTableNameSql = "select name from sqlite_master where type='table' order by name;";
			tableCursor = db.rawQuery(queryTableNameSql, null);
			// One spinner entry per table, ordered by name.
			String[] spinnerlist = new String[tableCursor.getCount()];
			for (int i = 0; i < tableCursor.getCount(); i++) {
				
				tableCursor.moveToPosition(i);
				spinnerlist[i] = tableCursor.getString(0);
			}
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, spinnerlist);
			spinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			table_spinner.setAdapter(spinnerAdapter);
			table_spinner.setSelection(0);
			table_spinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, final int pos, long id) {
							/*
							 * moveToPosition guards against an out-of-range selection
							 */
							if (tableCursor.moveToPosition(pos)) {
								progressDialog = ProgressDialog.show(DatabaseViewActivity.this, null, DatabaseViewActivity.this.getText(R.string.database_view_open_dialog));
								
								Runnable runnable = new Runnable() {
									
									@Override
									public void run() {
										try {
											
											// Reads the table name from tableCursor, positioned at
											// the selected row on the UI thread just before this
											// thread started.
											String html = createHtml(tableCursor.getString(0));
											Message message = new Message();
											message.arg1 = CREATE_HTML_SUCCESS;
											message.obj = html;
											// Front of the queue so the result is handled before
											// other pending messages.
											handler.sendMessageAtFrontOfQueue(message);
											
										} catch (Exception e) {
											
											e.printStackTrace();
											Message message = new Message();
											message.arg1 = CREATE_HTML_FAIL;
											handler.sendMessageAtFrontOfQueue(message);
										}
									}
								};
								
								Thread thread = new Thread(runnable);
								thread.start();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});

		} catch (Exception e) {

			e.printStackTrace();
			// Reached when the file cannot be opened as a database or its table list cannot be
			// read; the spinner is then left empty.
			Toast.makeText(this, R.string.database_view_file_fail, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.arg1)
			{
			case CREATE_HTML_SUCCESS:
				progressDialog.dismiss();
				String html = (String) msg.obj;
				content_wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null); // "null" means no base url
				break;
				
			case CREATE_HTML_FAIL:
				progressDialog.dismiss();
				Toast.makeText(DatabaseViewActivity.this, R.string.database_view_open_fail, Toast.LENGTH_SHORT).show();
				// Replaces any earlier table with a blank black page so stale data is not left on
				// screen.
				html = "<html><body bgcolor=\"black\"></body></html>";
				content_wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null); // "null" means no base url
				break;
			}
		}
	};
	
	/**
	 * Builds the whole table into one string, a header row of column names followed by one row per
	 * record, then closes the cursor in finally even when a read fails.
	 */
	public String createHtml(String tableName) {

		String html = "<html><body bgcolor=\"black\"><table border=\"1\" cellpadding=\"10\">";
		
		// quote the table name as an identifier
		String sql = "select * from \"" + tableName.replace("\"", "\"\"") + "\"";
		Cursor cursor = db.rawQuery(sql, null);
		
		try {
			String[] columnList = cursor.getColumnNames();
			html += "<tr bgcolor=\"grey\">";
			for (int i = 0; i < columnList.length; i++) 
				html += "<th><font color=\"white\">" + TextUtils.htmlEncode(String.valueOf(columnList[i])) + "</font></th>";
			html += "</tr>";

			for (int i = 0; i < cursor.getCount(); i++) {

				cursor.moveToPosition(i);
				html += "<tr>";
				for (int j = 0; j < columnList.length; j++) 
					html += "<td><font color=\"white\">" + TextUtils.htmlEncode(String.valueOf(cursor.getString(j))) + "</font></td>";
				html += "</tr>";
			}

			html += "</table></body></html>";
		} finally {
			// If getString throws here, the exception still reaches the runnable, which reports
			// CREATE_HTML_FAIL.
			cursor.close();
		}
		
		return html;
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		DisplayUtils.changeSystemBar(getWindow());
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		// Both may be null when opening the database failed in onCreate.
		if (db != null)
			db.close();
		
		if (tableCursor != null)
			tableCursor.close();
	}
	
}
