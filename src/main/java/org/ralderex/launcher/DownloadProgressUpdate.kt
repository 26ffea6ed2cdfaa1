package org.ralderex.launcher

import android.widget.ProgressBar

/**
 * Runnable that hands one progress update of downloaded against total bytes to
 * MainActivity.showDownloadProgress.
 */
class DownloadProgressUpdate(
    val bar: ProgressBar,
    val downloaded: Long,
    val total: Long,
) : Runnable {
    override fun run() {
        MainActivity.showDownloadProgress(bar, downloaded, total)
    }
}
