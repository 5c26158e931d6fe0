/*
 * Pairs a nullable fetched list with a nullable Error that describes a failure.
 */
package valdetec.mobile.customFieldCustomization

public data class CustomFieldsAPIControllerResult constructor(val list: List<CustomFieldCustomization>?, val error: Error?)
