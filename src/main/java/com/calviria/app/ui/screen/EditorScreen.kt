/*
 * Hosts the photo editor. It loads the photo into the view model and shows the rendered preview
 * sized to the bitmap's aspect ratio. Text and sticker overlays sit on top at positions stored as
 * fractions of the picture. Dragging an overlay reports new fractions through the view model's
 * update functions, and the overlays are drawn from its overlay flows. Below the preview, a tab
 * row and the selected tab's content share one remembered tab state. Back, from the system or the
 * top bar, opens a discard dialog when there are unsaved changes and otherwise leaves.
 */
package com.calviria.app.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import com.calviria.app.R
import com.calviria.app.data.model.Photo
import com.calviria.app.data.model.TextFontStyle
import com.calviria.app.ui.viewmodel.EditorViewModel
import com.calviria.app.utils.ImageEditor
import kotlin.math.roundToInt

/**
 * The photo editor: the edited preview with its text and sticker overlays (dragged with a finger),
 * the tool tabs and the selected tab's panel. Back with unsaved changes asks first; Save hands over
 * to [onSave] once the preview is rendered.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    photo: Photo,
    viewModel: EditorViewModel,
    onBack: () -> Unit,
    onSave: () -> Unit
) {
    // Keyed on the photo id, so a different photo loads again while recompositions for the same
    // photo do not reload it.
    LaunchedEffect(photo.id) { viewModel.loadPhoto(photo) }
    val preview by viewModel.previewBitmap.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val texts by viewModel.textOverlays.collectAsState()
    val stickers by viewModel.stickerOverlays.collectAsState()
    // Shared by the tab row and the tab content, so choosing a tab switches the panel below. It
    // starts on the adjustments tab.
    val selectedTab = remember { mutableStateOf(EditorTab.ADJUSTMENTS) }
    // The editing values are kept as State holders and not read in this function. A slider move is
    // read where they are passed instead of recomposing the whole editor.
    val brightness = viewModel.brightness.collectAsState()
    val contrast = viewModel.contrast.collectAsState()
    val saturation = viewModel.saturation.collectAsState()
    val pop = viewModel.pop.collectAsState()
    val sharpen = viewModel.sharpen.collectAsState()
    val denoise = viewModel.denoise.collectAsState()
    val filter = viewModel.filter.collectAsState()
    val rotation = viewModel.rotation.collectAsState()
    // The tab state holder is passed, not its value, so the remembered object sees later
    // selections.
    val tabs = remember { TabRowTabs(selectedTab) }
    // Rebuilt only when a different view model arrives. It holds the same State holders, whose
    // values change without a rebuild.
    val tabContent = remember(viewModel) {
        EditorTabContent(viewModel, selectedTab, brightness, contrast, saturation, pop, sharpen, denoise, filter, rotation)
    }
    var confirmDiscard by remember { mutableStateOf(false) }
    // One lambda serves both the system back gesture and the top bar arrow, so both ask before
    // dropping unsaved edits.
    val back = { if (viewModel.hasChanges()) confirmDiscard = true else onBack() }
    BackHandler(onBack = back)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.editor)) },
                navigationIcon = {
                    IconButton(onClick = back) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::resetAdjustments) {
                        Icon(Icons.Default.Refresh, contentDescription = "Reset")
                    }
                    TextButton(onClick = onSave, enabled = preview != null && !isProcessing) { Text("Save") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                val image = preview
                if (image == null) {
                    CircularProgressIndicator()
                } else {
                    // The box takes the bitmap's aspect ratio, so its constraints give the
                    // picture's on-screen size in pixels. For example, a 4000 x 3000 bitmap gives
                    // a 4:3 box.
                    BoxWithConstraints(Modifier.aspectRatio(image.width.toFloat() / image.height)) {
                        Image(image.asImageBitmap(), contentDescription = photo.name, modifier = Modifier.fillMaxSize())
                        val width = constraints.maxWidth.toFloat()
                        val height = constraints.maxHeight.toFloat()
                        // Overlay sizes are stored against a reference width and scaled by the
                        // displayed width over it. A picture shown at half that width draws text
                        // at half size.
                        val unit = width / ImageEditor.OVERLAY_REFERENCE_WIDTH
                        // Text overlays are added before stickers, so stickers draw on top where
                        // the two overlap.
                        texts.forEach { overlay ->
                            DraggableOverlay(overlay.id, overlay.x, overlay.y, overlay.rotation, width, height, viewModel::updateTextOverlayPosition) {
                                Text(
                                    text = overlay.text,
                                    color = Color(overlay.color),
                                    fontSize = with(LocalDensity.current) { (overlay.size * unit).toSp() },
                                    fontWeight = if (overlay.isBold) FontWeight.Bold else FontWeight.Normal,
                                    fontStyle = if (overlay.isItalic) FontStyle.Italic else FontStyle.Normal,
                                    fontFamily = when (overlay.fontStyle) {
                                        // The when lists every TextFontStyle without an else
                                        // branch, so a new style needs a font family here before
                                        // the build passes.
                                        TextFontStyle.NORMAL -> FontFamily.SansSerif
                                        TextFontStyle.CURSIVE -> FontFamily.Cursive
                                        TextFontStyle.MONOSPACE -> FontFamily.Monospace
                                        TextFontStyle.SERIF -> FontFamily.Serif
                                    }
                                )
                            }
                        }
                        stickers.forEach { sticker ->
                            DraggableOverlay(sticker.id, sticker.x, sticker.y, sticker.rotation, width, height, viewModel::updateStickerOverlayPosition) {
                                // The sticker size is the base sticker size times this sticker's
                                // scale, turned into pixels through the same unit as text.
                                Text(
                                    text = sticker.emoji,
                                    fontSize = with(LocalDensity.current) { (ImageEditor.STICKER_SIZE * sticker.scale * unit).toSp() }
                                )
                            }
                        }
                    }
                }
                // Drawn after the preview in the box, so the bar lies over the picture's top edge
                // while processing runs.
                if (isProcessing) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
            // The selected index is the enum ordinal, so tabs must be emitted in EditorTab's
            // declaration order for the right one to be highlighted.
            TabRow(selectedTabIndex = selectedTab.value.ordinal) { tabs() }
            tabContent()
        }
    }

    if (confirmDiscard) {
        // Dismissing or cancelling only hides the dialog. Discard hides it and then leaves through
        // onBack without checking for changes again.
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            title = { Text("Discard changes?") },
            confirmButton = { TextButton(onClick = { confirmDiscard = false; onBack() }) { Text("Discard") } },
            dismissButton = { TextButton(onClick = { confirmDiscard = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/** A tab's title as TabRowTabs shows it. */
