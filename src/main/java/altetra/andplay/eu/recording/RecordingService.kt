package altetra.andplay.eu.recording

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import android.util.Log
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref
import altetra.andplay.eu.AlteTraApp
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.BatteryPolicy
import altetra.andplay.eu.core.LatLon
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.core.StartChoice
import altetra.andplay.eu.data.ActivityRecord
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.health.HealthAutoSave
import altetra.andplay.eu.offline.OfflineRegions
import altetra.andplay.eu.offline.OpportunisticDownloader
import altetra.andplay.eu.permissions.batterySaverCutsGps
import altetra.andplay.eu.permissions.hasPreciseLocation
import altetra.andplay.eu.weather.AlertPlayer
import altetra.andplay.eu.weather.WeatherMonitor
import altetra.andplay.eu.weather.WeatherService
import altetra.andplay.eu.weather.WeatherSettings

/**
 * The recording foreground service.
 *
 * - Owns the [RecordingEngine], the single 1 Hz tick, the [LocationSource], the [BarometerSource],
 *   the [BatterySource], the opportunistic map downloader and the weather monitor, with the ongoing
 *   notification always present.
 * - Mirrors the engine state into process-wide flows ([state], [blocked], [running], [startError]).
 * - A start or resume that can't be completed posts a "stopped" notice, exposes the error and shuts
 *   the service down.
 */
class RecordingService : Service(), RecordingCallbacks {

    /** What the single ongoing notification shows. */
    internal data class OngoingContent(val text: String, val startedAtMs: Long?)

    internal lateinit var engine: RecordingEngine
    private lateinit var repository: ActivityRepository
    private lateinit var location: LocationSource
    private lateinit var barometer: BarometerSource
    private lateinit var batterySource: BatterySource
    private lateinit var weatherMonitor: WeatherMonitor
    private lateinit var downloader: OpportunisticDownloader
    /**
     * SupervisorJob keeps a failing child, such as one collector, from cancelling the tick loop
     * and the other collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var prefs: RecordingPrefs

    /** Whether a stop-time notice was already posted, so onDestroy
     *  doesn't layer a second, conflicting one on top. */
    private var stoppedNoticePosted = false

    /** The notification content the next `startForeground` call shows — see [enterForeground]. */
    internal var ongoing = OngoingContent(text = STARTING_TEXT, startedAtMs = null)

