package sdk.pendo.io.utilities

/**
 * Optional holds a value that may be null, and tells whether a value is present.
 */
class Optional<M>(val value: M?) {
    /**
     * Empty is a marker that returns true should there be no value in the Optional, and false should there be a value found.
     */
    val empty: Boolean

    init {
        // Computed once at construction; value is a val, so the flag never goes stale.
        empty = value == null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Optional<*>) return false
        // Equality depends only on the held value, not the type parameter, so any two empty
        // Optionals are equal.
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        // An empty Optional hashes to 0, consistent with equals.
        return value?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "Optional(value=$value)"
    }
}
