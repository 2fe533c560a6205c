/*
 * Renders the top bar title as a composable function object: a search field while search is
 * active, otherwise a count of selected items. The field's text comes from the query state, and
 * each edit goes to the view model, so the shown text changes only once that state is updated.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.calviria.app.ui.viewmodel.GalleryViewModel

internal class GallerySearchOrCountTitle(
    private val viewModel: GalleryViewModel,
    private val isSearchActive: State<Boolean>,
    private val searchQuery: State<String>,
    private val selectedPhotos: State<Set<Long>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (readIsSearchActive(isSearchActive)) {
                    TextField(
                        value = readSearchQuery(searchQuery),
                        onValueChange = { viewModel.updateSearchQuery(it) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search files...") },
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
            )
        } else {
                    // Shows the size of the selected id set, so three ids show "3 selected" and an
                    // empty set shows "0 selected".
                    Text("${readSelectedPhotos(selectedPhotos).size} selected", style = MaterialTheme.typography.titleLarge)
        }
    }
}
