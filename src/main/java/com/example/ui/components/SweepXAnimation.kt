/*
 * Suspends while sweepX animates to 1.35 over 900 ms with fast-out-slow-in easing.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun SweepXAnimation(sweepX: Animatable<Float, AnimationVector1D>) {
                // Unlike the other animations here, the target is above 1, so the value ends past
                // the unit range.
                sweepX.animateTo(
                    1.35f,
                    tween(durationMillis = 900, easing = FastOutSlowInEasing)
                )
            }
