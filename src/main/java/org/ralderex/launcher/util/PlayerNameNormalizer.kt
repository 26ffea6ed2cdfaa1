/*
 * Trims, then turns each whitespace run into one underscore: " a  b " gives "a_b".
 */
package org.ralderex.launcher.util

object PlayerNameNormalizer {
    private val whitespace = Regex("\\s+")
    fun normalize(name: String): String = name.trim().replace(whitespace, "_")
}
