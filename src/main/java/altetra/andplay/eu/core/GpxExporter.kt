/*
 * Builds the whole GPX document in one StringBuilder: an XML declaration, a gpx root, then one trk
 * holding the escaped name, the activity type and the given runs in order.
 */
package altetra.andplay.eu.core

/**
 * Serialises a track to GPX 1.1. Each of [runs] becomes one `<trkseg>`; a point's `<ele>` is
 * written only when it has an altitude.
 */
object GpxExporter {
    fun export(name: String, type: ActivityType, runs: List<List<Sample>>): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""")
        append('\n')
        append("""<gpx version="1.1" creator="alteTra" """)
        append("""xmlns="http://www.topografix.com/GPX/1/1">""")
        append('\n')
        append("  <trk>\n")
        append("    <name>").append(xmlEscape(name)).append("</name>\n")
        append("    <type>").append(type.rawValue).append("</type>\n")
        // Runs are written in list order; an empty list still yields a trk with only its name and
        // type.
        for (run in runs) {
            append("    <trkseg>\n")
            for (s in run) {
                append("      <trkpt lat=\"").append(xmlNumber(s.lat))
                    .append("\" lon=\"").append(xmlNumber(s.lon)).append("\">\n")
                // Points without a best altitude skip the ele element, while lat, lon and time are
                // written for every point.
                s.bestAltitude?.let { append("        <ele>").append(xmlNumber(it)).append("</ele>\n") }
                append("        <time>").append(isoUtc(s.timestampMs)).append("</time>\n")
                append("      </trkpt>\n")
            }
            append("    </trkseg>\n")
        }
        append("  </trk>\n")
        append("</gpx>")
    }
}
