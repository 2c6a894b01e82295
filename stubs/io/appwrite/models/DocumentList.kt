// Stands in for the Appwrite SDK's io.appwrite.models.DocumentList: the answer of listDocuments.
package io.appwrite.models

/**
 * Not generic, unlike the SDK's DocumentList<T>.
 */
data class DocumentList(
    val total: Long,
    val documents: List<Document>,
)
