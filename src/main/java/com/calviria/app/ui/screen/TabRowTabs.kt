/*
 * Builds one Tab per EditorTab value in declaration order and highlights the one equal to the
 * selection state. A click writes that tab into the state, which recomposes every composable
 * reading it.
 */
package com.calviria.app.ui.screen

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TabRowTabs(
    private val selectedTab: MutableState<EditorTab>
) {
    @Composable
    operator fun invoke() {
        EditorTab.values().forEach { tab ->
            Tab(
                selected = selectedTab.value == tab,
                onClick = remember(tab) { { selectedTab.value = tab } },
                text = { TabLabel(tab = tab) }
            )
        }
    }
}
