/*
 * Converts data objects between the remote webclient2 DTO package and the app's local texter DTO
 * package by copying fields one by one, mostly from remote to local, with reverse converters for
 * conversations and contacts. Each single-object converter builds a fresh target object, and each
 * list converter loops over its input and calls the matching single-object converter in input
 * order. On the way in, phone numbers and comma-delimited addresses are normalized to E.164
 * through TexterStringUtil, which is why most inbound converters take an Android Context. All
 * methods are static and share only the log tag.
 */
package com.valdetec.texter.components.network;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.dto.ScheduledMessage;
import com.valdetec.texter.dto.User;
import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.webclient2.dto.Contact;
import com.valdetec.webclient2.dto.Operator;
import com.valdetec.webclient2.dto.State;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class DtoConversionUtilities {

    /**
     * Logcat tag; only the contact-list conversion uses it, to report contacts dropped for a
     * missing address.
     */
    private static final String TAG = DtoConversionUtilities.class.getSimpleName();

    /**
     * Copies every attachment field straight across with no normalization. The source must be
     * non-null, because its getters are called without a check.
     */
    public static MessageAttachment convertMessageAttachment(com.valdetec.webclient2.dto.MessageAttachment att) {

        MessageAttachment messageAttachment = new MessageAttachment();

        // isNew, lastUpdated and dateCreated are assigned as public fields on the local object,
        // while the remaining fields go through setters.
        messageAttachment.isNew = att.isNew();
        messageAttachment.lastUpdated = att.getLastUpdated();
        messageAttachment.dateCreated = att.getDateCreated();
        messageAttachment.setId(att.getId());
        messageAttachment.setDeviceId(att.getDeviceId());
        messageAttachment.setMimeType(att.getMimeType());
        messageAttachment.setStorageKey(att.getStorageKey());
        messageAttachment.setMessageId(att.getMessageId());
        messageAttachment.setFileName(att.getFileName());
        // The local size field is filled from the remote byte count, so the value is in bytes.
        messageAttachment.setFileSize(att.getFileSizeBytes());

        return messageAttachment;
    }

    /**
     * A null input gives null rather than an empty list, and an empty collection gives an empty
     * list. Elements keep the collection's iteration order.
     */
    public static List<MessageAttachment> convertMessageAttachmentList(Collection<com.valdetec.webclient2.dto.MessageAttachment> extendedMessageList) {

        if (extendedMessageList == null) {
            return null;
        }

        List<MessageAttachment> listToReturn = new ArrayList<MessageAttachment>();

        for (com.valdetec.webclient2.dto.MessageAttachment messageAtt : extendedMessageList) {
            listToReturn.add(convertMessageAttachment(messageAtt));
        }

        return listToReturn;
    }

    /**
     * Builds a local message from a remote one, normalizing the address list and the mobile number
     * to E.164 and copying the other fields as they are.
     */
    public static Message convertMessage(Context context, com.valdetec.webclient2.dto.Message messageExt) {

        Message regMessage = new Message();

        regMessage.setDeviceId(messageExt.getDeviceId());
        regMessage.setUuid(messageExt.getUuid());
        regMessage.setContactId(messageExt.getContactId());
        regMessage.setContactDeviceId(messageExt.getContactDeviceId());
        // The address may hold several comma-delimited recipients. Each is converted by the util,
        // so group messages keep all of their numbers in E.164 form.
        regMessage.setAddress(TexterStringUtil.convertComaDelimitedAddressToE164(context, messageExt.getAddress()));
        regMessage.setCc(messageExt.getCc());
        regMessage.setBcc(messageExt.getBcc());
        regMessage.setBody(messageExt.getBody());
        regMessage.setFirstName(messageExt.getFirstName());
        regMessage.setLastName(messageExt.getLastName());
        regMessage.setMobileNumber(TexterStringUtil.convertNumberToE164(context, messageExt.getMobileNumber()));
        regMessage.setRead(messageExt.isRead());
        regMessage.setDeleted(messageExt.isDeleted());
        regMessage.setErrorState(messageExt.isErrorState());
        regMessage.setFingerprint(messageExt.getFingerprint());
        // The local message date is the remote creation date, not a send or update time.
        regMessage.setDate(messageExt.getDateCreated());
        regMessage.setHasAttachments(messageExt.isHasAttachment());
        // The attachment key is always cleared, so attachment lookup on the local side has to rely
        // on hasAttachments and the separate attachment DTOs instead.
        regMessage.setAttachmentKey(null);
        regMessage.setType(messageExt.getType());
        regMessage.setStatusDescription(messageExt.getStatusDesc());
        regMessage.setErrorDescription(messageExt.getErrorDesc());
        regMessage.setStatusCode(messageExt.getStatusCode());
        regMessage.setId(messageExt.getId());
        regMessage.setVisible(messageExt.isVisible());
        regMessage.setOperatorId(messageExt.getOperatorId());
        // The remote field is named externalMessageId, but it is stored in the local externalId
        // field.
        regMessage.setExternalId(messageExt.getExternalMessageId());
        regMessage.setParentId(messageExt.getParentId());
        regMessage.setParent(messageExt.isParent());
        // The transmission state is kept as its name string. When the remote state is null, the
        // local field keeps whatever default the new Message has.
        if (null != messageExt.getTransmissionState()) {
            regMessage.setTransmissionState(messageExt.getTransmissionState().getName());
        }

        return regMessage;
    }

    /**
     * Behaves like the attachment list converter: null in gives null out. The result is presized
     * to the input size because every element produces exactly one message.
     */
    public static List<Message> convertMessageList(Context context, Collection<com.valdetec.webclient2.dto.Message> extendedMessageList) {

       if (extendedMessageList == null) {
            return null;
       }

        List<Message> listToReturn = new ArrayList<Message>(extendedMessageList.size());

        for (com.valdetec.webclient2.dto.Message extendedMessage : extendedMessageList) {
            listToReturn.add(convertMessage(context, extendedMessage));
        }

        return listToReturn;
    }

    /**
     * Copies the scheduling fields across unchanged. Unlike convertMessage, it applies no E.164
     * conversion to any field.
     */
    public static ScheduledMessage convertScheduledMessage(Context context, com.valdetec.webclient2.dto.ScheduledMessage scheduledMessageExt) {

        ScheduledMessage regScheduledMessage = new ScheduledMessage();

        regScheduledMessage.setCc(scheduledMessageExt.getCc());
        regScheduledMessage.setBcc(scheduledMessageExt.getBcc());
        regScheduledMessage.setScheduledTime(scheduledMessageExt.getScheduledTime());
        regScheduledMessage.setIsDynamic(scheduledMessageExt.getIsDynamic());
        regScheduledMessage.setSubject(scheduledMessageExt.getSubject());
        regScheduledMessage.setTimezone(scheduledMessageExt.getTimezone());
        regScheduledMessage.setExternalMessageId(scheduledMessageExt.getExternalMessageId());
        regScheduledMessage.setBody(scheduledMessageExt.getBody());
        // Attachment keys arrive as one array-formatted string from the remote getter and are
        // stored in that form.
        regScheduledMessage.setAttachmentsKeys(scheduledMessageExt.getAttachmentsKeysArrayString());
        regScheduledMessage.setFingerprint(scheduledMessageExt.getFingerprint());
        regScheduledMessage.setSentTime(scheduledMessageExt.getSentTime());
        // The URLs are assigned directly to the public field, so the local object holds the same
        // reference the remote DTO returns.
        regScheduledMessage.attachmentsUrls = scheduledMessageExt.getAttachmentsUrls();
        regScheduledMessage.setOperatorId(scheduledMessageExt.getOperatorId());
        regScheduledMessage.setTaskId(scheduledMessageExt.getTaskId());
        regScheduledMessage.setStatus(scheduledMessageExt.getStatus());


        return regScheduledMessage;
    }

    /**
     * Null in gives null out, and each element maps to exactly one scheduled message in order.
     */
    public static List<ScheduledMessage> convertScheduledMessageList(Context context, Collection<com.valdetec.webclient2.dto.ScheduledMessage> extendedScheduledMessageList) {

        if (extendedScheduledMessageList == null) {
            return null;
        }

        List<ScheduledMessage> listToReturn = new ArrayList<ScheduledMessage>(extendedScheduledMessageList.size());

        for (com.valdetec.webclient2.dto.ScheduledMessage extendedScheduledMessage : extendedScheduledMessageList) {
            listToReturn.add(convertScheduledMessage(context, extendedScheduledMessage));
        }

        return listToReturn;
    }

    /**
     * Builds a local conversation from a remote one. It normalizes the address and the last
     * contact's mobile number, derives typing information from the remote state array, and always
     * switches the signature on.
     */
    public static Conversation convertConversation(Context context, com.valdetec.webclient2.dto.Conversation conversation) {
        Conversation ondeviceConversation = new Conversation();

        ondeviceConversation.setLastUpdated(conversation.getLastUpdated());
        ondeviceConversation.setDateCreated(conversation.getDateCreated());
        ondeviceConversation.setLastMessageDate(conversation.getLastMessageDate());
        ondeviceConversation.setLastMessageBody(conversation.getLastMessageBody());
        ondeviceConversation.setFingerprint(conversation.getFingerprint());
        ondeviceConversation.setAddress(TexterStringUtil.convertComaDelimitedAddressToE164(context, conversation.getAddress()));
        ondeviceConversation.setCc(conversation.getCc());
        ondeviceConversation.setBcc(conversation.getBcc());

        // Negative unread counts are clamped to zero: a remote -3 becomes 0, while 5 stays 5.
        ondeviceConversation.setUnreadCount(conversation.getUnreadCount() <= 0 ? 0 : conversation.getUnreadCount());

        ondeviceConversation.setDeleted(conversation.isDeleted());
        ondeviceConversation.setLastContactFirstName(conversation.getLastContactFirstName());
        ondeviceConversation.setLastContactLastName(conversation.getLastContactLastName());
        // The version is cast to int before it is stored locally.
        ondeviceConversation.setVersion((int) conversation.getVersion());
        ondeviceConversation.setLastContactDeviceId(conversation.getLastContactDeviceId());
        ondeviceConversation.setLastContactMobileNumber(TexterStringUtil.convertNumberToE164(context, conversation.getLastContactMobileNumber()));
        ondeviceConversation.setLastContactId(conversation.getLastContactId());
        ondeviceConversation.setLastNonDeletedMessageDate(conversation.getLastNonDeletedMessageDate());
        ondeviceConversation.setNew(conversation.isNew());
        ondeviceConversation.setDeviceId(conversation.getDeviceId());

        ondeviceConversation.setId(conversation.getId());
        ondeviceConversation.setCommaDelimitedContactList(conversation.getCommaDelimitedContactList());
        // Contacts are stored as the remote DTO's array string, which
        // convertToExtendedConversation later parses back with Gson.
        ondeviceConversation.setContacts(conversation.getContactsArrayString());
        ondeviceConversation.setContactIds(conversation.getContactsIdString());
        ondeviceConversation.setGroupId(conversation.getGroupId());
        ondeviceConversation.setGroupName(conversation.getGroupName());

        // The first "typing" state sets the typing operator and typing date
        if (null != conversation.getState() && ArrayUtils.isNotEmpty(conversation.getState())) {
            // The loop stops at the first state whose event is exactly "typing" and has non-null
            // data. Later typing states are ignored, and when no state matches, both typing fields
            // stay unset.
            State state;
            for (int i = 0; i < conversation.getState().length; i++) {
                state = conversation.getState()[i];
                if (state.getEvent().equals("typing") && null != state.getData()) {
                    // First operator id of the state, -1 when there is none
                    Long operatorId = null;
                    if (CollectionUtils.isNotEmpty(state.getData().getOperatorIds())) {
                        // The first element is cast to Long, so the operator id collection must
                        // hold Long values or the cast throws ClassCastException.
                        operatorId = (Long)CollectionUtils.get(state.getData().getOperatorIds(), 0);
                    }
                    ondeviceConversation.setTypingOperatorId(null != operatorId ? operatorId : -1L);
                    // The typing date is the device's current time at conversion, not a time
                    // supplied by the remote state.
                    ondeviceConversation.setTypingDate(new Date());
                    break;
                }
            }
        }
        ondeviceConversation.setLastOperatorId(conversation.getLastOperatorId());

        if (null != conversation.getLastUnrepliedDate()) {
            // A new Date is built from the millisecond value, so the local conversation does not
            // share the remote DTO's mutable Date instance. When the remote date is null, the
            // field stays unset.
            ondeviceConversation.setLastUnrepliedDate(new Date(conversation.getLastUnrepliedDate().getTime()));
        }

        // The signature flag is forced to true whatever the remote conversation says.
        ondeviceConversation.setSignatureEnabled(true);

        return ondeviceConversation;
    }

    /**
     * Builds a remote conversation from a local one without any E.164 conversion. It does not copy
     * the typing fields, the last operator id, the last unreplied date, the comma-delimited
     * contact list or the contact ids.
     */
    public static com.valdetec.webclient2.dto.Conversation convertToExtendedConversation(Conversation conversation) {
        com.valdetec.webclient2.dto.Conversation extendedConversation = new com.valdetec.webclient2.dto.Conversation();

        extendedConversation.setLastUpdated(conversation.getLastUpdated());
        extendedConversation.setDateCreated(conversation.getDateCreated());
        extendedConversation.setLastMessageDate(conversation.getLastMessageDate());
        extendedConversation.setLastMessageBody(conversation.getLastMessageBody());
        extendedConversation.setFingerprint(conversation.getFingerprint());
        extendedConversation.setAddress(conversation.getAddress());
        extendedConversation.setCc(conversation.getCc());
        extendedConversation.setBcc(conversation.getBcc());

        // Applies the same clamp as the inbound direction, so a negative local count is sent as 0.
        extendedConversation.setUnreadCount(conversation.getUnreadCount() <= 0 ? 0 : conversation.getUnreadCount());

        extendedConversation.setDeleted(conversation.isDeleted());
        extendedConversation.setLastContactFirstName(conversation.getLastContactFirstName());
        extendedConversation.setLastContactLastName(conversation.getLastContactLastName());
        extendedConversation.setVersion(conversation.getVersion());
        extendedConversation.setLastContactDeviceId(conversation.getLastContactDeviceId());
        extendedConversation.setLastContactMobileNumber(conversation.getLastContactMobileNumber());
        extendedConversation.setLastContactId(conversation.getLastContactId());
        extendedConversation.setLastNonDeletedMessageDate(conversation.getLastNonDeletedMessageDate());
        extendedConversation.setIsNew(conversation.isNew());
        extendedConversation.setDeviceId(conversation.getDeviceId());

        extendedConversation.setId(conversation.getId());
        // The locally stored contacts JSON string is parsed into a Contact array with Gson.
        // Malformed JSON makes Gson throw a JsonSyntaxException here.
        extendedConversation.setContacts(new Gson().fromJson(conversation.getContacts(), Contact[].class));
        extendedConversation.setGroupId(conversation.getGroupId());
        extendedConversation.setGroupName(conversation.getGroupName());

        return extendedConversation;
    }

    /**
     * The input must be non-null, because isEmpty is called on it directly. An empty list yields a
     * new empty list, and it never returns null, unlike the other list converters.
     */
    public static List<Conversation> convertConversationList(Context context, List<com.valdetec.webclient2.dto.Conversation> conversationExList) {
        if (conversationExList.isEmpty()) {
            return new ArrayList<Conversation>();
        } else {
            List<Conversation> conversationList = new ArrayList<Conversation>();
            for (com.valdetec.webclient2.dto.Conversation conversation: conversationExList) {
                conversationList.add(convertConversation(context, conversation));
            }
            return conversationList;
        }

    }

    /**
     * Builds a local contact, normalizing the address and the mobile number to E.164 and copying
     * the profile, location and block or opt-out flags unchanged.
     */
    public static com.valdetec.texter.dto.Contact convertContact(Context context, Contact contactExt) {
        com.valdetec.texter.dto.Contact regContact = new com.valdetec.texter.dto.Contact();

        regContact.setAddress(TexterStringUtil.convertComaDelimitedAddressToE164(context, contactExt.getAddress()));
        regContact.setDeviceId(contactExt.getDeviceId());
        regContact.setId(contactExt.getId());
        regContact.setMobileNumber(TexterStringUtil.convertNumberToE164(context, contactExt.getMobileNumber()));
        regContact.setFirstName(contactExt.getFirstName());
        regContact.setLastName(contactExt.getLastName());
        regContact.setNotes(contactExt.getNotes());
        regContact.setEmail(contactExt.getEmail());
        regContact.setLoc(contactExt.getLoc());
        regContact.setBusinessName(contactExt.getBusinessName());
        regContact.setJobTitle(contactExt.getJobTitle());
        regContact.setAddressLine2(contactExt.getAddressLine2());
        regContact.setAddressLine1(contactExt.getAddressLine1());
        regContact.setCity(contactExt.getCity());
        regContact.setState(contactExt.getState());
        regContact.setZipcode(contactExt.getZipcode());
        regContact.setCountry(contactExt.getCountry());
        regContact.setCustom1(contactExt.getCustom1());
        regContact.setCustom2(contactExt.getCustom2());
        regContact.setBlocked(contactExt.isBlocked());
        regContact.setOptOut(contactExt.isOptOut());

        return regContact;
    }

    /**
     * Reverse of convertContact, but asymmetric: the local company goes to businessName and
     * postalCode goes to zipcode. The mobile number and loc are not copied back, and no E.164
     * conversion is applied.
     */
    public static Contact convertToExtendedContact(Context context, com.valdetec.texter.dto.Contact regContact) {
        Contact contactExt = new Contact();

        contactExt.setAddress(regContact.getAddress());
        contactExt.setDeviceId(regContact.getDeviceId());
        contactExt.setId(regContact.getId());
        contactExt.setFirstName(regContact.getFirstName());
        contactExt.setLastName(regContact.getLastName());
        contactExt.setNotes(regContact.getNotes());
        contactExt.setEmail(regContact.getEmail());
        contactExt.setBusinessName(regContact.getCompany());
        contactExt.setJobTitle(regContact.getJobTitle());
        contactExt.setAddressLine1(regContact.getAddressLine1());
        contactExt.setAddressLine2(regContact.getAddressLine2());
        contactExt.setCity(regContact.getCity());
        contactExt.setState(regContact.getState());
        contactExt.setZipcode(regContact.getPostalCode());
        contactExt.setCountry(regContact.getCountry());
        contactExt.setCustom1(regContact.getCustom1());
        contactExt.setCustom2(regContact.getCustom2());
        contactExt.setBlocked(regContact.isBlocked());
        contactExt.setOptOut(regContact.isOptOut());

        return contactExt;
    }

    /**
     * Builds a local user, normalizing only the mobile number. The remote loc field becomes the
     * local location.
     */
    public static User convertUser(Context context, com.valdetec.webclient2.dto.User userExt) {

        User regUser = new User();

        regUser.setCarrier(userExt.getCarrier());
        regUser.setMobileNumber(TexterStringUtil.convertNumberToE164(context, userExt.getMobileNumber()));
        regUser.setFirstName(userExt.getFirstName());
        regUser.setLastName(userExt.getLastName());
        regUser.setLocation(userExt.getLoc());
        regUser.setEmail(userExt.getEmail());
        regUser.setNotes(userExt.getNotes());
        regUser.setWebsiteDeviceId(userExt.getWebsiteDeviceId());
        regUser.setUserId(userExt.getUserId());
        regUser.setOperatorEnabled(userExt.isOperatorEnabled());
        regUser.setOrgCustomerId(userExt.getOrgCustomerId());
        regUser.setAccountId(userExt.getAccountId());

        regUser.setTitle(userExt.getTitle());

        return regUser;
    }

    /**
     * A null input gives null. Otherwise each contact is converted, and any whose converted
     * address is null is left out, so the result can be shorter than the input.
     */
    public static List<com.valdetec.texter.dto.Contact> convertContactList(Context context, List<Contact> extendedContactsList) {
        if (extendedContactsList == null) {
            return null;
        }

        List<com.valdetec.texter.dto.Contact> regularContactList = new ArrayList<com.valdetec.texter.dto.Contact>();


		for (int i = 0; i < extendedContactsList.size(); i++) {
            com.valdetec.texter.dto.Contact contact = convertContact(context,(extendedContactsList.get(i)));
            // The check runs on the converted address, after E.164 normalization, so any null the
            // util returns for the address also leads to the contact being dropped.
            if (contact.getAddress() != null) {
                regularContactList.add(contact);
            } else {
                FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                // The Crashlytics log includes the remote contact's string form, so the dropped
                // record can be inspected from crash reports, and the same error also goes to
                // logcat.
                firebaseCrashlytics.log("error: address of contact is null!" + " Contact: " + extendedContactsList.get(i));
                Log.e(TAG, "error: address of contact is null!");
            }

        }

        return regularContactList;
    }

    /**
     * Both a null and an empty collection give null, not an empty list. Null elements are skipped,
     * and each other operator is wrapped by the local Operator constructor that takes a remote
     * one.
     */
    public static List<com.valdetec.texter.dto.Operator> toLocalOperatorList(Collection<Operator> remoteOperators) {
        if (CollectionUtils.isEmpty(remoteOperators)) {
            return null;
        }

        // Sized to the input, though the result can be shorter when null elements are skipped.
        List<com.valdetec.texter.dto.Operator> localOperators = new ArrayList<>(remoteOperators.size());
        for (Operator remoteOperator : remoteOperators) {
            if (null != remoteOperator) {
                localOperators.add(new com.valdetec.texter.dto.Operator(remoteOperator));
            }
        }
        return localOperators;
    }

}
