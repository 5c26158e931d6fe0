/*
 * Stores custom field customizations through the shared DatabaseManager query object. Reads turn
 * each row into a CustomFieldCustomization and drop the row id. Writes run inside query
 * transactions. Setting a list clears the table before inserting, and each insert takes an id
 * worked out from the last stored one.
 */
package valdetec.mobile.customFieldCustomization

import valdetec.mobile.database.DatabaseManager

internal class CustomFieldCustomizationDatabaseController : CFCDatabaseControllerInterface {

    /**
     * Taken from DatabaseManager once, when the controller is built; every method below goes
     * through it.
     */
    private val dbQuery = DatabaseManager.dbQuery;

    override fun getAllCustomFieldsCustomizations(): List<CustomFieldCustomization> {
        return this.dbQuery.selectAllCustomFieldsCustomizations(mapper = ::mapCustomFieldsCustomizations).executeAsList()
    }

    override fun setCustomFieldsCustomizations(customFieldsList: List<CustomFieldCustomization>) {
        // Clearing first means the table ends up holding only the given list, and an empty list
        // leaves it empty. The clear and the inserts run in two separate transactions.
        this.clearDatabase()
        this.createCustomFieldsCustomizations(customFields = customFieldsList)
    }

    override fun clearDatabase() {
        this.dbQuery.transaction {
            dbQuery.deleteAllCustomFieldsCustomizations()
        }
    }

    override fun createCustomFieldsCustomizations(customFields: List<CustomFieldCustomization>) {
        this.dbQuery.transaction {
            // Each insert asks generateRecordId for its id, so ids follow on from whatever the
            // last-id query returns at that moment.
            customFields.forEach { customFields ->
                dbQuery.insertCustomFieldsCustomizations(
                    customFieldCustomizationId = generateRecordId(),
                    fieldName = customFields.fieldName,
                    customName = customFields.customName,
                    required = customFields.required,
                )
            }
        }
    }

    /**
     * The id column is received here but is not carried into the returned object.
     */
    private fun mapCustomFieldsCustomizations(
        customFieldCustomizationId: Int,
        fieldName: String,
        customName: String,
        required: Boolean
    ): CustomFieldCustomization {
        return CustomFieldCustomization(fieldName = fieldName, customName = customName, required = required)
    }

    /**
     * Generate a unique id for each CustomFieldsCustomizations record
     */
    private fun generateRecordId (): Int {
        // A null result falls back to 0, so the first id is 1; a query result of 4 gives 5.
        val lastId = this.dbQuery.selectLastUpdatedCustomFieldsCustomizations().executeAsOneOrNull() ?: 0
        return lastId + 1
    }
}
