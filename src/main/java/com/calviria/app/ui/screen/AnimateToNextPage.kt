/*
 * Suspends while the pager scrolls with animation from its current page to the next one.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
