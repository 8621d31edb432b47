package altetra.andplay.eu.permissions

/**
 * Outcome of evaluating the current permission state before a start.
 *  - [NeedsLocation]: location access is missing.
 *  - [Warn]: some access is missing — user can Open Settings / Start Anyway / Cancel.
 *  - [Ready]: start immediately.
 */
sealed interface StartGate {
    data object Ready : StartGate

    data class Warn(val missing: Set<MissingAccess>) : StartGate {
        /**
         * Every WarnChoice is always offered, in declaration order, whatever access is missing.
         */
        val choices: List<WarnChoice> get() = WarnChoice.entries
    }

    data object NeedsLocation : StartGate
}
