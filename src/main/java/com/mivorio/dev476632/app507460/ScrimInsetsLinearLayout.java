/*
 * Linear layout that paints a drawable over the strips of the view covered by the system window
 * insets. It reads the same styleable and insetForeground attribute as ScrimInsetsFrameLayout.
 * fitSystemWindows stores the insets and enables drawing only when a drawable is set, and draw
 * paints the four edge strips after the children.
 */
package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} subclass which draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

	/**
	 * Null until fitSystemWindows first runs, so draw paints nothing before the insets are known.
	 */
	private Rect     insets;
	private Drawable scrimDrawable;
	/**
	 * One Rect reused for all four strips, so draw allocates nothing.
	 */
	private Rect     scrimBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

		if (a == null) {
			return;
		}

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

		a.recycle();
		// Drawing remains off until fitSystemWindows provides insets.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// Children draw first so the scrim lies on top of them.
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Cancels the scroll offset so the strips stay at the view's edges as content scrolls.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// Side strips run only between the top and bottom strips, so corners are painted once.
			// Example: height 800, insets top 40, bottom 60, left 10 gives a left strip of x 0 to
			// 10 and y 40 to 740.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Done
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect rect) {
		// Copies the rect; returning true consumes the insets, so children do not receive them.
		insets = new Rect(rect);
		setWillNotDraw(scrimDrawable == null);
		// Redraws on the next animation frame so the new insets take effect.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Registering as callback lets a changing drawable invalidate this view; the
			// registration is removed on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {
	}
}
