/*
 * Serializable per-field settings from the server, where the JSON key label fills customName.
 */
package valdetec.mobile.customFieldCustomization

import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
internal data class CustomFieldsCustomizationDTO(@SerialName("label") val customName: String,
                                             val required: Boolean)
