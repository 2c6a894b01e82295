/*
 * Holds the title, description and icon text for one feature entry.
 */
package com.velvalix.drawanywhere.model

data class WhatsNewFeature(
	val title: String,
	val description: String,
	val icon: String
)
