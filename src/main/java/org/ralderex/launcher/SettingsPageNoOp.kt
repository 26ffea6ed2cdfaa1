/*
 * Function object with an empty invoke, usable wherever a no-argument action is needed.
 */
package org.ralderex.launcher

internal object SettingsPageNoOp : () -> Unit {
    override fun invoke() {
        // No-op action.
    }
}
