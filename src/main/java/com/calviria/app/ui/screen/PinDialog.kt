package com.calviria.app.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.calviria.app.R
import com.calviria.app.data.repository.UserPreferencesRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Shortest PIN the vault accepts. */
private const val MIN_PIN_LENGTH = 4

/**
 * The vault's PIN dialog. CREATE asks for a new PIN twice and stores it; AUTH checks the entered PIN
 * against the stored one; CHANGE checks the old PIN first, then takes the new one twice. A wrong or
 * mismatched entry shows an error and keeps the dialog open; onSuccess runs once the step is done.
 */
@Composable
fun PinDialog(mode: PinDialogMode, onDismiss: () -> Unit, onSuccess: () -> Unit) {
    val context = LocalContext.current
    val repository = remember(context) { UserPreferencesRepository(context) }
    val scope = rememberCoroutineScope()
    // CHANGE starts on the old-PIN step; the other modes go straight to their only step.
    var oldPinChecked by remember { mutableStateOf(mode != PinDialogMode.CHANGE) }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val asksNewPin = mode != PinDialogMode.AUTH && oldPinChecked

    val onConfirm: () -> Unit = {
        scope.launch {
            when {
                !asksNewPin -> if (pin == repository.vaultPin.first()) {
                    if (mode == PinDialogMode.AUTH) onSuccess() else {
                        oldPinChecked = true
                        error = null
                    }
                    pin = ""
                } else {
                    error = "Wrong PIN"
                }
                pin.length < MIN_PIN_LENGTH -> error = "PIN must have at least $MIN_PIN_LENGTH digits"
                pin != confirm -> error = "PINs do not match"
                else -> {
                    repository.saveVaultPin(pin)
                    onSuccess()
                }
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        // The dialog sizes itself; the platform's wrap-content window keeps re-measuring the fields
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = {
            Text(
                when (mode) {
                    PinDialogMode.CREATE -> "Set up vault PIN"
                    PinDialogMode.AUTH -> "Unlock vault"
                    PinDialogMode.CHANGE -> "Change PIN"
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PinField(
                    value = pin,
                    label = if (mode == PinDialogMode.CHANGE && !oldPinChecked) "Old PIN" else "Enter PIN",
                    onValueChange = { pin = it; error = null }
                )
                if (asksNewPin) {
                    PinField(value = confirm, label = "Confirm PIN", onValueChange = { confirm = it; error = null })
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/** A masked, digits-only PIN field. */
@Composable
private fun PinField(value: String, label: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { text -> onValueChange(text.filter { it.isDigit() }) },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
    )
}
