/*
 * Callback for a tap on a contact item, receiving the tapped view and its Contact.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.view.View;

import com.valdetec.texter.dto.Contact;

public interface CustomContactItemClickListener {

    public void onItemClick(View view, Contact contact);

}
