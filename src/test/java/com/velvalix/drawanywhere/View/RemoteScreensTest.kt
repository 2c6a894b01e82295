/*
 * Robolectric tests of the Remote tab and the drawing screens against AppwriteStubServer, with the
 * second device's side played by direct AppwriteManager calls. The screens are read through
 * Compose semantics. windows() finds every window's views through WindowManagerGlobal, their
 * Compose roots are flattened into nodes, and click(), tap() and typePin() act on nodes found by
 * text. Server work runs off the main thread, so waitFor polls a condition, idling the main looper
 * and sleeping, until a real-time deadline. RemoteSessionManager holds the session state all tests
 * share, and tearDown closes the screen, disconnects and waits until that state is idle.
 */
package com.velvalix.drawanywhere.View

import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.velvalix.appwritestub.AppwriteStubServer
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.AdConfigManager
import com.velvalix.drawanywhere.Util.ConfigLoader
import com.velvalix.drawanywhere.model.RemoteFeatureConfig
import com.velvalix.drawanywhere.remote.AppwriteManager
import com.velvalix.drawanywhere.remote.ConnectionStatus
import com.velvalix.drawanywhere.remote.RemoteSessionManager
import com.velvalix.drawanywhere.remote.RemoteSessionTest
import com.velvalix.drawanywhere.remote.generateQrCode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel
import com.velvalix.drawanywhere.activity.DrawActivity
import com.velvalix.drawanywhere.remote.RemoteEvent
import com.velvalix.drawanywhere.activity.ScreenDriver
import drawing.BrushType
import drawing.ExportFormat
import java.util.concurrent.CopyOnWriteArrayList
import android.view.MotionEvent
import com.velvalix.drawanywhere.drawview.views.DrawContainerView
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.util.concurrent.TimeUnit

