package altetra.andplay.eu.ftp

/** A reply from the FTP control connection. */
data class FtpReply(val code: Int, val message: String)
