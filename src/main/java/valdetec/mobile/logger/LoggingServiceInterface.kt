/*
 * Each SDK logger implements this contract, with one overload for text and one for exceptions.
 */
package valdetec.mobile.logger

interface LoggingServiceInterface {
    fun log(message: String)
    fun log(exception: Throwable)
}
