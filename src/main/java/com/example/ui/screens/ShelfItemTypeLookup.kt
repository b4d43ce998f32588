/*
 * Turns a list index into the content-type function's result for the item there; a null result
 * passes through, and an out-of-range index throws.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.HomeShelfItemUiModel

internal class ShelfItemTypeLookup(
    private val contentType: (HomeShelfItemUiModel) -> Any?,
    private val items: List<HomeShelfItemUiModel>
) : (Int) -> Any? {
    override fun invoke(value: Int): Any? {
        return contentType(items[value])
    }
}
