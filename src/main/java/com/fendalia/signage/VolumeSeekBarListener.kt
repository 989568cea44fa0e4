/*
 * Applies user volume changes from a seek bar to the music stream, saves the level and refreshes
 * the activity's volume label.
 */
package com.fendalia.signage

import android.media.AudioManager
import android.widget.SeekBar

class VolumeSeekBarListener(
    private val audioManager: AudioManager,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags apply; programmatic progress updates leave the volume and preferences
        // untouched.
        if (fromUser) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            activity.preferences.edit().putInt("volume_level", progress).apply()
            activity.updateVolumeLabel(audioManager)
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
