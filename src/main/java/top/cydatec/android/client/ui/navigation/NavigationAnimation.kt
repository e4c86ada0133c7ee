/*
 * Registers a navigation destination with a shared horizontal slide. Going forward slides the new
 * screen in from the right while the old one drifts half a width to the left, and going back plays
 * the reverse. All four transitions share one duration, so the entering and leaving screens move
 * in step.
 */
package top.cydatec.android.client.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

/**
 * Milliseconds for every transition below. On a 1080-pixel-wide screen, the entering page covers
 * 1080 px in 250 ms while the leaving one moves only 540 px.
 */
const val NAVIGATION_ANIMATION_DURATION = 250

fun NavGraphBuilder.composableWithDefaultAnimations(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    deepLinks: List<NavDeepLink> = emptyList(),
    content: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit
) {
    // Each lambda returns a start or end x offset in pixels. fullWidth places the screen fully off
    // the right edge, and -(fullWidth / 2) places it half off the left edge using integer
    // division, so a width of 1081 px gives -540.
    composable(
        route = route,
        arguments = arguments,
        deepLinks = deepLinks,
        enterTransition = {
            slideInHorizontally(
                animationSpec = tween(
                    durationMillis = NAVIGATION_ANIMATION_DURATION,
                )
            ) { fullWidth ->
                fullWidth
            }
        },
        exitTransition = {
            slideOutHorizontally(
                animationSpec = tween(
                    durationMillis = NAVIGATION_ANIMATION_DURATION
                )
            ) { fullWidth ->
                -(fullWidth / 2)
            }
        },
        popEnterTransition = {
            slideInHorizontally(
                animationSpec = tween(
                    durationMillis = NAVIGATION_ANIMATION_DURATION
                )
            ) { fullWidth ->
                -(fullWidth / 2)
            }
        },
        popExitTransition = {
            slideOutHorizontally(
                animationSpec = tween(
                    durationMillis = NAVIGATION_ANIMATION_DURATION
                )
            ) { fullWidth ->
                fullWidth
            }
        },
        content = content
    )
}
