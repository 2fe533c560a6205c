/*
 * Shows three fixed intro pages in a horizontal pager, with a page counter and a single button
 * below it. Each page's type picks its icon, and its colour fills the circle behind that icon. On
 * every page but the last, the button scrolls one page on in a coroutine; on the last page it
 * reads Get Started and calls onFinished. Swiping also changes pages, and the counter and button
 * follow the pager's current page.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The first-start pages in a pager; Next moves one page on, and the last page's button finishes.
 */
@Composable
fun OnboardingScreen(onFinished: () -> Unit) {
    // Remembered, so the list is built once per composition entry. The pager's page count reads
    // its size.
    val pages = remember {
        listOf(
            OnboardingPage("Welcome to CalviRia", "All your photos and videos, grouped by date.", Color(0xFF1E88E5), OnboardingType.WELCOME),
            OnboardingPage("Smart albums", "Events, places and people, duplicates found for you.", Color(0xFF43A047), OnboardingType.SMART),
            OnboardingPage("Music too", "Play the songs on your device.", Color(0xFF8E24AA), OnboardingType.MUSIC)
        )
    }
    // The count lambda gives 3 here, and the pager starts on page 0.
    val pagerState = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    // Derived from pagerState.currentPage on each composition, so swiping onto the last page also
    // swaps the button.
    val isLastPage = pagerState.currentPage == pages.lastIndex

    Column(Modifier.fillMaxSize().padding(24.dp)) {
        // weight(1f) gives the pager all the height the bottom row leaves.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { index ->
            val page = pages[index]
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(Modifier.size(120.dp).background(page.color, CircleShape), contentAlignment = Alignment.Center) {
                    Icon(
                        when (page.type) {
                            OnboardingType.WELCOME -> Icons.Default.PhotoLibrary
                            OnboardingType.SMART -> Icons.Default.AutoAwesome
                            OnboardingType.MUSIC -> Icons.Default.MusicNote
                        },
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(56.dp)
                    )
                }
                Text(page.title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 32.dp))
                Text(page.description, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp))
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // currentPage is zero-based, hence the +1: the first page reads "1 / 3".
            Text("${pagerState.currentPage + 1} / ${pages.size}")
            if (isLastPage) {
                Button(onClick = onFinished) { Text("Get Started") }
            } else {
                // animateToNextPage suspends, so it runs in the remembered scope, which is
                // cancelled when the screen leaves composition.
                Button(onClick = { scope.launch { animateToNextPage(pagerState) } }) { Text("Next") }
            }
        }
    }
}
