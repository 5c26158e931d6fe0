/*
 * Serves message templates for the active line from the local database and keeps that database in
 * step with the server. A refresh fetches the server list and rewrites custom field labels from
 * stored customizations. It then sorts by display order and, only when the result differs from the
 * stored list, applies inserts, updates and deletes before reporting it. Results and errors both
 * reach a caller-supplied handler.
 */
package valdetec.mobile.templates

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import valdetec.mobile.IDataUpdateController
import valdetec.mobile.UserContext
import valdetec.mobile.customFieldCustomization.CFCDatabaseControllerInterface
import valdetec.mobile.customFieldCustomization.CustomFieldCustomization
import valdetec.mobile.customFieldCustomization.CustomFieldCustomizationDatabaseController
import valdetec.mobile.utils.CommonUtil

class MessageTemplatesController(
    private val templatesDBController: MessageTemplatesDBController = MessageTemplatesDBController(),
    private val api: MessageTemplatesAPIController = MessageTemplatesAPIController(),
    private val cfcDBController: CFCDatabaseControllerInterface = CustomFieldCustomizationDatabaseController()
) : MessageTemplatesInterface, IDataUpdateController {

    /**
     * Reads the local database only; no network call is made.
     */
    override fun getTemplates(): List<MessageTemplate> {
        return templatesDBController.getTemplates(UserContext.authInfo.activeLineId)
    }

    /**
     * The handler can run twice: at once with stored templates, then from a main-dispatcher
     * coroutine with an error or changed server data. If nothing changed, the second call never
     * happens.
     */
    override fun getTemplatesWithUpdates(updatesHandler: (List<MessageTemplate>?, Error?) -> Unit) {
        updatesHandler.invoke(
            templatesDBController.getTemplates(UserContext.authInfo.activeLineId),
            null
        )

        MainScope().launch(CommonUtil.coroutineExceptionHandler) {
            getTemplatesFromServerAndUpdateDB(UserContext.authInfo.activeLineId, updatesHandler)
        }
    }

    private suspend fun getTemplatesFromServerAndUpdateDB(
        lineId: String,
        updatesHandler: (List<MessageTemplate>?, Error?) -> Unit
    ) {
        val serverData = api.getTemplates(lineId)

        // Errors return before the database is read or written, so stored templates stay as they
        // were.
        if (serverData.error != null) {
            updatesHandler.invoke(null, serverData.error)
            return
        }

        if (serverData.list == null) {
            updatesHandler.invoke(null, Error("GetTemplates list is null"))
            return
        }

        val serverList = serverData.list ?: emptyList()

        val cfcList = cfcDBController.getAllCustomFieldsCustomizations()
        val updatedServerList =
            if (!cfcList.isNullOrEmpty()) updateTemplatesWithCFC(serverList, cfcList) else serverList

        val dbData = templatesDBController.getTemplates(lineId)

        // Display order counts down from the response size, so ascending order reverses the server
        // order: A, B, C get 3, 2, 1 and come out C, B, A.
        val sortedServerList = updatedServerList.sortedBy { it.displayOrder }

        // List equality compares elements pairwise in order, so stored rows must come back in this
        // same order to count as unchanged.
        if (dbData != sortedServerList) {
            updateDatabase(dbData, sortedServerList)
            updatesHandler.invoke(sortedServerList, null)
        }
    }

    internal fun updateTemplatesWithCFC(
        templates: List<MessageTemplate>,
        cfcList: List<CustomFieldCustomization>
    ): List<MessageTemplate> {
        val modifiedTemplates = ArrayList<MessageTemplate>()

        templates.forEach { template ->
            var newText = template.text
            for (cfc in cfcList) {
                // Only custom1 and custom2 map to a label; other field names yield an empty string
                // and are skipped. Example: custom1 named Region turns "Hi Custom Field 1" into
                // "Hi Region".
                val cfcInternalName = when (cfc.fieldName) {
                    "custom1" -> "Custom Field 1"
                    "custom2" -> "Custom Field 2"
                    else -> ""
                }

                if (cfcInternalName.isNotEmpty() && template.text.contains(cfcInternalName)) {
                    newText = newText.replace(cfcInternalName, cfc.customName)
                }
            }

            modifiedTemplates.add(
                MessageTemplate(
                    template.templateId,
                    template.name,
                    newText,
                    template.dateCreated,
                    template.lastUpdated,
                    template.line,
                    template.displayOrder
                )
            )

        }
        return modifiedTemplates
    }

    internal fun updateDatabase(
        oldTemplates: List<MessageTemplate>,
        newTemplates: List<MessageTemplate>
    ) {
        // Matches by templateId, inserting unknown IDs and updating changed ones, one database
        // call per template.
        for (newTemplate in newTemplates) {
            //equality test will depend on the imp. of data class
            val matchingTemplate =
                oldTemplates.find { oldTemplate -> oldTemplate.templateId == newTemplate.templateId }

            if (matchingTemplate == null) {
                //if it doesn't exist in the db, insert it
                templatesDBController.insertTemplates(listOf(newTemplate))
            } else {
                // if it exists but has different data, update it
                if (matchingTemplate != newTemplate) {
                    templatesDBController.updateTemplates(listOf(newTemplate))
                }
            }
        }

        // Stored templates whose ID is absent from the new list are deleted, so an empty server
        // list clears the line's stored templates.
        for(oldTemplate in oldTemplates) {
            val containTemplate =
                newTemplates.map { newTemplate -> newTemplate.templateId }.contains(oldTemplate.templateId)

            if (!containTemplate) {
                //if it no longer exists on the server, delete it
                templatesDBController.deleteTemplate(oldTemplate.templateId)
            }
        }
    }

    /**
     * The handler runs synchronously inside the suspend call, so errorResult is set before being
     * returned; null means success or no change.
     */
    override suspend fun updateDataFromServer(lineId: String): Error? {
        var errorResult: Error? = null
        getTemplatesFromServerAndUpdateDB(lineId) { _, error ->
            errorResult = error
        }

        return errorResult
    }
}
