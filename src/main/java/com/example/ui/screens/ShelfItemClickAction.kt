/*
 * Wraps a click callback and one shelf item into a no-argument function that passes that item on.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.HomeShelfItemUiModel

internal class ShelfItemClickAction(
    private val onItemClick: (HomeShelfItemUiModel) -> Unit,
    private val item: HomeShelfItemUiModel
) : () -> Unit {
    override fun invoke() {
        onItemClick(item)
    }
}
