/*
 * Three outcomes of an operation: success, an IntentSender to launch for user approval, or an
 * error message.
 */
package com.calviria.app.data.repository

import android.content.IntentSender

sealed class HideResult {
    object Success : HideResult()
    data class RequiresPermission(val intentSender: IntentSender) : HideResult()
    data class Error(val message: String) : HideResult()
}
