// Starts the player in its host: Robolectric stands in for the Android device, Android's start
// is played as Android plays it (SignageApplication, MainActivity, then PlayerService), against
// the signage server stand-in serving a copy of a folder. Not part of the test run:
//   mvn test -Dtest=PlayerHost [-Dhost.folder=example/server] [-Dhost.seconds=60] [-Dhost.pin=1234]
// It prints each status the screen shows; meanwhile the Wi-Fi upload server answers on 8765
// and takes uploads with the upload PIN that it saves, as a user does on the screen.
package com.fendalia.signage.stub

import android.content.Context
import android.os.Looper
import android.os.Process
import com.fendalia.signage.MainActivity
import com.fendalia.signage.SignageApplication
import com.fendalia.signage.service.PlayerService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerHost {
    @Test
    fun run() {
        val folder = File("target/signage-server").absoluteFile
        folder.deleteRecursively()
        File(System.getProperty("host.folder", "example/server")).copyRecursively(folder)
        val seconds = System.getProperty("host.seconds", "60").toLong()
        val server = SignageServerStub(folder).start()
        println("Signage server stand-in at ${server.baseUrl}, folder $folder")

        // The device: shared storage, and the app's package listed for its uid.
        val app = RuntimeEnvironment.getApplication() as SignageApplication
        ShadowEnvironment.addExternalDir("storage")
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        app.getSharedPreferences("signage-device", Context.MODE_PRIVATE).edit()
            .putString("server_base_url", server.baseUrl)
            .putString("local_upload_pin", System.getProperty("host.pin", "1234"))
            .commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.buildService(PlayerService::class.java).create().startCommand(0, 1)
        val screen = activity.binding
        val views = mapOf(
            "status" to screen.statusText,
            "registration" to screen.registrationStatusText,
            "sync" to screen.syncStatusCard,
            "player" to screen.playerStatusCard,
        )
        val shown = mutableMapOf<String, String>()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            views.forEach { (label, view) ->
                val text = view.text.toString().replace('\n', ' ')
                if (shown.put(label, text) != text) println("$label: $text")
            }
        }
        server.stop()
        app.localUploadServer.stop()
    }
}
