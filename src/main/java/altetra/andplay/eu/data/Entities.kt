/*
 * Converts core domain objects into storable entity rows: an activity record becomes an
 * ActivityEntity and each sample a SampleEntity tagged with its activity's id. Distance and
 * elapsed-time totals are not read from the record; the caller passes them in as cached values.
 */
package altetra.andplay.eu.data

import altetra.andplay.eu.core.Sample

/** Convert the core domain model into a storable entity. */
fun ActivityRecord.toEntity(cachedDistanceMeters: Double, cachedElapsedMs: Long) = ActivityEntity(
    id = id,
    type = type,
    name = name,
    startMs = startMs,
    endMs = endMs,
    startChoice = startChoice,
    currentProfile = currentProfile,
    trimStartMs = trimStartMs,
    trimEndMs = trimEndMs,
    downloadMapOpportunistically = downloadMapOpportunistically,
    currentSegment = currentSegment,
    batterySteppedDown = batterySteppedDown,
    lowBatteryPrompted = lowBatteryPrompted,
    cachedDistanceMeters = cachedDistanceMeters,
    cachedElapsedMs = cachedElapsedMs,
)

/**
 * rowId is left at its default 0, so Room generates a fresh key for each stored sample.
 */
fun Sample.toEntity(activityId: String) = SampleEntity(
    activityId = activityId,
    timestampMs = timestampMs,
    lat = lat,
    lon = lon,
    altitudeGps = altitudeGps,
    altitudeFused = altitudeFused,
    pressureHpa = pressureHpa,
    horizontalAccuracy = horizontalAccuracy,
    speed = speed,
    isStationary = isStationary,
    segment = segment,
)
