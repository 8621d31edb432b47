/*
 * Holds the FTP upload destination and moves it between a private shared-preferences file and
 * SecretStore. load builds an instance from both stores, and save writes the four plain fields and
 * then, optionally, the password. isConfigured checks that the values are usable, and credentials
 * turns them into connection values.
 */
package altetra.andplay.eu.ftp

import android.content.Context
import altetra.andplay.eu.security.SecretStore

/**
 * The FTP upload destination. Host, port, username and folder are kept in shared preferences; the
 * password is kept in [SecretStore].
 */
data class FtpSettings(
    val host: String,
    val port: Int,
    val username: String,
    val remoteFolder: String,
    val password: String?,
) {
    /**
     * False for a blank host or username, a null or empty password, or a port outside 1..65535,
     * such as 0.
     */
    fun isConfigured(): Boolean =
        host.isNotBlank() && username.isNotBlank() && !password.isNullOrEmpty() && port in 1..65535

    /**
     * Only host and username are trimmed, and a null password becomes an empty string.
     */
    fun credentials(): FtpCredentials =
        FtpCredentials(host.trim(), port, username.trim(), password.orEmpty())

    companion object {
        const val DEFAULT_PORT = 21

        private const val PREFS = "ftp"

        // Missing keys give empty strings and port 21.
        fun load(context: Context): FtpSettings {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return FtpSettings(
                host = p.getString("host", "").orEmpty(),
                port = p.getInt("port", DEFAULT_PORT),
                username = p.getString("username", "").orEmpty(),
                remoteFolder = p.getString("folder", "").orEmpty(),
                password = SecretStore(context).readPassword(),
            )
        }

        fun save(
            context: Context,
            settings: FtpSettings,
            store: SecretStore = SecretStore(context),
            savePassword: Boolean = true,
        ) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("host", settings.host)
                .putInt("port", settings.port)
                .putString("username", settings.username)
                .putString("folder", settings.remoteFolder)
                .commit()

            // With savePassword false, the stored password is left as it is, whatever
            // settings.password holds.
            if (!savePassword) return
            // A null or empty password removes the stored one.
            if (settings.password.isNullOrEmpty()) {
                store.deletePassword()
            } else {
                store.savePassword(settings.password)
            }
        }
    }
}
