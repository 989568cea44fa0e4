/*
 * Returns a video file's duration in milliseconds via extractVideoDuration.
 */
package com.fendalia.signage

import java.io.File

fun MainActivity.videoDurationMillis(file: File): Long{
    return extractVideoDuration(file)
}
