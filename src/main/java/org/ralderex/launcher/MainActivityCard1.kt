package org.ralderex.launcher

/**
 * Shared stateless callback for a card whose action does nothing.
 */
internal object MainActivityCard1 : () -> Unit {
    override fun invoke() {
        // No-op action.
    }
}
