/*
 * Runs one two-device remote drawing session through AppwriteManager: it creates a session with a
 * PIN or joins one, sends and receives drawing events, watches the session document and runs an
 * optional countdown. Every connection detail lives in one RemoteSessionState held by
 * _sessionState, while the timer and disconnect notices are separate flags that the UI resets
 * through the clear methods. Outgoing events collect in eventBuffer and leave as JSON batches.
 * Incoming payloads are parsed and passed on through one shared flow. createSession and
 * joinSession each call initialize, and every remote step after that needs the device id it
 * stores.
 */
package com.velvalix.drawanywhere.remote

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.FirebaseTrialManager
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * A single instance for the whole process, so only one session exists at a time; the IDLE checks
 * in createSession and joinSession enforce this.
 */
object RemoteSessionManager {
    private const val TAG = "RemoteSessionManager"

    /**
     * Assigned in the init block below, which works because Kotlin runs property initializers and
     * init blocks in declaration order, so _sessionState already exists there.
     */
    val sessionState: StateFlow<RemoteSessionState>
    /**
     * Mapped flows have no deduplication: a collector gets the same id again whenever another
     * field of the state changes.
     */
    val currentSessionId: Flow<String?>
    val isHost: Flow<Boolean>

    private val _sessionState = MutableStateFlow(RemoteSessionState())

    /**
     * Every add, copy and clear happens inside synchronized on this list, because sendEvent, the
     * batch coroutine and disconnect can run on different threads.
     */
    private val eventBuffer = mutableListOf<RemoteEvent>()
    private var bufferJob: Job? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later launches still run;
     * nothing cancels this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Worked example: three events sent 30 ms apart go out together as one batch about 100 ms
     * after the first one.
     */
    private const val BATCH_INTERVAL_MS = 100L
    private const val MAX_BUFFER_SIZE = 10

    // UI state for trial timer expiration
    private val _timerExpired = MutableStateFlow(false)
    val timerExpired: StateFlow<Boolean> = _timerExpired.asStateFlow()

    // UI state for session time limit reached
    private val _sessionLimitReached = MutableStateFlow(false)
    val sessionLimitReached: StateFlow<Boolean> = _sessionLimitReached.asStateFlow()

    // UI state for detecting session cleanup
    private val _unexpectedDisconnect = MutableStateFlow<String?>(null)
    val unexpectedDisconnect: StateFlow<String?> = _unexpectedDisconnect.asStateFlow()

    // SHARED flow for incoming remote events
    private val _remoteEventFlow = MutableSharedFlow<RemoteEvent>(extraBufferCapacity = 100)

    // Variables for session state monitoring
    private var appContext: Context? = null
    /**
     * Set once by initialize; flushBuffer, createSession and joinSession stop without doing
     * anything while it is null.
     */
    private var myDeviceId: String? = null
    /**
     * Tracks whether a client is present, so the host's timer starts only when a client shows up
     * rather than on every update of the document.
     */
    private var hasClientConnected = false
    private var monitorJob: Job? = null
    private var joinJob: Job? = null
    /**
     * Kept so that disconnect can cancel the subscription that startListening opened.
     */
    private var eventsSocket: okhttp3.WebSocket? = null

    // Timer variables for session duration
    private val timerScope = CoroutineScope(Dispatchers.Default + Job())

    /**
     * With no session or device id this returns before touching the buffer, so queued events stay
     * until resetSessionVars or disconnect clears them. The batch is copied under the lock and the
     * buffer emptied, so events added while the send is running go into the next batch.
     */
    private fun flushBuffer() {
        val sessionId = _sessionState.value.currentSessionDocId
        if (sessionId == null || myDeviceId == null) return

        val batch = mutableListOf<RemoteEvent>()
        synchronized(eventBuffer) {
            if (eventBuffer.isEmpty()) return
            batch.addAll(eventBuffer)
            eventBuffer.clear()
        }

        scope.launch {
            val batchJson = Gson().toJson(batch)
            val senderId = myDeviceId ?: return@launch
            AppwriteManager.sendEventBatch(sessionId, senderId, batchJson)
        }
    }

