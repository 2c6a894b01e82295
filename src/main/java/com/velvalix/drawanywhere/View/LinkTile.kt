/*
 * Renders one tappable card per TileInfo, with the icon looked up by name through IconMapper and
 * the title above the subtitle. The whole card takes the tap, not only the text.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvalix.drawanywhere.Util.IconMapper
import com.velvalix.drawanywhere.model.TileInfo

/** A link tile of the Home tab: icon, title and subtitle; a tap hands on the tile's address. */
@Composable
fun LinkTile(info: TileInfo, onLinkClick: (String) -> Unit) {
    // A null clickURL is passed on as an empty string, so onLinkClick always gets a non-null value
    // and has to handle an empty one itself.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onLinkClick(info.clickURL.orEmpty()) }
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The icon has a null description, so accessibility services read only the two texts.
            Icon(imageVector = IconMapper.iconFor(info.iconName), contentDescription = null)
            Column {
                // Both texts come straight from TileInfo, and the title is bolded over its
                // typography style.
                Text(info.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(info.subTitle, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
