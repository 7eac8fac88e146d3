/*
 * Lists favourite directory paths from the given Vector by their last path component and turns
 * touches on each row into Messages for the handler. A tap sends LimeActivity.SELECT_FAV and a
 * fast rightward fling sends DELETE_FAV, each with the row position in arg2. The Vector is read on
 * every call, so whoever changes it must notify the adapter. A new GestureDetector is built on
 * each bind and consulted first by the row's touch listener, which otherwise handles the press
 * highlight itself.
 */
package com.velvodex.pandora.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvodex.pandora.R;
import com.velvodex.pandora.activity.LimeActivity;

import java.io.File;
import java.util.Vector;

public class FavListAdapter extends BaseAdapter {

	Context context;
	/**
	 * Entries are expected to end with one separator character, which getView drops before taking
	 * the name.
	 */
	Vector<String> favList = null;
	LayoutInflater mInflater;
	Message msg;
	Handler handler;

	static class ViewHolder {
		TextView fav_path_tv;
	}

	public FavListAdapter(Context context, Vector<String> favList, Message msg, Handler handler) {
		super();
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.favList = favList;
		this.msg = msg;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return favList.size();
	}

	@Override
	public Object getItem(int position) {
		return favList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_fav_list_item, null);

			holder = new ViewHolder();
			holder.fav_path_tv = (TextView) convertView.findViewById(R.id.fav_path_tv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String path = favList.get(position);
		// Example: "/sdcard/Download/" becomes "/sdcard/Download" and shows "Download". "/"
		// becomes "", lastIndexOf gives -1, substring(0) is "", and the row shows "root". An empty
		// entry throws here, since its length minus one is negative.
		path = path.substring(0, path.length() - 1);
		int index = path.lastIndexOf(File.separator);
		String name = path.substring(index + 1);
		if (name.equals("")) {
			name = "root";
		}
		holder.fav_path_tv.setText(name);

		final View view = convertView;
		// Built on each bind from final copies of the row view and position, so a recycled row's
		// gestures report the position it now shows.
		final GestureDetector mDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				view.setBackgroundResource(R.color.transparent);

				FavListAdapter.this.msg = new Message();
				FavListAdapter.this.msg.arg1 = LimeActivity.SELECT_FAV;
				FavListAdapter.this.msg.arg2 = position;
				FavListAdapter.this.handler.sendMessageAtFrontOfQueue(FavListAdapter.this.msg);

				// 表示该事件已被处理
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// 向右滑动超过最小距离时发送通知
				int FLING_MIN_DISTANCE = (int) context.getResources().getDimension(R.dimen.menu_fav_list_item_fling_distance);
				// Example: if the dimension resolves to 100 px, a move from x 40 to x 150 at 800
				// px/s counts as a fling. The same move leftward never counts, because the
				// difference is negative.
				if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > 100) {
					FavListAdapter.this.msg = new Message();
					FavListAdapter.this.msg.arg1 = LimeActivity.DELETE_FAV;
					FavListAdapter.this.msg.arg2 = position;
					FavListAdapter.this.handler.sendMessageAtFrontOfQueue(FavListAdapter.this.msg);

					// 表示该事件已被处理
					return true;
				}

				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});

		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A tap the detector consumes has already sent SELECT_FAV from onSingleTapUp. The UP
				// branch below therefore sends it only for ups the detector left unhandled, so a
				// tap produces one message.
				if (mDetector.onTouchEvent(event)) {
					return true;
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Pressed highlight; ACTION_UP and ACTION_CANCEL both clear it.
					view.setBackgroundResource(R.color.deep_lime_green);
					break;
				// A finger lifting while another stays down opens nothing; the last one's UP does.
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_POINTER_UP:
					break;
				case MotionEvent.ACTION_UP:
					view.setBackgroundResource(R.color.transparent);

					FavListAdapter.this.msg = new Message();
					FavListAdapter.this.msg.arg1 = LimeActivity.SELECT_FAV;
					FavListAdapter.this.msg.arg2 = position;
					FavListAdapter.this.handler.sendMessageAtFrontOfQueue(FavListAdapter.this.msg);
					break;
				// A cancelled gesture, such as the list taking over to scroll, only clears the
				// highlight and sends nothing.
				case MotionEvent.ACTION_CANCEL:
					view.setBackgroundResource(R.color.transparent);
					break;
				}

				// 表示该事件已被处理
				return true;
			}
		});

		return convertView;
	}
}
