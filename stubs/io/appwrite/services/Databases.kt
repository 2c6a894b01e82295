// Stands in for the Appwrite SDK's io.appwrite.services.Databases: the document calls, as REST requests.
package io.appwrite.services

import io.appwrite.Client
import io.appwrite.models.Document
import io.appwrite.models.DocumentList

/**
 * Only the Map-typed forms are here; the SDK's Databases also has overloads that take a nestedType
 * and read each document's data into that class.
 */
class Databases(private val client: Client) {

    private fun path(databaseId: String, collectionId: String) =
        "/databases/$databaseId/collections/$collectionId/documents"

    @Suppress("UNCHECKED_CAST")
    suspend fun listDocuments(databaseId: String, collectionId: String, queries: List<String>? = null): DocumentList {
        val json = client.call("GET", path(databaseId, collectionId), queries.orEmpty().map { "queries[]" to it })
        val documents = (json["documents"] as? List<Map<String, Any?>>).orEmpty().map { Document.from(it) }
        return DocumentList((json["total"] as? Number)?.toLong() ?: 0L, documents)
    }

    suspend fun getDocument(databaseId: String, collectionId: String, documentId: String, queries: List<String>? = null): Document =
        Document.from(client.call("GET", path(databaseId, collectionId) + "/$documentId", queries.orEmpty().map { "queries[]" to it }))

    suspend fun createDocument(databaseId: String, collectionId: String, documentId: String, data: Any, permissions: List<String>? = null): Document =
        Document.from(client.call("POST", path(databaseId, collectionId),
            body = mapOf("documentId" to documentId, "data" to data, "permissions" to permissions)))

    suspend fun updateDocument(databaseId: String, collectionId: String, documentId: String, data: Any? = null, permissions: List<String>? = null): Document =
        Document.from(client.call("PATCH", path(databaseId, collectionId) + "/$documentId",
            body = mapOf("data" to data, "permissions" to permissions)))

    suspend fun deleteDocument(databaseId: String, collectionId: String, documentId: String): Any =
        client.call("DELETE", path(databaseId, collectionId) + "/$documentId")
}
