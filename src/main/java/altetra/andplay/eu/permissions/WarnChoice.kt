package altetra.andplay.eu.permissions

/** The user's choice on the permissions gate. */
enum class WarnChoice(val label: String) {
    /**
     * Declaration order here is the order Warn.choices lists them.
     */
    OPEN_SETTINGS("Open Settings"),
    START_ANYWAY("Start Anyway"),
    CANCEL("Cancel"),
}
