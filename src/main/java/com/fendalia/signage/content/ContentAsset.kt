/*
 * Holds one asset's id, url, type, seconds, schedule, file name and MIME type.
 */
package com.fendalia.signage.content

data class ContentAsset(
    val id: String,
    val url: String,
    val type: String,
    val durationSec: Int,
    val scheduleSource: String,
    val fileName: String,
    val mimeType: String
)
