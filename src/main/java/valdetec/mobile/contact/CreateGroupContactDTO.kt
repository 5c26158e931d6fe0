package valdetec.mobile.contact

import kotlinx.serialization.Serializable

/**
 * Represents the required fields needed to create a group contact.
 */
@Serializable
data class CreateGroupContactDTO(
    val name: String,
    val phoneNumbers: List<String>
)
