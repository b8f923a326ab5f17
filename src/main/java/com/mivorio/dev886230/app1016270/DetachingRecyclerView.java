/*
 * A RecyclerView that, after the normal detach handling, swaps in a null adapter with existing
 * views removed and recycled, so it lets go of its adapter and child views each time it leaves a
 * window; the constructors only forward to RecyclerView.
 */
package com.mivorio.dev886230.app1016270;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter once detached from the window
        swapAdapter(null, true);
    }
}
