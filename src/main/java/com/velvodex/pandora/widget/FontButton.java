/*
 * A Button that passes itself to DisplayUtils.setFont in each of its three constructors, so
 * buttons made in code and buttons inflated from XML, with or without a default style, get the
 * same setup.
 */
package com.velvodex.pandora.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.velvodex.pandora.utility.DisplayUtils;

public class FontButton extends Button {

	public FontButton(Context context) {
		super(context);
		DisplayUtils.setFont(this);
	}
	
	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayUtils.setFont(this);
	}
	
	public FontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DisplayUtils.setFont(this);
	}
}
