/*
 * Turns a list index into the key function's result for the item at that position; an out-of-range
 * index throws IndexOutOfBoundsException.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.HomeShelfItemUiModel

internal class ShelfItemKeyLookup(
    private val key: (HomeShelfItemUiModel) -> Any,
    private val items: List<HomeShelfItemUiModel>
) : (Int) -> Any {
    override fun invoke(value: Int): Any {
        return key(items[value])
    }
}
