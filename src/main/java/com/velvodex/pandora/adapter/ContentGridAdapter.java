/*
 * Binds the shared listing held in LimeApp (file names, selection flags, current directory) to
 * grid cells. Each cell shows a folder icon or an image loaded asynchronously, plus the name. The
 * open button and drop handling do no file work themselves: they post a Message whose arg1 is
 * LimeActivity.OPEN_LIME_FILE or RESPONSE_DROP to the front of the handler's queue. LimeApp's
 * static arrays are read on every call, so fileSelectStatus must be at least as long as
 * fileNameList.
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.pandora.LimeApp;
import com.velvodex.pandora.activity.LimeActivity;
import com.velvodex.pandora.R;
import com.velvodex.pandora.utility.BitmapUtils;
import com.velvodex.pandora.utility.DisplayUtils;

import java.io.File;

public class ContentGridAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	/**
	 * Replaced by a fresh Message on each send; the one passed to the constructor is only stored.
	 */
	Message msg = null;
	Handler handler = null;

	static class ViewHolder {
		ImageView content_grid_image_iv;
		TextView content_grid_name_tv;
		ImageButton content_grid_open_imgbtn;
	}

	public ContentGridAdapter(Context context, Message _msg, Handler _handler) {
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
			int layoutId = DisplayUtils.getLayoutId(3);
			convertView = mInflater.inflate(layoutId, null);

			holder = new ViewHolder();
			holder.content_grid_image_iv = (ImageView) convertView.findViewById(R.id.content_grid_image_iv);
			holder.content_grid_name_tv = (TextView) convertView.findViewById(R.id.content_grid_name_tv);
			holder.content_grid_open_imgbtn = (ImageButton) convertView.findViewById(R.id.content_grid_open_imgbtn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Skips binding when the grid asks for a position past the end of the current list; the
		// view is returned as it was.
		if (position < LimeApp.fileNameList.length) {
			// Selected entries get the light highlight. The drag handlers below skip selected
			// entries, so the highlight stays while a drag passes over them.
			if (LimeApp.fileSelectStatus[position]) {
				convertView.setBackgroundResource(R.color.light_lime_green);
			} else {
				convertView.setBackgroundResource(R.color.transparent);
			}

			final String name = LimeApp.fileNameList[position];
			// Plain concatenation, so LimeApp.currentDir must already end with a separator, e.g.
			// "/sdcard/" + "a.jpg".
			String path = LimeApp.currentDir + name;
			final File file = new File(path);

			if (file != null && (position < LimeApp.fileNameList.length)) {
				holder.content_grid_name_tv.setText(name);
				if (file.isDirectory()) {
					holder.content_grid_image_iv.setImageResource(R.drawable.folder);
				} else {
					// BitmapUtils fills the ImageView later, off this call.
					BitmapUtils.loadImageAsync(context, holder.content_grid_image_iv, LimeApp.currentDir, name);
				}
				
				final int pos = position;
				holder.content_grid_open_imgbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// While actionBarStatus is 1, opening is refused with a toast and no
						// message is sent.
						if (LimeApp.actionBarStatus == 1) {
							Toast.makeText(context, R.string.multi_action_status_waring, Toast.LENGTH_LONG).show();
						} else {
							msg = new Message();
							msg.arg1 = LimeActivity.OPEN_LIME_FILE;
							// arg2 carries the position and obj the name, so the handler can
							// identify the entry either way.
							msg.arg2 = pos;
							msg.obj = name;
							handler.sendMessageAtFrontOfQueue(msg);
						}
					}
				});
			}
			
			// 拖拽时，自动滚屏
			// Re-attached on every bind so that a recycled view reacts with its current position.
			responseDrag(convertView, (GridView) parent, position);
		}

		return convertView;
	}

	/*
	 * 拖拽响应
	 */
	@SuppressLint("NewApi")
	public void responseDrag(final View view, final GridView parent, final int position) {
		// Drag events arrived with API 11; on older systems cells get no drag listener.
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
					// Example: with cells 5 to 14 visible, dragging over cell 5 scrolls toward 4.
					// Cell 0 has nothing above it, so it scrolls to 0 itself.
					if (topPosition == position) {
						if (position > 0) {
							parent.smoothScrollToPosition(position - 1);
						} else if (position == 0) {
							parent.smoothScrollToPosition(0);
						}
					}

					// 拖到最后一个位置，自动滚屏
					int bottomPosition = parent.getLastVisiblePosition();
					// Likewise at the bottom: with 20 entries and cell 14 last visible, dragging
					// over it scrolls toward 15, while the final entry 19 scrolls to itself.
					if (bottomPosition == position) {
						if (position < (LimeApp.fileNameList.length - 1)) {
							parent.smoothScrollToPosition(position + 1);
						} else if (position == (LimeApp.fileNameList.length - 1)) {
							parent.smoothScrollToPosition(LimeApp.fileNameList.length - 1);
						}
					}

					break;
				case DragEvent.ACTION_DROP:
					// Selected entries are not drop targets. For a directory, RESPONSE_DROP carries a
					// path with a trailing separator, e.g. "/sdcard/" + "pics" gives
					// "/sdcard/pics/".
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
				// Returning true for every action, ACTION_DRAG_STARTED included, keeps the cell
				// subscribed for the rest of the drag. The platform delivers ENTERED, LOCATION and
				// DROP only to views that accepted the start.
				return true;
			}
		});
	}
}
