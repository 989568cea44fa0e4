package com.fendalia.signage.content

// A playlist item with its overrides and optional schedule.
data class ZoneContentItem(
    val contentId: String,
    val name: String,
    val mimeType: String,
    val durationSec: Int,
    val durationMode: String,
    val schedule: ZoneSchedule?,
    val feedUrl: String = "",
    val live: Boolean = false,
)
