/*
 * Holds a field name, a custom name for it, and a required flag.
 */
package valdetec.mobile.customFieldCustomization

public data class CustomFieldCustomization constructor(
    val fieldName: String,
    val customName: String,
    val required: Boolean,
)
