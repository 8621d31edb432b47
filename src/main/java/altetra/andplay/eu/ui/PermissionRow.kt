/*
 * One Settings line: its permission key, label, explanation, and whether it's satisfied.
 */
package altetra.andplay.eu.ui

data class PermissionRow(
    val key: PermissionKey,
    val title: String,
    val detail: String,
    val ok: Boolean,
)
