/*
 * Suspends while logoScale springs to 1, and because a spring is physics-based, its duration
 * follows stiffness and damping rather than a fixed time.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

// Logo scale with spring overshoot.
internal suspend fun LogoScaleAnimation(logoScale: Animatable<Float, AnimationVector1D>) {
                // Stiffness 200 is well below the library's default medium stiffness, so the
                // spring settles slowly.
                logoScale.animateTo(
                    1f,
                    spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 200f)
                )
            }