/**
 * The Remote tab as two users run it: this app (the Robolectric device) and a second device
 * ("device-b") making the Appwrite calls its own app makes, both on the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteScreensTest {
    companion object {
        // One stand-in server for the remote tests: AppwriteManager keeps the endpoint it first reads.
        val server: AppwriteStubServer get() = RemoteSessionTest.server
        /**
         * The second device's id, read back as the session's host_device_id when that device
         * hosts.
         */
        const val PEER = "device-b"
    }

    /**
     * useServer runs before initialize in the same initializer, so AppwriteManager reads the test
     * server's endpoint.
     */
    private val app = RuntimeEnvironment.getApplication().also { RemoteSessionTest.useServer(); AppwriteManager.initialize(it) }
    /**
     * A getter, so each poll reads the latest state.
     */
    private val state get() = RemoteSessionManager.sessionState.value
    /**
     * The bundled remote feature config; its section titles and status messages are the texts the
     * tests click and check.
     */
    private val config = ConfigLoader.loadRemoteFeatureConfig(app)
    /**
     * Only built here; show() and clientScreen() call setup() when a test needs the screen.
     */
    private val screen = Robolectric.buildActivity(ComponentActivity::class.java)
    private val activity get() = screen.get()

    private fun show(cfg: RemoteFeatureConfig = config) {
        screen.setup()
        activity.setContent { RemoteLandingView(cfg) }
        idle()
    }

    /**
     * Advances the main looper by 20 ms and runs whatever is due.
     */
    private fun idle() = ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)

    /**
     * Each round fails once the deadline has passed, naming the wait, the latest toast and the
     * screen's texts. Otherwise it idles and sleeps 20 ms so the server threads can answer.
     */
    private fun waitFor(what: String, ms: Long = 6000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            assertTrue("timed out waiting for $what; toast: ${toast()}; screen: ${texts()}", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        // WindowManagerGlobal's mViews lists the root view of every window, dialogs included, so
        // dialog texts are found too; toList copies the list before it is searched.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (views.get(global.getMethod("getInstance").invoke(null)) as List<View>).toList()
    }

    /**
     * Descends through view groups to reach every Compose root.
     */
    private fun composeRoots(v: View): List<RootForTest> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A pre-order list of a node and all its descendants.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    /**
     * The unmerged tree keeps each Text as its own node, so exact text matches work inside merged
     * buttons.
     */
    private fun nodes() = windows().flatMap(::composeRoots).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    /**
     * Texts and content descriptions both count, so an icon with a description can be clicked by
     * that description.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    private fun texts() = nodes().flatMap { it.texts() }
    private fun shows(text: String) = texts().any { text in it }

    private fun click(text: String) {
        // Takes the first node whose text matches exactly; first() throws if the text is not on
        // screen.
        var node: SemanticsNode? = nodes().first { n -> n.texts().any { it == text } }
        // Climbs to the nearest ancestor with an OnClick action, since the text often sits inside
        // the clickable element.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        // Runs the click action directly, without touch events.
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** A real tap at the node's centre (the drawing screen's menu button handles its own touches). */
    private fun tap(text: String) {
        // Takes the first root found, the activity's own window.
        val root = windows().flatMap(::composeRoots).first()
        val c = nodes().first { n -> n.texts().any { it == text } }.boundsInRoot.center
        // Sends a DOWN and an UP at the same point, with both times 0.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) (root as View).dispatchTouchEvent(MotionEvent.obtain(0, 0, a, c.x, c.y, 0))
        idle()
    }

    /**
     * Depth-first search for the first DrawContainerView.
     */
    private fun drawView(v: View): DrawContainerView? = v as? DrawContainerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { drawView(g.getChildAt(it)) } }

    /** Joins the second device's session [pin] and shows the client drawing screen. */
    private fun clientScreen(pin: String): DrawContainerView {
        // The drawing screen's endless animations: frames advance only with the clock.
        ShadowChoreographer.setPaused(true)
        // Joins first, so the client view opens on a session that is already connected.
        RemoteSessionManager.joinSession(app, pin)
        waitFor("joined") { state.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT }
        screen.setup()
        activity.setContent { RemoteClientView(config) }
        idle()
        // Waits for a width, because strokes are sent as fractions of it.
        return drawView(activity.window.decorView)!!.also { pen -> waitFor("laid out") { pen.width > 0 } }
    }

    private fun typePin(pin: String) {
        // The PIN field is the only node that accepts SetText.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(pin))
        idle()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The second device hosts with [pin] and listens for its session's realtime messages. */
    private fun peerHosts(pin: String): String = runBlocking { AppwriteManager.createSession(pin, PEER)!! }
    /**
     * The realtime channel of one session document, used to count its listeners on the server.
     */
    private fun sessionChannel(id: String) = "databases.drawanywhere.collections.sessions.documents.$id"
    /**
     * The document's current fields, or null once the session is deleted.
     */
    private fun sessionDoc(id: String) = runBlocking { AppwriteManager.observeSessionState(id).first() }

    private fun scanned(raw: String) {
        // A proxy BarcodeSource that answers raw for the raw and display value, an empty bounding
        // box, 0 for format and value type, and null for anything else.
        val source = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, m, _ ->
            when (m.name) { "getRawValue", "getDisplayValue" -> raw; "getBoundingBox" -> Rect(); "getFormat", "getValueType" -> 0; else -> null }
        } as BarcodeSource
        // The scanner's success listener: what the Play services scanner hands back after a scan.
        Class.forName("com.velvalix.drawanywhere.View.RemoteLandingViewKt").declaredMethods
            .first { it.name == "onQrCodeScanned" }.apply { isAccessible = true }
            .invoke(null, activity, kotlinx.coroutines.MainScope(), Barcode(source))
        // Runs what the scan posted.
        idle()
    }

    @org.junit.Before
    fun pointComposeAtThisTest() = com.velvalix.drawanywhere.activity.ScreenDriver.prepare()

    @After
    fun tearDown() {
        // The screen closes before the session ends and its limit and disconnect flags are
        // cleared.
        screen.pause().stop().destroy()
        RemoteSessionManager.disconnect()
        RemoteSessionManager.clearUnexpectedDisconnect()
        RemoteSessionManager.clearSessionLimitReached()
        // Allows up to eight seconds for the disconnect's server calls.
        waitFor("idle", 8000) { state.isIdle }
        // Run what the screen left queued, so the next test's UI dispatcher is not left waiting on it.
        idle()
    }

    @Test
    fun hostSharesPinAndQrThenSeesTheClientAndDisconnects() {
        show()
        click(config.hostSection.title)
        // The PIN, its display on screen and the session document must all be present.
        waitFor("pin shown") { state.sessionPin != null && shows(state.sessionPin!!) && state.currentSessionDocId != null }
        val pin = state.sessionPin!!
        val id = state.currentSessionDocId!!
        // The PIN is six digits.
        assertTrue(pin.matches(Regex("\\d{6}")))
        assertTrue(shows(config.statusMessages.hostActive) && shows(app.getString(R.string.waiting_for_connection)))

        click("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the resource message formatted with the PIN and the package name.
        assertEquals(app.getString(R.string.share_connection_msg, pin, app.packageName), sent.getStringExtra(Intent.EXTRA_TEXT))

        click("Show QR")
        // The QR dialog shows the PIN a second time, so a count of 2 means the dialog is open and
        // 1 means it has closed.
        waitFor("qr dialog") { texts().count { it == pin } == 2 }
        // Encodes the DrawAnywhere: prefix with the PIN and decodes the result with ZXing,
        // checking that the QR code round-trips.
        val qr = generateQrCode("DrawAnywhere:$pin")!!
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals("DrawAnywhere:$pin", decoded.text)
        click("Close")
        waitFor("qr closed") { texts().count { it == pin } == 1 }

        // The other device joins with the PIN: the host sees it and the session limit counts down.
        runBlocking { assertTrue(AppwriteManager.joinSessionAsClient(AppwriteManager.findSessionByPin(pin)!!, PEER)) }
        waitFor("connected") { shows(app.getString(R.string.remote_connected)) }
        assertTrue(shows(app.getString(R.string.remote_instruction_host)))
        // The limit counts down from 10:00, so the first reading is 10:00 or a 09: value.
        waitFor("countdown") { texts().any { it.startsWith("Time remaining: 09:") || it == "Time remaining: 10:00" } }

        click("Disconnect")
        waitFor("landing again") { state.isIdle && shows(config.hostSection.title) }
        // The host's disconnect deletes the session document.
        waitFor("session deleted") { sessionDoc(id) == null }
    }

    @Test
    fun clientJoinsWithPinAndLeavesWithoutEndingTheHostsSession() {
        // The peer hosts; this app will be the client.
        val id = peerHosts("135790")
        show()
        click(config.remoteSection.title)
        typePin("135790")
        click("Join")
        waitFor("joined") { state.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT && shows(app.getString(R.string.connected_to_host)) }
        // The latest toast is the connecting notice shown on Join.
        assertEquals(app.getString(R.string.connecting), toast())
        assertEquals(PEER, sessionDoc(id)!!["host_device_id"])
        // This device's id is stored as the client.
        assertTrue(sessionDoc(id)!!["client_device_id"] is String)

        click("Disconnect")
        // Leaving clears only the client field.
        waitFor("left") { state.isIdle && sessionDoc(id)?.get("client_device_id") == null }
        // The host's session remains active.
        assertEquals("active", sessionDoc(id)!!["status"])
    }

    @Test
    fun scannerUnavailableFallsBackToPinAndAScannedCodeJoinsUntilTheHostEnds() {
        val id = peerHosts("246802")
        show()
        click(config.remoteSection.title)
        click("Scan QR Code")
        // With no scanner in this environment the toast shows, and the PIN field and Join button
        // take its place.
        assertEquals(app.getString(R.string.scanner_unavailable), toast())
        assertTrue(shows("Enter PIN") && shows("Join"))

        // A code without the session prefix gives invalid_qr and leaves the state idle.
        scanned("not a session")
        assertEquals(app.getString(R.string.invalid_qr), toast())
        assertTrue(state.isIdle)
        scanned("DrawAnywhere:246802")
        waitFor("joined") { state.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT && state.currentSessionDocId == id }

        // Deleting the session before the client listens would leave the client no message to
        // receive.
        waitFor("client listens") { server.subscribers(sessionChannel(id)) > 0 }
        // The host ends the session: the client is told and returns to the landing page.
        runBlocking { AppwriteManager.deleteSession(id) }
        // The client hears of the deletion, shows the end toast and returns to idle.
        waitFor("ended") { state.isIdle && toast() == app.getString(R.string.session_ended_disconnect) }
        waitFor("landing") { shows(config.remoteSection.title) }
    }

    @Test
    fun unknownPinIsAnsweredWithNotFound() {
        show()
        click(config.remoteSection.title)
        // No session has this PIN.
        typePin("000001")
        click("Join")
        waitFor("not found") { toast() == app.getString(R.string.session_not_found_error) }
        // Nothing from the failed join is kept.
        assertNull(state.sessionPin)
    }

    @Test
    fun afterTheTrialTheUnpaidUserIsRefusedWithThePurchaseDialog() {
        // A zero-minute trial has already ended.
        show(config.copy(premiumSettings = config.premiumSettings.copy(trialDurationMinutes = 0)))
        click(config.hostSection.title)
        val pro = AdConfigManager.getEnabledSubscriptions().first { it.product_id == "pro_monthly" }
        // The purchase dialog shows the pro subscription's legal text.
        waitFor("purchase dialog") { shows(pro.legal_text) }
        assertTrue(shows(app.getString(R.string.trial_expired)))
        // Gives any session work time to surface before the idle state is checked.
        Thread.sleep(300)
        idle()
        assertTrue(state.isIdle)
        click(config.remoteSection.title)
        // The join side is refused as well, since the scanner option never shows.
        assertTrue(!shows("Scan QR Code"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun clientDrawingOnTheClientScreenAppearsOnTheHostsOverlayCanvas() {
        // The peer hosts and then listens to its own session's event batches; each batch is a JSON
        // array of RemoteEvent.
        val peerId = peerHosts("864200")
        val batches = CopyOnWriteArrayList<String>()
        val peerSocket = AppwriteManager.subscribeToEvents(peerId) { batches.add(it) }
        val pen = clientScreen("864200")
        // Opaque green.
        val green = 0xFF00C000.toInt()
        pen.drawColor = green
        // Each stroke goes from x 40 through 120 to 200 at one height, in view pixels.
        fun stroke(y: Float) = listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 200f)
            .forEach { (a, x) -> pen.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0)) }
        // Each sheet action closes the sheet (the menu button then takes a second tap to reopen it);
        // events leave in 100 ms batches.
        fun sheet(item: String) {
            // Taps the menu until the sheet with Reset is open, letting 500 ms of screen time run
            // on each try.
            while (!shows("Reset")) { tap("Drawing tools"); ScreenDriver.idle(500) }
            click(item)
            // Waits longer than one batch interval, so each action's batch leaves before the next
            // action.
            Thread.sleep(150)
        }
        // Two strokes, at y 300 and then at y 200.
        stroke(300f)
        stroke(200f)
        // The tool change is sent before Undo, so it is among the events replayed before the undo.
        pen.drawingTool = BrushType.CIRCLE
        sheet("Undo")
        sheet("Clear")
        // Clear is the last action, so its arrival means every batch is in.
        waitFor("the client's events at the host device") { batches.any { "Clear" in it } }
        peerSocket.cancel()
        val sent = batches.flatMap { Gson().fromJson(it, Array<RemoteEvent>::class.java).toList() }
        // Positions travel as fractions of the width: 40 px on a 400 px view would be 0.1.
        assertEquals(40f / pen.width, sent.first { it.type == RemoteEvent.EventType.PathStart }.x, 0.01f)

        // The same events reach this app when it hosts: its overlay (DrawActivity) draws them.
        RemoteSessionManager.disconnect()
        waitFor("left") { state.isIdle }
        // This app now hosts a fresh session.
        RemoteSessionManager.createSession(app)
        waitFor("hosting") { state.currentSessionDocId != null }
        val id = state.currentSessionDocId!!
        waitFor("host listens") { server.subscribers(sessionChannel(id)) > 0 }
        runBlocking { assertTrue(AppwriteManager.joinSessionAsClient(id, PEER)) }
        waitFor("client seen") { state.connectionStatus == ConnectionStatus.CONNECTED_AS_HOST }
        val host = Robolectric.buildActivity(DrawActivity::class.java).setup()
        idle()
        val canvas = drawView(host.get().window.decorView)!!
        // The same DrawSheetViewModel the activity uses, looked up through the activity's
        // provider.
        val model = ViewModelProvider(host.get())[DrawSheetViewModel::class.java]
        waitFor("host canvas") { canvas.width > 0 && model.canvasWidth > 0f }
        // One sample point per stroke at x 120: the first stroke at y 300, the second at y 200.
        val moves = sent.filter { it.type == RemoteEvent.EventType.PathMove }
        // Exports the canvas as BITMAP bytes and decodes them for pixel reads.
        val bitmap = { canvas.captureDrawing(ExportFormat.BITMAP)!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
        // Scales each fraction by the host canvas size to get the pixel to sample.
        fun pixels() = bitmap().let { b -> moves.map { b.getPixel((it.x * canvas.width).toInt(), (it.y * canvas.height).toInt()) } }
        fun peerSends(events: List<RemoteEvent>) = runBlocking { AppwriteManager.sendEventBatch(id, PEER, Gson().toJson(events)) }
        val undo = sent.indexOfFirst { it.type == RemoteEvent.EventType.Undo }
        // Sends everything before Undo: both strokes and the tool change.
        peerSends(sent.subList(0, undo))
        waitFor("strokes on the host") { pixels() == listOf(green, green) && canvas.drawingTool == BrushType.CIRCLE }
        peerSends(listOf(sent[undo]))
        // Undo removes the later stroke, so only the first sample stays green.
        waitFor("undone") { pixels() == listOf(green, 0) }
        peerSends(sent.subList(undo + 1, sent.size))
        // Clear empties both sample points.
        waitFor("cleared") { pixels() == listOf(0, 0) }
        // Emoji and effects (which the client's sheet sends) land on the host's overlay too.
        peerSends(listOf(RemoteEvent(RemoteEvent.EventType.AddEmoji, emoji = "\uD83D\uDD25"),
            RemoteEvent(RemoteEvent.EventType.TriggerEffect, effectType = "CONFETTI")))
        // The effect view's particles list, read by reflection.
        val particles = model.particleEffectView!!.let { v -> v.javaClass.getDeclaredField("particles").apply { isAccessible = true }.get(v) as List<*> }
        waitFor("emoji and effect") { model.emojiItems.any { it.emoji == "\uD83D\uDD25" } && particles.isNotEmpty() }
        host.pause().stop().destroy()
    }

    @Test
    fun clientDetachesToTheOverlay() {
        peerHosts("864201")
        clientScreen("864201")
        // Detach opens the overlay with the smooth transition flag and finishes the client screen,
        // while the session stays connected as client.
        click("Detach")
        val overlay = shadowOf(activity).nextStartedActivity
        assertEquals(DrawActivity::class.java.name, overlay.component!!.className)
        assertTrue(overlay.getBooleanExtra("SMOOTH_TRANSITION", false))
        // ScreenDriver.idle runs the screen's time so the finish can take place.
        waitFor("client screen closed") { ScreenDriver.idle(100); activity.isFinishing }
        assertEquals(ConnectionStatus.CONNECTED_AS_CLIENT, state.connectionStatus)
    }

    @Test
    fun clientEndsItsSideFromTheSheetsCard() {
        val id = peerHosts("864202")
        clientScreen("864202")
        // The sheet's session card carries End session.
        while (!shows("End session")) { tap("Drawing tools"); ScreenDriver.idle(500) }
        assertTrue(shows("Remote session active"))
        click("End session")
        // Leaving clears the client field and returns the state to idle.
        waitFor("left") { state.isIdle && sessionDoc(id)?.get("client_device_id") == null }
        // The session keeps its PIN and stays active for the host.
        assertEquals("864202", sessionDoc(id)!!["pin"])
        assertEquals("active", sessionDoc(id)!!["status"])
    }

    @Test
    fun sizeChangeFromTheOverlayReachesTheHostAtTheSamePixelWidth() {
        val peerId = peerHosts("864203")
        val batches = CopyOnWriteArrayList<String>()
        val peerSocket = AppwriteManager.subscribeToEvents(peerId) { batches.add(it) }
        // With frames paused, they advance only as the test idles.
        ShadowChoreographer.setPaused(true)
        RemoteSessionManager.joinSession(app, "864203")
        waitFor("joined") { state.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT }
        val overlay = Robolectric.buildActivity(DrawActivity::class.java).setup()
        // Runs screen time on each poll until the overlay's canvas has a width.
        waitFor("laid out") { ScreenDriver.idle(100); (drawView(overlay.get().window.decorView)?.width ?: 0) > 0 }
        val canvas = drawView(overlay.get().window.decorView)!!
        while (!shows("Size")) { tap("Drawing tools"); ScreenDriver.idle(500) }
        click("Size")
        // Sets the size slider to 40 through its SetProgress action.
        nodes().first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!.invoke(40f)
        waitFor("the size at the host device") { batches.any { "ChangeStrokeWidth" in it } }
        peerSocket.cancel()
        val sent = batches.flatMap { Gson().fromJson(it, Array<RemoteEvent>::class.java).toList() }
            .first { it.type == RemoteEvent.EventType.ChangeStrokeWidth }
        // The host scales the fraction by its own view's width (RemoteEventProcessor).
        assertEquals(40f, sent.strokeWidth * canvas.width, 0.01f)
        overlay.pause().stop().destroy()
    }

    @Test
    fun sessionLimitEndsTheHostsSessionWithADialog() {
        ShadowChoreographer.setPaused(true)
        // This app hosts with no client.
        RemoteSessionManager.createSession(app)
        waitFor("hosting") { state.currentSessionDocId != null }
        val id = state.currentSessionDocId!!
        val host = Robolectric.buildActivity(DrawActivity::class.java).setup()
        // The limit passed here is short enough that the dialog appears within waitFor's six
        // seconds.
        RemoteSessionManager.startTimer(1)
        waitFor("limit dialog") { ScreenDriver.idle(100); shows(app.getString(R.string.session_limit_message)) }
        // By the time the dialog appears, the session has already ended here.
        assertTrue(shows(app.getString(R.string.session_ended_title)) && state.isIdle)
        // Ending at the limit deletes the document.
        waitFor("session deleted") { sessionDoc(id) == null }
        click(app.getString(R.string.ok))
        waitFor("dialog closed") { ScreenDriver.idle(100); !shows(app.getString(R.string.session_limit_message)) }
        // Closes the overlay activity.
        host.pause().stop().destroy()
    }
}
