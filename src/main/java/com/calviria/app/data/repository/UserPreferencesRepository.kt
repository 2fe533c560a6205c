package com.calviria.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// DataStore holding the user's preferences.
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "calviria_prefs")

/**
 * Repository for managing user preferences using DataStore.
 */
class UserPreferencesRepository(private val context: Context) {

    // These key names are what gets stored on disk; renaming one loses values saved under the old
    // name.
    private val VAULT_PIN = stringPreferencesKey("vault_pin")
    private val IS_FINGERPRINT_ENABLED = booleanPreferencesKey("is_fingerprint_enabled")

    /**
     * The user's secret PIN for accessing the vault. 
     * Emits null if not yet set.
     */
    val vaultPin: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[VAULT_PIN]
        }

    /**
     * Whether biometric (fingerprint) authentication is enabled for the vault.
     */
    val isFingerprintEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[IS_FINGERPRINT_ENABLED] ?: false
        }

    /**
     * Save the user's secret PIN for the vault.
     */
    suspend fun saveVaultPin(pin: String) {
        // edit runs as one transaction and returns only after the new PIN is written; vaultPin
        // then emits it.
        context.dataStore.edit { preferences ->
            preferences[VAULT_PIN] = pin
        }
    }

    /**
     * Enable or disable biometric authentication.
     */
    suspend fun setFingerprintEnabled(enabled: Boolean) {
        // Storing false reads the same as never setting the key, since isFingerprintEnabled
        // defaults to false.
        context.dataStore.edit { preferences ->
            preferences[IS_FINGERPRINT_ENABLED] = enabled
        }
    }
}
