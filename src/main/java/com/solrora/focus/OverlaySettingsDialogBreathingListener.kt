package com.solrora.focus

import android.app.Activity
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.solrora.focus.OverlaySettingsDialog.TextColorControls
import kotlin.jvm.internal.Ref

// Forwards switch changes to the dialog's handler together with the state it captured.
internal class OverlaySettingsDialogBreathingListener(
private val updating: Ref.BooleanRef,
private val colorDialog: Ref.ObjectRef<*>,
private val editingTimeColor: Ref.BooleanRef,
private val activity: Activity,
private val previews: Map<*, *>,
private val previewBox: LinearLayout,
private val breathingSwitch: Switch,
private val circleSizeLabel: TextView,
private val circleSizeBar: SeekBar,
private val hourglassFlowSwitch: Switch,
private val hourglassSizeLabel: TextView,
private val hourglassSizeBar: SeekBar,
private val catSizeLabel: TextView,
private val catSizeBar: SeekBar,
private val alarmSizeLabel: TextView,
private val alarmSizeBar: SeekBar,
private val caterpillarSizeLabel: TextView,
private val caterpillarSizeBar: SeekBar,
private val caterpillarSwitch: Switch,
private val caterpillarHint: TextView,
private val catTitleColor: TextColorControls,
private val catTimeColor: TextColorControls,
private val styleSection: LinearLayout,
private val circle: BreathingCircleView,
private val hourglass: HourglassOverlayView,
private val cat: WavingCatOverlayView,
private val alarm: AlarmClockOverlayView,
private val caterpillar: CrawlingCaterpillarOverlayView,
private val opacityLabel: TextView,
private val opacityHint: TextView,
private val taskSizeLabel: TextView,
private val timerSizeLabel: TextView,
private val speedLabel: TextView,
private val styleHeading: TextView,
private val opacityBar: SeekBar,
private val taskSizeBar: SeekBar,
private val timerSizeBar: SeekBar,
private val speedBar: SeekBar,
private val halfHiddenSwitch: Switch,
private val catSwitch: Switch,
private val presetViews: List<*>,
private val capsuleTitle: OverlayTitleTextView,
private val description: TextView,
private val customColor: TextView,
private val running: Boolean,
private val remainingSeconds: Int,
private val totalSeconds: Int,
private val capsule: FrameLayout,
private val capsuleTimer: TextView,
private val styleEntries: List<*>,
private val edited: Ref.ObjectRef<*>,
private val crawl: Ref.DoubleRef
) : CompoundButton.OnCheckedChangeListener {
    // Fires on every checked change, including setChecked calls made in code, not only user taps.
    // The button and its new state are passed as the last two arguments.
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Order is positional and must match the handler's parameter list. Neighbouring TextView,
        // SeekBar and Switch arguments share types, so a swap is not caught at compile time.
        // updating, colorDialog and editingTimeColor are Ref boxes
        // shared with the dialog. Whatever the handler writes into them is visible to the other
        // listeners, and the reverse holds too. running, remainingSeconds and totalSeconds are
        // copies taken at construction, so later changes to them are not seen here. Unlike the
        // click listener, this one carries editingTimeColor third. Its argument list therefore
        // differs in order, and the two handlers cannot take each other's arguments.
        OverlaySettingsDialog.onBreathingChanged(updating,
            colorDialog,
            editingTimeColor,
            activity,
            previews,
            previewBox,
            breathingSwitch,
            circleSizeLabel,
            circleSizeBar,
            hourglassFlowSwitch,
            hourglassSizeLabel,
            hourglassSizeBar,
            catSizeLabel,
            catSizeBar,
            alarmSizeLabel,
            alarmSizeBar,
            caterpillarSizeLabel,
            caterpillarSizeBar,
            caterpillarSwitch,
            caterpillarHint,
            catTitleColor,
            catTimeColor,
            styleSection,
            circle,
            hourglass,
            cat,
            alarm,
            caterpillar,
            opacityLabel,
            opacityHint,
            taskSizeLabel,
            timerSizeLabel,
            speedLabel,
            styleHeading,
            opacityBar,
            taskSizeBar,
            timerSizeBar,
            speedBar,
            halfHiddenSwitch,
            catSwitch,
            presetViews,
            capsuleTitle,
            description,
            customColor,
            running,
            remainingSeconds,
            totalSeconds,
            capsule,
            capsuleTimer,
            styleEntries,
            edited,
            crawl,
            compoundButton,
            isChecked)
    }
}
