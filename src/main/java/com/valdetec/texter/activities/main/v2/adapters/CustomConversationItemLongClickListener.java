/*
 * Callback the conversation adapter calls on a long press of a row.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.view.View;

public interface CustomConversationItemLongClickListener {

    void onItemLongClick(View view, ConversationHolder conversation);

}
