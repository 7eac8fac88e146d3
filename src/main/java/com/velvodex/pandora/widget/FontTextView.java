/*
 * A TextView that passes itself to DisplayUtils.setFont in each of its three constructors, so
 * views made in code, such as ButtonList's buttons, and views inflated from XML get the same
 * setup.
 */
package com.velvodex.pandora.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velvodex.pandora.utility.DisplayUtils;

public class FontTextView extends TextView {
	
	public FontTextView(Context context) {
		super(context);
		DisplayUtils.setFont(this);
	}
	
	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayUtils.setFont(this);
	}
	
	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DisplayUtils.setFont(this);
	}
}
