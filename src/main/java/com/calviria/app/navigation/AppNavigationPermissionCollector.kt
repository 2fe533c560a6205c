/*
 * Turns a flow of optional IntentSenders into system dialogs. Each non-null value is wrapped in an
 * IntentSenderRequest and launched, and null emissions are skipped.
 */
package com.calviria.app.navigation

import android.content.IntentSender
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that launches the permission dialog for each emitted IntentSender.
 */
class AppNavigationPermissionCollector(
    private val permissionLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) : FlowCollector<IntentSender?> {
    override suspend fun emit(value: IntentSender?) {
        value?.let { intentSender ->
            try {
                permissionLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
            } catch (e: Exception) {
                // A failed launch is only printed, so emit returns normally and collection
                // continues.
                e.printStackTrace()
            }
        }
    }
}
