package sdk.pendo.io.utilities

/**
 * Custom exception class that represents an exception specific to utility classes and functions.
 * It extends the standard Java [Exception] class and provides a custom message for the exception.
 *
 * @property message: String - The descriptive error message for the exception.
 */
class UtilityException(override val message: String) : Exception(message)
