// Stands in for the Appwrite SDK's io.appwrite.models.Document: one document; data holds all its fields.
package io.appwrite.models

/**
 * Not generic and with no permissions field, unlike the SDK's Document<T>, which carries the
 * permissions list and reads data into its type parameter.
 */
data class Document(
    val id: String,
    val collectionId: String,
    val databaseId: String,
    val createdAt: String,
    val updatedAt: String,
    val data: Map<String, Any>,
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun from(map: Map<String, Any?>) = Document(
            id = map["\$id"] as String,
            collectionId = map["\$collectionId"] as? String ?: "",
            databaseId = map["\$databaseId"] as? String ?: "",
            createdAt = map["\$createdAt"] as? String ?: "",
            updatedAt = map["\$updatedAt"] as? String ?: "",
            data = map.filterValues { it != null } as Map<String, Any>,
        )
    }
}
