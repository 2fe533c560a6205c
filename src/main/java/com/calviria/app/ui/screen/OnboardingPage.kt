/*
 * Holds the text, colour and kind of content for one onboarding page.
 */
package com.calviria.app.ui.screen

import androidx.compose.ui.graphics.Color

data class OnboardingPage(
    val title: String,
    val description: String,
    val color: Color,
    val type: OnboardingType
)
