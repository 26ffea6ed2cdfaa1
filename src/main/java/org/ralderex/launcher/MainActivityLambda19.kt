package org.ralderex.launcher

import android.widget.ProgressBar

/**
 * Runnable that hands one progress update of downloaded against total bytes to
 * MainActivity.lambda19.
 */
class MainActivityLambda19(
    val bar: ProgressBar,
    val downloaded: Long,
    val total: Long,
) : Runnable {
    override fun run() {
        MainActivity.lambda19(bar, downloaded, total)
    }
}
