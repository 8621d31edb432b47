/*
 * Pins the exact GPX and TCX text that the two exporters produce for the same two runs of samples.
 * The German default locale would turn any locale-dependent number formatting into decimal commas.
 * The expected documents show that whole numbers lose their ".0" (520.0 becomes 520). They also
 * show that times are in UTC with a Z suffix, that each inner list of samples becomes its own
 * segment or track, and that a point without altitude gets no elevation element.
 */
package altetra.andplay.eu.core

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class ExportersTest {
    private val start = 1_714_550_400_000L // 2024-05-01T08:00:00Z
    private val saved = Locale.getDefault()

    // Two runs; the second one's point lies near Greenwich (a tiny longitude) and has no altitude.
    private val runs = listOf(
        listOf(
            Sample(start, 48.1, 11.5, 520.0, null, null, 5.0, 1.0, false, 0),
            Sample(start + 60_000, 48.1005, 11.5, 500.0, 521.25, null, 5.0, 1.0, false, 0),
        ),
        listOf(Sample(start + 600_000, 51.4779, 0.0001, null, null, null, 5.0, 1.0, false, 1)),
    )

    // A decimal comma locale must not leak into the XML numbers.
    @Before fun germanLocale() = Locale.setDefault(Locale.GERMANY)
    /**
     * Locale.setDefault is process-wide, so without this step tests that run later would also
     * format numbers with decimal commas.
     */
    @After fun restoreLocale() = Locale.setDefault(saved)

    /**
     * The second sample carries 500.0 in the fourth slot and 521.25 in the fifth, and 521.25 is
     * written as its ele, so the fifth slot wins when both are set. Longitude 0.0001 must come out
     * in plain notation, not as 1.0E-4.
     */
    @Test fun gpxWritesOneSegmentPerRunAndEscapesTheName() {
        // The name contains all five XML special characters; the expected <name> has each of them
        // replaced by its entity.
        val gpx = GpxExporter.export("Tom & Jerry's <\"Run\">", ActivityType.RUN, runs)
        assertEquals("""
            <?xml version="1.0" encoding="UTF-8"?>
            <gpx version="1.1" creator="alteTra" xmlns="http://www.topografix.com/GPX/1/1">
              <trk>
                <name>Tom &amp; Jerry&apos;s &lt;&quot;Run&quot;&gt;</name>
                <type>run</type>
                <trkseg>
                  <trkpt lat="48.1" lon="11.5">
                    <ele>520</ele>
                    <time>2024-05-01T08:00:00Z</time>
                  </trkpt>
                  <trkpt lat="48.1005" lon="11.5">
                    <ele>521.25</ele>
                    <time>2024-05-01T08:01:00Z</time>
                  </trkpt>
                </trkseg>
                <trkseg>
                  <trkpt lat="51.4779" lon="0.0001">
                    <time>2024-05-01T08:10:00Z</time>
                  </trkpt>
                </trkseg>
              </trk>
            </gpx>
        """.trimIndent(), gpx)
    }

    /**
     * The elapsed 90,500 ms and the 1,234.5 m are written as given (90.5 s and 1234.5 m) rather
     * than computed from the samples. CYCLE becomes Sport="Biking", and both runs sit as separate
     * Track elements inside a single Lap.
     */
    @Test fun tcxWritesOneTrackPerRunInOneLap() {
        val tcx = TcxExporter.export(ActivityType.CYCLE, start, 90_500, 1234.5, runs)
        assertEquals("""
            <?xml version="1.0" encoding="UTF-8"?>
            <TrainingCenterDatabase xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2">
              <Activities>
                <Activity Sport="Biking">
                  <Id>2024-05-01T08:00:00Z</Id>
                  <Lap StartTime="2024-05-01T08:00:00Z">
                    <TotalTimeSeconds>90.5</TotalTimeSeconds>
                    <DistanceMeters>1234.5</DistanceMeters>
                    <Track>
                      <Trackpoint>
                        <Time>2024-05-01T08:00:00Z</Time>
                        <Position>
                          <LatitudeDegrees>48.1</LatitudeDegrees>
                          <LongitudeDegrees>11.5</LongitudeDegrees>
                        </Position>
                        <AltitudeMeters>520</AltitudeMeters>
                      </Trackpoint>
                      <Trackpoint>
                        <Time>2024-05-01T08:01:00Z</Time>
                        <Position>
                          <LatitudeDegrees>48.1005</LatitudeDegrees>
                          <LongitudeDegrees>11.5</LongitudeDegrees>
                        </Position>
                        <AltitudeMeters>521.25</AltitudeMeters>
                      </Trackpoint>
                    </Track>
                    <Track>
                      <Trackpoint>
                        <Time>2024-05-01T08:10:00Z</Time>
                        <Position>
                          <LatitudeDegrees>51.4779</LatitudeDegrees>
                          <LongitudeDegrees>0.0001</LongitudeDegrees>
                        </Position>
                      </Trackpoint>
                    </Track>
                  </Lap>
                </Activity>
              </Activities>
            </TrainingCenterDatabase>
        """.trimIndent(), tcx)
    }
}
