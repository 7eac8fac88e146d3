/*
 * Stand-in for the SlidingMenu library, which no package registry serves: written for this
 * project from its caller (LimeActivity), only the members it calls. The content ("above") slides
 * right to show the menu ("behind") at the left; the open menu leaves behindOffset pixels of the
 * content in view.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	// A horizontal swipe anywhere on the content opens and closes the menu.
	public static final int TOUCHMODE_FULLSCREEN = 1;
	// The content takes no swipe.
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout behind;
	private final FrameLayout above;
	private boolean slidingEnabled = true;
	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private int behindOffset;
	private Drawable shadowDrawable;
	private int shadowWidth;
	private float behindScrollScale;
	private float fadeDegree;

	// How far the content stands to the right: 0 closed, getBehindWidth() open.
	private float aboveOffset;
	private boolean open;
	private float downX, downY, startOffset;
	private boolean dragging;
	// The gesture began on the open menu: it belongs to the menu's own views.
	private boolean onMenu;
	private final int touchSlop;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
		applyOffset();
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		behind.setPadding(0, 0, offset, 0);
		settle();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	// The menu moves this fraction of the content's way while it slides in.
	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
		applyOffset();
	}

	// How dark the menu is while it is hidden, from 0 (no fade) to 1.
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		applyOffset();
	}

	/**
	 * This stub moves the content at once; the library's showMenu() scrolls it there with an
	 * animation.
	 */
	public void showMenu() {
		open = true;
		settle();
	}

	public void showContent() {
		open = false;
		settle();
	}

	// Puts the content where the open or closed state has it.
	private void settle() {
		moveTo(open ? getBehindWidth() : 0);
	}

	private int getBehindWidth() {
		return Math.max(getWidth() - behindOffset, 0);
	}

	private void moveTo(float offset) {
		aboveOffset = offset;
		applyOffset();
	}

	private void applyOffset() {
		int behindWidth = getBehindWidth();
		float shown = behindWidth == 0 ? (open ? 1 : 0) : aboveOffset / behindWidth;
		above.setTranslationX(aboveOffset);
		behind.setTranslationX(-(1 - shown) * behindWidth * behindScrollScale);
		behind.setAlpha(1 - fadeDegree * (1 - shown));
		behind.setVisibility(shown > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The width is known only now: an open menu keeps its width after a resize.
		settle();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadowDrawable != null && shadowWidth > 0 && aboveOffset > 0) {
			int left = (int) aboveOffset - shadowWidth;
			shadowDrawable.setBounds(left, 0, (int) aboveOffset, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	private boolean takesSwipes() {
		return slidingEnabled && touchModeAbove == TOUCHMODE_FULLSCREEN;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!takesSwipes())
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only the content, the strip still in view beside the open menu, takes the swipe.
			onMenu = event.getX() < aboveOffset;
			downX = event.getX();
			downY = event.getY();
			startOffset = aboveOffset;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			// A swipe is mostly horizontal; a vertical one stays with the list.
			if (!onMenu && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy))
				dragging = true;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!takesSwipes() || onMenu)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			startOffset = aboveOffset;
			return true;
		case MotionEvent.ACTION_MOVE:
			float offset = startOffset + event.getX() - downX;
			moveTo(Math.max(0, Math.min(offset, getBehindWidth())));
			return true;
		// On release this stub decides by position alone, past half the width or not; the library
		// also opens or closes the menu on a fast fling.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// Released past half the way, the menu opens; otherwise it closes.
			if (aboveOffset > getBehindWidth() / 2f)
				showMenu();
			else
				showContent();
			return true;
		}
		return false;
	}
}
