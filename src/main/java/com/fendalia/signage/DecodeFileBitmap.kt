/*
 * Decodes a file into a display bitmap by delegating to decodeBitmapForDisplay.
 */
package com.fendalia.signage

import android.graphics.Bitmap
import java.io.File

fun MainActivity.decodeFileBitmap(file: File): Bitmap?{
    return decodeBitmapForDisplay(file)
}
