/*
 * Holds a remote session's status and identifiers as an immutable value, and its defaults describe
 * the idle, unconnected state.
 */
package com.velvalix.drawanywhere.remote

/**
 * Represents the current state of a remote drawing session.
 */
data class RemoteSessionState(
    val connectionStatus: ConnectionStatus = ConnectionStatus.IDLE,
    val sessionId: String? = null,
    val sessionPin: String? = null,
    val isHost: Boolean = false,
    val peerCount: Int = 0,
    val errorMessage: String? = null,
    val currentSessionDocId: String? = null,
) {
    /**
     * True for either connected role, host or client, and every other status counts as not
     * connected.
     */
    val isConnected: Boolean
        get() = connectionStatus == ConnectionStatus.CONNECTED_AS_HOST
                || connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT

    val isIdle: Boolean
        get() = connectionStatus == ConnectionStatus.IDLE
}
