/*
 * A horizontally scrolling row that shows one text button per string in the list, each preceded by
 * a thin white divider, and reports taps by index to a listener. changeList swaps the list and
 * rebuilds the row. The last item's button ignores taps.
 */
package com.velvodex.pandora.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvodex.pandora.R;

import java.util.ArrayList;

public class ButtonList extends HorizontalScrollView {

	/**
	 * Receives the zero-based index of the tapped button.
	 */
	public interface OnItemClickListener {
		void onClick(int pos);
	};

	Context 			context;
	ArrayList<String>   list;
	LinearLayout 	container;
	OnItemClickListener onItemClickListener;
	
	/**
	 * The container is created and added before updateButtonList runs, because that method fills
	 * it; the list must not be null.
	 */
	public ButtonList(Context _context, ArrayList<String> _list) {
		super(_context);
		context = _context;
		list = _list;
		
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		
		container = new LinearLayout(context);
		container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		addView(container);
		
		setFadingEdgeLength(0);
		setOverScrollMode(OVER_SCROLL_NEVER);
		
		updateButtonList();
	}
	
	public void updateButtonList() {
		// Clears the old buttons so a rebuild does not append a second copy.
		container.removeAllViews();

		for (int i=0; i<list.size(); i++) {
			
			// A final copy of the index for the click listener to capture.
			final int pos = i;
			
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(R.color.white);
			int height = (int) context.getResources().getDimension(R.dimen.nav_line_height);
			// A 2-pixel-wide divider goes before every button, including the first.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(2, height);
			imageView.setLayoutParams(lp);
			container.addView(imageView);
			
			FontTextView btn = new FontTextView(context);
			btn.setText(list.get(i));
			btn.setTextColor(Color.WHITE);
			btn.setBackgroundResource(R.drawable.nav_selector);
			
			int padding = (int) context.getResources().getDimension(R.dimen.nav_button_padding);
			btn.setPadding(padding, padding, padding, padding);
			btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The list is read at click time: with 3 items only indexes 0 and 1 fire.
					// onItemClickListener has no null check, so setOnItemClickListener must come
					// before any other button is tapped.
					if (pos < list.size() - 1)
						onItemClickListener.onClick(pos);	
				}
			});
			
			container.addView(btn);
		}
	}
	
	/**
	 * Replaces the reference and rebuilds, so earlier buttons and their indexes are discarded.
	 */
	public void changeList(ArrayList<String> _list) {
		this.list = _list;
		updateButtonList();
	}
	
	public void setOnItemClickListener(OnItemClickListener l) {
		onItemClickListener = l;
	}
}
