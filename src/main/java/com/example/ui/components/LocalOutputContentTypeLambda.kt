/*
 * Each call looks up items[it] and returns whatever contentType gives for that item, null
 * included.
 */
package com.example.ui.components

// Maps a list index to the content type of the item at that index.
class LocalOutputContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<@JvmWildcard Any?>
) : kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
