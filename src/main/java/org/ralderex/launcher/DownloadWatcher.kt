package org.ralderex.launcher

import android.app.AlertDialog
import android.app.DownloadManager
import android.widget.ProgressBar

/**
 * Runnable that forwards the download manager, download id, dialog and progress bar to
 * MainActivity.watchDownload, so it can be posted to a thread.
 */
class DownloadWatcher(
    val manager: DownloadManager,
    val id: Long,
    val activity: MainActivity,
    val bar: ProgressBar,
    val dialog: AlertDialog,
) : Runnable {
    override fun run() {
        MainActivity.watchDownload(manager, id, activity, bar, dialog)
    }
}
