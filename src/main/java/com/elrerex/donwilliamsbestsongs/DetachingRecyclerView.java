/*
 * A RecyclerView that drops its adapter when it is detached from its window, and otherwise builds
 * and behaves like a plain RecyclerView.
 */
package com.elrerex.donwilliamsbestsongs;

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
    public void onDetachedFromWindow() {
        // The base detach runs first. Passing true to swapAdapter then removes and recycles the
        // item views still shown, so none stay attached.
        super.onDetachedFromWindow();

        // release the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
