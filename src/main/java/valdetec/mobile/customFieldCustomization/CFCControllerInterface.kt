/*
 * Declares a server refresh that returns an Error or null, and a customization getter.
 */
package valdetec.mobile.customFieldCustomization

public interface CFCControllerInterface {
    public suspend fun updateCustomFieldsCustomizationsFromServer(): Error?
    public fun getCustomFieldsCustomizations(): List<CustomFieldCustomization>
}
