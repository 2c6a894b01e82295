// Stands in for the Appwrite SDK's io.appwrite.Query: queries as the JSON strings the REST API takes.
package io.appwrite

import com.google.gson.Gson

/**
 * Only equal and limit are here; the SDK's Query has many more builders, such as orderAsc and
 * search.
 */
object Query {
    private val gson = Gson()

    private fun build(method: String, attribute: String?, values: List<Any?>?): String =
        gson.toJson(linkedMapOf("method" to method, "attribute" to attribute, "values" to values).filterValues { it != null })

    fun equal(attribute: String, value: Any): String =
        build("equal", attribute, if (value is List<*>) value else listOf(value))

    fun limit(limit: Int): String = build("limit", null, listOf(limit))
}
