package altetra.andplay.eu.export

import android.media.ExifInterface
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/** Writes a track position into the EXIF GPS tags of an exported photo copy. */
object Geotagger {
    fun tagCopy(file: File, lat: Double, lon: Double, altitude: Double?, takenMs: Long) {
        try {
            val exif = ExifInterface(file)
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degreesMinutesSeconds(lat))
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (lat >= 0) "N" else "S")
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, degreesMinutesSeconds(lon))
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (lon >= 0) "E" else "W")
            if (altitude != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "${(abs(altitude) * 100).roundToLong()}/100")
                // 0 = above sea level, 1 = below.
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, if (altitude >= 0) "0" else "1")
            }
            val utc = Instant.ofEpochMilli(takenMs).atZone(ZoneOffset.UTC)
            exif.setAttribute(
                ExifInterface.TAG_GPS_DATESTAMP,
                DateTimeFormatter.ofPattern("yyyy:MM:dd", Locale.ROOT).format(utc),
            )
            exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, "${utc.hour}/1,${utc.minute}/1,${utc.second}/1")
            exif.saveAttributes()
        } catch (_: IOException) {
            // A copy that can't be tagged is exported as it is.
        }
    }

    /** 48.1234 becomes "48/1,7/1,242400/10000" (degrees, minutes, seconds as EXIF rationals). */
    private fun degreesMinutesSeconds(value: Double): String {
        val a = abs(value)
        val degrees = a.toLong()
        val minutes = ((a - degrees) * 60).toLong()
        val seconds = ((a - degrees - minutes / 60.0) * 3600 * 10000).roundToLong()
        return "$degrees/1,$minutes/1,$seconds/10000"
    }
}
