/*
 * Builds the tab-change animation: new content fades in and slides a short way in from the right,
 * while old content fades out and slides left.
 */
package ru.aldebex.nativeapp

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

object TabTransition : (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    /**
     * The 140 ms fade-out ends before the 180 ms fade-in, and both slides run for 220 ms.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform = fadeIn(tween(180)) + slideInHorizontally(tween(220), SlideInOffset) togetherWith (fadeOut(tween(140)) + slideOutHorizontally(tween(220), SlideOutOffset))
}
