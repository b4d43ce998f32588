/*
 * Each call looks up items[it] and hands that item to key, whose non-null result becomes the key.
 */
package com.example.ui.components

// Maps a list index to the key of the item at that index.
class LocalOutputKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<@JvmWildcard Any?>
) : kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
