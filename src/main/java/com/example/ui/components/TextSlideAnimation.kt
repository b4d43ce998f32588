/*
 * Suspends while textSlide animates to 0 over 460 ms with fast-out-slow-in easing, so, unlike the
 * other values here, it finishes at 0 rather than at 1 or above.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

// Brand text slides into its resting position.
internal suspend fun TextSlideAnimation(textSlide: Animatable<Float, AnimationVector1D>) {
                textSlide.animateTo(0f, tween(460, easing = FastOutSlowInEasing))
            }
