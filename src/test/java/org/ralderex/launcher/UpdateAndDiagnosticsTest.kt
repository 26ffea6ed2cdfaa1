package org.ralderex.launcher

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.widget.ProgressBar
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.ralderex.launcher.data.AppPreferences
import org.ralderex.launcher.stubs.GameServerStandIn
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateAndDiagnosticsTest {
    private lateinit var server: GameServerStandIn
    /**
     * The MIME type that the installer intent must carry for the downloaded file.
     */
    private val apk = "application/vnd.android.package-archive"

    @Before fun start() { server = GameServerStandIn().start() }
    @After fun stop() { settleBackgroundWork(); server.close() }

    private fun downloads(activity: MainActivity) = shadowOf(activity.getSystemService(DownloadManager::class.java))

    /** The first enqueued download, after the app has enqueued it. */
    private fun download(activity: MainActivity): DownloadManager.Request {
        // The app enqueues the download off the test thread, so this polls until exactly one
        // request exists before reading index 0.
        waitUntil { downloads(activity).requestCount == 1 }
        return downloads(activity).getRequest(0)
    }

    /**
     * This is an empty list while no dialog is open, so the "in" checks inside waitUntil just stay
     * false until the dialog appears.
     */
    private fun dialogTexts() = openDialog()?.texts().orEmpty()

    @Test
    fun autoUpdateDownloadsTheNewVersionWithProgressThenOpensTheInstaller() {
        server.publishVersion(3, "1.0.2", "رفع اشکال")
        val activity = launch()
        val request = shadowOf(download(activity))
        assertEquals("http://play.game-server.example:19181/v1/download/launcher-3.apk", request.uri.toString())
        val bar = openDialog()!!.allViews().filterIsInstance<ProgressBar>().single()
        // Before any status or size is known, the progress bar starts indeterminate.
        assertTrue(bar.isIndeterminate)
        request.setStatus(DownloadManager.STATUS_RUNNING)
        request.setTotalSize(2_000)
        request.setBytesSoFar(500)
        // A transfer of 500 of 2,000 bytes is 25 percent, and a known total switches the bar to
        // determinate.
        waitUntil { !bar.isIndeterminate && bar.progress == 25 }
        // A total size of -1 means the size is unknown, and the bar must go back to indeterminate
        // instead of computing a percentage.
        request.setTotalSize(-1)
        waitUntil { bar.isIndeterminate }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // On success the progress dialog closes before the installer intent is started.
        waitUntil { openDialog() == null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals(apk, installer.type)
    }

    @Test
    fun withAutoUpdateOffTheVersionIsOfferedAndAFailedDownloadSaysSo() {
        // With auto-update off before launch, the app offers the version in a dialog and enqueues
        // nothing until the user taps.
        AppPreferences(RuntimeEnvironment.getApplication()).autoUpdate = false
        server.publishVersion(3, "1.0.2", "رفع اشکال")
        val activity = launch()
        waitUntil { "رفع اشکال" in dialogTexts() }
        assertEquals(0, downloads(activity).requestCount)
        openDialog()!!.tap("به\u200cروزرسانی")
        val request = shadowOf(download(activity))
        // The latest dialog right after the tap is the progress dialog, which must be gone once
        // the failure message shows.
        val progress = ShadowDialog.getLatestDialog()
        request.setStatus(DownloadManager.STATUS_FAILED)
        waitUntil { "دریافت نسخهٔ تازه ناموفق بود." in dialogTexts() }
        assertFalse(progress.isShowing)
    }

    @Test
    fun settingsCheckWithNoNewerVersionSaysTheAppIsCurrent() {
        val activity = launch()
        // awaitHealth lets the startup work finish, so the null dialog proves that no update was
        // offered when no newer version was published.
        activity.awaitHealth()
        assertNull(openDialog())
        activity.screen.tap("تنظیمات")
        activity.screen.tap("بررسی به\u200cروزرسانی")
        // The message names the installed version, 1.0.1.
        waitUntil { "برنامه به\u200cروز است (1.0.1)." in dialogTexts() }
        assertEquals(0, downloads(activity).requestCount)
    }

    @Test
    fun diagnosticsShowTheGameConnectionAndTheVoiceServerUntilItCloses() {
        // The permission is granted before launch so that the microphone-permission line can read
        // ready.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch()
        // AudioDeviceInfoBuilder maps output types only (TYPE_BUILTIN_MIC reads back as TYPE_UNKNOWN);
        // a wired headset is an input the app accepts as well.
        val mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        // The headset is registered as the only input device, which gives the report its "میکروفون
        // (" line.
        shadowOf(activity.getSystemService(AudioManager::class.java)).setInputDevices(listOf(mic))
        activity.awaitHealth()
        activity.screen.tap("تنظیمات")
        // Each call taps the diagnostics button again and returns the lines of the text block that
        // holds the voice-server line.
        fun report(): List<String> {
            activity.screen.tap("اجرای عیب\u200cیابی")
            waitUntil { activity.screen.texts().any { "سرور صدا:" in it } }
            return activity.screen.texts().first { "سرور صدا:" in it }.lines()
        }
        val ready = report()
        assertTrue(ready.toString(), ready.containsAll(listOf("مجوز میکروفون: آماده", "اتصال بازی: آماده", "سرور صدا: آماده")))
        assertTrue(ready.toString(), ready.any { it.startsWith("میکروفون (") && it.endsWith(": آماده") })
        // Only the voice side is closed, so the game connection must still read ready while the
        // voice server reads not ready.
        server.closeVoice()
        val closed = report()
        assertTrue(closed.toString(), closed.containsAll(listOf("اتصال بازی: آماده", "سرور صدا: آماده نیست")))
    }

    @Test
    fun stereoTestWritesTwoSecondsOf48kHzStereo16BitSound() {
        val bytes = AtomicInteger()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format ->
            if (format.channelCount == 2 && format.sampleRate == 48_000 && format.encoding == AudioFormat.ENCODING_PCM_16BIT) {
                bytes.addAndGet(data.size)
            }
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val activity = launch()
            activity.screen.tap("تنظیمات")
            activity.screen.tap("تست استریو")
            // Two seconds is 2 × 48,000 frames × 2 channels × 2 bytes = 384,000 bytes. The
            // equality check then shows that no more was written by that point.
            waitUntil { bytes.get() >= 384_000 }
            assertEquals(384_000, bytes.get())
        } finally {
            // The listener is registered on ShadowAudioTrack itself, so it is removed even on
            // failure to keep it out of later tests.
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }
}
