/*
 * Callback receiving the Line whose item was tapped, with no view passed.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import com.valdetec.texter.dto.Line;

public interface CustomLineItemClickListener {

    public void onItemClick(Line line);

}
