/*
 * Provides the editor's tool panels. Each shows the values passed in and reports changes through
 * callbacks, and only StickersTextPanel keeps local state: the text being typed. The slider panels
 * share EditorSlider, so every row shows a label, a slider over a fixed range and the current
 * value. FiltersPanel lists every FilterType, and FilterChip turns an enum name into a readable
 * label.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calviria.app.data.model.FilterType

/** Emoji offered as stickers. */
private val STICKERS = listOf("😀", "😍", "😎", "🥳", "❤️", "⭐", "🔥", "👍", "🌈", "🌸")

/** Brightness, contrast and saturation, each -100..100 with 0 in the middle. */
@Composable
fun AdjustmentsPanel(
    brightness: Float,
    contrast: Float,
    saturation: Float,
    onBrightnessChange: (Float) -> Unit,
    onContrastChange: (Float) -> Unit,
    onSaturationChange: (Float) -> Unit
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        EditorSlider("Brightness", brightness, -100f..100f, onBrightnessChange)
        EditorSlider("Contrast", contrast, -100f..100f, onContrastChange)
        EditorSlider("Saturation", saturation, -100f..100f, onSaturationChange)
    }
}

/** Pop, sharpen and denoise, each 0..100. */
@Composable
fun EnhancePanel(
    pop: Float,
    sharpen: Float,
    denoise: Float,
    onPopChange: (Float) -> Unit,
    onSharpenChange: (Float) -> Unit,
    onDenoiseChange: (Float) -> Unit
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        EditorSlider("Pop", pop, 0f..100f, onPopChange)
        EditorSlider("Sharpen", sharpen, 0f..100f, onSharpenChange)
        EditorSlider("Denoise", denoise, 0f..100f, onDenoiseChange)
    }
}

/** A row of chips, one per filter, the selected one checked. */
@Composable
fun FiltersPanel(selectedFilter: FilterType, onFilterSelect: (FilterType) -> Unit) {
    // Every FilterType value, spread once into an untyped array and kept across recompositions.
    // FilterItemContent receives it together with the current selection.
    val filters: Array<Any?> = remember { arrayOf(*FilterType.values()) }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Built inside the LazyRow scope on each pass, so it picks up a new selectedFilter. items
        // asks it for each index from 0 to filters.size - 1.
        val content = FilterItemContent(filters, selectedFilter, onFilterSelect)
        items(filters.size) { index -> content(this, index) }
    }
}

/** One filter's chip, labelled with its name in words ("Black And White"). */
@Composable
fun FilterChip(filter: FilterType, selected: Boolean, onClick: () -> Unit) {
    // Fully qualified because material3's FilterChip is not imported and this function has the
    // same name. The label lowercases the name, splits it at underscores and capitalises each
    // word.
    androidx.compose.material3.FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(filter.name.lowercase().split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }) }
    )
}

/** The current rotation and a button that turns the picture a quarter clockwise. */
@Composable
fun TransformPanel(rotation: Float, onRotate: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The angle is cut to whole degrees, e.g. 90.0 shows as 90°.
        Text("Rotation: ${rotation.toInt()}°", Modifier.weight(1f))
        Button(onClick = onRotate) {
            Icon(Icons.AutoMirrored.Filled.RotateRight, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Rotate")
        }
    }
}

/** A field and button that add a text overlay, and the emoji that add a sticker when tapped. */
@Composable
fun StickersTextPanel(onAddText: (String) -> Unit, onAddSticker: (String) -> Unit) {
    // Held with plain remember, so the typed text is lost when this panel leaves the composition.
    var text by remember { mutableStateOf("") }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Text") }, singleLine = true, modifier = Modifier.weight(1f))
            // The text is trimmed before it is handed on, then the field is cleared. The button
            // stays disabled for blank input, so whitespace alone is never added.
            TextButton(onClick = { onAddText(text.trim()); text = "" }, enabled = text.isNotBlank()) { Text("Add text") }
        }
        // The ten emoji scroll sideways when they don't fit the width, and each tap adds the
        // tapped emoji.
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            STICKERS.forEach { emoji ->
                TextButton(onClick = { onAddSticker(emoji) }) { Text(emoji, fontSize = 24.sp) }
            }
        }
    }
}

@Composable
private fun EditorSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Fixed label and value widths line up the three sliders of a panel with each other.
        Text(label, Modifier.width(88.dp))
        Slider(value = value, onValueChange = onChange, valueRange = range, modifier = Modifier.weight(1f))
        // toInt drops the fraction toward zero, e.g. 42.9 shows 42 and -0.6 shows 0.
        Text(value.toInt().toString(), Modifier.width(40.dp))
    }
}
