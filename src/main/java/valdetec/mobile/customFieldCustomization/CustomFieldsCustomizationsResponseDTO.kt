/*
 * Serializable server response holding customizations in cargo, keyed by string, with a numeric
 * code and a success flag.
 */
package valdetec.mobile.customFieldCustomization

@kotlinx.serialization.Serializable
internal data class CustomFieldsCustomizationsResponseDTO(val cargo: Map<String, CustomFieldsCustomizationDTO>,
                                                      val code: Int,
                                                      val success: Boolean)
