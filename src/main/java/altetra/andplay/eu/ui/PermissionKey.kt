/*
 * Identifies the five Settings rows permissionRows builds, one key per row.
 */
package altetra.andplay.eu.ui

enum class PermissionKey { LOCATION, BATTERY, PHOTOS, NOTIFICATIONS, HEALTH }
