/*
 * Suspends while logoAlpha fades from its current value to 1 over 360 ms, using the default tween
 * easing.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun LogoAlphaAnimation(logoAlpha: Animatable<Float, AnimationVector1D>) {
                logoAlpha.animateTo(1f, tween(360))
            }
