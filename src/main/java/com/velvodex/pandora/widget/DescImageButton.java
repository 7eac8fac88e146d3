package com.velvodex.pandora.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class DescImageButton extends ImageButton implements View.OnLongClickListener {

	/**
	 * Every constructor registers the long-press handler, so buttons made in code or declared in
	 * XML show their description.
	 */
	public DescImageButton(Context context) {
		super(context);
		
		this.setOnLongClickListener(this);
	}
	
	public DescImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setOnLongClickListener(this);
	}
	
	public DescImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.setOnLongClickListener(this);
	}

	@Override
	public boolean onLongClick(View v) {
		// Shows the content description as a toast. Returning true consumes the long press.
		Toast.makeText(getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
		return true;
	}
}
