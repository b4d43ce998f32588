/*
 * Animates the given shockwave value from its current value to 1 over 950 ms with fast-out-slow-in
 * easing.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun ShockwaveAnimation(shockwave: Animatable<Float, AnimationVector1D>) {
                // animateTo suspends until the animation ends, so launch this in its own coroutine
                // to overlap it with other animations.
                shockwave.animateTo(
                    1f,
                    tween(durationMillis = 950, easing = FastOutSlowInEasing)
                )
            }
