package altetra.andplay.eu.ftp

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

import kotlin.io.use
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Minimal cleartext FTP client supporting USER/PASS login, passive data mode (PASV),
 * binary TYPE, CWD, STOR and QUIT.
 */
class FtpClient(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 15_000,
    private val sendTimeoutMs: Long = 30_000L,
) {

    /**
     * Upload [file] into [remoteFolder] via PASV. Reports cumulative bytes sent through
     * [onProgress]. Throws an [FtpException] subtype describing what failed
     * (auth vs. bad command vs. network vs. timeout).
     *
     * The blocking socket I/O runs on [Dispatchers.IO].
     */
    suspend fun upload(
        creds: FtpCredentials,
        remoteFolder: String,
        file: File,
        remoteName: String = file.name,
        onProgress: (bytesSent: Long, totalBytes: Long) -> Unit,
    ) {
        // Names/usernames/passwords get embedded verbatim in textual FTP commands terminated by
        // CRLF. An embedded CR/LF would truncate the command or let a crafted value inject extra
        // FTP commands on the control connection, so reject them up front (passwords may contain
        // intentional spaces, so we only forbid line breaks).
        if (creds.username.hasLineBreak()) throw FtpException.InvalidInput("The username")
        if (creds.password.hasLineBreak()) throw FtpException.InvalidInput("The password")
        if (remoteFolder.hasLineBreak()) throw FtpException.InvalidInput("The remote folder")
        if (remoteName.hasLineBreak()) throw FtpException.InvalidInput("The file name")

        val session = Session()
        coroutineScope {
            // A blocking socket write has no timeout of its own. A watchdog runs for the whole
            // upload and closes the sockets if a single write has been blocked for longer than
            // [sendTimeoutMs]. Closing the socket aborts the blocked write; the resulting
            // IOException surfaces as a timeout. A write that keeps completing is never cut off.
            val watchdog = launch(Dispatchers.IO) {
                try {
                    while (isActive) {
                        // Polling every 200 ms means a stuck write is cut at most about 200 ms
                        // after the limit passes.
                        delay(200L)
                        session.closeIfWriteStuck(sendTimeoutMs)
                    }
                } finally {
                    // Runs both when the upload is done and when the watchdog is cancelled,
                    // so no control/data connection leaks past this attempt.
                    session.closeAll()
                }
            }
            try {
                withContext(Dispatchers.IO) {
                    try {
                        session.run(creds, remoteFolder.trim(), file, remoteName, onProgress)
                    } catch (e: java.net.SocketTimeoutException) {
                        // If the caller cancelled, the socket was closed by the watchdog's
                        // cleanup; this rethrows the cancellation instead of reporting it as a
                        // timeout.
                        ensureActive()
                        throw FtpException.Timeout()
                    } catch (e: FtpException) {
                        // Passed through unchanged so authentication and reply errors keep their
                        // own type rather than becoming ConnectionFailed.
                        throw e
                    } catch (e: java.io.IOException) {
                        // Same cancellation check as above, so a cancelled upload is never
                        // reported as a network failure.
                        ensureActive()
                        // Only attribute to a "timeout" if OUR stall watchdog cut the socket — never
                        // for any unrelated generic failure (DNS, refusal, format, ...).
                        if (session.writeTimedOut) throw FtpException.Timeout()
                        throw FtpException.ConnectionFailed(e.message ?: e.javaClass.simpleName)
                    }
                }
            } finally {
                // Whether the upload finished or threw, stop the watchdog so the coroutine scope
                // can complete immediately instead of waiting for its next 200 ms poll.
                watchdog.cancel()
            }
        }
    }

    /**
     * Owns the sockets of one upload attempt so the stall watchdog can close them from another
     * thread to unblock a hung send. Tracks when a write is in progress and whether the watchdog
     * had to cut it.
     */
    private inner class Session {
        private val sockets = mutableListOf<Socket>()

        @Volatile private var writeStartedAt: Long = 0L

        // Set ONLY by the stall watchdog (which is what aborted the write), so it is read as a
        // reliable "the timeout caused this failure" signal. Any other failure — DNS, connection
        // refused, FTP rejection, bad response — stays a generic ConnectionFailed.
        @Volatile var writeTimedOut = false
            private set

        /**
         * If a write has been blocked longer than [limitMs], flag it and close every
         * socket so it aborts immediately.
         */
        fun closeIfWriteStuck(limitMs: Long) {
            // Read once into a local, because write() may reset the field to 0 between the check
            // and the subtraction.
            val w = writeStartedAt
            if (w != 0L && System.currentTimeMillis() - w > limitMs) {
                // Set before closing, so the catch block that sees the aborted write's IOException
                // already reads true.
                writeTimedOut = true
                closeAll()
            }
        }

        /**
         * Locked because open() adds sockets on the upload thread while the watchdog closes them
         * from another. A failing close is ignored so the remaining sockets are still closed.
         */
        fun closeAll() = synchronized(sockets) {
            sockets.forEach { runCatching { it.close() } }
        }

        private fun open(host: String, port: Int): Socket {
            val s = Socket()
            // Registered before connecting, so closeAll during cancellation can also abort a
            // connect in progress.
            synchronized(sockets) { sockets += s }
            s.connect(InetSocketAddress(host, port), connectTimeoutMs)
            // Bounds blocking reads such as readLine; a SocketTimeoutException becomes
            // FtpException.Timeout. Writes are not covered, which is why the watchdog exists.
            s.soTimeout = readTimeoutMs
            return s
        }

        /**
         * Write [length] bytes to [out] and flush. Timestamps this one write so the stall
         * watchdog can cut it if it hangs.
         */
        private fun write(out: java.io.OutputStream, bytes: ByteArray, length: Int = bytes.size) {
            // Stamped per call, so the limit applies to one 64 KiB chunk or one command, not to
            // the whole transfer.
            writeStartedAt = System.currentTimeMillis()
            try {
                out.write(bytes, 0, length)
                out.flush()
            } finally {
                // Cleared even on failure, otherwise a stale timestamp would let the watchdog fire
                // later while waiting on a reply.
                writeStartedAt = 0L
            }
        }

        fun run(
            creds: FtpCredentials,
            folder: String,
            file: File,
            remoteName: String,
            onProgress: (Long, Long) -> Unit,
        ) {
            val control = open(creds.host, creds.port)
            val r = BufferedReader(InputStreamReader(control.getInputStream(), Charsets.UTF_8))
            val w = control.getOutputStream()

            expect(r, 220) // greeting

            // --- Login ---
            send(w, "USER ${creds.username}")
            val userReply = readReply(r)
            when (userReply.code) {
                // A 230 here means the server needs no password, so PASS is never sent.
                230 -> Unit // already logged in
                331 -> {
                    send(w, "PASS ${creds.password}")
                    val passReply = readReply(r)
                    // Only 530 counts as bad credentials; any other non-230 code is reported as an
                    // unexpected reply.
                    if (passReply.code == 530) throw FtpException.AuthenticationFailed()
                    if (passReply.code != 230) throw FtpException.UnexpectedReply(passReply.code, passReply.message)
                }
                530 -> throw FtpException.AuthenticationFailed()
                else -> throw FtpException.UnexpectedReply(userReply.code, userReply.message)
            }

            // --- Binary transfer + navigate ---
            send(w, "TYPE I")
            expect(r, 200)
            // The folder was trimmed by the caller; empty means staying in the login directory.
            if (folder.isNotEmpty()) {
                send(w, "CWD $folder")
                expect(r, 250)
            }

            // --- Passive mode data connection ---
            send(w, "PASV")
            val pasv = expect(r, 227)
            val (host, port) = parsePasv(pasv.message, creds.host)
            // In passive mode the client connects first; this happens before STOR so the server
            // can start the transfer once it replies.
            val data = open(host, port)

            // --- Store the file ---
            send(w, "STOR $remoteName")
            // 150 (about to open) or 125 (already open) => go ahead with data.
            expect(r, 150, 125)

            val total = file.length()
            var sent = 0L
            val dataOut = data.getOutputStream()
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                // Writing to the data socket is the call that can block on a broken link;
                // it goes through write() so the stall watchdog can cut it.
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    write(dataOut, buf, n)
                    sent += n
                    onProgress(sent, total)
                }
            }
            // Closing the data socket marks end of file. Without it the server would not send 226
            // and the read below would time out.
            data.close()

            // After the data connection closes, the server sends 226 (transfer complete)
            // or 250 (requested file action okay, completed).
            expect(r, 226, 250)

            // Best-effort polite logout; ignore failures.
            runCatching {
                // The QUIT reply is not read; the watchdog's cleanup closes the sockets
                // afterwards.
                send(w, "QUIT")
            }
        }

        private fun send(w: java.io.OutputStream, command: String) {
            // Control-channel commands are CRLF-terminated.
            write(w, "$command\r\n".toByteArray())
        }

        /** Read one reply and require its code to be one of [codes]; otherwise throw. */
        private fun expect(r: BufferedReader, vararg codes: Int): FtpReply {
            val reply = readReply(r)
            if (reply.code !in codes) throw FtpException.UnexpectedReply(reply.code, reply.message)
            return reply
        }
    }

    /**
     * Parse a PASV (227) reply into the server IP and port.
     * The reply looks like: `227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)`.
     * Port = p1 * 256 + p2. If the advertised host is 0.0.0.0, fall back to the
     * control connection's host.
     */
    private fun parsePasv(message: String, controlHost: String): Pair<String, Int> {
        // Requires six comma-separated numbers inside parentheses with no spaces.
        val match = Regex("""\((\d+),(\d+),(\d+),(\d+),(\d+),(\d+)\)""").find(message)
            ?: throw FtpException.PassiveModeParseFailed(message)
        val nums = match.groupValues.drop(1).map { it.toInt() }
        if (nums.any { it !in 0..255 }) throw FtpException.PassiveModeParseFailed(message)
        val host = nums.take(4).joinToString(".")
        // Example: (192,168,1,5,19,137) gives 19 * 256 + 137 = 5001.
        val port = nums[4] * 256 + nums[5]
        val dataHost = if (host == "0.0.0.0") controlHost else host
        return dataHost to port
    }

    /** FTP commands/values are CRLF-terminated, so a raw CR or LF would forge a command. */
    private fun String.hasLineBreak(): Boolean = '\r' in this || '\n' in this
}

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
