/*
 * Declares a suspending fetch of all customizations that returns a list-or-error result.
 */
package valdetec.mobile.customFieldCustomization

public interface CustomFieldsAPIControllerInterface {
    public suspend fun getAllCustomFieldsCustomizations(): CustomFieldsAPIControllerResult
}
