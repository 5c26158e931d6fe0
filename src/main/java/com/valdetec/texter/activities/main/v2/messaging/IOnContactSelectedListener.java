/*
 * Callback that receives the chosen phone numbers, a string-keyed map of contacts, and an optional
 * fingerprint.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import com.valdetec.texter.dto.GeneralContact;

import java.util.HashMap;
import java.util.Set;

import javax.annotation.Nullable;

public interface IOnContactSelectedListener {
    void onContactSelected(Set<String> phoneNumbers, HashMap<String, GeneralContact> contacts, @Nullable String fingerprint);
}
