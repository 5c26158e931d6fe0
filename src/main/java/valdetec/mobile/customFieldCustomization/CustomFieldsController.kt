/*
 * Keeps the locally stored custom field customizations in step with the server and serves them
 * back without the built-in defaults. A refresh fetches the list through the API controller and
 * writes it to the database controller, while reads come from the database and are filtered.
 */
package valdetec.mobile.customFieldCustomization

import valdetec.mobile.IDataUpdateController

internal class CustomFieldsController: CFCControllerInterface, IDataUpdateController {
    
    /**
     * Reads drop any stored entry for which contains finds an equal element here, so matching
     * depends on CustomFieldCustomization's equals.
     */
    private val defaultCustomFieldCustomizations: Array<CustomFieldCustomization> = arrayOf(
        CustomFieldCustomization("custom1", "Custom Field 1", false),
        CustomFieldCustomization("custom2", "Custom Field 2", false)
    )
    
    private val customFieldCustomizationDatabaseController : CFCDatabaseControllerInterface
    private val api : CustomFieldsAPIControllerInterface
    
    constructor() {
        this.customFieldCustomizationDatabaseController = CustomFieldCustomizationDatabaseController(
        )
        this.api = CustomFieldsAPIController()
    }
    
    /**
     * Lets callers supply their own database and API controllers instead of the default ones.
     */
    constructor(cfcDatabaseController: CustomFieldCustomizationDatabaseController, api: CustomFieldsAPIController) {
        this.customFieldCustomizationDatabaseController = cfcDatabaseController
        this.api = api
    }
    
    override fun getCustomFieldsCustomizations(): List<CustomFieldCustomization> {
         return customFieldCustomizationDatabaseController.getAllCustomFieldsCustomizations().filter { !(defaultCustomFieldCustomizations.contains((it))) }
    }
    
    override suspend fun updateCustomFieldsCustomizationsFromServer(): Error? {
        val result = api.getAllCustomFieldsCustomizations()
        // An API error takes priority over a null list, and on either early return the database is
        // left unchanged.
        if(result.error != null) {return result.error}
        if(result.list == null) {return Error("GetAllCustomFieldsCustomizations list is null.")}
        
        customFieldCustomizationDatabaseController.setCustomFieldsCustomizations(result.list)
        return null
    }
    
    /**
     * lineId is not used, so every line triggers the same full refresh.
     */
    override suspend fun updateDataFromServer(lineId: String): Error? {
        return updateCustomFieldsCustomizationsFromServer()
    }
}
