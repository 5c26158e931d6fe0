/*
 * Reads the custom field customizations once per batch, keeps the required ones, and maps each
 * contact id to VALID or MISSING_REQUIRED_FIELDS by checking that contact's custom1 and custom2;
 * with no required fields, every contact is VALID unchecked.
 */
package valdetec.mobile.contact

import valdetec.mobile.contact.ContactMessagingValidationResult.MISSING_REQUIRED_FIELDS
import valdetec.mobile.contact.ContactMessagingValidationResult.VALID
import valdetec.mobile.customFieldCustomization.CFCControllerInterface
import valdetec.mobile.customFieldCustomization.CustomFieldCustomization
import valdetec.mobile.customFieldCustomization.CustomFieldsController

/**
 * Used for validating the messaging status of contacts. Removes
 * the validation dependency from Contacts themselves so the current
 * CFC configuration is read only once for a batch of contacts.
 */
class ContactValidator(private val cfcController: CFCControllerInterface = CustomFieldsController()) {

    @Throws(Exception::class)
    fun validateContactsForMessaging(contacts: List<Contact>): Map<Int, ContactMessagingValidationResult> {
        // Any exception from the controller propagates, and then no contact gets a result.
        val requiredCfcs = cfcController.getCustomFieldsCustomizations().filter { it.required }
        return if (requiredCfcs.isEmpty()) {
            // associate keeps the last pair per key, so contacts sharing an id yield one entry,
            // from the last of them.
            contacts.associate { it.contactId to VALID }
        } else {
            contacts.associate { it.contactId to validateContactForMessaging(it, requiredCfcs) }
        }
    }

    /**
     * Stops at the first required field found null or blank.
     */
    private fun validateContactForMessaging(contact: Contact, requiredFields: List<CustomFieldCustomization>): ContactMessagingValidationResult {
        for (field in requiredFields) {
            // Required fields named other than custom1 or custom2 are not checked.
            when (field.fieldName) {
                "custom1" -> if (contact.custom1.isNullOrBlank()) return MISSING_REQUIRED_FIELDS
                "custom2" -> if (contact.custom2.isNullOrBlank()) return MISSING_REQUIRED_FIELDS
            }
        }
        return VALID
    }
}
