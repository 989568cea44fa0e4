/*
 * Sets up and tears down the Robolectric device that every signage test shares: before each test
 * it adds shared storage and lists the app's package for its uid, and after each test it stops the
 * application's upload server. Subclasses read the "signage-device" preferences through prefs and
 * use waitUntil to drive the main looper while background work completes.
 */
package com.fendalia.signage

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.os.Process
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
abstract class SignageTestBase {
    /**
     * Resolved on each access rather than stored, so it always returns the current test's
     * application; the cast throws ClassCastException if that application is not a
     * SignageApplication.
     */
    protected val app: SignageApplication get() = RuntimeEnvironment.getApplication() as SignageApplication
    protected val prefs: SharedPreferences get() = app.getSharedPreferences("signage-device", Context.MODE_PRIVATE)

    // A device has shared storage and lists the app's package for its uid:
    // Environment.isExternalStorageManager reads both.
    @Before
    fun setUpStorage() {
        ShadowEnvironment.addExternalDir("storage")
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
    }

    // Every test's application starts its own upload server on 8765: free the port for the next.
    @After
    fun stopUploadServer() = app.localUploadServer.stop()

    /** Runs the main looper, and background threads meanwhile, until the condition holds. */
    protected fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // The deadline is fixed once, so with the default 15_000 the loop fails about 15 s after
        // the call; a condition that already holds returns at once without idling the looper.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not met in ${timeoutMs}ms" }
            // Runs only the main-looper tasks that are already due, so callbacks posted from
            // background threads get delivered.
            shadowOf(Looper.getMainLooper()).idle()
            // The real sleep gives background threads time between polls; each round takes about
            // 20 ms, so 15 s allows roughly 750 checks.
            Thread.sleep(20)
        }
    }
}
