/*
 * Shows the onboarding screen. When the user finishes, it first runs the caller's completion
 * callback and then navigates to the gallery route.
 */
package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calviria.app.ui.screen.OnboardingScreen

/**
 * Composable content for onboarding screen.
 */
class AppNavigationOnboardingContent(
    private val onOnboardingFinished: () -> Unit,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        OnboardingScreen(
            onFinished = {
                onOnboardingFinished()
                // After onboarding, navigate to Gallery and remove Onboarding from back stack
                navController.navigate(Screen.Gallery.route) {
                    // Removes the back stack entries above onboarding, and inclusive also removes
                    // onboarding itself, so Back from the gallery cannot return to it.
                    popUpTo(Screen.Onboarding.route) {
                        inclusive = true
                    }
                }
            }
        )
    }
}
