/*
 * A RecyclerView that swaps between its list and an optional "empty" view based on the adapter's
 * item count. An observer registered on the current adapter reruns the check on full changes,
 * inserts and removals. When a parent view is set, it is hidden or shown together with the list.
 * Set the empty view before the adapter, since only setAdapter and data changes trigger the check.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ValdeTecRecyclerView extends RecyclerView {
    private View emptyView;
    private View parentView;

    /**
     * Kept as one final instance so the same object can be unregistered from the old adapter in
     * setAdapter.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public ValdeTecRecyclerView(Context context) {
        super(context);
    }

    public ValdeTecRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValdeTecRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing until both the empty view and an adapter are set. With 0 items the empty view
     * shows and the list (plus parent, if any) is GONE; with 3 items the reverse.
     */
    void checkIfEmpty() {
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            if (parentView != null) {
                parentView.setVisibility(emptyViewVisible ? GONE : VISIBLE);
                setVisibility(emptyViewVisible ? GONE : VISIBLE);
            }
            else {
                setVisibility(emptyViewVisible ? GONE : VISIBLE);
            }

        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();

        if (oldAdapter != null) {
            // Detaches from the previous adapter so its later changes no longer toggle this view's
            // visibility.
            oldAdapter.unregisterAdapterDataObserver(observer);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        // Runs right away so visibility matches the new adapter's count without waiting for a data
        // change.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }
}
