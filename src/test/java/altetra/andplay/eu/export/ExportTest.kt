/*
 * Exercises the export paths around one stored ten-minute hike. The steps are listing the photos
 * taken during it, zipping its tracks and photos into a bundle that writes positions into untagged
 * photos, sharing its GPX through a chooser, deleting it with and without a repository failure,
 * and storing FTP settings with the password kept out of plain preferences. setUp installs a
 * keystore and a media store over photoDir before seeding the activity, because the tests read
 * secrets and photos through them.
 */
package altetra.andplay.eu.export

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.ExifInterface
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import altetra.andplay.eu.AlteTraApp
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.core.StartChoice
import altetra.andplay.eu.data.ActivityRecord
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.ftp.FtpSettings
import altetra.andplay.eu.host.installAndroidKeyStore
import altetra.andplay.eu.host.installMediaStore
import altetra.andplay.eu.ui.PhotoListLoader
import altetra.andplay.eu.ui.deleteActivity
import altetra.andplay.eu.ui.shareActivityGpx
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val app = ApplicationProvider.getApplicationContext<AlteTraApp>()
    private val repo: ActivityRepository get() = app.repository
    /**
     * installMediaStore serves the files written into this folder as the device's images.
     */
    private val photoDir = File(app.cacheDir, "gallery").apply { mkdirs() }

    @Before fun setUp() = runBlocking {
        installAndroidKeyStore()
        installMediaStore(app, photoDir)
        // Ten minutes, one fix a minute, each 0.001° north-east of the last.
        repo.create(ActivityRecord("a", ActivityType.HIKE, "Morning hike", T0, null, StartChoice.BALANCED,
            SamplingProfile.PRECISE, null, null, false, 0))
        // Eleven fixes, i = 0 to 10, at T0 plus i minutes; endMs is then set to the last one, T0 +
        // 600,000 ms.
        for (i in 0..10) {
            repo.appendSample("a", Sample(T0 + i * 60_000L, 48 + i * 0.001, 11 + i * 0.001, 500.0 + i, null, null, 5.0, 1.0, false, 0))
        }
        repo.update(repo.observeActivity("a").first()!!.copy(endMs = T0 + 600_000L))
    }

    /**
     * Writes an 8×8 JPEG and, when a pair is given, EXIF GPS rationals in degrees, minutes and
     * seconds, north and east. The modification time is set last because saving the attributes
     * rewrites the file.
     */
    private fun photo(name: String, takenMs: Long, gps: Pair<String, String>? = null) {
        val file = File(photoDir, name)
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file)
        if (gps != null) ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_GPS_LATITUDE, gps.first); setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gps.second); setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
            saveAttributes()
        }
        file.setLastModified(takenMs)
    }

    private fun latLong(file: File) = FloatArray(2).also { assertTrue(ExifInterface(file).getLatLong(it)) }

    @Test fun bundleHoldsTracksAndSpanPhotosAndGeotagsTheUntagged() = runBlocking {
        // Without these two permissions the loader finds nothing, as noPhotoAccessFindsNothing
        // shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION)
        // The rationals 10/1,30/1,0/1 mean 10° 30′ 0″, which reads back as 10.5.
        photo("a_gps.jpg", T0 + 60_000L, "10/1,30/1,0/1" to "20/1,30/1,0/1")
        photo("b_plain.jpg", T0 + 90_000L)
        photo("c_later.jpg", T0 + 3_600_000L)
        val matcher = PhotoMatcher(app)

        // c_later, at T0 + 3,600,000 ms, lies after the hike's end at T0 + 600,000 ms and is left
        // out. The two photos within the span keep their order.
        val photos = PhotoListLoader(repo, "a", matcher)()
        assertEquals(listOf("a_gps.jpg" to true, "b_plain.jpg" to false), photos.map { it.displayName to it.hasGps })

        val result = BundleExporter(repo, ExportPaths(app.cacheDir), matcher::open)
            .export("a", photos, ExportSelection(), geotagMissing = true)
        assertEquals(0, result.skippedPhotoCount)
        val out = File(app.cacheDir, "unzipped")
        val names = ZipFile(result.zip).use { zip ->
            zip.entries().toList().filterNot { it.isDirectory }.map { entry ->
                val name = entry.name.substringAfter('/')
                File(out, name).apply { parentFile!!.mkdirs(); writeBytes(zip.getInputStream(entry).readBytes()) }
                name
            }
        }
        assertEquals(setOf("track.gpx", "track.tcx", "photos/a_gps.jpg", "photos/b_plain.jpg"), names.toSet())
        // The tagged photo keeps its own position; the other gets the track's, halfway between fixes 1 and 2.
        assertArrayEquals(floatArrayOf(10.5f, 20.5f), latLong(File(out, "photos/a_gps.jpg")), 1e-4f)
        // b_plain at 90 s lies halfway between fix 1 at 60 s (48.001, 11.001) and fix 2 at 120 s
        // (48.002, 11.002), giving 48.0015, 11.0015.
        assertArrayEquals(floatArrayOf(48.0015f, 11.0015f), latLong(File(out, "photos/b_plain.jpg")), 1e-4f)
        // The GPS date stamp is the photo time's UTC date in EXIF colon form.
        assertEquals("2023:11:14", ExifInterface(File(out, "photos/b_plain.jpg")).getAttribute(ExifInterface.TAG_GPS_DATESTAMP))
    }

    /**
     * No permissions are granted here, so the photo is not found even though it falls inside the
     * span.
     */
    @Test fun noPhotoAccessFindsNothing() = runBlocking {
        photo("b_plain.jpg", T0 + 90_000L)
        assertTrue(PhotoListLoader(repo, "a", PhotoMatcher(app))().isEmpty())
    }

    @Test fun shareWrapsSendWithContentStreamInChooser() = runBlocking {
        // The screens share from their activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The chooser must carry the send intent, the GPX type and the read grant. The stream must
        // be served by the app's file provider under the activity's name.
        shareActivityGpx(activity, repo, "a")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/gpx+xml", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://altetra.andplay.eu.fileprovider", "${stream.scheme}://${stream.authority}")
        assertTrue(stream.path!!.endsWith("/Morning hike.gpx"))
    }

    @Test fun deleteRemovesActivityAndSamples() = runBlocking {
        deleteActivity(repo, repo.observeFinished().first().single(), app)
        assertNull(repo.observeActivity("a").first())
        assertTrue(repo.samples("a").isEmpty())
    }

    @Test fun failedDeleteShowsToastAndStays() = runBlocking {
        // Interface delegation forwards every member to the real repository except delete, which
        // throws.
        val failing = object : ActivityRepository by repo {
            override suspend fun delete(id: String) = throw IOException("disk full")
        }
        var left = false
        // The callback stands for leaving the screen; it stays uncalled on failure, and the toast
        // shows the exception's message.
        deleteActivity(failing, "a", { left = true }, app)
        assertFalse(left)
        assertEquals("Couldn't delete this activity: disk full", ShadowToast.getTextOfLatestToast())
    }

    @Test fun ftpSettingsKeepThePasswordInSecretStore() {
        val settings = FtpSettings("127.0.0.1", 2121, "me", "uploads", "s3cret")
        FtpSettings.save(app, settings)
        assertEquals(settings, FtpSettings.load(app))
        // The plain preferences file "ftp" must not hold the password as one of its values.
        assertFalse(app.getSharedPreferences("ftp", 0).all.values.contains("s3cret"))
        // A keystore that lost its key can't read the password back.
        installAndroidKeyStore()
        assertNull(FtpSettings.load(app).password)
    }

    private companion object {
        const val T0 = 1_700_000_000_000L // 2023-11-14T22:13:20Z
    }
}
