/*
 * Suspends while textAlpha fades to 1 over 460 ms, the same length as the text slide, so both end
 * together when they start together.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun TextAlphaAnimation(textAlpha: Animatable<Float, AnimationVector1D>) {
                textAlpha.animateTo(1f, tween(460))
            }
