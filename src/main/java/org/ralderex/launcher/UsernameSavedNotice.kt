/*
 * Shows an info dialog with the saved in-game name, read as minecraftName inside
 * activity.prefs.run.
 */
package org.ralderex.launcher

internal class UsernameSavedNotice(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.prefs.run {
            activity.showInfo("نام ذخیره شد", "نام داخل بازی به $minecraftName تغییر کرد.")
        }
    }
}
