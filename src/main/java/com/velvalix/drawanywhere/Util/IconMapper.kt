package com.velvalix.drawanywhere.Util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon Mapper
 * 
 * Maps icon name strings to vector icons.
 */
object IconMapper {
    
    /**
     * Get the icon for an icon name; unknown names fall back to the info icon
     */
    fun iconFor(iconName: String?): ImageVector {
        // lowercase() uses the root locale, so matching is case-insensitive and
        // locale-independent; null falls through to the default. Synonyms such as "delete" and
        // "remove" or "pencil" and "edit" share one call.
        return when (iconName?.lowercase()) {
            "delete" -> Icons.Default.Delete
            "account" -> Icons.Default.Person
            "pencil" -> Icons.Default.Edit
            "person" -> Icons.Default.Person
            "remove" -> Icons.Default.Delete
            "search" -> Icons.Default.Search
            "add" -> Icons.Default.Add
            "call" -> Icons.Default.Phone
            "done" -> Icons.Default.Check
            "edit" -> Icons.Default.Edit
            "home" -> Icons.Default.Home
            "info" -> Icons.Default.Info
            "lock" -> Icons.Default.Lock
            "mail" -> Icons.Default.Email
            "menu" -> Icons.Default.Menu
            "play" -> Icons.Default.PlayArrow
            "plus" -> Icons.Default.Add
            "star" -> Icons.Default.Star
            "build" -> Icons.Default.Build
            "check" -> Icons.Default.Check
            "clear" -> Icons.Default.Close
            "close" -> Icons.Default.Close
            "email" -> Icons.Default.Email
            "phone" -> Icons.Default.Phone
            "share" -> Icons.Default.Share
            "tools" -> Icons.Default.Build
            "favorite" -> Icons.Default.Star
            "notifications" -> Icons.Default.Notifications
            "settings" -> Icons.Default.Build
            
            // Default fallback
            else -> Icons.Default.Info
        }
    }
}
