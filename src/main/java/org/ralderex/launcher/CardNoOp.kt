/*
 * Function object whose invoke does nothing, usable as a placeholder action.
 */
package org.ralderex.launcher

internal object CardNoOp : () -> Unit {
    override fun invoke() {
        // No-op action.
    }
}
