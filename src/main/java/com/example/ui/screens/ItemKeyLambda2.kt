/*
 * Same index-to-key mapping as ItemKeyLambda; i must index items.
 */
package com.example.ui.screens

internal class ItemKeyLambda2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
