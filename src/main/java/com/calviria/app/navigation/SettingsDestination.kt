/*
 * Registers the settings route. The vault and privacy entries both open the same vault route.
 */
package com.calviria.app.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.calviria.app.ui.screen.SettingsScreen

internal fun NavGraphBuilder.settingsDestination(navController: NavHostController) {
    composable(route = Screen.Settings.route) {
        // Back calls navigateUp, so it returns to whichever screen opened settings.
        SettingsScreen(
            onBack = { navController.navigateUp() },
            onVaultClick = {
                navController.navigate(Screen.Vault.route)
            },
            onPrivacyClick = {
                navController.navigate(Screen.Vault.route)
            }
        )
    }
}
