/*
 * Declares storage for customizations: read all rows, delete all rows, insert a list, and replace
 * the stored set with a list.
 */
package valdetec.mobile.customFieldCustomization

public interface CFCDatabaseControllerInterface {
    public fun getAllCustomFieldsCustomizations(): List<CustomFieldCustomization>
    public fun clearDatabase()
    public fun setCustomFieldsCustomizations(customFieldsList: List<CustomFieldCustomization>)
    public fun createCustomFieldsCustomizations(customFields: List<CustomFieldCustomization>)
}
