package com.fendalia.signage.content

// One zone on screen.
data class LayoutElement(
    val type: String,
    val x: Int, val y: Int, val width: Int, val height: Int,
    val contentId: String,
    val label: String,
    val fit: String = "cover",
    val items: List<ZoneContentItem> = emptyList(),
)
