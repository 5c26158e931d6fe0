/*
 * Renames a group on the server when "/group/save/name" is published on the parent bus. The
 * handler builds a JSON body holding the new name and the full member list and sends it with the
 * stored session key to GroupController.saveGroup. On a non-null reply it renames the matching
 * local contact by address, then publishes "/done/group/save/name" followed by "/session/update".
 */
package com.valdetec.texter.components;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.activities.main.v2.controllers.ContactLocalController;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.webclient2.GroupController;
import com.valdetec.webclient2.dto.Contact;
import com.valdetec.webclient2.dto.Group;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class GroupsComponent extends AbstractComponent{

    /**
     * Instance field holding the fully qualified class name, unlike the simple names the other
     * components use as tags.
     */
    private final String TAG = GroupsComponent.class.getName();

    @Inject
    @Named("groupController")
    @Singleton
    private GroupController groupController;

    @Inject
    @Named("conversationLocalController")
    @Singleton
    private ConversationLocalController conversationLocalController;

    @Inject
    @Named("contactLocalController")
    @Singleton
    private ContactLocalController contactLocalController;

    @Override
    protected void onInit() {
        Log.d(TAG, "GROUPS COMPONENT CREATED!");

        // SAVE NAME OF GROUP
        parent.subscribe("/group/save/name", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                String sessionKey = getSessionKey(getContext());

                String addressToUpdate = EventDataUtil.getExtra(String.class, eventData, 0);
                // Extras are read by position: 1 the group's address, 2 the group id, 3 the new
                // name and 4 the member array. Unboxing the id and building the member array run
                // outside the try, so a missing id or member array throws out of notify instead of
                // being logged.
                String address = EventDataUtil.getExtra(String.class, eventData, 1);
                long groupId = EventDataUtil.getExtra(Long.class, eventData, 2).longValue();
                String newName = EventDataUtil.getExtra(String.class, eventData, 3);
                Contact[] updatedMembers = EventDataUtil.getExtra(Contact[].class, eventData, 4);

                JsonArray members = convertExtendedContactsToJsonArray(updatedMembers);

                // The body always carries the whole member list along with the name, shaped like
                // {"name":"Team","members":[{"phoneNumber":...,"contactId":...}]}.
                JsonObject group = new JsonObject();
                group.addProperty("name",newName);
                group.add("members",members);

                try{
                    Group updatedGroup = groupController.saveGroup(getContext(),sessionKey,groupId,group);
                    if (updatedGroup != null) {
                        Log.d(TAG, "Group edited" + updatedGroup.toString());
                        // The local rename goes by the group's address, so the group's contact
                        // entry shows the new name without a separate lookup by group id.
                        contactLocalController.updateContactNameByAddress(address,newName);
                        parent.publish("/done/group/save/name",address,newName );
                        parent.publish("/session/update");
                    }
                }catch (Exception e){
                    Log.e("SAVE_GROUP", "Error saving group:" + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one JSON object per contact, in array order, with its mobile number as phoneNumber
     * and its id as contactId. An empty array yields an empty JSON array.
     */
    private JsonArray convertExtendedContactsToJsonArray(Contact[] extendedContacts){
        JsonArray arrayMember = new JsonArray();

        for(int i=0; i < extendedContacts.length;i++) {
            JsonObject member = new JsonObject();
            member.addProperty("phoneNumber", extendedContacts[i].getMobileNumber());
            member.addProperty("contactId", Long.valueOf(extendedContacts[i].getId()));
            arrayMember.add(member);
        }

        return arrayMember;
    }
}
