/*
 * Enumerates pages; OFFLINE is the only value declared here.
 */
package altetra.andplay.eu.ui

internal enum class Page {
    OFFLINE,
}
