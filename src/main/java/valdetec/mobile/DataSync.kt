package valdetec.mobile

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import valdetec.mobile.customFieldCustomization.CustomFieldsController
import valdetec.mobile.templates.MessageTemplatesController
import valdetec.mobile.translator.TranslationController
import valdetec.mobile.utils.CommonUtil

/**
 * Singleton object responsible for synchronizing data between the user's device and the system.
 */
object DataSync {
    /**
     * Pause between retry rounds in milliseconds, so 30000 is 30 seconds.
     */
    private const val RETRY_DELAY = 30000L

    /**
     * Starts the user data update process for the specified line ID.
     *
     * This function initializes update controllers for custom fields, message templates, and
     * translations, and initiates the data update process for each controller.
     *
     * @param lineId The ID of the line for which the user data update process should be started.
     */
    fun startUserDataUpdate(lineId: String) {
        val customFieldsController = CustomFieldsController()
        val messageTemplatesController = MessageTemplatesController()
        val translationController = TranslationController()

        startDataUpdate(
            lineId,
            customFieldsController,
            messageTemplatesController,
            translationController
        )
    }

    /**
     * Starts a data update for a specific line.
     *
     * This function initializes an update controller for message templates, and
     * invokes the `startDataUpdate()` function to start the data update
     * process for the specified line.
     *
     * @param [lineId] The unique identifier of the line to update.
     */
    fun startLineDataUpdate(lineId: String) {
        val messageTemplatesController = MessageTemplatesController()

        startDataUpdate(
            lineId,
            messageTemplatesController
        )
    }

    /**
     * Initiates the update process for a set of data update controllers.
     *
     * This function attempts to update data for each provided controller by calling their
     * `updateDataFromServer()` function, while also handling potential failures and retries.
     *
     * @param lineId The ID of the line for which the data update process should be started.
     * @param updateControllers A vararg of [IDataUpdateController] instances, which will be used to update the data.
     */
    private fun startDataUpdate(lineId: String, vararg updateControllers: IDataUpdateController) {
        // Each call starts a new MainScope that is never cancelled here, so the loop runs until
        // every controller succeeds. An exception thrown by a controller goes to the handler and
        // ends all retries for this call.
        MainScope().launch(CommonUtil.coroutineExceptionHandler) {
            val controllersToUpdateCompleteState = mutableMapOf<IDataUpdateController, Boolean>()

            for (controller in updateControllers) {
                // Every controller starts as not yet updated.
                controllersToUpdateCompleteState[controller] = false
            }

            var failed: Boolean

            do {
                failed = false

                // Iterates over a copy of the keys, so writing values during the loop cannot
                // disturb iteration. Controllers already recorded as updated are skipped on
                // later rounds.
                for (key in controllersToUpdateCompleteState.keys.toList()) {
                    if (controllersToUpdateCompleteState[key] == true) continue
                    val updateError = key.updateDataFromServer(lineId)

                    // A null Error means success; any non-null result marks the whole round as
                    // failed.
                    if (updateError == null) {
                        controllersToUpdateCompleteState[key] = true
                    }
                    else {
                        failed = true
                    }
                }

                // For example, if one of three controllers fails, the round waits 30 s and
                // repeats. The loop ends only after a round in which no call returns an error.
                if (failed) {
                    delay(RETRY_DELAY)
                }

            } while (failed)
        }
    }
}
