package com.calviria.app.ui.screen

import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calviria.app.R
import com.calviria.app.data.preferences.UserPreferences
import kotlinx.coroutines.launch

/**
 * Theme and language (stored in UserPreferences, applied by MainActivity), the vault, the privacy
 * policy and the app's version.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onVaultClick: () -> Unit, onPrivacyClick: () -> Unit) {
    val context = LocalContext.current
    val preferences = remember { UserPreferences(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val themeMode by preferences.themeMode.collectAsState(initial = "system")
    val languageCode by preferences.languageCode.collectAsState(initial = "en")
    // Which dialog shows: "theme", "language", "privacy" or none.
    var dialog by rememberSaveable { mutableStateOf<String?>(null) }
    val version = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } ?: "1.0"
    }
    val themes = listOf("light" to R.string.light, "dark" to R.string.dark, "system" to R.string.system_default)
    val languages = listOf("en" to R.string.english, "bn" to R.string.bangla)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            Text(
                stringResource(R.string.general),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(16.dp)
            )
            SettingsRow(Icons.Default.Palette, stringResource(R.string.theme), stringResource(themes.labelOf(themeMode))) { dialog = "theme" }
            SettingsRow(Icons.Default.Language, stringResource(R.string.language), stringResource(languages.labelOf(languageCode))) { dialog = "language" }
            SettingsRow(Icons.Default.Lock, stringResource(R.string.secure_vault), null, onVaultClick)
            SettingsRow(Icons.Default.Security, stringResource(R.string.privacy_security), null, onPrivacyClick)
            SettingsRow(Icons.Default.Description, stringResource(R.string.privacy_policy), null) { dialog = "privacy" }
            SettingsRow(Icons.Default.Info, stringResource(R.string.about), "${stringResource(R.string.version)} $version", null)
        }
    }

    when (dialog) {
        "theme" -> ChoiceDialog(stringResource(R.string.choose_theme), themes, themeMode, onDismiss = { dialog = null }) { mode ->
            scope.launch { preferences.setThemeMode(mode) }
            dialog = null
        }
        "language" -> ChoiceDialog(stringResource(R.string.choose_language), languages, languageCode, onDismiss = { dialog = null }) { code ->
            scope.launch { preferences.setLanguageCode(code) }
            dialog = null
        }
        "privacy" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text(stringResource(R.string.privacy_policy)) },
            text = { Text(stringResource(R.string.privacy_policy_text)) },
            confirmButton = { TextButton(onClick = { dialog = null }) { Text(stringResource(R.string.ok)) } }
        )
    }
}

/** The label of the stored value, or of the first choice when the value is unknown. */
private fun List<Pair<String, Int>>.labelOf(value: String): Int = (firstOrNull { it.first == value } ?: first()).second

@Composable
private fun SettingsRow(icon: ImageVector, title: String, subtitle: String?, onClick: (() -> Unit)?) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = subtitle?.let { { Text(it) } },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    )
}

/** Radio choices (stored value to label); picking one stores it and closes the dialog. */
@Composable
private fun ChoiceDialog(
    title: String,
    choices: List<Pair<String, Int>>,
    current: String,
    onDismiss: () -> Unit,
    onChoose: (String) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                choices.forEach { (value, label) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onChoose(value) }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = value == current, onClick = { onChoose(value) })
                        Text(stringResource(label))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}
