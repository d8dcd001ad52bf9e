/*
 * TextView that always reports itself as focused, so behaviour that runs only on a focused text
 * view, such as marquee scrolling, keeps running without real focus. Focus-loss and
 * window-focus-loss callbacks are not passed to the superclass, so the view never reacts to losing
 * focus.
 */
package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) super.onWindowFocusChanged(focused);
	}
}
