/*
 * When invoked, passes its fixed index to onSelectIndex.
 */
package com.example.ui.components

internal class QueueItemClickAction(
    private val onSelectIndex: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelectIndex(index)
    }
}
