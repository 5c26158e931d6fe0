package valdetec.mobile

/**
 * Interface for controllers responsible for updating data from a server.
 */
interface IDataUpdateController {

    /**
     * Updates the data from the server for a given line ID.
     *
     * This function is a suspend function and should be called within a coroutine context.
     *
     * @param lineId The ID of the line for which the data update should be performed.
     * @return An Error object if an error occurred during the data update process,
     *         or null if the update was successful.
     */
    @Throws(Exception::class)
    suspend fun updateDataFromServer(lineId: String): Error?
}
