/*
 * Holds fixed packed RGB color ints for a warm dark palette, plus paired lookups where each *For
 * function returns its dark color when dark is true and its light color otherwise.
 */
package org.ralderex.launcher.ui

object GamingTheme {
    /**
     * These fixed values ignore the dark flag: text matches textFor(true), while background and
     * muted differ slightly from backgroundFor(true) and mutedFor(true).
     */
    val background = android.graphics.Color.rgb(11, 7, 4)
    val card = android.graphics.Color.rgb(30, 22, 16)
    val neon = android.graphics.Color.rgb(255, 171, 64)
    val danger = android.graphics.Color.rgb(239, 68, 68)
    val success = android.graphics.Color.rgb(34, 197, 94)
    val warning = android.graphics.Color.rgb(246, 137, 39)
    val accent = android.graphics.Color.rgb(246, 130, 31)
    val text = android.graphics.Color.rgb(255, 247, 237)
    val muted = android.graphics.Color.rgb(198, 181, 164)

    /**
     * The light background is the same color as the dark-mode text, so the two modes swap these
     * tones.
     */
    fun backgroundFor(dark: Boolean) = if (dark) android.graphics.Color.rgb(12, 8, 5) else android.graphics.Color.rgb(255, 247, 237)
    fun backgroundAltFor(dark: Boolean) = if (dark) android.graphics.Color.rgb(39, 24, 13) else android.graphics.Color.rgb(255, 237, 213)
    fun surfaceFor(dark: Boolean) = if (dark) android.graphics.Color.rgb(24, 18, 13) else android.graphics.Color.rgb(255, 255, 255)
    fun cardFor(dark: Boolean) = if (dark) android.graphics.Color.rgb(34, 24, 17) else android.graphics.Color.rgb(255, 250, 245)
    fun textFor(dark: Boolean) = if (dark) android.graphics.Color.rgb(255, 247, 237) else android.graphics.Color.rgb(43, 30, 20)
    fun mutedFor(dark: Boolean) = if (dark) android.graphics.Color.rgb(203, 186, 169) else android.graphics.Color.rgb(107, 83, 64)
    fun borderFor(dark: Boolean) = if (dark) android.graphics.Color.rgb(72, 48, 31) else android.graphics.Color.rgb(254, 215, 170)
}
