package valdetec.mobile.customFieldCustomization

internal object CustomFieldCustomizationUtils {

    /**
     * Transform CustomFieldsCustomizationsResponseDTO to List<CustomFieldCustomization>
     * @param response The response DTO to be transformed
     * @return The transformed data as List<CustomFieldCustomization>
     */
    fun transformCustomFields(response: CustomFieldsCustomizationsResponseDTO): List<CustomFieldCustomization> {
        // Each cargo entry becomes one customization, with the map key used as the field name. The
        // result follows the map's iteration order.
        return response.cargo.map { (key, value) ->
            CustomFieldCustomization(
                fieldName = key,
                customName = value.customName,
                required = value.required
            )
        }
    }

}
