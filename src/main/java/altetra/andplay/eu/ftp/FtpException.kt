package altetra.andplay.eu.ftp

import java.io.IOException

/**
 * A user-facing failure from an FTP operation.
 */
sealed class FtpException(message: String) : IOException(message) {
    /** Couldn't connect to the host/port. */
    class ConnectionFailed(detail: String) : FtpException("Couldn't connect to the FTP server: $detail")

    /** The login was rejected. */
    class AuthenticationFailed : FtpException("FTP login failed — check username and password.")

    /** The server returned a reply with an unexpected code. */
    class UnexpectedReply(val code: Int, detail: String) : FtpException("FTP server error $code: $detail")

    /** The PASV reply was present but its `(h1,h2,h3,h4,p1,p2)` group couldn't be parsed. */
    class PassiveModeParseFailed(val reply: String) : FtpException("The FTP server's passive-mode reply couldn't be understood.")

    /**
     * A value contained `\r` or `\n`. [what] names which field is at fault so the user can tell
     * what to fix.
     */
    class InvalidInput(what: String) : FtpException("$what can't contain line breaks.")

    /**
     * The message is fixed and carries no detail. Like every case here, it is an IOException, so a
     * handler for I/O failures also catches it.
     */
    class Timeout : FtpException("The FTP server didn't respond in time.")
}
