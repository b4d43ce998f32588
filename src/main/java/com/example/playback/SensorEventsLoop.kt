/*
 * Feeds every engine sensor event to a gesture collector, suspending while that flow is collected.
 */
package com.example.playback

import kotlinx.coroutines.flow.FlowCollector

internal class SensorEventsLoop(
    private val engine: GestureControlEngine,
    private val commands: FlowCollector<GestureCommand>
) {
    suspend fun run() {
        engine.sensorEvents.collect(SensorGestureCollector(commands, engine))
    }
}
