/*
 * Wraps an Appwrite backend for shared drawing sessions: session documents hold a PIN, the host
 * and client device IDs and a status, and event documents carry drawing payloads keyed by device.
 * initialize must run first, because nearly every other method returns early or reads the lateinit
 * client, services and endpoint it sets up. A host calls createSession, a joiner resolves the PIN
 * with findSessionByPin and then calls joinSessionAsClient, and both sides stream strokes through
 * sendEventBatch. Changes come back over raw OkHttp WebSockets on the realtime endpoint rather
 * than the SDK's Realtime service. Every network call runs on Dispatchers.IO, and failures are
 * logged and turned into null, false or no-op results instead of being thrown.
 */
package com.velvalix.drawanywhere.remote

import android.content.Context
import android.util.Log
import com.velvalix.drawanywhere.R
import io.appwrite.Client
import io.appwrite.ID
import io.appwrite.Query
import io.appwrite.exceptions.AppwriteException
import io.appwrite.services.Databases
import io.appwrite.services.Realtime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * A process-wide singleton, so one client and one initialization flag serve every caller in the
 * app.
 */
object AppwriteManager {
    private const val TAG = "AppwriteManager"
    // One setting for REST and realtime: the system property appwrite.endpoint, else the string
    // resource appwrite_endpoint (the stand-in server on loopback); the realtime URL derives from it.
    private lateinit var endpoint: String
    private const val PROJECT_ID = "YOUR_APPWRITE_PROJECT_ID" 
    private const val DATABASE_ID = "drawanywhere"
    private const val COLLECTION_SESSIONS = "sessions"
    /**
     * Event documents use the sending device's ID as their document ID, so the collection holds at
     * most one current payload per device.
     */
    private const val COLLECTION_EVENTS = "events"

    private lateinit var client: Client
    private lateinit var databases: Databases
    private lateinit var realtime: Realtime
    /**
     * This flag gates the suspend APIs; it becomes true only after the endpoint, client and both
     * services have been assigned.
     */
    private var isInitialized = false

    /**
     * Idempotent: after one success, later calls return at once. If setup throws, the flag stays
     * false, so a later call tries the whole setup again.
     */
    fun initialize(context: Context) {
        if (isInitialized) return
        try {
            // The system property takes precedence over the resource, so a test or debug run can
            // redirect the app without rebuilding it.
            endpoint = System.getProperty("appwrite.endpoint") ?: context.getString(R.string.appwrite_endpoint)
            client = Client(context)
                .setEndpoint(endpoint)
                .setProject(PROJECT_ID)

            databases = Databases(client)
            realtime = Realtime(client)
            isInitialized = true
            Log.d(TAG, "Appwrite initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Appwrite: ${e.message}", e)
            // Only an AppwriteException carries the server's code and raw response; other
            // exceptions get just the message logged above.
            if (e is io.appwrite.exceptions.AppwriteException) {
                Log.e(TAG, "Appwrite Error Code: ${e.code}, Response: ${e.response}")
            }
        }
    }

    /**
     * Exposes the flag so callers can check it before depending on methods that silently do
     * nothing while it is false.
     */
    fun isInitialized() = isInitialized

