package com.fendalia.signage.content

data class ContentAsset(
    val id: String,
    val url: String,
    val type: String,
    val durationSeconds: Int,
    val scheduledFor: String,
    val fileName: String,
    val mimeType: String
)
