package valdetec.mobile.translator

import kotlinx.serialization.Serializable

/**
 * [TranslationResponseDTO] is a Data transfer object representing
 * a translation response returned from the translation API.
 */
@Serializable
internal data class TranslationResponseDTO(
    val cargo: TranslationDTO,
    val code: Int,
    val success: Boolean
)
