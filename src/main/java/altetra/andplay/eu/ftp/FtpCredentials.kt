package altetra.andplay.eu.ftp

/** A host plus its login secrets. */
data class FtpCredentials(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
) {
    // Leaves the password out of toString().
    override fun toString() = "FtpCredentials(host=$host, port=$port, username=$username)"
}
