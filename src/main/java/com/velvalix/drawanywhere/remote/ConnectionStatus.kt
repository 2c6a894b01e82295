/*
 * Enumerates five connection states, from idle through hosting and connected roles to error.
 */
package com.velvalix.drawanywhere.remote

enum class ConnectionStatus {
    IDLE,
    HOSTING,
    CONNECTED_AS_HOST,
    CONNECTED_AS_CLIENT,
    ERROR
}
