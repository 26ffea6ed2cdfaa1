package org.ralderex.launcher

/**
 * Stateless empty callback used by the home page.
 */
internal object MainActivityHomePage3 : () -> Unit {
    override fun invoke() {
        // No-op action.
    }
}
