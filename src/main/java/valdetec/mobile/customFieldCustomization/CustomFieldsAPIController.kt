/*
 * Fetches customizations from the contact metadata endpoint and turns them into a list. The GET
 * result is checked in turn for an error, a blank body and failed JSON decoding. Each failure
 * returns a result with a null list and an Error. Success returns the transformed list with a null
 * error.
 */
package valdetec.mobile.customFieldCustomization

import valdetec.mobile.networking.BaseAPIController
import valdetec.mobile.utils.CommonUtil

internal class CustomFieldsAPIController(private val baseAPIController: BaseAPIController = BaseAPIController()) : CustomFieldsAPIControllerInterface {

    private val cfcEndpointUrl = "/v2/settings/metadata/contact"

    override suspend fun getAllCustomFieldsCustomizations(): CustomFieldsAPIControllerResult {
        val result = baseAPIController.get(endpoint = cfcEndpointUrl)
        // An error from the base controller is passed through unchanged.
        if (result.error != null) {
            return CustomFieldsAPIControllerResult(list = null, error = result.error)
        }

        // We make sure that the http response text exists and is not empty.
        if (result.text.isNullOrBlank()) {
            return CustomFieldsAPIControllerResult(list = null, error = Error("HTTP Response text is empty."))
        }

        // Parsing failures are logged by the helper and yield null.
        val responseObject = CommonUtil.jsonDecodeFromString<CustomFieldsCustomizationsResponseDTO>(result.text!!)

        if (responseObject == null) {
            return CustomFieldsAPIControllerResult(list = null, error = Error("HTTP Response parsing result is empty."))
        }

        // Each entry of the response cargo map becomes one customization, with its key used as
        // fieldName.
        val list = CustomFieldCustomizationUtils.transformCustomFields(response = responseObject)

        return CustomFieldsAPIControllerResult(list = list, error = null)
    }
}