    /**
     * Deletes event documents whose session_id matches. Any failure is only logged, so callers
     * cannot tell whether cleanup finished.
     */
    suspend fun cleanupSessionResources(sessionId: String) {
        if (!isInitialized) return
        withContext(Dispatchers.IO) {
            try {
                // Delete all events for this session
                val eventsList = databases.listDocuments(
                    databaseId = DATABASE_ID,
                    collectionId = COLLECTION_EVENTS,
                    queries = listOf(
                        Query.equal("session_id", sessionId),
                        Query.limit(100)
                    )
                )
                
                // total is the server's full match count, while documents holds at most the 100
                // requested by the limit, so one call deletes no more than 100 events.
                Log.d(TAG, "Found ${eventsList.total} events to cleanup")
                
                // Each delete has its own try, so one failed document does not stop the rest from
                // being attempted.
                eventsList.documents.forEach { event ->
                    try {
                        databases.deleteDocument(
                            databaseId = DATABASE_ID,
                            collectionId = COLLECTION_EVENTS,
                            documentId = event.id
                        )
                        Log.d(TAG, "Deleted event: ${event.id}")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to delete event ${event.id}", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cleaning up session resources", e)
            }
        }
    }

    /**
     * Returns the new session's document ID, or null if the manager is uninitialized or creation
     * fails. The caller uses that ID for every later session call.
     */
    suspend fun createSession(pin: String, deviceId: String): String? {
        if (!isInitialized) {
            Log.e(TAG, "createSession called before initialization!")
            return null
        }
        return withContext(Dispatchers.IO) {
            // Clean up any stale sessions for this device
            try {
                // Lists this device's sessions still marked active, so a host that crashed or
                // never ended its last session does not leave a second live PIN behind.
                val existing = databases.listDocuments(
                    databaseId = DATABASE_ID,
                    collectionId = COLLECTION_SESSIONS,
                    queries = listOf(
                        Query.equal("host_device_id", deviceId),
                        Query.equal("status", "active")
                    )
                )
                // A thrown delete leaves the loop, and the catch below absorbs it, so creation
                // always goes ahead even if some old sessions remain.
                for (doc in existing.documents) {
                    Log.i(TAG, "Cleaning up orphaned session for this device: ${doc.id}")
                    databases.deleteDocument(DATABASE_ID, COLLECTION_SESSIONS, doc.id)
                }
            } catch (e: Exception) {
                // This catch covers both a failed listing and a failed delete; neither is treated
                // as an error for creating the session.
                Log.d(TAG, "No stale sessions found or cleanup failed (expected on first run)")
            }

            try {
                // created_at is stored in whole seconds, for example 1_700_000_000_123 ms / 1000 =
                // 1_700_000_000.
                val data = mapOf(
                    "pin" to pin,
                    "host_device_id" to deviceId,
                    "status" to "active",
                    "created_at" to System.currentTimeMillis() / 1000
                )

                val document = databases.createDocument(
                    databaseId = DATABASE_ID,
                    collectionId = COLLECTION_SESSIONS,
                    documentId = ID.unique(),
                    data = data
                )
                // The labeled return makes the document ID the withContext result; the catch
                // branches below yield null as their last expression.
                return@withContext document.id
            } catch (e: AppwriteException) {
                Log.e(TAG, "Error creating session (Appwrite)", e)
                null
            } catch (e: Exception) {
                Log.e(TAG, "Error creating session (General)", e)
                null
            }
        }
    }

    /**
     * A 404 is logged as already deleted, so calling this twice or after another device removed
     * the document is harmless. Observers of the session see a .delete event and their flows end.
     */
    suspend fun deleteSession(sessionId: String) {
        if (!isInitialized) return
        withContext(Dispatchers.IO) {
            try {
                databases.deleteDocument(
                    databaseId = DATABASE_ID,
                    collectionId = COLLECTION_SESSIONS,
                    documentId = sessionId
                )
                Log.d(TAG, "Successfully deleted session document: $sessionId")
            } catch (e: AppwriteException) {
                // Only code 404 is treated as a normal outcome; every other server code is logged
                // as an error.
                if (e.code == 404) {
                    Log.d(TAG, "Session document already deleted: $sessionId")
                } else {
                    Log.e(TAG, "Error deleting session $sessionId: ${e.message} (Code: ${e.code})", e)
                }
            } catch (e: Exception) {
                Log.e(TAG, "General error deleting session", e)
            }
        }
    }

    /**
     * Keeps the document but flips status to "ended". findSessionByPin then stops matching it, and
     * observers receive this as a .update carrying the new status.
     */
    suspend fun endSession(sessionId: String) {
        if (!isInitialized) return
        withContext(Dispatchers.IO) {
            try {
                val data = mapOf("status" to "ended")
                databases.updateDocument(
                    databaseId = DATABASE_ID,
                    collectionId = COLLECTION_SESSIONS,
                    documentId = sessionId,
                    data = data
                )
                Log.d(TAG, "Session marked as ended: $sessionId")
            } catch (e: AppwriteException) {
                Log.e(TAG, "Error ending session", e)
            } catch (e: Exception) {
                Log.e(TAG, "General error ending session", e)
            }
        }
    }

    /**
     * Resolves a PIN to a session ID, matching only sessions whose status is still "active".
     */
    suspend fun findSessionByPin(pin: String): String? {
        if (!isInitialized) return null
        return withContext(Dispatchers.IO) {
            try {
                val list = databases.listDocuments(
                    databaseId = DATABASE_ID,
                    collectionId = COLLECTION_SESSIONS,
                    queries = listOf(
                        Query.equal("pin", pin),
                        Query.equal("status", "active")
                    )
                )
                // If several active sessions share the PIN, the first one in the server's result
                // order wins; an empty result gives null.
                if (list.documents.isNotEmpty()) {
                    list.documents[0].id
                } else {
                    null
                }
            } catch (e: AppwriteException) {
                Log.e(TAG, "Error finding session for PIN $pin: ${e.message} (Code: ${e.code})", e)
                e.printStackTrace()
                null
            } catch (e: Exception) {
                Log.e(TAG, "General error finding session: ${e.message}", e)
                null
            }
        }
    }

    /**
     * Records this device as the session's client. It returns true on success and false on any
     * exception. The session's status is not checked here, so callers should resolve the ID
     * through findSessionByPin first.
     */
    suspend fun joinSessionAsClient(sessionId: String, deviceId: String): Boolean {
        if (!isInitialized) return false
        return withContext(Dispatchers.IO) {
            try {
                // Update session document to set client_device_id
                val data = mapOf("client_device_id" to deviceId)
                databases.updateDocument(
                    databaseId = DATABASE_ID,
                    collectionId = COLLECTION_SESSIONS,
                    documentId = sessionId,
                    data = data
                )
                return@withContext true
            } catch (e: Exception) {
                Log.e(TAG, "Error joining session as client", e)
                return@withContext false
            }
        }
    }

    /**
     * Undoes joinSessionAsClient by clearing client_device_id on the session document; errors are
     * logged only.
     */
    suspend fun leaveSessionAsClient(sessionId: String) {
        withContext(Dispatchers.IO) {
            try {
                // The explicit type arguments are needed so the map can hold a null value, which
                // writes null to the attribute.
                val data = mapOf<String, Any?>("client_device_id" to null)
                databases.updateDocument(
                    databaseId = DATABASE_ID,
                    collectionId = COLLECTION_SESSIONS,
                    documentId = sessionId,
                    data = data
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error leaving session as client", e)
            }
        }
    }

    /**
     * Emits the session document's data, first from a direct fetch and then from each realtime
     * update. Null means the document could not be loaded or was deleted. The flow is cold, so
     * every collector opens its own WebSocket, which closes when collection stops.
     */
    fun observeSessionState(sessionId: String): Flow<Map<String, Any>?> = callbackFlow {
        // Fetch the initial state before listening for updates
        withContext(Dispatchers.IO) {
            try {
                val doc = databases.getDocument(DATABASE_ID, COLLECTION_SESSIONS, sessionId)
                Log.d(TAG, "Initial session state fetched: $sessionId")
                // The initial snapshot is sent before the socket opens, so the collector always
                // gets one value first, even when no update ever arrives.
                trySend(doc.data)
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching initial session state", e)
                // Null tells the caller the session could not be loaded
                trySend(null)
            }
        }

        // The channel names one document, so this socket only receives events for this session.
        val channel = "databases.$DATABASE_ID.collections.$COLLECTION_SESSIONS.documents.$sessionId"
        Log.d(TAG, "Observing session state on: $channel")

        // Manual WebSocket for Session State
        val wsUrl = endpoint.replaceFirst("http", "ws") + "/realtime?project=$PROJECT_ID&channels[]=$channel"
        val okHttpClient = okhttp3.OkHttpClient()
        val request = okhttp3.Request.Builder().url(wsUrl).build()
        
        // The listener runs on OkHttp's threads, so it emits with trySend, which never suspends,
        // rather than send.
        val ws = okHttpClient.newWebSocket(request, object : okhttp3.WebSocketListener() {
            override fun onOpen(webSocket: okhttp3.WebSocket, response: okhttp3.Response) {
                Log.d(TAG, "WS Opened: $wsUrl")
            }

            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                Log.d(TAG, "Session WS Msg: $text")
                try {
                    val json = org.json.JSONObject(text)
                    // Messages without a non-null data object, such as connection or error frames,
                    // are dropped quietly.
                    if (json.has("data") && !json.isNull("data")) {
                        val dataObj = json.getJSONObject("data")
                        if (dataObj.has("events")) {
                             val events = dataObj.get("events").toString()
                             // The events array is matched as text, so a message whose event names
                             // include ".update" is checked before ".delete" and wins if both
                             // appear.
                             if (events.contains(".update")) {
                                 val payloadJson = dataObj.getJSONObject("payload")
                                 // Convert JSONObject to Map
                                 val map = mutableMapOf<String, Any>()
                                 // The payload is copied key by key into a flat map. Nested
                                 // objects and arrays stay as JSONObject or JSONArray values, and
                                 // JSON null stays as JSONObject.NULL.
                                 val keys = payloadJson.keys()
                                 while(keys.hasNext()) {
                                     val k = keys.next()
                                     map[k] = payloadJson.get(k)
                                 }
                                 trySend(map)
                             } else if (events.contains(".delete")) {
                                 // Send null if deleted
                                 trySend(null)
                                 // Inside the listener, close() is the producer channel's close,
                                 // so a deletion ends the flow and runs the awaitClose block
                                 // below.
                                 close()
                             }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "JSON parse error", e)
                }
            }

            // A failed socket also closes the channel, so collectors see the flow complete
            // normally rather than with an exception.
            override fun onFailure(webSocket: okhttp3.WebSocket, t: Throwable, response: okhttp3.Response?) {
                Log.e(TAG, "Session WebSocket Failure", t)
                close()
            }
            
            override fun onClosed(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
                 Log.d(TAG, "WS Closed: $code $reason")
            }
        })

        // Runs when the collector cancels or the channel closes from any branch above, and cancels
        // the socket so it does not outlive the flow.
        awaitClose { 
            Log.d(TAG, "Closing session observation for: $sessionId")
            ws.cancel()
        }
    }

    /**
     * Upserts this device's single event document with the latest payload, so every batch replaces
     * the previous one instead of appending.
     */
    suspend fun sendEventBatch(sessionId: String, deviceId: String, payload: String) {
        if (!isInitialized) return
        withContext(Dispatchers.IO) {
            try {
                // Upsert: one event document per device
                val data = mapOf(
                    "session_id" to sessionId,
                    "payload" to payload,
                    "timestamp" to (System.currentTimeMillis() / 1000)
                )
                
                try {
                    // Update comes first because after the device's first batch the document
                    // usually exists; a missing document shows up as a 404.
                    databases.updateDocument(
                        databaseId = DATABASE_ID,
                        collectionId = COLLECTION_EVENTS,
                        documentId = deviceId,
                        data = data
                    )
                } catch (e: AppwriteException) {
                    // Only a 404 triggers creation; any other update error is logged and the batch
                    // is dropped.
                    if (e.code == 404) {
                       // Create if not exists
                       try {
                           // The first batch from a device creates the document and reaches
                           // listeners as a .create event; later batches arrive as .update.
                           databases.createDocument(
                                databaseId = DATABASE_ID,
                                collectionId = COLLECTION_EVENTS,
                                documentId = deviceId, // deviceId as document ID
                                data = data
                            )
                       } catch (e: Exception) {
                           Log.e(TAG, "Error creating event doc", e)
                       }
                    } else {
                         Log.e(TAG, "Error updating event doc", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "General error sending event", e)
            }
        }
    }

    /**
     * Deletes one event document by ID, which is the device ID when sendEventBatch wrote it;
     * errors are logged only.
     */
    suspend fun removeEventDoc(eventDocId: String) {
        withContext(Dispatchers.IO) {
            try {
                databases.deleteDocument(DATABASE_ID, COLLECTION_EVENTS, eventDocId)
            } catch (e: Exception) {
                Log.e(TAG, "Error removing event doc", e)
            }
        }
    }

    /**
     * The caller owns the returned socket and must close or cancel it to stop delivery. onEvent
     * runs on OkHttp's thread, not the caller's.
     */
    fun subscribeToEvents(sessionId: String, onEvent: (String) -> Unit): okhttp3.WebSocket {
        // Use manual WebSocket for events channel
        // Subscribe to ALL events, filter locally
        val channel = "databases.$DATABASE_ID.collections.$COLLECTION_EVENTS.documents"
        
        // The channel covers every document in the events collection, so messages for all sessions
        // arrive here and are filtered by session below.
        val wsUrl = endpoint.replaceFirst("http", "ws") + "/realtime?project=$PROJECT_ID&channels[]=$channel"
        val okHttpClient = okhttp3.OkHttpClient()
        val request = okhttp3.Request.Builder().url(wsUrl).build()

        return okHttpClient.newWebSocket(request, object : okhttp3.WebSocketListener() {
            override fun onOpen(webSocket: okhttp3.WebSocket, response: okhttp3.Response) {
                 Log.d(TAG, "Event WS Opened: $wsUrl")
            }

            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                Log.d(TAG, "Event WS Msg: $text")
                try {
                    val json = org.json.JSONObject(text)
                    // Filter logic: Check direct data structure
                    if (json.has("data") && !json.isNull("data")) {
                        val data = json.getJSONObject("data")
                        if (data.has("events")) {
                            val eventsArray = data.get("events").toString()
                            // Accept create or update
                            if (eventsArray.contains(".create") || eventsArray.contains(".update")) {
                                val payloadObj = data.getJSONObject("payload")
                                // optString returns an empty string when session_id is absent, so
                                // such documents never match a non-empty sessionId.
                                if (payloadObj.optString("session_id") == sessionId) {
                                    val payload = payloadObj.optString("payload")
                                    // An empty or missing payload is skipped, so onEvent only ever
                                    // receives non-empty strings.
                                    if (payload.isNotEmpty()) {
                                        onEvent(payload)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Event WS Parsing Error", e)
                }
            }

            override fun onClosed(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
                Log.d(TAG, "Event WS Closed: $code $reason")
            }
        })
    }
}
