/*
 * Names the three roles a canvas can take: local, host or client.
 */
package com.velvalix.drawanywhere.remote

enum class DrawMode {
    LOCAL, HOST, CLIENT
}
