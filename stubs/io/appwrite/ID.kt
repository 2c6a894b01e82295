// Stands in for the Appwrite SDK's io.appwrite.ID: unique document ids.
package io.appwrite

import java.security.SecureRandom

object ID {
    private val random = SecureRandom()

    /** Hex of the current time in microseconds followed by random hex digits, as the SDK makes them. */
    fun unique(padding: Int = 7): String {
        val micros = System.currentTimeMillis() * 1000 + (System.nanoTime() / 1000) % 1000
        return micros.toString(16) + (1..padding).joinToString("") { random.nextInt(16).toString(16) }
    }

    fun custom(id: String): String = id
}
