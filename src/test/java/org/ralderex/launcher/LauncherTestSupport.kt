package org.ralderex.launcher

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.ralderex.launcher.data.AppPreferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [condition] holds, while background threads do their work. */
fun waitUntil(timeoutMillis: Long = 8_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // The deadline is checked before sleeping, so a condition that never holds fails with a
        // message instead of hanging.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(25)
        // Running the main looper delivers what background threads posted. Without it, conditions
        // on the UI would never turn true.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Lets the app's background threads end and their posts run, so none lands in the next test. */
fun settleBackgroundWork() {
    // App threads are spotted by Java's default "Thread-N" names. Threads given their own names
    // are not waited for.
    waitUntil(15_000) { Thread.getAllStackTraces().keys.none { it.name.startsWith("Thread-") } }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Opens the launcher as the phone does; with [onboarded] the onboarding is already behind. */
fun launch(onboarded: Boolean = true): MainActivity {
    // The flag is written before the activity is built, so setup sees it.
    AppPreferences(RuntimeEnvironment.getApplication()).onboardingDone = onboarded
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

fun View.texts(): List<String> = allViews().mapNotNull { (it as? TextView)?.text?.toString() }

/** Taps the view showing [text], as a finger would: the nearest clickable view around it. */
fun View.tap(text: String) {
    val target = allViews().first { (it as? TextView)?.text?.toString() == text }
    // The walk starts at the text view itself. It throws if no clickable view lies on the way up.
    generateSequence(target) { it.parent as? View }.first { it.isClickable }.performClick()
}

val MainActivity.screen: View get() = window.decorView

/** Waits until Home shows the bootstrap's health counts. */
fun MainActivity.awaitHealth() = waitUntil { screen.texts().any { it.startsWith("آنلاین:") } }

/** The dialog on top, if one is showing. */
fun openDialog(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
