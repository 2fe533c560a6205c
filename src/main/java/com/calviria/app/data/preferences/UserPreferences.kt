/*
 * Reads three user settings from the user_prefs store as flows, using a default when a key has
 * never been written, and writes each one through a suspending edit on that same store. Because
 * reads and writes share one store, a finished set call makes every collected flow emit again.
 */
package com.calviria.app.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserPreferences(private val context: Context) {

    /**
     * Yields false until setOnboardingCompleted has stored a value, so a fresh install reads as
     * not onboarded.
     */
    val onboardingCompleted: Flow<Boolean> = context.userDataStore.data
        .map { prefs -> prefs[ONBOARDING_COMPLETED] ?: false }

    val themeMode: Flow<String> = context.userDataStore.data
        .map { prefs -> prefs[THEME_MODE] ?: "system" }

    val languageCode: Flow<String> = context.userDataStore.data
        .map { prefs -> prefs[LANGUAGE_CODE] ?: "en" }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        // edit suspends until the change is written to disk.
        context.userDataStore.edit { prefs ->
            prefs[ONBOARDING_COMPLETED] = completed
        }
    }

    suspend fun setThemeMode(mode: String) {
        context.userDataStore.edit { prefs ->
            prefs[THEME_MODE] = mode
        }
    }

    suspend fun setLanguageCode(code: String) {
        context.userDataStore.edit { prefs ->
            prefs[LANGUAGE_CODE] = code
        }
    }

    companion object {
        /**
         * These names are the keys stored on disk, so renaming one leaves values already saved
         * unreadable.
         */
        val ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val LANGUAGE_CODE = stringPreferencesKey("language_code")
    }
}
