/*
 * Builds the confirm button for deleting one track and returns it as a composable lambda, so the
 * caller decides where it is drawn. A click hides the dialog, asks the player view model to delete
 * the track, and shows a toast for the outcome.
 */
package com.calviria.app.ui.screen

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.calviria.app.data.model.Music
import com.calviria.app.ui.viewmodel.MusicViewModel
import com.calviria.app.ui.viewmodel.SimpleMusicPlayerViewModel

@Composable
internal fun deleteMusicButton(
    viewModel: SimpleMusicPlayerViewModel,
    displayMusic: Music,
    context: Context,
    musicViewModel: MusicViewModel,
    currentPlaylist: State<List<Music>>,
    onBackClick: () -> Unit,
    showDeleteDialog: MutableState<Boolean>
): @Composable () -> Unit = {
    TextButton(
        onClick = {
            showDeleteDialog.value = false
            val success = viewModel.deleteMusic(displayMusic, context, musicViewModel)
            if (success) {
                // The playlist state is read at click time, after the delete, so it reflects the
                // removal; emptying the last track leaves the screen.
                Toast.makeText(context, "Music deleted", Toast.LENGTH_SHORT).show()
                if (currentPlaylist.value.isEmpty()) {
                    onBackClick()
                }
            } else {
                // A failed delete keeps the screen open, but the dialog is already hidden.
                Toast.makeText(context, "Failed to delete music", Toast.LENGTH_SHORT).show()
            }
        },
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.error
        )
    ) {
        Text("Delete")
    }
}
