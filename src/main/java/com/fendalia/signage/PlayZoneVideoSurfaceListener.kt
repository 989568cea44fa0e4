/*
 * Bridges a TextureView's texture lifecycle to a deferred Surface, keeping the live Surface in the
 * view's tag so it can be released later.
 */
package com.fendalia.signage

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import kotlinx.coroutines.CompletableDeferred

class PlayZoneVideoSurfaceListener(
    private val viewRef: TextureView,
    private val surfaceDeferred: CompletableDeferred<Surface?>,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // Releases any Surface already in the tag before wrapping the new texture, so the view
        // holds one at a time.
        val existing = viewRef.tag as? Surface
        existing?.release()
        val created = Surface(texture)
        viewRef.tag = created
        // A deferred completes only once, so later textures update the tag only.
        if (!surfaceDeferred.isCompleted) surfaceDeferred.complete(created)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        (viewRef.tag as? Surface)?.release()
        viewRef.tag = null
        // Returning true lets the TextureView release the texture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