@Composable
fun TabLabel(tab: EditorTab) {
    // Kept to one line, so a long title is cut instead of wrapping inside the tab.
    Text(tab.title, maxLines = 1)
}

/**
 * Centres [content] on the x/y fractions of a [width] x [height] picture; a drag moves it and
 * reports the new fractions, kept inside the picture, through [onMove] with the overlay's id.
 */
@Composable
private fun DraggableOverlay(
    id: String,
    x: Float,
    y: Float,
    rotation: Float,
    width: Float,
    height: Float,
    onMove: (String, Float, Float) -> Unit,
    content: @Composable () -> Unit
) {
    // pointerInput below restarts only when the id or size changes. Reading x and y through this
    // updated state lets a running drag build on the latest position instead of the one from its
    // first composition.
    val position by rememberUpdatedState(x to y)
    Box(
        Modifier
            .layout { measurable, constraints ->
                val placeable = measurable.measure(Constraints())
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // Centres the content on the fraction point. For example, x = 0.5 on a 1000 px
                    // width with 200 px wide content puts its left edge at 400.
                    placeable.place((x * width - placeable.width / 2f).roundToInt(), (y * height - placeable.height / 2f).roundToInt())
                }
            }
            .pointerInput(id, width, height) {
                // The measuring layout comes first in the chain, so the drag area is the content's
                // own size at its placed spot. Rotation comes later, so drag amounts are in the
                // picture's unrotated axes. Each change is consumed so no other handler acts on
                // it.
                detectDragGestures { change, drag ->
                    change.consume()
                    // Pixel deltas become fractions of the picture, e.g. a 50 px drag on a 1000 px
                    // width adds 0.05. coerceIn keeps the centre on the picture.
                    onMove(id, (position.first + drag.x / width).coerceIn(0f, 1f), (position.second + drag.y / height).coerceIn(0f, 1f))
                }
            }
            .rotate(rotation)
    ) {
        content()
    }
}
