/*
 * Renders a PDF's first page as a bitmap via renderPdfFirstPage.
 */
package com.fendalia.signage

import android.graphics.Bitmap
import java.io.File

fun MainActivity.firstPdfPageBitmap(file: File): Bitmap?{
    return renderPdfFirstPage(file)
}
