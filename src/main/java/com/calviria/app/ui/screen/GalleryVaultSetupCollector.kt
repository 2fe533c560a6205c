/*
 * Turns each Unit emitted by a collected flow into setting the vault setup dialog flag to true;
 * nothing here resets it.
 */
package com.calviria.app.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class GalleryVaultSetupCollector(
    private val showVaultSetupDialog: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        setShowVaultSetupDialog(showVaultSetupDialog, true)
    }
}
