/*
 * Lists the kinds of onboarding page content.
 */
package com.calviria.app.ui.screen

enum class OnboardingType {
    WELCOME,
    SMART,
    MUSIC
}
