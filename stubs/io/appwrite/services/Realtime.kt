// Stands in for the Appwrite SDK's io.appwrite.services.Realtime: the app builds one and never subscribes
// through it (its realtime sockets are opened with OkHttp), so it only holds the client.
package io.appwrite.services

import io.appwrite.Client

/**
 * Has no subscribe method; the SDK's Realtime uses subscribe to deliver channel events over a
 * websocket.
 */
class Realtime(private val client: Client)