    /**
     * Uses an inclusive range, so it gives one of 900000 six-digit values with no leading zero;
     * this code does not check that the PIN is unique.
     */
    private fun generatePin(): String {
        return (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
    }

    /**
     * Monitor session state to detect host/client disconnections.
     */
    private fun monitorSessionState(sessionId: String) {
        // Collects until disconnect cancels the job or the flow ends; an exception is logged and
        // ends the monitoring for this session.
        monitorJob = scope.launch {
            Log.d(TAG, "Starting to monitor session state for: $sessionId")
            try {
                AppwriteManager.observeSessionState(sessionId).collect { sessionData ->
                    if (sessionData == null) {
                        // Session deleted
                        Log.i(TAG, "Session deleted. Disconnecting.")
                        // Only a client shows the ended message; disconnect cancels the host's own
                        // monitor before it deletes the document.
                        val isHost = _sessionState.value.isHost
                        if (!isHost) {
                            val msg = appContext?.getString(R.string.session_ended_disconnect) ?: "Session Ended"
                            _unexpectedDisconnect.value = msg
                        }
                        // Runs inside monitorJob, so the cancel in disconnect stops this
                        // collection at its next suspension point.
                        disconnect()
                    } else {
                        val clientDeviceId = sessionData["client_device_id"] as? String

                        // For the host, a client id in the document means CONNECTED_AS_HOST with
                        // two peers, and no id means HOSTING with one peer. A client's state is
                        // returned unchanged.
                        _sessionState.update { currentState ->
                            if (currentState.isHost) {
                                if (clientDeviceId != null) {
                                    if (!hasClientConnected) {
                                        Log.i(TAG, "Client connected: $clientDeviceId")
                                        hasClientConnected = true
                                        // Start timer if a limit is defined
                                        if (sessionTimeLimitSeconds > 0) {
                                            startTimer(sessionTimeLimitSeconds, isTrial = false)
                                        }
                                    }
                                    currentState.copy(
                                        connectionStatus = ConnectionStatus.CONNECTED_AS_HOST,
                                        peerCount = 2
                                    )
                                } else {
                                    if (hasClientConnected) {
                                        Log.i(TAG, "Client disconnected")
                                        hasClientConnected = false
                                    }
                                    currentState.copy(
                                        connectionStatus = ConnectionStatus.HOSTING,
                                        peerCount = 1
                                    )
                                }
                            } else {
                                // I am client
                                currentState
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in session state monitor", e)
            }
        }
    }

    // Session duration limit in seconds (Host only)
    private var sessionTimeLimitSeconds: Int = 0

    /**
     * Called once a session exists and before listening and monitoring begin, so the monitor sees
     * the new limit and the cleared flags from its first update.
     */
    private fun resetSessionVars(timeLimitMinutes: Int) {
        _timerExpired.value = false
        _sessionLimitReached.value = false
        _remainingSeconds.value = null
        hasClientConnected = false
        sessionTimeLimitSeconds = timeLimitMinutes * 60
        synchronized(eventBuffer) { eventBuffer.clear() }
    }

    /**
     * A payload is first read as an array of events, which are emitted in array order, and then as
     * a single event. If both parsers fail, the payload is logged and dropped. Emitting needs a
     * coroutine because this callback cannot suspend.
     */
    private fun startListening(sessionId: String) {
        try {
            eventsSocket = AppwriteManager.subscribeToEvents(sessionId) { json ->
                try {
                    val gson = Gson()
                    try {
                        val batch = gson.fromJson(json, Array<RemoteEvent>::class.java)
                        scope.launch { batch.forEach { _remoteEventFlow.emit(it) } }
                    } catch (e: Exception) {
                        try {
                            val event = gson.fromJson(json, RemoteEvent::class.java)
                            scope.launch { _remoteEventFlow.emit(event) }
                        } catch (e2: Exception) {
                            Log.e(TAG, "Failed to parse payload: $json", e2)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing event", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting event listener", e)
        }
    }


    init {
        sessionState = _sessionState.asStateFlow()
        currentSessionId = _sessionState.map { it.sessionId }
        isHost = _sessionState.map { it.isHost }
    }

    /**
     * Clear the session limit reached flag.
     */
    fun clearSessionLimitReached() {
        _sessionLimitReached.value = false
    }

    /**
     * Clear the timer expired flag.
     */
    fun clearTimerExpired() {
        _timerExpired.value = false
    }

    /**
     * Clear the unexpected disconnect flag.
     */
    fun clearUnexpectedDisconnect() {
        _unexpectedDisconnect.value = null
    }

    /**
     * Safe to call again: only the application context is kept, so no Activity is held, and the
     * device id lookup and Appwrite setup run only the first time.
     */
    fun initialize(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
        if (myDeviceId == null) {
            myDeviceId = FirebaseTrialManager.getDeviceId(context)
            // Initialize the Appwrite SDK
            AppwriteManager.initialize(context)
        }
    }

    /**
     * Returns silently unless the state is IDLE. If no device id can be found, the coroutine stops
     * and the state stays IDLE.
     */
    fun createSession(context: Context, timeLimitMinutes: Int = 0) {
        val currentState = _sessionState.value
        if (currentState.connectionStatus != ConnectionStatus.IDLE) {
            return
        }

        initialize(context)

        scope.launch {
            val deviceId = myDeviceId ?: return@launch
            val pin = generatePin()
            // The PIN and HOSTING status are published before the server document exists, so the
            // UI can show the PIN at once.
            _sessionState.update {
                it.copy(
                    connectionStatus = ConnectionStatus.HOSTING,
                    sessionPin = pin,
                    isHost = true,
                    peerCount = 1
                )
            }

            val sessionDocId = try {
                AppwriteManager.createSession(pin, deviceId)
            } catch(e:Exception) {
                Log.e(TAG, "Crash prevention: createSession failed", e)
                null
            }

            if (sessionDocId != null) {
                // Update state with session ID
                _sessionState.update { it.copy(sessionId = sessionDocId, currentSessionDocId = sessionDocId) }
                Log.d(TAG, "Created session: $pin (Doc: $sessionDocId)")
                // Listening and monitoring start only after the document id is stored, since
                // flushBuffer and disconnect read currentSessionDocId.
                resetSessionVars(timeLimitMinutes)
                startListening(sessionDocId)
                monitorSessionState(sessionDocId)
            } else {
                Log.e(TAG, "Failed to create session")
                val errorMsg = appContext?.getString(R.string.session_create_error) ?: "Failed to create session"
                _sessionState.update {
                    it.copy(
                        connectionStatus = ConnectionStatus.ERROR,
                        errorMessage = errorMsg
                    )
                }
                // The error stays visible for three seconds, then the state goes back to IDLE so
                // the user can try again.
                delay(3000)
                _sessionState.value = RemoteSessionState()
            }
        }
    }

    /**
     * A failed PIN lookup and a refused join produce the same not-found error. On success the
     * client sets two peers itself, because the monitor never changes a client's state.
     */
    fun joinSession(context: Context, pin: String) {
        val currentState = _sessionState.value
        // The status stays IDLE while the PIN is looked up, so a join still running also returns.
        if (currentState.connectionStatus != ConnectionStatus.IDLE || joinJob?.isActive == true) {
            return
        }

        initialize(context)

        joinJob = scope.launch {
            val sessionDocId = try {
                AppwriteManager.findSessionByPin(pin)
            } catch(e: Exception) {
                Log.e(TAG, "Crash prevention: findSessionByPin failed", e)
                null
            }
            // A missing device id ends the join with no error shown, and the state stays IDLE.
            val deviceId = myDeviceId ?: return@launch
            if (sessionDocId == null || !AppwriteManager.joinSessionAsClient(sessionDocId, deviceId)) {
                Log.e(TAG, "Session not found for PIN: $pin")
                val errorMsg = appContext?.getString(R.string.session_not_found_error) ?: "Session not found"
                _sessionState.update {
                    it.copy(
                        connectionStatus = ConnectionStatus.ERROR,
                        errorMessage = errorMsg
                    )
                }
                delay(3000)
                _sessionState.value = RemoteSessionState()
                return@launch
            }

            _sessionState.update {
                it.copy(
                    connectionStatus = ConnectionStatus.CONNECTED_AS_CLIENT,
                    sessionId = sessionDocId,
                    sessionPin = pin,
                    isHost = false,
                    peerCount = 2,
                    currentSessionDocId = sessionDocId
                )
            }

            Log.d(TAG, "Joined session: $pin")
            // A client has no limit of its own; the countdown is started only by the host's
            // monitor.
            resetSessionVars(0)
            startListening(sessionDocId)

            monitorSessionState(sessionDocId)
        }
    }

    fun disconnect() {
        // Read before the state is reset, because the reset clears both values.
        val sessionToClose = _sessionState.value.currentSessionDocId
        val wasHost = _sessionState.value.isHost
        // Stop watching first, so this side's own delete is not read as the peer ending the session;
        // a join still running or showing its error stops too.
        monitorJob?.cancel()
        monitorJob = null
        joinJob?.cancel()
        eventsSocket?.cancel()
        eventsSocket = null

        // OPTIMISTIC UPDATE: Update UI immediately
        _sessionState.value = RemoteSessionState()

        // Remote cleanup needs a document id, so a join that failed before it got one has nothing
        // to release.
        if (sessionToClose != null && AppwriteManager.isInitialized()) {
            scope.launch {
                // A client only leaves; the session document and its events belong to the host.
                if (!wasHost) {
                    AppwriteManager.leaveSessionAsClient(sessionToClose)
                    return@launch
                }
                // Parallelize deletion. Don't block events cleanup on Session doc delete.
                launch {
                    Log.d(TAG, "Starting session document deletion: $sessionToClose")
                    AppwriteManager.deleteSession(sessionToClose)
                }
                launch {
                    Log.d(TAG, "Starting events cleanup: $sessionToClose")
                    AppwriteManager.cleanupSessionResources(sessionToClose)
                }
            }
        }

        // Buffered events are thrown away, not flushed, because the session they belong to is
        // gone.
        synchronized(eventBuffer) { eventBuffer.clear() }
        stopTimer()
    }

    /**
     * Example: nine events within 100 ms go out as one batch when the delay ends. A tenth event
     * flushes at once, and the delay coroutine that is still pending later finds the buffer empty
     * and returns.
     */
    fun sendEvent(event: RemoteEvent) {
        synchronized(eventBuffer) {
            eventBuffer.add(event)
        }

        // Always flush if buffer is full
        if (eventBuffer.size >= MAX_BUFFER_SIZE) {
            flushBuffer()
            return
        }

        // OPTIMIZATION: Only start a new batch delay if we aren't already waiting
        if (bufferJob?.isActive == true) return

        // Otherwise, start a new batch delay
        bufferJob = scope.launch {
            delay(BATCH_INTERVAL_MS)
            flushBuffer()
        }
    }

    /**
     * Collectors receive only events emitted after they subscribe.
     */
    fun observeEvents(): SharedFlow<RemoteEvent> = _remoteEventFlow.asSharedFlow()
    /**
     * Emits the count again each time any field of the state changes.
     */
    fun observePeerCount(): Flow<Int> = _sessionState.map { it.peerCount }

    // Timer variables for session duration
    private var timerJob: Job? = null
    /**
     * Null means no countdown is running; zero means one has finished.
     */
    private val _remainingSeconds = MutableStateFlow<Int?>(null)
    val remainingSeconds: StateFlow<Int?> = _remainingSeconds.asStateFlow()

    /**
     * Start a stable countdown timer for session or trial.
     */
    fun startTimer(durationSeconds: Int, isTrial: Boolean = false) {
        stopTimer()
        _remainingSeconds.value = durationSeconds
        if (isTrial) _timerExpired.value = false else _sessionLimitReached.value = false

        timerJob = timerScope.launch {
            var remaining = durationSeconds

            while (remaining > 0) {
                delay(1000)
                remaining--
                _remainingSeconds.value = remaining
            }

            // Timer finished
            _remainingSeconds.value = 0
            if (isTrial) {
                _timerExpired.value = true
            } else {
                _sessionLimitReached.value = true
                // A session limit ends the session; when the host reaches it, disconnect deletes
                // the document, and the client's monitor then reports that the session has ended.
                disconnect()
            }
        }
    }

    /**
     * Also called by disconnect, including from inside the finishing countdown, where cancelling
     * its own job comes after all of its work is done.
     */
    fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
        _remainingSeconds.value = null
    }
}
