/*
 * Compresses a screenshot to quality-75 JPEG, uploads it with its size under the registered device
 * ID, and logs the result.
 */
package com.fendalia.signage

import android.graphics.Bitmap
import com.fendalia.signage.service.SignageLogManager
import java.io.ByteArrayOutputStream

fun MainActivity.uploadRemoteScreenshot(bitmap: Bitmap){
    val byteArrayOutputStream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream)
    val registeredDeviceId = app.deviceRegistrationManager.registeredDeviceId
    val success = app.deviceRegistrationManager.uploadScreenshot(registeredDeviceId, byteArrayOutputStream.toByteArray(), bitmap.width, bitmap.height)
    // Recycled here, so callers must not reuse the bitmap.
    bitmap.recycle()
    SignageLogManager.info(this, "Remote screenshot upload ${if (success) "completed" else "failed"}")
}
