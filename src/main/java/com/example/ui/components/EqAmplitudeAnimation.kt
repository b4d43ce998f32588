/*
 * After a 360 ms wait, animates eqAmplitude to 1 over 480 ms with the default easing, so the
 * caller resumes about 840 ms after the call.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun EqAmplitudeAnimation(eqAmplitude: Animatable<Float, AnimationVector1D>) {
                delay(360)
                eqAmplitude.animateTo(1f, tween(durationMillis = 480))
            }
