/*
 * Assembles the TCX text in one buildString pass, opening activity, lap and track elements in
 * document order and closing them in reverse. The lap totals come from the caller; export does not
 * derive elapsed time or distance from the samples.
 */
package altetra.andplay.eu.core

/**
 * Builds a TCX (Garmin Training Center XML) document from track data. Each run
 * becomes its own Track inside a single Lap.
 */
object TcxExporter {

    /**
     * Only RUN and CYCLE get a named sport; every other ActivityType falls to "Other".
     */
    private fun sport(type: ActivityType): String = when (type) {
        ActivityType.RUN -> "Running"
        ActivityType.CYCLE -> "Biking"
        else -> "Other"
    }

    fun export(
        type: ActivityType,
        startMs: Long,
        elapsedMs: Long,
        distanceMeters: Double,
        runs: List<List<Sample>>,
    ): String {
        // Formatted once and reused for both Id and Lap StartTime, so the two always match.
        val start = isoUtc(startMs)
        return buildString {
            appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            appendLine("""<TrainingCenterDatabase xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2">""")
            appendLine("  <Activities>")
            appendLine("""    <Activity Sport="${sport(type)}">""")
            appendLine("      <Id>$start</Id>")
            appendLine("""      <Lap StartTime="$start">""")
            // Dividing by 1000.0 keeps fractional seconds, e.g. 90500 ms gives 90.5.
            appendLine("        <TotalTimeSeconds>${xmlNumber(elapsedMs / 1000.0)}</TotalTimeSeconds>")
            appendLine("        <DistanceMeters>${xmlNumber(distanceMeters)}</DistanceMeters>")
            // An empty run still writes an empty Track element.
            runs.forEach { run ->
                appendLine("        <Track>")
                run.forEach { s ->
                    appendLine("          <Trackpoint>")
                    appendLine("            <Time>${isoUtc(s.timestampMs)}</Time>")
                    appendLine("            <Position>")
                    appendLine("              <LatitudeDegrees>${xmlNumber(s.lat)}</LatitudeDegrees>")
                    appendLine("              <LongitudeDegrees>${xmlNumber(s.lon)}</LongitudeDegrees>")
                    appendLine("            </Position>")
                    // A sample without altitude gets no AltitudeMeters element at all.
                    s.bestAltitude?.let { appendLine("            <AltitudeMeters>${xmlNumber(it)}</AltitudeMeters>") }
                    appendLine("          </Trackpoint>")
                }
                appendLine("        </Track>")
            }
            appendLine("      </Lap>")
            appendLine("    </Activity>")
            appendLine("  </Activities>")
            // Uses append, not appendLine, so the output has no trailing newline.
            append("</TrainingCenterDatabase>")
        }
    }
}
