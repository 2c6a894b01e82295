/*
 * Robolectric tests of RemoteSessionManager, the singleton that hosts, joins and leaves drawing
 * sessions, run against one local AppwriteStubServer. The other device is played by calling
 * AppwriteManager directly under the id PEER. Session work finishes asynchronously, so each test
 * acts and then polls through waitFor. It polls sessionState, the timer flows or the server's
 * per-channel subscriber counts, and waitFor also runs pending main-looper work. The manager's
 * state outlives a single test, so tearDown disconnects, clears both flags and waits for idle
 * before the next test begins.
 */
package com.velvalix.drawanywhere.remote

import org.robolectric.RuntimeEnvironment
import android.app.Application
import android.graphics.BitmapFactory
import android.app.Activity
import android.view.ViewGroup
import com.google.gson.Gson
import com.velvalix.appwritestub.AppwriteStubServer
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.drawview.views.DrawContainerView
import drawing.BrushType
import drawing.ExportFormat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Two devices on one stand-in server: this app (RemoteSessionManager) and a second device making
 * the AppwriteManager calls its own app would make, under the device id "device-b".
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteSessionTest {
    companion object {
        /**
         * Created and started on first use, then shared by every test of the class; its endpoint
         * is published as the appwrite.endpoint property right after start() returns.
         */
        val server: AppwriteStubServer by lazy {
            AppwriteStubServer().start().also { System.setProperty("appwrite.endpoint", it.endpoint) }
        }

        /** Points this sandbox's AppwriteManager at [server], whatever an earlier test class set it up with. */
        fun useServer() {
            System.setProperty("appwrite.endpoint", server.endpoint)
            org.robolectric.util.ReflectionHelpers.setStaticField(AppwriteManager::class.java, "isInitialized", false)
        }
        const val PEER = "device-b"
        /**
         * SESSIONS ends in a dot because a session id is appended to it (SESSIONS + id) to name
         * one session document's channel; EVENTS names the whole events collection, so its
         * subscriber count covers listeners of every session at once.
         */
        const val SESSIONS = "databases.drawanywhere.collections.sessions.documents."
        const val EVENTS = "databases.drawanywhere.collections.events.documents"
    }

    /**
     * JUnit builds a new instance for every test, so this runs before each one; useServer comes
     * first so the endpoint property and the cleared isInitialized flag are in place when
     * initialize is called.
     */
    private val context = RuntimeEnvironment.getApplication().also { useServer(); AppwriteManager.initialize(it) }
    /**
     * A getter, not a stored value: every read, including those inside waitFor conditions, sees
     * the manager's latest state.
     */
    private val state get() = RemoteSessionManager.sessionState.value

    /**
     * Checks cond, fails once the deadline has passed, and otherwise runs queued main-looper tasks
     * and sleeps 20 ms before checking again; the default 5000 ms allows roughly 250 rounds.
     * Idling the looper lets anything posted to the main thread run while the test thread waits.
     */
    private fun waitFor(what: String, ms: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** The app hosts; returns its session id once its realtime sockets listen. */
    private fun host(limitMinutes: Int = 0): String {
        RemoteSessionManager.createSession(context, limitMinutes)
        waitFor("session") { state.currentSessionDocId != null }
        val id = state.currentSessionDocId!!
        // A document id alone is not enough: the host must also be subscribed to its session
        // document and to the events collection, or what the peer does next could arrive before
        // anyone listens.
        waitFor("host sockets") { server.subscribers(SESSIONS + id) > 0 && server.subscribers(EVENTS) > 0 }
        return id
    }

    /** The second device hosts with [pin]; returns the session id. */
    private fun peerHosts(pin: String): String {
        AppwriteManager.initialize(context)
        // This device's AppwriteManager makes the call on the peer's behalf, with PEER as host id;
        // the !! fails the test at once if no session id comes back.
        return runBlocking { AppwriteManager.createSession(pin, PEER)!! }
    }

    /**
     * The first value the session flow gives: the document's fields as a map, or null, which the
     * tests below read as the session having been deleted.
     */
    private fun sessionDoc(id: String) = runBlocking { AppwriteManager.observeSessionState(id).first() }

    @After
    fun tearDown() {
        RemoteSessionManager.disconnect()
        RemoteSessionManager.clearUnexpectedDisconnect()
        RemoteSessionManager.clearSessionLimitReached()
        waitFor("idle") { state.isIdle }
    }

    @Test
    fun hostGetsSixDigitPinThatTheSecondDeviceJoins() {
        val id = host()
        val pin = state.sessionPin!!
        // Passing pin as the message puts the actual value in a failure report; the regex accepts
        // exactly six digits.
        assertTrue(pin, pin.matches(Regex("\\d{6}")))
        assertEquals(ConnectionStatus.HOSTING, state.connectionStatus)

        runBlocking {
            assertEquals(id, AppwriteManager.findSessionByPin(pin))
            assertTrue(AppwriteManager.joinSessionAsClient(id, PEER))
        }
        waitFor("client seen") { state.connectionStatus == ConnectionStatus.CONNECTED_AS_HOST }
        // Two peers: the host itself and PEER.
        assertEquals(2, state.peerCount)
    }

    @Test
    fun joinByPinRegistersThisDeviceAsClient() {
        val id = peerHosts("246810")
        RemoteSessionManager.joinSession(context, "246810")
        waitFor("joined") { state.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT }
        assertEquals("246810", state.sessionPin)
        assertEquals(id, state.currentSessionDocId)
        assertEquals(PEER, sessionDoc(id)!!["host_device_id"])
        // PEER stays host, and the client field now holds this device's id, whose value the test
        // does not know, so only its type is checked.
        assertTrue(sessionDoc(id)!!["client_device_id"] is String)
    }

    @Test
    fun aSecondJoinTapDuringTheLookupIsIgnored() {
        val id = peerHosts("778899")
        RemoteSessionManager.joinSession(context, "778899")
        RemoteSessionManager.joinSession(context, "778899")
        waitFor("joined") { state.isConnected && server.subscribers(SESSIONS + id) > 0 }
        // Gives a second, ignored join time to open its own socket; exactly one subscriber on the
        // session channel then shows only one join got through.
        Thread.sleep(500)
        assertEquals(1, server.subscribers(SESSIONS + id))
    }

    @Test
    fun unknownPinIsAnsweredWithNotFound() {
        RemoteSessionManager.joinSession(context, "000001")
        waitFor("error") { state.connectionStatus == ConnectionStatus.ERROR }
        assertEquals(context.getString(R.string.session_not_found_error), state.errorMessage)
        // 000001 was never hosted. The error state clears by itself, and the wait here is longer
        // than the default 5000 ms to leave room for that.
        waitFor("back to idle", 6000) { state.isIdle }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun clientEventsReachTheHostsNativeCanvas() {
        val id = host()
        runBlocking { AppwriteManager.joinSessionAsClient(id, PEER) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = DrawContainerView(activity, null)
        // The view is 200x200 px, so pixel (100, 100) is its centre and a normalized width scales
        // by 200.
        activity.setContentView(view, ViewGroup.LayoutParams(200, 200))
        ShadowLooper.idleMainLooper()
        val emojis = CopyOnWriteArrayList<String>()
        view.onAddEmoji = { emojis.add(it) }
        // What the host's drawing screen does with incoming events (DrawActivity.bindCanvas).
        val processor = RemoteEventProcessor(view)
        val effects = CopyOnWriteArrayList<String>()
        // Collection runs on its own daemon thread so the test thread stays free to send and poll;
        // TriggerEffect events are recorded in effects, and all others are handed to processor.
        val collector = Thread { runBlocking { RemoteSessionManager.observeEvents().collect {
            if (it.type == RemoteEvent.EventType.TriggerEffect) effects.add(it.effectType!!) else processor.process(it)
        } } }.apply { isDaemon = true; start() }
        val green = 0xFF00FF00.toInt()
        // Gson turns the vararg array into one JSON array, sent as a single batch from PEER.
        fun send(vararg events: RemoteEvent) = runBlocking { AppwriteManager.sendEventBatch(id, PEER, Gson().toJson(events)) }
        fun pixel(): Int {
            // The NATIVE graphics mode on this test makes the captured bitmap hold rendered
            // pixels, so the colour at the centre can be compared.
            val bytes = view.captureDrawing(ExportFormat.BITMAP)!!
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size).getPixel(100, 100)
        }

        // Width 0.05 of the 200 px view gives the 10 px drawWidth asserted below; the horizontal
        // stroke at y 0.5 passes through the centre pixel, where pixel() looks for green.
        send(RemoteEvent(RemoteEvent.EventType.ChangeColor, color = green),
            RemoteEvent(RemoteEvent.EventType.ChangeStrokeWidth, strokeWidth = 0.05f),
            RemoteEvent(RemoteEvent.EventType.ChangeBrush, brushType = "PEN"),
            RemoteEvent(RemoteEvent.EventType.PathStart, 0.1f, 0.5f),
            RemoteEvent(RemoteEvent.EventType.PathMove, 0.5f, 0.5f),
            RemoteEvent(RemoteEvent.EventType.PathEnd, 0.9f, 0.5f),
            RemoteEvent(RemoteEvent.EventType.AddEmoji, emoji = "\uD83D\uDE00"),
            RemoteEvent(RemoteEvent.EventType.TriggerEffect, effectType = "CONFETTI"))
        // The effect is the batch's last event, so once it has arrived and the stroke shows, the
        // colour, width, brush and emoji events before it have been handled too.
        waitFor("stroke") { effects.isNotEmpty() && pixel() == green }
        assertEquals(listOf(green, 10, BrushType.PEN), listOf(view.drawColor, view.drawWidth, view.drawingTool))
        assertEquals(listOf("\uD83D\uDE00"), emojis)
        assertEquals(listOf("CONFETTI"), effects)

        // Each step waits for the centre pixel to flip: undo removes the stroke, redo brings it
        // back, and clear empties the canvas.
        send(RemoteEvent(RemoteEvent.EventType.Undo))
        waitFor("undo") { pixel() != green }
        send(RemoteEvent(RemoteEvent.EventType.Redo))
        waitFor("redo") { pixel() == green }
        send(RemoteEvent(RemoteEvent.EventType.Clear))
        waitFor("clear") { pixel() != green }
        collector.interrupt()
    }

    @Test
    fun broadcasterSendsTheClientsChangesToTheHostsChannel() {
        val id = peerHosts("135790")
        val payloads = CopyOnWriteArrayList<String>()
        // The peer listens on the events channel as a host would, and this starts before the join
        // so nothing the broadcaster sends can come before the subscription.
        val socket = AppwriteManager.subscribeToEvents(id) { payloads.add(it) }
        waitFor("host socket") { server.subscribers(EVENTS) > 0 }
        RemoteSessionManager.joinSession(context, "135790")
        waitFor("joined") { state.isConnected }

        val broadcaster = RemoteEventBroadcaster()
        broadcaster.sendColorChange(0xFFFF0000.toInt())
        broadcaster.sendStrokeWidthChange(0.02f)
        broadcaster.sendAction(RemoteEvent.EventType.Undo)
        waitFor("batch") { payloads.isNotEmpty() }
        // The payloads are concatenated and parsed as one JSON array, so the check needs the three
        // calls to arrive as one batch in call order, with the width 0.02 unchanged.
        val events = Gson().fromJson(payloads.joinToString("") , Array<RemoteEvent>::class.java)
        assertEquals(listOf(RemoteEvent.EventType.ChangeColor, RemoteEvent.EventType.ChangeStrokeWidth,
            RemoteEvent.EventType.Undo), events.map { it.type })
        assertEquals(0.02f, events[1].strokeWidth)
        socket.cancel()
    }

    @Test
    fun sessionLimitCountsDownOnceAClientJoinsAndEndsTheSession() {
        val id = host(limitMinutes = 1)
        // Longer than one second, so a timer that ticked from session creation would already have
        // published a value.
        Thread.sleep(1200)
        assertNull("no countdown before a client", RemoteSessionManager.remainingSeconds.value)
        runBlocking { AppwriteManager.joinSessionAsClient(id, PEER) }
        // A null value maps to 99 and fails the range, so this waits for a real countdown below a
        // minute, 1 to 59 of the 60 seconds.
        waitFor("countdown") { (RemoteSessionManager.remainingSeconds.value ?: 99) in 1..59 }

        RemoteSessionManager.startTimer(1) // the same countdown, one second long
        waitFor("limit reached") { RemoteSessionManager.sessionLimitReached.value }
        assertTrue(state.isIdle)
        // Reaching the limit also deletes the session document on the server, which reads back as
        // null.
        waitFor("session deleted") { sessionDoc(id) == null }
    }

    @Test
    fun hostDisconnectEndsTheSessionForTheClientOnly() {
        val id = host()
        runBlocking { AppwriteManager.joinSessionAsClient(id, PEER) }
        waitFor("client seen") { state.peerCount == 2 }
        // The peer's view of the session, on its own thread: it ends when the flow emits null, and
        // withTimeout makes it throw after 5000 ms otherwise.
        val clientSees = Thread { runBlocking { withTimeout(5000) {
            AppwriteManager.observeSessionState(id).first { it == null } } } }.apply { start() }
        // More than one subscriber means the thread's socket listens next to the host's own, so
        // the deletion cannot slip past it.
        waitFor("client socket") { server.subscribers(SESSIONS + id) > 1 }

        RemoteSessionManager.disconnect()
        clientSees.join(6000)
        // isAlive alone would also be false after a timeout, since the exception ends the thread;
        // the null document confirms the deletion really happened.
        assertTrue("client saw the session deleted", !clientSees.isAlive && sessionDoc(id) == null)
        // Gives a late disconnect notice time to appear before checking that none did.
        Thread.sleep(300)
        assertNull("own disconnect is no 'session ended'", RemoteSessionManager.unexpectedDisconnect.value)
    }

    @Test
    fun clientDisconnectLeavesTheHostsSessionHosting() {
        val id = peerHosts("112233")
        RemoteSessionManager.joinSession(context, "112233")
        waitFor("joined") { state.isConnected }

        RemoteSessionManager.disconnect()
        // PEER's session was created without any subscription, so zero subscribers means this
        // device closed its socket.
        waitFor("sockets closed") { server.subscribers(SESSIONS + id) == 0 }
        waitFor("client left") { sessionDoc(id)?.get("client_device_id") == null }
        // Leaving as client clears only client_device_id; the session survives with PEER still its
        // host.
        assertEquals(PEER, sessionDoc(id)!!["host_device_id"])
    }

    @Test
    fun clientSeesTheHostEndingTheSession() {
        val id = peerHosts("445566")
        RemoteSessionManager.joinSession(context, "445566")
        waitFor("client socket") { state.isConnected && server.subscribers(SESSIONS + id) > 0 }

        runBlocking { AppwriteManager.deleteSession(id) }
        // A deletion by the peer is reported as unexpected, unlike this device's own disconnect in
        // the host test above.
        waitFor("told") { RemoteSessionManager.unexpectedDisconnect.value != null }
        assertEquals(context.getString(R.string.session_ended_disconnect), RemoteSessionManager.unexpectedDisconnect.value)
        waitFor("idle") { state.isIdle }
    }

    @Test
    fun hostSeesTheClientLeaving() {
        val id = host()
        runBlocking { AppwriteManager.joinSessionAsClient(id, PEER) }
        waitFor("client seen") { state.connectionStatus == ConnectionStatus.CONNECTED_AS_HOST }
        runBlocking { AppwriteManager.leaveSessionAsClient(id) }
        // Both must hold: the status is back to HOSTING and the count is down from 2 to 1.
        waitFor("back to hosting") { state.connectionStatus == ConnectionStatus.HOSTING && state.peerCount == 1 }
    }
}
