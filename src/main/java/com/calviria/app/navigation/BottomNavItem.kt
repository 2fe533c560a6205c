package com.calviria.app.navigation

import androidx.annotation.StringRes
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource

/** One tab of the bottom bar. */
data class BottomNavItem(@StringRes val titleRes: Int, val icon: ImageVector, val route: String)

@Composable
fun bottomNavIcon(item: BottomNavItem) {
    Icon(imageVector = item.icon, contentDescription = stringResource(item.titleRes))
}

@Composable
fun bottomNavLabel(item: BottomNavItem) {
    Text(text = stringResource(item.titleRes))
}
