package altetra.andplay.eu.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

fun formatDuration(ms: Long): String {
    // Truncates to whole seconds: 3,725,000 ms shows 1:02:05, 65,000 ms shows 1:05.
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) {
        String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
    } else {
        String.format(Locale.getDefault(), "%d:%02d", m, s)
    }
}

fun formatDistance(meters: Double): String {
    // Switches to km at 1000 m; note 999.6 m rounds to "1000 m".
    return if (meters >= 1000.0) {
        String.format(Locale.getDefault(), "%.2f km", meters / 1000.0)
    } else {
        String.format(Locale.getDefault(), "%.0f m", meters)
    }
}

/** [meters] as whole metres. */
fun formatMeters(meters: Double): String =
    String.format(Locale.getDefault(), "%.0f m", meters) // NON-NLS

/** A distance mark: whole metres below 1 km, whole km on exact kilometres, else km to one decimal. */
fun formatMark(meters: Double): String =
    if (meters < 1000.0) String.format(Locale.getDefault(), "%.0f m", meters) // NON-NLS
    else if (meters % 1000.0 == 0.0) String.format(Locale.getDefault(), "%.0f km", meters / 1000.0) // NON-NLS
    else String.format(Locale.getDefault(), "%.1f km", meters / 1000.0) // NON-NLS

/**
 * m/s times 3.6 is km/h: 10 m/s shows 36.0 km/h.
 */
fun formatSpeed(mps: Double): String =
    String.format(Locale.getDefault(), "%.1f km/h", mps * 3.6) // NON-NLS

/** Speed [mps] in m/s as a pace in min:sec per kilometre. */
fun formatPace(mps: Double): String {
    // Zero or negative speed has no pace, and this avoids dividing by zero.
    if (mps <= 0.0) return "—" // NON-NLS
    // Truncates: 2.5 m/s gives 400 s/km, shown as 6:40 /km.
    val secondsPerKm = (1000.0 / mps).toLong()
    val m = secondsPerKm / 60
    val s = secondsPerKm % 60
    return String.format(Locale.getDefault(), "%d:%02d /km", m, s) // NON-NLS
}

fun formatTime(ms: Long): String {
    val fmt = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    return fmt.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
}

fun formatPercent(value: Double): String =
    String.format(Locale.getDefault(), "%.0f%%", value) // NON-NLS
