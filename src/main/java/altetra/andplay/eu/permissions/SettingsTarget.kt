package altetra.andplay.eu.permissions

/** Where the settings button lands. */
enum class SettingsTarget { APP, BATTERY_SAVER }
