/*
 * Moves one level up the given controller's back stack.
 */
package com.calviria.app.navigation

import androidx.navigation.NavHostController

internal suspend fun navigateUpAction(navController: NavHostController) {
    navController.navigateUp()
}
