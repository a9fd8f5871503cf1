/*
 * Reads the three sliders into one opaque color whenever the user drags any of them, stores it in
 * the shared selectedColor box, redraws the picker through OverlaySettingsDialog.refresh and then
 * reports the color to onChanged.
 */
package com.solrora.focus

import android.app.Activity
import android.graphics.Color
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Turns user moves of the red, green and blue sliders into the selected color.
internal class ColorPickerSliderListener(
    private val updating: Ref.BooleanRef,
    private val selectedColor: Ref.IntRef,
    private val sliders: List<SeekBar>,
    private val onChanged: (Int) -> Unit,
    private val hex: EditText,
    private val swatch: TextView,
    private val textPreview: String,
    private val colorDescription: String,
    private val captions: List<TextView>,
    private val activity: Activity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean
    ) {
        // Changes made from code, and any change while the shared updating flag is set, fall
        // through, so nothing is stored or reported for them.
        if (fromUser && !updating.element) {
            // Color.rgb sets alpha to 255, so sliders at 255, 128 and 0 give 0xFFFF8000; it is
            // stored first so that refresh and onChanged both read it.
            selectedColor.element = Color.rgb(sliders[0].progress, sliders[1].progress, sliders[2].progress)
            OverlaySettingsDialog.refresh(updating, selectedColor, hex, swatch, textPreview, colorDescription, sliders, captions, activity, true)
            onChanged(selectedColor.element)
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
