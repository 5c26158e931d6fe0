/*
 * Callback for a long-pressed message item, receiving its view and holder.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.view.View;

public interface CustomMessageItemLongClickListener {

    void onItemLongClick(View itemview, MessageHolder message);

}
