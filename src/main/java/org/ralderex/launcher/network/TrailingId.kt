package org.ralderex.launcher.network

// Reads the numeric id from a trailing "(123)" in a display name, optionally followed by a "§r" reset code.
internal fun parseTrailingId(text: String): Int {
    // Only a match at the very end counts, so "Ali (12) x" gives 0 while "Ali (12)§r" gives 12;
    // too many digits for an Int also give 0.
    return Regex("""\((\d+)\)\s*(?:§r)?$""")
        .find(text)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
        ?: 0
}
