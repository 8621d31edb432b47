package altetra.andplay.eu.core

/**
 * Battery-driven sampling decisions. Each platform only *reports* the level; the rule lives here.
 *
 * The flags live on the instance. [evaluate] never steps back up at higher readings.
 */
class BatteryPolicy(
    hasSteppedDown: Boolean = false,
    hasPrompted: Boolean = false,
) {
    /**
     * Constructor arguments let these once-only flags start already set.
     */
    var hasSteppedDown = hasSteppedDown
        private set
    var hasPrompted = hasPrompted
        private set

    /**
     * Decide for a battery [percent] (null = unreadable) and system [powerSave] flag. At or below
     * [FLOOR_PERCENT] the battery saver profile is proposed and the low-battery prompt is raised
     * once. At or below [STEP_DOWN_PERCENT], or in power-save mode, the profile is stepped down
     * once ([SamplingProfile.steppedDown]).
     */
    fun evaluate(
        percent: Int?,
        powerSave: Boolean,
        current: SamplingProfile,
    ): BatteryAction {
        // The floor is checked first, so 15% or less always goes to the battery saver and never
        // the step-down branch.
        if (percent != null && percent <= FLOOR_PERCENT) {
            val newProfile: SamplingProfile? =
                if (current != SamplingProfile.BATTERY_SAVER) SamplingProfile.BATTERY_SAVER else null
            val prompt = !hasPrompted
            // This is set even when no profile change is proposed, so the prompt is raised once
            // only.
            hasPrompted = true
            return BatteryAction(
                newProfile = newProfile,
                reason = newProfile?.let { "Battery at $percent%" },
                promptLowBattery = prompt,
            )
        }
        // && binds tighter than ||, so power-save triggers this on its own, even when percent is
        // null.
        if (percent != null && percent <= STEP_DOWN_PERCENT || powerSave) {
            if (!hasSteppedDown) {
                // This is spent even if steppedDown returns the same profile, so a later call
                // never retries.
                hasSteppedDown = true
                val proposed = current.steppedDown
                if (proposed != current) {
                    return BatteryAction(
                        newProfile = proposed,
                        reason = if (powerSave) "Power saving" else "Battery \u226430%",
                        promptLowBattery = false,
                    )
                }
            }
        }
        return BatteryAction(null, null, promptLowBattery = false)
    }

    companion object {
        const val STEP_DOWN_PERCENT = 30
        const val FLOOR_PERCENT = 15
    }
}
