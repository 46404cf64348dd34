/*
 * A RecyclerView that gives up its adapter whenever it is taken off the window, so an adapter kept
 * elsewhere no longer stays attached to a detached view.
 */
package com.jallanix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The normal detach runs first; the swap then sets a null adapter, and its true flag has
        // the current item views removed and recycled rather than kept.
        super.onDetachedFromWindow();
        // Release any adapters still using this RecyclerView
        swapAdapter(null, true);
    }
}
