/*
 * Applies a hex colour typed into the picker's text field. Once OverlaySettingsDialog.parseHex
 * accepts the field, the watcher stores the colour in the shared selectedColor. It then has
 * OverlaySettingsDialog.refresh bring the swatch, sliders and captions up to date, and reports the
 * colour through onChanged.
 */
package com.solrora.focus

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ColorPickerHexWatcher(
    private val updating: Ref.BooleanRef,
    private val hex: EditText,
    private val selectedColor: Ref.IntRef,
    private val onChanged: (Int) -> Unit,
    private val swatch: TextView,
    private val textPreview: String,
    private val colorDescription: String,
    private val sliders: List<SeekBar>,
    private val captions: List<TextView>,
    private val activity: Activity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // Edits made while the shared updating flag is set are ignored, so rewrites of the field
        // made under that flag do not loop back through here.
        if (updating.element) return
        // Text that does not parse keeps the previous colour and any error already shown; the
        // error is cleared only once the text parses.
        val parsed = OverlaySettingsDialog.parseHex(hex) ?: return
        hex.error = null
        selectedColor.element = parsed
        OverlaySettingsDialog.refresh(updating, selectedColor, hex, swatch, textPreview, colorDescription, sliders, captions, activity, false)
        onChanged(selectedColor.element)
    }
}
