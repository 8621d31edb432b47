/*
 * Holds what BatteryPolicy.evaluate decides: a profile to switch to or null, its reason (null
 * whenever the profile is null), and whether to raise the low-battery prompt.
 */
package altetra.andplay.eu.core

data class BatteryAction(
    val newProfile: SamplingProfile?,
    val reason: String?,
    val promptLowBattery: Boolean,
)
