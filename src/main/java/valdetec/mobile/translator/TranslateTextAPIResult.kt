/*
 * Holds a nullable list of translated messages and a nullable error; the class allows both to be
 * set, or neither.
 */
package valdetec.mobile.translator

data class TranslateTextAPIResult(val list: List<TranslatedMessage>?, val error: Error?) {
}
