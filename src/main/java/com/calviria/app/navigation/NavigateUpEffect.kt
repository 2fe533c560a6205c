/*
 * Lets coroutine code pop the back stack by calling the instance.
 */
package com.calviria.app.navigation

import androidx.navigation.NavHostController

class NavigateUpEffect(
    private val navController: NavHostController
) {
    suspend operator fun invoke() {
        navController.navigateUp()
    }
}
