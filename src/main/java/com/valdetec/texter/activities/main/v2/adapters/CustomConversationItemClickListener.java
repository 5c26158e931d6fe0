/*
 * Callback the conversation adapter calls when a conversation row is tapped.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.view.View;

public interface CustomConversationItemClickListener {

    void onItemClick(View view, ConversationHolder conversation);

}
