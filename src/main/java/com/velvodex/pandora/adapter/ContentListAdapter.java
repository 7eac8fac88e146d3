/*
 * Binds the shared listing in LimeApp to list rows that show name, modification date, permissions
 * and size. Dates and sizes are computed from the file on first display and cached in LimeApp
 * arrays indexed by position. Permissions are only read from those arrays, never computed here.
 * The open button and drop handling post Messages with arg1 OPEN_LIME_FILE or RESPONSE_DROP to the
 * front of the handler's queue; the handler does the work. All LimeApp arrays are indexed by the
 * same position, so they must match fileNameList in length and order.
 */
package com.velvodex.pandora.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.pandora.LimeApp;
import com.velvodex.pandora.activity.LimeActivity;
import com.velvodex.pandora.R;
import com.velvodex.pandora.utility.BitmapUtils;
import com.velvodex.pandora.utility.DisplayUtils;
import com.velvodex.pandora.utility.StringUtils;

import java.io.File;

public class ContentListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	/**
	 * Replaced by a fresh Message on each send; the one passed to the constructor is only stored.
	 */
	Message msg = null;
	Handler handler = null;

	static class ViewHolder {
		ImageView content_list_image_iv;
		TextView content_list_name_tv;
		TextView content_list_date_tv;
		TextView content_list_permission_tv;
		TextView content_list_rw_size_tv;
		ImageButton content_list_open_imgbtn;
	}

	public ContentListAdapter(Context context, Message _msg, Handler _handler) {
		super();
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.msg = _msg;
		this.handler = _handler;
	}

	@Override
	public int getCount() {
		return LimeApp.fileNameList.length;
	}

	@Override
	public Object getItem(int position) {
		return LimeApp.fileNameList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			int layoutId = DisplayUtils.getLayoutId(2);
			convertView = mInflater.inflate(layoutId, null);

			holder = new ViewHolder();
			holder.content_list_image_iv = (ImageView) convertView.findViewById(R.id.content_list_image_iv);
			holder.content_list_name_tv = (TextView) convertView.findViewById(R.id.content_list_name_tv);
			holder.content_list_date_tv = (TextView) convertView.findViewById(R.id.content_list_date_tv);
			holder.content_list_permission_tv = (TextView) convertView.findViewById(R.id.content_list_permission_tv);
			holder.content_list_rw_size_tv = (TextView) convertView.findViewById(R.id.content_list_rw_size_tv);
			holder.content_list_open_imgbtn = (ImageButton) convertView.findViewById(R.id.content_list_open_imgbtn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Skips binding when the list asks for a position past the end of the current names; the
		// view is returned as it was.
		if (position < LimeApp.fileNameList.length) {
			if (LimeApp.fileSelectStatus[position]) {
				convertView.setBackgroundResource(R.color.light_lime_green);
			} else {
				convertView.setBackgroundResource(R.color.transparent);
			}

			final String name = LimeApp.fileNameList[position];
			// Plain concatenation, so LimeApp.currentDir must already end with a separator.
			String path = LimeApp.currentDir + name;
			final File file = new File(path);

			if (file != null && (position < LimeApp.fileNameList.length)) {
				holder.content_list_name_tv.setText(name);
				// A null slot is filled from file.lastModified() once and stored, so later binds
				// of the same position skip the disk query. The cache is keyed by position, so it
				// has to be reset whenever fileNameList changes.
				if (LimeApp.fileDateList[position] != null) {
					holder.content_list_date_tv.setText(LimeApp.fileDateList[position]);
				} else {
					String date = StringUtils.formatDate(file.lastModified());

					// An empty formatted result is neither shown nor cached, so the next bind of
					// this position tries again.
					if (StringUtils.isStringNotEmpty(date)) {
						holder.content_list_date_tv.setText(date);
						// 缓存读取结果
						LimeApp.fileDateList[position] = date;
					}
				}
				// A null slot clears the text, so a recycled row does not keep the previous
				// entry's permissions.
				if (LimeApp.filePermissionList[position] != null) {
					holder.content_list_permission_tv.setText(LimeApp.filePermissionList[position]);
				} else {
					holder.content_list_permission_tv.setText("");
				}
				// Directories show the folder icon and a blank size field; only files read or
				// cache a size.
				if (file.isDirectory()) {
					holder.content_list_image_iv.setImageResource(R.drawable.folder);
					holder.content_list_rw_size_tv.setText("");
				} else {
					BitmapUtils.loadImageAsync(context, holder.content_list_image_iv, LimeApp.currentDir, name);
					if (LimeApp.fileSizeList[position] != null) {
						holder.content_list_rw_size_tv.setText(LimeApp.fileSizeList[position]);
					} else {
						// Formats the byte count from file.length() and caches it the same way as
						// the date.
						String size = StringUtils.formatSize(file.length());
						if (StringUtils.isStringNotEmpty(size)) {
							holder.content_list_rw_size_tv.setText(size);
							// 缓存读取结果
							LimeApp.fileSizeList[position] = size;
						}
					}
				}

				final int pos = position;
				// Reset on each bind so that a recycled row opens the entry now at its position,
				// sent as OPEN_LIME_FILE.
				holder.content_list_open_imgbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// While actionBarStatus is 1, opening is refused with a toast and no
						// message is sent.
						if (LimeApp.actionBarStatus == 1) {
							Toast.makeText(context, R.string.multi_action_status_waring, Toast.LENGTH_LONG).show();
						} else {
							msg = new Message();
							msg.arg1 = LimeActivity.OPEN_LIME_FILE;
							msg.arg2 = pos;
							msg.obj = name;
							handler.sendMessageAtFrontOfQueue(msg);
						}
					}
				});
			}

			// 拖拽时，自动滚屏
			responseDrag(convertView, (ListView) parent, position);
		}

		return convertView;
	}

	/*
	 * 拖拽响应
	 */
	@SuppressLint("NewApi")
	public void responseDrag(final View view, final ListView parent, final int position) {
		// Drag events arrived with API 11; on older systems rows get no drag listener.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return;
		}
		
		view.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				int action = event.getAction();
				switch (action) {
				case DragEvent.ACTION_DRAG_ENTERED:
				case DragEvent.ACTION_DRAG_LOCATION:
					if (!LimeApp.fileSelectStatus[position]) {
						view.setBackgroundResource(R.color.lime_green);
					}

					// 拖到第一个可见位置，自动滚屏
					int topPosition = parent.getFirstVisiblePosition();
					// Example: with rows 5 to 14 visible, dragging over row 5 scrolls toward 4.
					// Row 0 has nothing above it, so it scrolls to 0 itself.
					if (topPosition == position) {
						if (position > 0) {
							parent.smoothScrollToPosition(position - 1);
						} else if (position == 0) {
							parent.smoothScrollToPosition(0);
						}
					}

					// 拖到最后一个位置，自动滚屏
					int bottomPosition = parent.getLastVisiblePosition();
					// With 20 entries and row 14 last visible, dragging over it scrolls toward 15,
					// while the final entry 19 scrolls to itself.
					if (bottomPosition == position) {
						if (position < (LimeApp.fileNameList.length - 1)) {
							parent.smoothScrollToPosition(position + 1);
						} else if (position == (LimeApp.fileNameList.length - 1)) {
							parent.smoothScrollToPosition(LimeApp.fileNameList.length - 1);
						}
					}

					break;
				// Only unselected rows that are directories accept a drop. The path sent with
				// RESPONSE_DROP ends in a separator.
				case DragEvent.ACTION_DROP:
					if (!LimeApp.fileSelectStatus[position]) {
						view.setBackgroundResource(R.color.transparent);

						String targetPath = LimeApp.currentDir + LimeApp.fileNameList[position] + File.separator;
						File file = new File(targetPath);
						if (file.isDirectory()) {
							msg = new Message();
							msg.arg1 = LimeActivity.RESPONSE_DROP;
							msg.obj = targetPath;
							handler.sendMessageAtFrontOfQueue(msg);
						}
					}
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					if (!LimeApp.fileSelectStatus[position]) {
						view.setBackgroundResource(R.color.transparent);
					}
					break;
				default:
					break;
				}
				// Returning true for every action, ACTION_DRAG_STARTED included, keeps the row
				// subscribed so that it later receives ENTERED, LOCATION and DROP.
				return true;
			}
		});
	}	
}
