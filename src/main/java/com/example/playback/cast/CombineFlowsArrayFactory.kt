/*
 * Supplies a new null-filled array with one slot per given flow.
 */
package com.example.playback.cast

import kotlinx.coroutines.flow.Flow

class CombineFlowsArrayFactory(private val flows: Array<out Flow<*>>) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> = arrayOfNulls<Any>(flows.size)
}
