package valdetec.mobile.contact

/**
 * Represents a contact's validation result as it relates to messaging.
 *
 * @property VALID Valid contacts have all required, non-blank custom
 *        fields filled out.
 * @property MISSING_REQUIRED_FIELDS At least one required custom field
 *        is missing or blank.
 */
enum class ContactMessagingValidationResult {
    /**
     * Also returned for every contact when no customization is marked required.
     */
    VALID,
    MISSING_REQUIRED_FIELDS
}
