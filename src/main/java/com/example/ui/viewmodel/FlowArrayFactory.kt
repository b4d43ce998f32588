/*
 * Builds a fresh array of nulls with one slot for each combined flow.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.Flow

/** Creates an empty value array sized to the number of combined flows. */
internal class FlowArrayFactory(
    private val flows: Array<Flow<*>>,
) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> = arrayOfNulls(flows.size)
}
