/*
 * Scroll listener that asks a subclass to load another page once the list is scrolled to its last
 * item. Subclasses supply loadMoreItems, and report loads in progress through isLoading, which
 * suppresses further requests.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PaginationListener extends RecyclerView.OnScrollListener {

    private static final String TAG = PaginationListener.class.getSimpleName();
    private static final int PAGE_SIZE = 20;

    private LinearLayoutManager layoutManager;

    public PaginationListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        if (!isLoading()) {
            Log.d(TAG, "visible item count=" + visibleItemCount);
            Log.d(TAG, "totalItemCount=" + totalItemCount);
            Log.d(TAG, "firstVisibleItemPosition=" + firstVisibleItemPosition);

            // Fires when the last item is on screen. For example, 8 visible rows starting at
            // position 12 of 20 gives 20 >= 20. The -1 first position of an empty layout is
            // excluded, and a list of fewer than 20 items never loads more.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                    && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE) {
                loadMoreItems(recyclerView);
            }
        }
    }

    protected abstract void loadMoreItems(RecyclerView recyclerView);
    public abstract boolean isLoading();
}
