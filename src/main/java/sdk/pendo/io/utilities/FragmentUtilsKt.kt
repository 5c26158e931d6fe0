package sdk.pendo.io.utilities

import androidx.fragment.app.Fragment

/**
 * Extension function to check if a Fragment is visible to the user.
 *
 * @receiver [Fragment] to check visibility.
 * @return `Boolean` value indicating if the Fragment is visible to the user.
 */
fun Fragment.isPendoVisible(): Boolean {
    // All four must hold: a fragment being removed or detached counts as not visible even while
    // isVisible is true.
    return isVisible && isMenuVisible && !isDetached && !isRemoving
}
