package com.fendalia.signage.content

// Per-item schedule window.
data class ZoneSchedule(
    val startTime: String,
    val endTime: String,
    val days: List<Int>,
    val startDate: String,
    val endDate: String,
)
