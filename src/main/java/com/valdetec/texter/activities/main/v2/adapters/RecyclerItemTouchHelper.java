/*
 * Drives swipe gestures on conversation rows. Each callback casts the holder to
 * ConversationsRecyclerViewAdapter.ConversationItemHolder and moves only its foreground layout
 * through the ItemTouchHelper default UI util, so the two background layouts stay in place and
 * show through as the foreground slides. onChildDraw picks which background shows from the swipe
 * direction, and getSwipeDirs limits group conversations to left swipes. onSwiped hands the
 * holder, the direction and the adapter position to the listener. Holders of any other type fail
 * the cast, so this callback works only with that adapter's rows.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    private RecyclerItemTouchHelperListener listener;

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null) {
            ConversationsRecyclerViewAdapter.ConversationItemHolder holder = (ConversationsRecyclerViewAdapter.ConversationItemHolder) viewHolder;
            RelativeLayout foreground = holder.viewForeground;
            RelativeLayout background = holder.viewBackground1;
            RelativeLayout background2 = holder.viewBackground2;

            // Only the foreground is handed to the UI util, so any selection effect applies to the
            // sliding layer.
            getDefaultUIUtil().onSelected(foreground);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
        ConversationsRecyclerViewAdapter.ConversationItemHolder holder = (ConversationsRecyclerViewAdapter.ConversationItemHolder) viewHolder;
        RelativeLayout foreground = holder.viewForeground;
        RelativeLayout background = holder.viewBackground1;
        RelativeLayout background2 = holder.viewBackground2;

        getDefaultUIUtil().onDrawOver(c, recyclerView, foreground, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        ConversationsRecyclerViewAdapter.ConversationItemHolder holder = (ConversationsRecyclerViewAdapter.ConversationItemHolder) viewHolder;
        RelativeLayout foreground = holder.viewForeground;
        RelativeLayout background = holder.viewBackground1;
        RelativeLayout background2 = holder.viewBackground2;

        // Resets the foreground once the swipe ends or is cancelled, so a reused row does not keep
        // a leftover offset.
        getDefaultUIUtil().clearView(foreground);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        ConversationsRecyclerViewAdapter.ConversationItemHolder holder = (ConversationsRecyclerViewAdapter.ConversationItemHolder) viewHolder;
        RelativeLayout rl_swipe_layout = holder.viewForeground;
        View background = holder.viewBackground1;
        View background2 = holder.viewBackground2;

        // A positive dX is a rightward swipe and reveals viewBackground1. Zero or a negative dX
        // reveals viewBackground2.
        if (dX > 0) {
            background2.setVisibility(View.GONE);
            background.setVisibility(View.VISIBLE);
        } else {
            background.setVisibility(View.GONE);
            background2.setVisibility(View.VISIBLE);
        }

        // Translating just the foreground by dX uncovers the chosen background beneath it.
        getDefaultUIUtil().onDraw(c, recyclerView, rl_swipe_layout, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder != null) {
            ConversationsRecyclerViewAdapter.ConversationItemHolder holder = (ConversationsRecyclerViewAdapter.ConversationItemHolder) viewHolder;
            // Group conversations may only be swiped left. Other rows use the swipe directions
            // given to the constructor.
            if (holder.conversation.isGroupConversation()) {
                return ItemTouchHelper.LEFT;
            }
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the adapter's data changed
        // before the next layout, and the listener then receives -1.
        listener.onSwiped((ConversationsRecyclerViewAdapter.ConversationItemHolder) viewHolder, direction, viewHolder.getAdapterPosition());
    }

    public interface RecyclerItemTouchHelperListener {
        void onSwiped(ConversationsRecyclerViewAdapter.ConversationItemHolder viewHolder, int direction, int position);
    }
}
