package altetra.andplay.eu.recording

import android.util.Log
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.AltitudeFuser
import altetra.andplay.eu.core.AutoPause
import altetra.andplay.eu.core.BatteryPolicy
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.core.StartChoice
import altetra.andplay.eu.data.ActivityRecord
import altetra.andplay.eu.data.ActivityRepository

/**
 * Owns one active recording: position fixes in, persisted samples out, live
 * stats for the UI. All state mutates only on its private serial queue, so the
 * engine needs no locks.
 */
class RecordingEngine(
    private val repo: ActivityRepository,
    private val clock: () -> Long,
    private val callbacks: RecordingCallbacks,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val maxPendingSamples: Int = MAX_PENDING_SAMPLES,
) {
    /**
     * Serial queue as a CoroutineScope: SupervisorJob means a failing task
     * does not cancel the scope for later work.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(dispatcher + job)

    /**
     * Single-consumer serial queue: sends never fail while the engine is open
     * (extra operations buffer, preserving their order). close() closes the
     * channel and cancels the scope.
     */
    private val queue = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (operation in queue) {
                try {
                    operation()
                } catch (e: CancellationException) {
                    // Rethrown so cancellation ends the loop; any other failure is logged and the
                    // next operation still runs.
                    throw e // scope cancelled by close(): stop draining.
                } catch (e: Exception) {
                    Log.e(TAG, "Recording operation failed", e)
                }
            }
        }
    }

    private val _state = MutableStateFlow(RecordingUiState())
    /** Flow of the active recording's live state; `activityId == null` when idle. */
    val state: StateFlow<RecordingUiState> = _state.asStateFlow()

    private var session: Session? = null
    private var battery: BatteryReading? = null

    /** Run [block] on the serial queue and hand back its result (or exception). */
    private suspend fun <T> call(block: suspend () -> T): T {
        // A child of the engine Job, so close() also cancels a waiting caller.
        val deferred = CompletableDeferred<T>(parent = job)
        val sent = queue.trySend(suspend {
            try {
                deferred.complete(block())
            } catch (e: Exception) {
                deferred.completeExceptionally(e)
            }
            Unit
        })
        // UNLIMITED channels never reject sends until closed.
        check(sent.isSuccess) { "RecordingEngine is closed" }
        // If close() runs before the block does, the cancelled parent job cancels this deferred,
        // so the caller gets a CancellationException instead of hanging.
        return deferred.await()
    }

    /** Fire-and-forget; dropped if the engine has been closed. */
    private fun post(operation: suspend () -> Unit) {
        // The send result is ignored: after close() the operation is simply lost.
        queue.trySend(operation)
    }

    /** Closes the queue and cancels the engine's scope. */
    fun close() {
        // Closing first makes later call() fail its check and post() drop silently. Cancelling
        // then stops the drain loop, so operations still buffered never run.
        queue.close()
        scope.cancel()
    }

    /** Suspends until every operation queued before this call has run. */
    internal suspend fun awaitIdle() {
        // The queue is FIFO, so this empty call completes only after every earlier operation.
        call { }
    }

    // region Public API — every method runs on the serial queue

    /** Starts a recording, creates its row, and returns the activity id. */
    suspend fun start(
        type: ActivityType,
        name: String,
        choice: StartChoice,
        downloadMapOpportunistically: Boolean,
    ): String = call {
        check(session == null) { "A recording is already active" }
        val lastBattery = battery
        // Before any battery report, percent is null and charging is treated as false.
        val initialProfile = choice.startingProfile(
            lastBattery?.percent, lastBattery?.charging ?: false,
        )
        val record = ActivityRecord(
            id = UUID.randomUUID().toString(),
            type = type,
            name = name,
            startMs = clock(),
            endMs = null,
            startChoice = choice,
            currentProfile = initialProfile,
            trimStartMs = null,
            trimEndMs = null,
            downloadMapOpportunistically = downloadMapOpportunistically,
            currentSegment = 0,
        )
        val newSession = Session(
            record = record,
            rowExists = false,
            rowDirty = false,
            stats = LiveStats(),
        )
        session = newSession
        // A failed create does not throw: the session stays with rowExists false, start still
        // returns the id, and tick retries the create.
        flush(newSession) // creates the row, even with an empty queue
        callbacks.applyLocationSettings(record.currentProfile, record.type)
        // lastPolicyEvaluationMs is still null, so this evaluates at once if a battery reading
        // exists.
        evaluateBatteryIfDue(newSession)
        publish()
        record.id
    }

    /**
     * Resumes a stored, unfinished activity to continue recording into it in
     * a new segment. Does nothing if that activity is already being recorded.
     * [automatic] is passed on to the host's onResumed callback.
     */
    suspend fun resume(activity: ActivityRecord, automatic: Boolean) {
        call {
            // Non-null session: either the same activity (no-op) or an IllegalStateException
            // passed back to the caller.
            session?.let { running ->
                check(running.record.id == activity.id) { "A different recording is active" }
                return@call // already recording into this very activity: no-op.
            }
            require(activity.endMs == null) { "Activity ${activity.id} is already finished" }
            val existing = repo.samples(activity.id)
            // A new segment keeps the track from joining the stored end to the first new fix.
            val record = activity.copy(currentSegment = activity.currentSegment + 1)
            val newSession = Session(
                record = record,
                rowExists = true,
                rowDirty = true, // segment bump still needs a row write
                stats = LiveStats(existing),
            )
            // Seed the fuser with the last stored altitude, skipping samples
            // that carry none.
            newSession.fuser.restore(existing.lastOrNull { it.bestAltitude != null }?.bestAltitude)
            // Lets the UI show the last stored position before a new fix arrives.
            newSession.lastFix = existing.lastOrNull()
            session = newSession
            flush(newSession)
            callbacks.applyLocationSettings(record.currentProfile, record.type)
            evaluateBatteryIfDue(newSession)
            publish()
            callbacks.onResumed(automatic)
        }
    }

    /** Receiver/service callback — safe from any thread. */
    fun onFix(fix: FixInput) = post {
        val running = session ?: return@post
        running.segmentHasFix = true
        // A missing or negative speed is stored as INVALID_SPEED.
        val speed = fix.speed?.takeIf { it >= 0.0 } ?: INVALID_SPEED
        val fixAltitude = fix.altitudeMsl?.takeIf { !it.isNaN() }
        // Pressure older than PRESSURE_STALE_AFTER_MS no longer counts.
        val pressure = running.lastPressure?.takeIf {
            // Measured with clock(), not the fix timestamp. Pressure read at 0 still counts for a
            // fix processed at 60_000, but not at 60_001.
            clock() - running.lastPressureAtMs <= PRESSURE_STALE_AFTER_MS
        }
        // A missing or negative vertical accuracy is passed on as unknown.
        running.fuser.onFix(
            fix.timestampMs, fixAltitude,
            fix.verticalAccuracy?.takeIf { it >= 0.0 },
        )
        val sample = Sample(
            timestampMs = fix.timestampMs,
            lat = fix.lat, lon = fix.lon,
            altitudeGps = fixAltitude,
            // Fused altitude only while the pressure reading is current.
            altitudeFused = pressure?.let { running.fuser.altitude },
            pressureHpa = pressure,
            horizontalAccuracy = fix.horizontalAccuracy,
            speed = speed,
            isStationary = running.autoPause.update(
                fix.timestampMs, speed, fix.lat, fix.lon,
            ),
            segment = running.record.currentSegment,
        )
        // Goes through pending rather than straight to the store, so a failed append keeps the
        // point for the next flush.
        enqueue(running, sample)
        flush(running)
        evaluateBatteryIfDue(running)
        publish()
    }

    /** Barometer callback. */
    fun onPressure(hPa: Double) = post {
        val running = session ?: return@post
        running.lastPressure = hPa
        running.lastPressureAtMs = clock()
        running.fuser.onPressure(hPa)
        evaluateBatteryIfDue(running)
        publish()
    }

    /** Battery state callback. */
    fun onBatteryState(percent: Int?, charging: Boolean, powerSave: Boolean) = post {
        // Kept while idle too, so the next start picks its profile from it.
        battery = BatteryReading(percent, charging, powerSave)
        session?.let { evaluateBatteryIfDue(it) }
        publish()
    }

    /** Heartbeat: retries failed writes, flushes buffers, reevaluates. */
    fun tick() = post {
        val running = session ?: return@post
        // Skips the store entirely when the row and points are already written.
        if (!running.rowExists || running.rowDirty || running.pending.isNotEmpty()) {
            flush(running)
        }
        // Rate-limited inside.
        evaluateBatteryIfDue(running)
        publish()
    }

    /** Splits the track after a pause so no straight-line jump spans it. */
    fun startNewSegment() = post {
        val running = session ?: return@post
        // A segment without any fix is not split again.
        if (!running.segmentHasFix) return@post
        running.segmentHasFix = false
        // A fresh AutoPause so state from before the pause does not carry into the new segment.
        running.autoPause = AutoPause()
        // Fixes posted after this carry the new segment number, since each sample reads
        // currentSegment.
        changeRecord(running) { it.copy(currentSegment = it.currentSegment + 1) }
    }

    /** Manual sampling profile override. */
    fun setProfile(profile: SamplingProfile) = post {
        val running = session ?: return@post
        changeRecord(running) { it.copy(currentProfile = profile) }
        callbacks.applyLocationSettings(profile, running.record.type)
    }

    /** In-place type change. */
    fun setType(type: ActivityType) = post {
        val running = session ?: return@post
        changeRecord(running) { it.copy(type = type) }
        callbacks.applyLocationSettings(running.record.currentProfile, type)
    }

    /** Renames the active recording in place. */
    fun rename(name: String) = post {
        val running = session ?: return@post
        changeRecord(running) { it.copy(name = name) }
    }

    /** Toggles opportunistic map download for the active recording. */
    fun setDownloadMap(enabled: Boolean) = post {
        val running = session ?: return@post
        changeRecord(running) { it.copy(downloadMapOpportunistically = enabled) }
    }

    /** Runs on the serial queue, like every other mutation. */
    fun dismissLowBatteryPrompt() = post {
        // When idle this changes nothing but still republishes.
        session?.awaitingLowBatteryDecision = false
        publish()
    }

    fun dismissStepDownMessage() = post {
        session?.stepDownMessage = null
        publish()
    }

    /** Flushes everything, then closes the activity. */
    suspend fun stop(): Boolean = call {
        // With no active recording there is nothing to close, which counts as success.
        val running = session ?: return@call true
        val flushed = flush(running)
        // endMs only goes out after all remaining points were written: a
        // closed row missing points would truncate the saved track.
        val closed = flushed && attemptWrite(running) {
            repo.update(running.record.copy(endMs = clock()))
        }
        // On failure the session is kept, so no data is dropped.
        if (closed) session = null
        publish()
        closed
    }

    // endregion

    // region Engine internals (queue thread only)

    /** Appends a sample, thinning keeps the buffer bounded if writes keep failing. */
    private fun enqueue(s: Session, sample: Sample) {
        if (s.pending.size >= maxPendingSamples) {
            // Keeps every even index, so the oldest point always survives: at 50,000 waiting,
            // 25,000 remain and thinnedSamples grows by 25,000 before the new sample is appended.
            val kept = s.pending.filterIndexed { index, _ -> index % 2 == 0 }
            s.thinnedSamples += s.pending.size - kept.size
            s.pending.clear()
            s.pending.addAll(kept)
        }
        s.pending.addLast(sample)
    }

    /**
     * Writes the row (creating it on first flush), then the pending points in
     * order. A failed store operation leaves the remaining points queued for
     * the next attempt and surfaces as a write error instead of a thrown
     * exception. Returns true if everything was written.
     */
    private suspend fun flush(s: Session): Boolean = attemptWrite(s) {
        if (!s.rowExists) {
            repo.create(s.record)
            // create writes the current record, so any pending row change is covered too.
            s.rowExists = true
            s.rowDirty = false
        }
        if (s.rowDirty) {
            repo.update(s.record)
            s.rowDirty = false
        }
        while (s.pending.isNotEmpty()) {
            // first → append → remove: a throwing append keeps the point
            // queued for retry instead of silently losing it.
            val point = s.pending.first()
            repo.appendSample(s.record.id, point)
            s.pending.removeFirst()
            // Live stats and lastFix advance only for persisted points. While writes fail,
            // distance and track stay at the last written point.
            s.stats.add(point)
            s.lastFix = point
        }
        // Reset only once the whole backlog is written, so the banner counts every thinned point
        // since the last full success.
        s.thinnedSamples = 0
    }

    /** Runs [write], reporting the outcome as the session's write health. */
    private suspend fun attemptWrite(s: Session, write: suspend () -> Unit): Boolean = try {
        write()
        setWriteError(s, null)
        true
    } catch (e: CancellationException) {
        throw e // close() cancelled us during a write: abort cleanly.
    } catch (e: Exception) {
        Log.w(TAG, "Write failed", e)
        setWriteError(s, writeErrorMessage(s))
        false
    }

    /** Banner text: how many points are waiting and how many were thinned. */
    private fun writeErrorMessage(s: Session): String =
        "Can't save to storage. ${s.pending.size} points waiting, still trying." +
            if (s.thinnedSamples > 0) " ${s.thinnedSamples} older points thinned to make room." else ""

    /**
     * Sets the failure banner and tells the host only on a healthy<->failing
     * transition.
     */
    private fun setWriteError(s: Session, message: String?) {
        // True only when switching between healthy and failing. A changed message while still
        // failing (new pending count) updates the banner but fires no callback.
        val transition = (s.writeError == null) != (message == null)
        s.writeError = message
        if (transition) callbacks.onWriteErrorChanged(message)
    }

    /** Applies a record change and forces the row rewrite it implies. */
    private suspend fun changeRecord(s: Session, change: (ActivityRecord) -> ActivityRecord) {
        s.record = change(s.record)
        s.rowDirty = true
        flush(s)
        publish()
    }

    /**
     * Feeds the battery policy at most once per POLICY_INTERVAL_MS and applies
     * whatever it commands, persisting the step-down and prompt flags.
     */
    private suspend fun evaluateBatteryIfDue(s: Session) {
        val reading = battery ?: return
        val now = clock()
        val last = s.lastPolicyEvaluationMs
        // Also re-evaluates when the clock moved backwards. With last = 100_000: 100_000..114_999
        // is skipped, 115_000 evaluates, and so does 90_000.
        if (last == null || now !in last until last + POLICY_INTERVAL_MS) {
            s.lastPolicyEvaluationMs = now
            val action = s.policy.evaluate(reading.percent, reading.powerSave, s.record.currentProfile)
            // Only set here; cleared by dismissLowBatteryPrompt.
            if (action.promptLowBattery) s.awaitingLowBatteryDecision = true
            action.newProfile?.let { profile ->
                s.stepDownMessage = "Switched to ${profile.displayName} (${action.reason})"
            }
            // Persists the policy flags even without a profile change, so a resume restores them.
            val updated = s.record.copy(
                currentProfile = action.newProfile ?: s.record.currentProfile,
                batterySteppedDown = s.policy.hasSteppedDown,
                lowBatteryPrompted = s.policy.hasPrompted,
            )
            // Skips the row write when nothing changed, so a routine evaluation causes no store
            // traffic.
            if (updated != s.record) changeRecord(s) { updated }
            action.newProfile?.let { profile ->
                callbacks.applyLocationSettings(profile, s.record.type)
                // stepDownMessage was set above whenever newProfile is non-null.
                callbacks.onStepDown(s.stepDownMessage!!)
            }
        }
    }

    private fun publish() {
        val running = session
        if (running == null) {
            // Idle state still carries the battery reading.
            _state.value = RecordingUiState(battery = battery)
            return
        }
        _state.value = RecordingUiState(
            activityId = running.record.id,
            elapsedMs = (clock() - running.record.startMs).coerceAtLeast(0),
            movingMs = running.stats.movingMs,
            distance = running.stats.distance,
            gain = running.stats.gain,
            altitude = running.fuser.altitude,
            profile = running.record.currentProfile,
            battery = battery,
            track = running.stats.track,
            lastFix = running.lastFix,
            stepDownMessage = running.stepDownMessage,
            awaitingLowBatteryDecision = running.awaitingLowBatteryDecision,
            writeError = running.writeError,
            batterySteppedDown = running.policy.hasSteppedDown,
            downloadMap = running.record.downloadMapOpportunistically,
        )
    }

    /** Mutable per-recording state — owned and touched only by the scope. */
    private class Session(
        var record: ActivityRecord,
        var rowExists: Boolean,
        var rowDirty: Boolean,
        val stats: LiveStats,
    ) {
        val fuser = AltitudeFuser()
        var autoPause = AutoPause()
        /**
         * Seeded from the record's persisted flags, which evaluateBatteryIfDue writes back, so a
         * resumed activity carries the policy's earlier state.
         */
        val policy = BatteryPolicy(record.batterySteppedDown, record.lowBatteryPrompted)
        val pending = ArrayDeque<Sample>()
        var segmentHasFix = false // true once the current segment has received a fix
        var thinnedSamples = 0 // surfaced in write-error messages
        var lastPressure: Double? = null
        var lastPressureAtMs = 0L
        var lastPolicyEvaluationMs: Long? = null
        var lastFix: Sample? = null
        var stepDownMessage: String? = null
        var awaitingLowBatteryDecision = false
        var writeError: String? = null
    }

    // endregion

    companion object {
        private const val TAG = "RecordingEngine"

        /** Stored speed for fixes whose speed is unknown. */
        private const val INVALID_SPEED = -1.0

        /** Pressure silent for longer than this stops counting on the fix path. */
        const val PRESSURE_STALE_AFTER_MS = 60_000L

        /** Minimum interval between battery policy evaluations. */
        private const val POLICY_INTERVAL_MS = 15_000L

        /**
         * Hard cap on waiting samples; once reached, the buffer is thinned
         * instead of growing further.
         */
        const val MAX_PENDING_SAMPLES = 50_000
    }
}
