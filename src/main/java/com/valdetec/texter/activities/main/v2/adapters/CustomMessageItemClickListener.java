/*
 * Callback for a tapped message item, receiving its view, holder and position.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.view.View;

public interface CustomMessageItemClickListener {

    void onItemClick(View itemview, MessageHolder message, int position);

}
