// Stands in for an Appwrite server (not to be had here): a small Appwrite-compatible server on
// loopback that keeps the documents of each database collection in memory, answers the document
// REST calls of io.appwrite.services.Databases (list with equal/limit queries, get, create,
// update, delete; 404/409 as Appwrite error bodies) and pushes a realtime message over the
// WebSocket /v1/realtime?project=..&channels[]=.. for every create, update and delete.
// Run by hand: main() below (port from the first argument, default 8080).
package com.velvalix.appwritestub

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.websocket.WsContext
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class AppwriteStubServer(private val requestedPort: Int = 0) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val mapType = object : TypeToken<Map<String, Any?>>() {}.type
    private val random = SecureRandom()

    /** "database/collection" -> document id -> document (fields and the $-attributes). */
    private val store = LinkedHashMap<String, LinkedHashMap<String, MutableMap<String, Any?>>>()
    private val sockets = ConcurrentHashMap<String, Pair<WsContext, Set<String>>>()
    private lateinit var app: Javalin

    val port: Int get() = app.port()
    val endpoint: String get() = "http://127.0.0.1:$port/v1"

    /**
     * No project, API key or permission is checked, and any field is accepted; Appwrite validates
     * each document against its collection's attributes and permissions.
     */
    fun start(): AppwriteStubServer {
        app = Javalin.create { config ->
            config.showJavalinBanner = false
            config.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofHours(12) }
        }
        val docs = "/v1/databases/{db}/collections/{coll}/documents"
        app.get(docs) { ctx -> list(ctx) }
        app.get("$docs/{id}") { ctx -> locked(ctx) { coll(ctx)[ctx.pathParam("id")] ?: notFound() } }
        app.post(docs) { ctx -> create(ctx) }
        app.patch("$docs/{id}") { ctx -> update(ctx) }
        app.delete("$docs/{id}") { ctx -> delete(ctx) }
        app.ws("/v1/realtime") { ws ->
            ws.onConnect { ctx ->
                val channels = ctx.queryParamMap()["channels[]"].orEmpty().toSet()
                sockets[ctx.sessionId()] = ctx to channels
                ctx.send(gson.toJson(mapOf("type" to "connected", "data" to mapOf("channels" to channels, "user" to null))))
            }
            ws.onClose { ctx -> sockets.remove(ctx.sessionId()) }
            ws.onError { ctx -> sockets.remove(ctx.sessionId()) }
        }
        app.start("127.0.0.1", requestedPort)
        return this
    }

    fun stop() {
        app.stop()
    }

    /** How many realtime sockets are open on a channel (lets a caller wait until a peer listens). */
    fun subscribers(channel: String): Int = sockets.values.count { channel in it.second }

    private class ApiError(val code: Int, val type: String, message: String) : Exception(message)

    private fun notFound(): Nothing = throw ApiError(404, "document_not_found", "Document with the requested ID could not be found.")

    /**
     * Collections are made on first use and live only in memory, so documents are lost when the
     * server stops; Appwrite answers 404 for an unknown database or collection.
     */
    private fun coll(ctx: Context) = store.getOrPut(ctx.pathParam("db") + "/" + ctx.pathParam("coll")) { LinkedHashMap() }

    private fun locked(ctx: Context, action: () -> Any?) {
        try {
            val result = synchronized(store) { action() }
            if (result == null) ctx.status(204) else ctx.contentType("application/json").result(gson.toJson(result))
        } catch (e: ApiError) {
            ctx.status(e.code).contentType("application/json")
                .result(gson.toJson(mapOf("message" to e.message, "code" to e.code, "type" to e.type, "version" to "stub")))
        }
    }

    private fun body(ctx: Context): Map<String, Any?> =
        if (ctx.body().isBlank()) emptyMap() else gson.fromJson(ctx.body(), mapType)

    @Suppress("UNCHECKED_CAST")
    private fun list(ctx: Context) = locked(ctx) {
        var limit = 25
        var matches = coll(ctx).values.toList()
        for (raw in ctx.queryParams("queries[]")) {
            val query: Map<String, Any?> = gson.fromJson(raw, mapType)
            val values = query["values"] as? List<Any?> ?: emptyList()
            // Only equal and limit are understood, and anything else gets a 400; Appwrite also has
            // ordering, range, search and cursor queries.
            when (query["method"]) {
                "equal" -> matches = matches.filter { doc -> values.any { same(doc[query["attribute"]], it) } }
                "limit" -> limit = (values.firstOrNull() as Number).toInt()
                else -> throw ApiError(400, "general_query_invalid", "Invalid query: ${query["method"]}")
            }
        }
        mapOf("total" to matches.size, "documents" to matches.take(limit))
    }

    private fun same(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a?.toString() == b?.toString()

    @Suppress("UNCHECKED_CAST")
    private fun create(ctx: Context) = locked(ctx) {
        val body = body(ctx)
        val requested = body["documentId"] as? String ?: throw ApiError(400, "general_argument_invalid", "Missing documentId")
        val id = if (requested == "unique()") uniqueId() else requested
        val collection = coll(ctx)
        if (id in collection) throw ApiError(409, "document_already_exists", "Document with the requested ID already exists.")
        val now = Instant.now().toString()
        val doc = linkedMapOf<String, Any?>(
            "\$id" to id, "\$collectionId" to ctx.pathParam("coll"), "\$databaseId" to ctx.pathParam("db"),
            "\$createdAt" to now, "\$updatedAt" to now, "\$permissions" to emptyList<String>(),
        )
        // $permissions always stays empty, and permissions sent in the request body are ignored.
        doc.putAll(body["data"] as? Map<String, Any?> ?: emptyMap())
        collection[id] = doc
        publish(doc, "create")
        doc
    }

    @Suppress("UNCHECKED_CAST")
    private fun update(ctx: Context) = locked(ctx) {
        val doc = coll(ctx)[ctx.pathParam("id")] ?: notFound()
        doc.putAll(body(ctx)["data"] as? Map<String, Any?> ?: emptyMap())
        doc["\$updatedAt"] = Instant.now().toString()
        publish(doc, "update")
        doc
    }

    private fun delete(ctx: Context) = locked(ctx) {
        val doc = coll(ctx).remove(ctx.pathParam("id")) ?: notFound()
        publish(doc, "delete")
        null
    }

    private fun uniqueId(): String =
        (System.currentTimeMillis() * 1000).toString(16) + (1..7).joinToString("") { random.nextInt(16).toString(16) }

    /** Sends the realtime message of one write, with the whole document, to every socket on its channels. */
    private fun publish(doc: Map<String, Any?>, action: String) {
        val base = "databases.${doc["\$databaseId"]}.collections.${doc["\$collectionId"]}.documents"
        val id = doc["\$id"]
        val events = listOf("$base.$id.$action", "$base.*.$action", "$base.$id", "$base.*",
            "databases.*.collections.*.documents.*.$action")
        val channels = listOf("documents", base, "$base.$id")
        val message = gson.toJson(mapOf("type" to "event", "data" to mapOf(
            "events" to events, "channels" to channels, "timestamp" to Instant.now().toString(), "payload" to doc)))
        // Every socket on a matching channel receives the full document, with no read-permission
        // check of the kind Appwrite makes.
        for ((ctx, subscribed) in sockets.values) {
            if (channels.any { it in subscribed }) {
                try { ctx.send(message) } catch (e: Exception) { sockets.remove(ctx.sessionId()) }
            }
        }
    }
}

fun main(args: Array<String>) {
    val server = AppwriteStubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Appwrite stand-in listening on ${server.endpoint}")
}
