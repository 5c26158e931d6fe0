/*
 * Callbacks the chip box reports through: the selected numbers and contacts with their list sizes,
 * the validity of entered contacts, clicks, the contact limit and empty searches.
 */
package com.valdetec.texter.skin.chips;

import com.valdetec.texter.dto.GeneralContact;

import java.util.HashMap;

public interface ToEditboxCallbackable {
    void onContactsSelected(HashMap<String , String> numbers, HashMap<String, GeneralContact> contacts, int contactPhonesSize, int contactNamesSize, int chipsSize, int autoCompleteListSize, int textContactListSize);

    void invalidContactExists(boolean valid);

    void clicked();

    void maximumContactsReached(boolean maxReached);

    void noSearchResult();

    void allContactsInvalid(boolean allInvalid);
}
