package com.calviria.app.data.repository

import android.content.IntentSender

/**
 * For RequiresPermission, the caller must launch the IntentSender to get user consent.
 */
sealed class DeleteResult {
    object Success : DeleteResult()
    data class RequiresPermission(val intentSender: IntentSender) : DeleteResult()
    data class Error(val message: String) : DeleteResult()
}
