// Stands in for the Appwrite Android SDK's io.appwrite.Client (not served by the registry):
// holds the endpoint and project and makes the REST calls of the services over OkHttp.
package io.appwrite

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.appwrite.exceptions.AppwriteException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The context is ignored here, and this OkHttpClient has no cookie jar, so no session carries from
 * one call to the next; the SDK's Client uses the context to keep session cookies.
 */
class Client(context: Context) {
    var endpoint: String = "https://cloud.appwrite.io/v1"
        private set
    var project: String = ""
        private set

    private val http = OkHttpClient()
    private val gson = GsonBuilder().serializeNulls().create()

    fun setEndpoint(endpoint: String): Client {
        this.endpoint = endpoint.trimEnd('/')
        return this
    }

    fun setProject(value: String): Client {
        project = value
        return this
    }

    /** One REST call; a non-2xx answer is thrown as AppwriteException with the server's code. */
    internal suspend fun call(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: Map<String, Any?>? = null,
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        val url = (endpoint + path).toHttpUrl().newBuilder()
        query.forEach { (k, v) -> url.addQueryParameter(k, v) }
        val requestBody = body?.let { gson.toJson(it).toRequestBody("application/json".toMediaType()) }
        val request = Request.Builder().url(url.build())
            .header("X-Appwrite-Project", project)
            .method(method, requestBody)
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json: Map<String, Any?> = if (text.isBlank()) emptyMap()
            else gson.fromJson(text, object : TypeToken<Map<String, Any?>>() {}.type)
            if (!response.isSuccessful) {
                throw AppwriteException(json["message"] as? String, response.code, json["type"] as? String, text)
            }
            json
        }
    }
}