    override fun onCreate() {
        super.onCreate()
        prefs = RecordingPrefs(this)
        repository = (application as AlteTraApp).repository
        engine = RecordingEngine(
            repo = repository,
            clock = System::currentTimeMillis,
            callbacks = this,
        )
        location = LocationSource(this, engine::onFix, { scope.launch(block = refreshBlockedStep(this)) })
        barometer = BarometerSource(this, engine::onPressure)
        batterySource = BatterySource(this, engine::onBatteryState)
        batterySource.start()
        downloader = OpportunisticDownloader(
            clock = System::currentTimeMillis,
            network = this::hasInternet,
            addRegion = { name, bounds, minZ, maxZ ->
                OfflineRegions.get(this).add(name, bounds, minZ, maxZ)
            },
            shouldFetch = { engine.state.value.let { !it.batterySteppedDown && (it.battery?.percent ?: 100) > BatteryPolicy.FLOOR_PERCENT } },
            nameFor = { "Around me, " + DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())) },
        )
        weatherMonitor = WeatherMonitor(
            nowMs = System::currentTimeMillis,
            fetchForecast = WeatherService::fetch,
            settings = { WeatherSettings.load(this) },
            lastLocation = { engine.state.value.lastFix?.let { LatLon(it.lat, it.lon) } },
            onAlert = { AlertPlayer.alert(this, scope, it) },
        )
        // Set before the collectors and tick start so the companion accessors see this service as
        // soon as it runs.
        instance = this
        _running.value = true
        observeEngine()
        // The single 1 Hz tick: engine timing, map downloader and the periodic blocked check.
        scope.launch {
            // The tick count starts at 0, so the first tick both logs and checks blocked. After
            // that, blocked is checked at 5, 10, 15… and the log is written at 15, 30….
            var elapsed = 0
            while (isActive) {
                engine.tick()
                try {
                    driveDownloader()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Opportunistic download failed", e)
                }
                if (elapsed % TICK_LOG_EVERY_S == 0) Log.d(TAG, "tick $elapsed")
                if (elapsed % BLOCKED_CHECK_EVERY_S == 0) refreshBlocked()
                elapsed += 1
                delay(1_000)
            }
        }
    }

    /**
     * START_NOT_STICKY after a refusal keeps Android from recreating a service that just stopped
     * itself.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Satisfy Android's foreground contract first and synchronously.
        if (!enterForeground()) return START_NOT_STICKY
        // ACTION_AUTO_RESTART has no branch of its own; like a null intent it takes the else path.
        when (intent?.action) {
            ACTION_START -> scope.launch { startNew(intent) }
            ACTION_RESUME -> scope.launch { resumeRequested(intent) }
            else -> scope.launch { resumeAfterInterruption() }
        }
        // With START_STICKY Android may recreate the service with a null intent, which falls
        // through to resumeAfterInterruption.
        return START_STICKY
    }

    /**
     * Brings the service to the foreground. `startForeground` can refuse the start with an
     * [IllegalStateException] (e.g. `ForegroundServiceStartNotAllowedException`) or a
     * [SecurityException]; then the service exposes a screen-visible error, posts an actionable
     * notification and stops itself.
     */
    private fun enterForeground(): Boolean {
        try {
            // Uses the latest `ongoing` content, so a repeated start command shows the current
            // recording text rather than "Starting…".
            startForeground(
                RecordingNotifications.ONGOING_ID,
                RecordingNotifications.ongoing(this, ongoing.text, ongoing.startedAtMs),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
            return true
        } catch (e: IllegalStateException) {
            refuse(e)
        } catch (e: SecurityException) {
            refuse(e)
        }
        return false
    }

    private fun refuse(e: Exception) {
        Log.w(TAG, "Foreground start refused", e)
        // The wording depends on whether precise location is still granted at the moment of
        // refusal.
        val message = if (hasPreciseLocation()) {
            "Android didn't allow recording to restart. Your track is saved up to the gap. " +
                "Open alteTra to continue."
        } else {
            "Location access was removed, so recording can't continue. Your track is saved up to " +
                "the gap. Open alteTra to fix it."
        }
        _startError.value = message
        // Set before stopSelf so onDestroy doesn't post its own "stopped unexpectedly" notice.
        stoppedNoticePosted = true
        RecordingNotifications.postStopped(this, message)
        stopSelf()
    }

    private suspend fun startNew(intent: Intent) {
        // A session is already active; a repeated start request is ignored.
        if (engine.state.value.activityId != null) return

        try {
            // The barometer starts before the engine; if the start fails, fail() shuts down, and
            // onDestroy stops the barometer.
            barometer.start()
            val session = engine.start(
                type = ActivityType.entries.first { it.rawValue == intent.getStringExtra(EXTRA_TYPE) },
                name = intent.getStringExtra(EXTRA_NAME).orEmpty(),
                choice = StartChoice.valueOf(intent.getStringExtra(EXTRA_CHOICE)!!),
                downloadMapOpportunistically = intent.getBooleanExtra(EXTRA_DOWNLOAD_MAP, false),
            )
            // The active marker and watchdog are set only once the engine has accepted the
            // session.
            markActive(session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail("Couldn't start recording: ${e.message}", e)
        }
    }

    private suspend fun resumeRequested(intent: Intent) {
        // A missing or unreadable ID becomes a problem state instead of a silent no-op.
        val saved = try {
            // A missing ID extra yields null and is reported just like a missing record.
            intent.getStringExtra(EXTRA_ACTIVITY_ID)?.let { repository.observeActivity(it).first() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(READ_FAILED, e)
            return
        }
        if (saved == null) {
            fail(READ_FAILED, null)
            return
        }
        resume(saved, intent.getBooleanExtra(EXTRA_AUTOMATIC, false))
    }

    private suspend fun resumeAfterInterruption() {
        // Reached by a restart without a start/resume action. An already active session is left alone.
        if (engine.state.value.activityId != null) return

        val activity = try {
            repository.interrupted()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(READ_FAILED, e)
            return
        }
        when (recoveryDecision(
            activeInPrefs = prefs.activeActivityId,
            interrupted = activity,
            serviceRunning = false,
        )) {
            Recovery.AutoResume -> resume(activity!!, automatic = true)
            Recovery.Prompt -> {
                // The marker is deliberately left set so the app can still offer to resume or save
                // the recording. The notice flag keeps onDestroy from adding a second notice.
                stoppedNoticePosted = true
                RecordingNotifications.postStopped(
                    this,
                    "A recording didn't finish. Open alteTra to resume it or save it.",
                )
                shutDown()
            }
            Recovery.None -> {
                // Nothing to recover, so the marker is cleared and the watchdog cancelled before
                // shutting down.
                clearActive()
                shutDown()
            }
        }
    }

    private suspend fun resume(activity: ActivityRecord, automatic: Boolean) {
        try {
            barometer.start()
            engine.resume(activity, automatic)
            markActive(activity.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(READ_FAILED, e)
        }
    }

    private suspend fun markActive(id: String) {
        // The preference write runs on IO; the rest continues on the main scope.
        withContext(Dispatchers.IO) { prefs.markActive(id) }
        weatherMonitor.startMonitoring(scope)
        // Scheduled while a recording is active and cancelled in clearActive.
        RestartWatchdog.schedule(this)
        // A successful start or resume clears any earlier error shown to the user.
        _startError.value = null
    }

    private suspend fun clearActive() {
        withContext(Dispatchers.IO) { prefs.clearActive() }
        RestartWatchdog.cancel(this)
    }

    private fun fail(message: String, cause: Exception?) {
        Log.e(TAG, message, cause)
        _startError.value = message
        stoppedNoticePosted = true
        RecordingNotifications.postStopped(this, message)
        shutDown()
    }

    /**
     * Completes the service side of finishing: stop the engine, run the health auto-save, clear
     * the active marker, cancel the problem and stopped notices and stop + remove the foreground
     * service. Returns false if the final stop write failed.
     */
    private suspend fun finish(): Boolean {
        // The ID is read before stop() so the health auto-save still gets it after the engine
        // stops.
        val activityId = engine.state.value.activityId
        val stopped = engine.stop()
        // On a failed final write the service, the marker and the notifications are all left as
        // they were.
        if (!stopped) return false
        activityId?.let {
            HealthAutoSave.afterFinish(this, it)
        }
        // Clearing the marker before shutDown matters: onDestroy posts the "stopped unexpectedly"
        // notice whenever a marker is still set and no notice was posted.
        clearActive()
        RecordingNotifications.cancelProblem(this)
        RecordingNotifications.cancelStopped(this)
        shutDown()
        return true
    }

    private fun shutDown() {
        // REMOVE also takes the ongoing notification down.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Mirror engine state into the global flow, keep the ongoing notification current, and show
     *  blocked / write-problem and low-battery notices. */
    private fun observeEngine() {
        scope.launch {
            engine.state.collect { _state.value = it }
        }
        scope.launch {
            // The start time is fixed once per activity, so the chronometer doesn't shift.
            val content = OngoingContentBuilder(Ref.ObjectRef(), Ref.ObjectRef())
            combine(engine.state, _blocked) { s, b -> content(s, b) }
                .distinctUntilChanged().collect(OngoingContentCollector(this@RecordingService))
        }
        // Blocked reason or write problem → error notification, cancelled once neither applies.
        scope.launch {
            // A blocked reason takes precedence over the write problem; the notice is cancelled
            // only when neither applies.
            combine(WriteErrorFlow(engine.state).distinctUntilChanged(), _blocked) { problem, b ->
                b ?: if (problem) WRITE_PROBLEM else null
            }.distinctUntilChanged().collect { message ->
                if (message != null) {
                    RecordingNotifications.postProblem(this@RecordingService, message)
                } else {
                    RecordingNotifications.cancelProblem(this@RecordingService)
                }
            }
        }
        // Low-battery prompt → notification with the same text as the in-app dialog.
        scope.launch {
            // Only a change to true posts the notice. A change back to false doesn't cancel it.
            AwaitingLowBatteryFlow(engine.state).distinctUntilChanged().collect { prompt ->
                if (prompt) {
                    RecordingNotifications.postBattery(this@RecordingService, lowBatteryText(engine.state.value))
                }
            }
        }
    }

    /** Drive the opportunistic pre-downloader from the engine/GPS/network signals. */
    private fun driveDownloader() {
        val s = engine.state.value
        val first = s.track.firstOrNull()
        val last = s.lastFix
        // The downloader needs an activity with map download on, a first track point and a current
        // fix; otherwise a running downloader is stopped.
        if (s.activityId != null && s.downloadMap && first != null && last != null) {
            // The first track point is passed as the start location; later ticks only update the
            // current location.
            if (!downloader.isRunning) downloader.start(LatLon(first.lat, first.lon))
            downloader.updateLocation(LatLon(last.lat, last.lon))
            downloader.tick()
        } else if (downloader.isRunning) {
            downloader.stop()
        }
    }

    /** `true` when the active network has internet access that Android has validated. */
    internal fun hasInternet(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java)
        // No active network, or no capabilities for it, counts as no internet.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Recompute why fixes can't currently be taken: no precise location permission, GPS off, or
     * Power saving cutting GPS.
     */
    internal fun refreshBlocked() {
        // Checks run in order and only the first matching reason is reported. Missing permission
        // hides GPS-off, and GPS-off hides Power saving.
        val reason = when {
            !hasPreciseLocation() -> BLOCKED_PERMISSION
            !location.isGpsEnabled -> BLOCKED_GPS_OFF
            batterySaverCutsGps() -> BLOCKED_BATTERY_SAVER
            else -> null
        }
        // Leaving a blocked state starts a new segment and re-applies the location request.
        if (reason == null && _blocked.value != null) {
            engine.startNewSegment()
            location.reapply()
        }
        _blocked.value = reason
    }

    /** Re-apply the sampling profile requested by the engine. */
    override fun applyLocationSettings(profile: SamplingProfile, type: ActivityType) {
        location.apply(profile)
        scope.launch { refreshBlocked() }
    }

    override fun onStepDown(message: String) {
        RecordingNotifications.postBattery(this, message)
    }

    override fun onResumed(automatic: Boolean) {
        // Any earlier stopped notice is stale once recording resumes; only an automatic resume
        // posts the "resumed" notice.
        RecordingNotifications.cancelStopped(this)
        if (automatic) RecordingNotifications.postResumed(this, System.currentTimeMillis())
    }

    override fun onDestroy() {
        instance = null
        weatherMonitor.stopMonitoring()
        // Cancelling first ends the tick loop and collectors before the sources they read from are
        // stopped.
        scope.cancel()
        batterySource.stop()
        location.stop()
        barometer.stop()
        // Release the engine off the main thread.
        val recorder = engine
        // A fresh IO scope is used because the service scope is already cancelled above, so a
        // launch on it would never run.
        CoroutineScope(Dispatchers.IO).launch { drainAndClose(recorder) }
        // If a recording is still marked active and no stop notice was posted, tell the user the
        // recording stopped unexpectedly.
        if (!stoppedNoticePosted && prefs.activeActivityId != null) {
            RecordingNotifications.postStopped(
                this,
                "Recording stopped unexpectedly. Your track is saved up to the gap. Open alteTra to continue.",
            )
        }
        // Resetting the process-wide flows lets observers see an idle, unblocked, non-running
        // state after the service is gone.
        _state.value = RecordingUiState()
        _blocked.value = null
        _running.value = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ACTION_START = "altetra.action.START"
        private const val ACTION_RESUME = "altetra.action.RESUME"
        private const val ACTION_AUTO_RESTART = "altetra.action.AUTO_RESTART"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_CHOICE = "choice"
        private const val EXTRA_DOWNLOAD_MAP = "downloadMap"
        private const val EXTRA_ACTIVITY_ID = "activityId"
        private const val EXTRA_AUTOMATIC = "automatic"
        private const val READ_FAILED =
            "Couldn't read this recording from storage. Nothing was lost. You can try again."
        private const val WRITE_PROBLEM =
            "Can't save to storage. Points are kept in memory, still trying."
        /** Shown in the ongoing notification until the recording's own text is available. */
        private const val STARTING_TEXT = "Starting…"
        // Why recording can't take fixes.
        const val BLOCKED_PERMISSION =
            "Recording blocked: location access was removed. Open alteTra to fix it."
        const val BLOCKED_GPS_OFF = "Recording blocked: GPS is off. Turn on Location to continue."
        const val BLOCKED_BATTERY_SAVER =
            "Recording blocked while the screen is off: Power saving turns off GPS. " +
                "Turn Power saving off to continue."
        private const val BLOCKED_CHECK_EVERY_S = 5
        /** Every 15th 1 Hz tick writes one line to the log. */
        private const val TICK_LOG_EVERY_S = 15
        private const val TAG = "RecordingService"

        private var instance: RecordingService? = null

        /** Process-scoped recording state. */
        internal val _state = MutableStateFlow(RecordingUiState())
        val state: StateFlow<RecordingUiState> = _state.asStateFlow()

        private val _blocked = MutableStateFlow<String?>(null)
        /** See `BLOCKED_PERMISSION` / `BLOCKED_GPS_OFF` / `BLOCKED_BATTERY_SAVER`. */
        val blocked: StateFlow<String?> = _blocked.asStateFlow()

        /** True while the service is alive. */
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()

        private val _startError = MutableStateFlow<String?>(null)
        /** A start/resume request that could not become a foreground service. */
        val startError: StateFlow<String?> = _startError.asStateFlow()
        fun clearStartError() { _startError.value = null }

        val isRunning: Boolean get() = _running.value

        /** Weather monitor + the service scope; null when the service isn't running. */
        val weather: Pair<WeatherMonitor, CoroutineScope>?
            get() = instance?.let { it.weatherMonitor to it.scope }

        val engine: RecordingEngine? get() = instance?.engine

        /**
         * The "Battery is at NN%. Keep recording…" text — shared by the in-app warning
         * dialog and the system notification; an unknown level reads "a low level".
         */
        fun lowBatteryText(state: RecordingUiState): String {
            // For example, 12 gives "Battery is at 12%." and a null level gives "Battery is at a
            // low level."
            val pct = state.battery?.percent?.let { "$it%" } ?: "a low level"
            return "Battery is at $pct. Keep recording, or save and stop to preserve battery for emergencies?"
        }

        /** An intent for an automatic restart of the service. */
        fun autoRestartIntent(context: Context): Intent =
            Intent(context, RecordingService::class.java).setAction(ACTION_AUTO_RESTART)

        /** Start a brand-new recording. */
        fun start(
            context: Context,
            type: ActivityType,
            name: String,
            choice: StartChoice,
            downloadMap: Boolean,
        ) {
            val intent = Intent(context, RecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_TYPE, type.rawValue)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_CHOICE, choice.name)
                .putExtra(EXTRA_DOWNLOAD_MAP, downloadMap)
            startFromForeground(context, intent)
        }

        /** Resume an existing activity. [automatic] = the system restart path (shows the notice);
         *  user-initiated resume leaves [automatic] false. */
        fun resume(context: Context, activityId: String, automatic: Boolean) {
            val intent = Intent(context, RecordingService::class.java)
                .setAction(ACTION_RESUME)
                .putExtra(EXTRA_ACTIVITY_ID, activityId)
                .putExtra(EXTRA_AUTOMATIC, automatic)
            startFromForeground(context, intent)
        }

        /**
         * Start the service as a foreground service. A start refusal is reported through
         * [startError] without throwing.
         */
        private fun startFromForeground(context: Context, intent: Intent) {
            // Without precise location the service isn't started at all.
            _startError.value = null
            if (!context.hasPreciseLocation()) {
                _startError.value =
                    "Location access was removed, so recording can't continue. Your track is " +
                        "saved up to the gap. Open alteTra to fix it."
                return
            }
            // Set before the start call so observers react at once; a refusal resets it below.
            _running.value = true
            try {
                context.startForegroundService(intent)
            } catch (e: IllegalStateException) {
                Log.w(TAG, "Service start refused", e)
                // If a service is already alive it stays marked running despite this refusal.
                _running.value = instance != null
                _startError.value =
                    "Android didn't allow recording to restart. Your track is saved up to the " +
                        "gap. Open alteTra to continue."
            } catch (e: SecurityException) {
                Log.w(TAG, "Service start refused", e)
                _running.value = instance != null
                _startError.value =
                    "Android didn't allow recording to restart. Your track is saved up to the " +
                        "gap. Open alteTra to continue."
            }
        }

        /**
         * Finish the activity: stop the engine, then tear the service down. `false` only
         * when the final stop write failed. If the service isn't running it's a no-op that
         * returns `true`.
         */
        suspend fun stop(): Boolean {
            // With no live service there is nothing to stop, so it reports success.
            val svc = instance ?: return true
            return svc.finish()
        }

        /**
         * Drops the recovery state of [activityId]: the active marker, only while it names this
         * activity, and then the restart watchdog it keeps scheduled.
         */
        suspend fun clearRecovery(context: Context, activityId: String) {
            val prefs = RecordingPrefs(context)
            val owned = withContext(Dispatchers.IO) {
                (prefs.activeActivityId == activityId).also { if (it) prefs.clearActive() }
            }
            if (owned) RestartWatchdog.cancel(context)
        }
    }
}
