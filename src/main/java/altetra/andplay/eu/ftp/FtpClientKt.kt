@file:JvmName("FtpClientKt")

package altetra.andplay.eu.ftp

import java.io.BufferedReader

/**
 * Read one FTP reply. Handles both single-line (`NNN text`) and multi-line
 * (`NNN-text ... NNN text`) responses. The returned code is the
 * 3-digit reply code.
 */
fun readReply(reader: BufferedReader): FtpReply {
    val first = reader.readLine() ?: throw FtpException.ConnectionFailed("Connection closed unexpectedly")
    val code = first.take(3).toIntOrNull()
    // The length check rejects a short line like "22" that would otherwise parse as code 22.
    if (code == null || first.length < 3) throw FtpException.UnexpectedReply(-1, first.trim())
    // A bare "220" or any fourth character other than '-' is a single-line reply.
    if (first.length < 4 || first[3] != '-') {
        return FtpReply(code, first.trim())
    }
    // Multi-line: keep reading until a line with the same code followed by a space,
    // or a line consisting of the code alone.
    val terminator = "$code "
    val sb = StringBuilder(first.trim())
    while (true) {
        val line = reader.readLine() ?: throw FtpException.ConnectionFailed("Connection closed unexpectedly")
        sb.append('\n').append(line.trim())
        // Example: "220-Hello" then "220 Ready" ends at the second line.
        if (line.startsWith(terminator) || line == code.toString()) break
    }
    return FtpReply(code, sb.toString())
}
