/*
 * Health Connect state; permissionRows marks only GRANTED as an ok row.
 */
package altetra.andplay.eu.ui

enum class HealthStatus { GRANTED, NOT_GRANTED, UNAVAILABLE }
