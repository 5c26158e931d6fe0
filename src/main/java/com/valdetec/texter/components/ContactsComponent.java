/*
 * Keeps contacts in step with the server by handling contact events on the parent's bus. Each
 * handler reads the stored session key (and the device id for saves) through the inherited
 * accessors, converts between the local Contact and the webclient2 Contact with
 * DtoConversionUtilities, and calls ExtendedContactController. On success it publishes a
 * "/done/..." topic, and most handlers also write the result to ContactLocalController. Remote
 * failures inside the try blocks are only logged; block and unblock also publish a "/fail/..."
 * topic when the server answers false. No handler exists until onInit has run.
 */
package com.valdetec.texter.components;

import android.util.Log;

import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.activities.main.v2.controllers.ContactLocalController;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.dto.Contact;
import com.valdetec.webclient2.ExtendedContactController;
import com.valdetec.webclient2.dto.Conversation;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class ContactsComponent extends AbstractComponent {

    private static final String    TAG                      = ContactsComponent.class.getSimpleName();

    public                          ContactsComponent() {
        super();
    }

    /**
     * Remote contact API; every handler below sends its save, block or unblock call through it
     * with the stored session key.
     */
    @Inject
    @Named("extendedContactController")
    @Singleton
    private ExtendedContactController contactController;

    /**
     * Local contact store, written only after the remote call succeeds, so it reflects what the
     * server accepted.
     */
    @Inject
    @Named("contactLocalController")
    @Singleton
    private ContactLocalController contactLocalController;

    @Override
    protected void onInit() {
        Log.d(TAG,"CONTACTS COMPONENT CREATED!");

        // Single-contact save: the local Contact in extra 0 is converted to the extended remote
        // form and saved. The server's copy is converted back and published on
        // "/done/contact/save" through this component's publish rather than parent.publish. Unlike
        // the batch handler below, this one does not write the result to the local store.
        this.parent.subscribe("/contact/save", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                String sessionKey = getSessionKey(getContext());
                long deviceId = getDeviceId(getContext());

                final Contact localContact = EventDataUtil.getExtra(Contact.class, eventData, 0);

                // A missing extra ends the handler before any network call, with only a warning.
                if(localContact == null){
                    Log.w(TAG,"Contact is null!");
                    return;
                }

                try{
                    com.valdetec.webclient2.dto.Contact remoteContact = contactController.save(
                    getContext(),
                    sessionKey,
                    deviceId,
                    DtoConversionUtilities.convertToExtendedContact(getContext(),localContact));

                    // A null reply from save publishes nothing and logs nothing, so listeners
                    // waiting on the done topic get no signal.
                    if(remoteContact != null){
                        Contact localUpdatedContact = DtoConversionUtilities.convertContact(getContext(),remoteContact);
                        Log.d(TAG,"CONTACT SAVED AND UPDATED!!!!");
                        publish("/done/contact/save",localUpdatedContact);
                    }
                }catch (Exception e){
                    Log.e("SAVE_CONTACT", "Error saving contact:" + e.toString());
                }

            }
        });

        // Batch save of contacts already in remote form. Given a list of three, each is saved on
        // its own, and each success is written locally and published separately, giving up to
        // three "/done/contact/save" events.
        this.parent.subscribe("/contacts/save", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                final List<com.valdetec.webclient2.dto.Contact> contacts = (List<com.valdetec.webclient2.dto.Contact>) EventDataUtil.getList(com.valdetec.webclient2.dto.Contact.class, eventData, 0);
                // The empty check runs before the session values are read, so an empty list costs
                // no lookups.
                if (contacts == null || contacts.size() == 0) {
                    Log.w(TAG, "The contacts list is null or empty");
                    return;
                }
                long deviceId = getDeviceId(getContext());
                String sessionKey = getSessionKey(getContext());
                // The try sits inside the loop, so an exception for one contact is logged and the
                // remaining contacts are still saved.
                for (com.valdetec.webclient2.dto.Contact remoteContact : contacts) {
                    try {
                        com.valdetec.webclient2.dto.Contact updatedContact = contactController.save(getContext(), sessionKey, deviceId, remoteContact);
                        if (updatedContact != null) {
                            Contact localUpdatedContact = DtoConversionUtilities.convertContact(getContext(), updatedContact);
                            contactLocalController.updateContact(localUpdatedContact);
                            Log.d(TAG, "CONTACT SAVED AND UPDATED!!!!");
                            publish("/done/contact/save", localUpdatedContact);
                        }
                    } catch (Exception e) {
                        Log.e("SAVE_CONTACT", "Error saving contact:" + e.toString());
                    }
                }
            }
        });

        // Rename from a conversation: extra 0 is the Conversation and extra 1 the new full name.
        // Reading the extras, choosing the contact and splitting the name all happen outside the
        // try, so an exception there, such as one from a null newName, leaves notify instead of
        // being logged.
        this.parent.subscribe("/contact/save/name", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                String sessionKey = getSessionKey(getContext());
                long deviceId = getDeviceId(getContext());

                Conversation conversation = EventDataUtil.getExtra(Conversation.class, eventData, 0);
                String newName = EventDataUtil.getExtra(String.class, eventData, 1);

                com.valdetec.webclient2.dto.Contact remoteContact;
                // A conversation that carries its own contacts supplies the first one, cast to the
                // remote type. Otherwise the contact is looked up locally by the conversation
                // address and converted.
                if(conversation.getContacts() != null){
                    remoteContact = (com.valdetec.webclient2.dto.Contact)conversation.getContacts()[0];
                } else {
                    remoteContact = DtoConversionUtilities.convertToExtendedContact(getContext(),contactLocalController.getContactByAddress(conversation.getAddress()));
                }

                // Splits at the first space only. "Alpha Beta Gamma" gives first name "Alpha" and
                // last name "Beta Gamma", while "Alpha" alone gives "Alpha" and sets the last name
                // to an empty string.
                String[] names = newName.split(" ",2);
                remoteContact.setFirstName(names[0]);
                if(names.length==2){
                    remoteContact.setLastName(names[1]);
                }else{
                    remoteContact.setLastName("");
                }

                try{
                    com.valdetec.webclient2.dto.Contact remotePersistedContact = contactController.save(
                            getContext(),
                            sessionKey,
                            deviceId,
                            remoteContact);

                    // On success, listeners get the conversation address on the done topic, and
                    // then a session refresh is requested via "/session/update".
                    if(remotePersistedContact != null){
                        Contact localUpdatedContact = DtoConversionUtilities.convertContact(getContext(),remotePersistedContact);
                        contactLocalController.updateContact(localUpdatedContact);
                        Log.d(TAG,"CONTACT SAVED AND UPDATED!!!!");
                        parent.publish("/done/contact/save/name",conversation.getAddress());
                        parent.publish("/session/update");
                    }
                }catch (Exception e){
                    Log.e("SAVE_CONTACT", "Error saving contact:" + e.toString());
                }
            }
        });

        // Block sends the contact's mobile number to the server but uses its address for the local
        // store and the published done topic. True from the server blocks locally and publishes
        // "/done/contact/block"; false publishes "/fail/contact/block" with no payload. An
        // exception is only logged, so neither topic is published.
        this.parent.subscribe("/contact/block", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                String sessionKey = getSessionKey(getContext());
                Contact contact = EventDataUtil.getExtra(Contact.class, eventData, 0);

                try{
                    if(contactController.blockContact(getContext(), sessionKey, contact.getMobileNumber())){
                        contactLocalController.blockContact(contact.getAddress());
                        parent.publish("/done/contact/block", contact.getAddress());
                        Log.d(TAG,"CONTACT BLOCKED!");
                    } else {
                        parent.publish("/fail/contact/block");
                    }
                }catch (Exception e){
                    Log.e("BLOCK_CONTACT", "Error blocking contact:" + e.toString());
                }
            }
        });

        // Mirrors the block handler with the unblock calls, using the same mobile-number versus
        // address split and giving the same three outcomes.
        this.parent.subscribe("/contact/unblock", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                String sessionKey = getSessionKey(getContext());
                Contact contact = EventDataUtil.getExtra(Contact.class, eventData, 0);

                try{
                    if(contactController.unblockContact(getContext(), sessionKey, contact.getMobileNumber())){
                        contactLocalController.unblockContact(contact.getAddress());
                        parent.publish("/done/contact/unblock", contact.getAddress());
                        Log.d(TAG,"CONTACT UNBLOCKED!");
                    }else {
                        parent.publish("/fail/contact/unblock");
                    }
                }catch (Exception e){
                    Log.e("UNBLOCK_CONTACT", "Error blocking contact:" + e.toString());
                }
            }
        });
    }

}
