/*
 * Feeds every engine sensor event to a gesture collector, suspending while that flow is collected.
 */
package com.example.playback

internal class SensorEventsLoop(
    private val engine: GestureControlEngine,
    private val controller: PlaybackController
) {
    suspend fun run() {
        engine.sensorEvents.collect(SensorGestureCollector(controller, engine))
    }
}
