package valdetec.mobile.conversation

import valdetec.mobile.contact.Contact
import valdetec.mobile.contact.ContactMessagingValidationResult
import valdetec.mobile.contact.ContactValidator
import valdetec.mobile.customFieldCustomization.CFCControllerInterface
import valdetec.mobile.customFieldCustomization.CustomFieldsController

/**
 * Decides whether messaging may go ahead. Both collaborators have defaults, so callers can pass
 * their own.
 */
class ConversationValidator(
    private val cfcController: CFCControllerInterface = CustomFieldsController(),
    private val contactValidator: ContactValidator = ContactValidator()
) {

    /**
     * Verify if the app is enabled to message contacts that are not stored on the device.
     */
    fun canMessageUnsavedContacts(): Boolean {
        // If no CFCs are returned from `cfcController.getCustomFieldsCustomizations()` then messaging unsaved contacts is allowed.
        val customFieldsCustomizations = cfcController.getCustomFieldsCustomizations()
        if (customFieldsCustomizations.isEmpty()) {
            return true
        }

        /*
         * If any Custom Field Customization is required, messaging unsaved contacts is blocked, otherwise we allow it.
         */
        customFieldsCustomizations.forEach{customization ->
            if (customization.required) {
                // One required customization is enough to block, and the loop returns at the first
                // one found.
                return false
            }
        }
        return true
    }

    /**
     * Verify if the provides contacts are valid for messaging, And also checks if the contacts count is not 0.
     */
    fun canSendMessage(contacts: List<Contact>): Boolean {
        // An empty recipient list can never be sent, and the validator is not called for it.
        if (contacts.isEmpty()) {
            return false
        }
        val result = contactValidator.validateContactsForMessaging(contacts = contacts)

        // Only results which are not valid should be included in this list.
        val notValidContactsList = result.filter {
            // Any status other than VALID blocks sending, so one bad contact among many makes the
            // whole call false.
            it.value != ContactMessagingValidationResult.VALID
        }

        // If not valid contacts list is empty, then all contacts are valid
        return notValidContactsList.isEmpty()
    }

}
