package org.ralderex.launcher

/**
 * Stateless empty callback used by the settings page.
 */
internal object MainActivitySettingsPage7 : () -> Unit {
    override fun invoke() {
        // No-op action.
    }
}
