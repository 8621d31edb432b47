/*
 * Runs FtpClient.upload against an embedded Apache FtpServer. The server listens on the loopback
 * address, on a port the system picks. It has one user whose home is a temporary directory holding
 * a bundles folder. One test checks the delivered bytes and the last progress report, and the
 * other expects a wrong password to raise AuthenticationFailed.
 */
package altetra.andplay.eu.export

import altetra.andplay.eu.ftp.FtpClient
import altetra.andplay.eu.ftp.FtpCredentials
import altetra.andplay.eu.ftp.FtpException
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.Listener
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Uploads through [FtpClient] to an Apache FtpServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class FtpUploadTest {
    private val home: File = Files.createTempDirectory("ftp-home").toFile()
    private lateinit var server: FtpServer
    private lateinit var listener: Listener

    @Before fun start() {
        File(home, "bundles").mkdirs()
        val factory = FtpServerFactory()
        // Port 0 lets the system choose a free port, and creds() reads the real one from the
        // listener once the server is running.
        listener = ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 0 }.createListener()
        factory.addListener("default", listener)
        factory.userManager = PropertiesUserManagerFactory().createUserManager().apply {
            save(BaseUser().apply {
                // WritePermission lets the user store files; without it the upload would be
                // refused.
                name = "me"; password = "right"; homeDirectory = home.path; authorities = listOf(WritePermission())
            })
        }
        server = factory.createServer().apply { start() }
    }

    @After fun stop() {
        // The server is stopped before its home is deleted, so no transfer is still writing into
        // it.
        server.stop()
        home.deleteRecursively()
    }

    private fun creds(password: String) = FtpCredentials("127.0.0.1", listener.port, "me", password)

    @Test fun uploadDeliversTheBytes() = runBlocking {
        // 200,000 bytes that cycle through all 256 values, so truncated or reordered data would
        // fail the comparison.
        val zip = File.createTempFile("bundle", ".zip").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        var progress = 0L to 0L
        // The file keeps its local temporary name on the server, and the last progress call must
        // report sent and total both equal to the file's length.
        FtpClient().upload(creds("right"), "bundles", zip) { sent, total -> progress = sent to total }
        assertArrayEquals(zip.readBytes(), File(home, "bundles/${zip.name}").readBytes())
        assertEquals(zip.length() to zip.length(), progress)
    }

    @Test(expected = FtpException.AuthenticationFailed::class)
    fun wrongPasswordFailsAuthentication() = runBlocking {
        FtpClient().upload(creds("wrong"), "bundles", File.createTempFile("bundle", ".zip")) { _, _ -> }
    }
}
