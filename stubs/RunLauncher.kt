// The start: runs the launcher as a phone would, with Robolectric playing the Android host and
// GameServerStandIn playing the game's server, and prints what the screen shows after each step.
// Steps come from -Dsteps, split by ';': a visible text to tap, hint=value to type into the field
// with that hint, or wait. The last screen is saved as target/screen.png.
package org.ralderex.launcher.stubs

import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.junit.Test
import org.junit.runner.RunWith
import org.ralderex.launcher.MainActivity
import org.ralderex.launcher.openDialog
import org.ralderex.launcher.overlay.MiniMapView
import org.ralderex.launcher.overlay.VoiceButton
import org.ralderex.launcher.overlay.VoiceOverlayService
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunLauncher {
    private val app get() = RuntimeEnvironment.getApplication()
    private var service: VoiceOverlayService? = null
    private var notificationsShown = 0
    private val soundBytes = AtomicLong()

    @Test
    fun run() {
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> soundBytes.addAndGet(data.size.toLong()) }
        GameServerStandIn().start().use { server ->
            server.addNotification("رویداد آخر هفته", "جمعه ساعت ۲۰ رویداد بزرگ داریم.")
            server.publishVersion(3, "1.0.2", "نقشهٔ کوچک سریع\u200cتر شد.")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            show(activity, "start")
            System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
                when {
                    step == "wait" -> settle(40)
                    '=' in step -> views(activity).filterIsInstance<EditText>().first { it.hint == step.substringBefore('=') }
                        .setText(step.substringAfter('='))
                    else -> generateSequence(views(activity).first { (it as? TextView)?.text?.toString() == step }) { it.parent as? View }
                        .first { it.isClickable }.performClick()
                }
                settle(5)
                playHost(activity)
                settle(5)
                show(activity, step)
            }
            File("target/screen.png").outputStream().use { screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/screen.png")
        }
    }

    private fun settle(ticks: Int) = repeat(ticks) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Does what Android and a user who allows everything would do with the app's requests. */
    private fun playHost(activity: Activity) {
        val shadow = shadowOf(activity)
        shadow.lastRequestedPermission?.requestedPermissions?.filter { app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            ?.forEach {
                shadowOf(app).grantPermissions(it)
                println("android: allowed $it")
            }
        generateSequence { shadow.nextStartedActivity }.filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { intent ->
            println("android: opened ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""}")
            // The overlay permission is granted as soon as its settings screen is opened; on
            // Android it stays off until the user turns it on there.
            if (intent.action == android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION) ShadowSettings.setCanDrawOverlays(true)
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            println("android: started ${intent.component?.shortClassName}")
            // Each started-service intent builds and creates a new VoiceOverlayService and starts
            // it with start id 1; Android instead keeps one running instance and passes each later
            // start to its onStartCommand with a rising start id.
            service = Robolectric.buildService(VoiceOverlayService::class.java, intent).create().startCommand(0, 1).get()
        }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.drop(notificationsShown).forEach {
            notificationsShown++
            println("android: notification ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        soundBytes.getAndSet(0).takeIf { it > 0 }?.let { println("android: played $it bytes of sound") }
        // The download manager fetches half of each running download per step.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        (0L..downloads.requestCount).mapNotNull { downloads.getRequest(it) }.map { shadowOf(it) }
            .filter { it.status != DownloadManager.STATUS_SUCCESSFUL }.forEach {
                // Every unfinished request gets a fixed total of 4,000,000 bytes and 2,000,000
                // more per step, so it succeeds on the second step; Android's DownloadManager
                // instead reports the size and progress of the real transfer.
                it.totalSize = 4_000_000
                it.bytesSoFar += 2_000_000
                it.status = if (it.bytesSoFar >= it.totalSize) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_RUNNING
            }
    }

    private fun overlays(): List<View> =
        service?.let { Shadow.extract<ShadowWindowManagerImpl>(it.getSystemService(WindowManager::class.java)).views }.orEmpty()
            .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun views(activity: Activity): List<View> {
        val all = ArrayList<View>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            all += view
            if (view is ViewGroup && view !is Spinner) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        (listOfNotNull(openDialog(), activity.window.decorView) + overlays()).forEach(::walk)
        return all
    }

    private fun describe(root: View): List<String> {
        val lines = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is VoiceButton -> lines += "[voice button: ${view.shownState().label}]"
                is MiniMapView -> lines += "[mini-map ${view.width}x${view.height}]"
                is Spinner -> lines += "[list: ${view.selectedItem}]"
                is ProgressBar -> lines += "[progress: ${if (view.isIndeterminate) "..." else "${view.progress}%"}]"
                is ImageView -> lines += "[image]"
                is Switch -> lines += "[${if (view.isChecked) "on" else "off"}] ${view.text}"
                is EditText -> lines += "[field ${view.hint}: ${view.text}]"
                is Button -> lines += "(${view.text})"
                is TextView -> if (view.text.isNotBlank()) lines += view.text.toString()
                is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(root)
        return lines
    }

    private fun show(activity: Activity, step: String) {
        println("== $step")
        describe(activity.window.decorView).forEach { println("  $it") }
        openDialog()?.let { root -> describe(root).forEach { println("  dialog: $it") } }
        overlays().forEach { root -> describe(root).forEach { println("  overlay: $it") } }
    }

    /** The activity with the overlay windows drawn where their gravity puts them. */
    private fun screenshot(activity: Activity): Bitmap {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        (listOfNotNull(openDialog()) + overlays()).forEach { view ->
            val place = Rect()
            val gravity = (view.layoutParams as? WindowManager.LayoutParams)?.gravity ?: Gravity.CENTER
            Gravity.apply(gravity, view.width, view.height, Rect(0, 0, screen.width, screen.height), place)
            canvas.save()
            canvas.translate(place.left.toFloat(), place.top.toFloat())
            canvas.clipRect(0, 0, view.width, view.height)
            view.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
