/*
 * Two modes, Trail and Arrow, each carrying its user-visible title string.
 */
package altetra.andplay.eu.ui

internal enum class Mode(val title: String) {
    TRAIL("Trail"), // NON-NLS
    ARROW("Arrow"), // NON-NLS
}
