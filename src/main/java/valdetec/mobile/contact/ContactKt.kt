package valdetec.mobile.contact

/**
 * A contact as the SDK validates it: contactId keys the validation results, and custom1 and
 * custom2 are the fields a required custom field customization checks.
 */
class Contact(val contactId: Int, val firstName: String?, val mobileNumber: String?) {
    var custom1: String? = null
    var custom2: String? = null
}
