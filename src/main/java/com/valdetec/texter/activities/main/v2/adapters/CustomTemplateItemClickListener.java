/*
 * Callback receiving the MessageTemplate of a tapped template item.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import valdetec.mobile.templates.MessageTemplate;

public interface CustomTemplateItemClickListener {

    public void onItemClick(MessageTemplate item);

}
