package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaching also releases the adapter, so a view that is attached again shows nothing until an
 * adapter is set again.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) { super(context); }
    public DetachingRecyclerView(Context context, AttributeSet attr) { super(context, attr); }
    public DetachingRecyclerView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter and its recycled view holders once the view leaves the window.
        swapAdapter(null, true);
    }
}
