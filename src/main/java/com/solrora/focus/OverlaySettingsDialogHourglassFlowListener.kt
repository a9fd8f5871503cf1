/*
 * Relays a toggle of the hourglass flow switch to OverlaySettingsDialog.onHourglassFlowChanged,
 * with the full set of dialog controls, overlay previews and capsule views it captured. Its
 * constructor takes the same parameters in the same order as the cat and caterpillar
 * checked-change listeners and differs only in the handler it calls. One argument list therefore
 * builds any of the three.
 */
package com.solrora.focus

import android.app.Activity
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The BooleanRef, ObjectRef and DoubleRef holders are shared boxes, so whatever the handler stores
 * in them persists between toggles and is seen by other listeners built with the same instances.
 * running, remainingSeconds and totalSeconds are copied in once and never updated here. While
 * registered, this listener keeps the activity and all its views reachable.
 */
class OverlaySettingsDialogHourglassFlowListener(val updating: Ref.BooleanRef, val colorDialog: Ref.ObjectRef<*>, val editingTimeColor: Ref.BooleanRef, val activity: Activity, val previews: Map<*, *>, val previewBox: LinearLayout, val breathingSwitch: Switch, val circleSizeLabel: TextView, val circleSizeBar: SeekBar, val hourglassFlowSwitch: Switch, val hourglassSizeLabel: TextView, val hourglassSizeBar: SeekBar, val catSizeLabel: TextView, val catSizeBar: SeekBar, val alarmSizeLabel: TextView, val alarmSizeBar: SeekBar, val caterpillarSizeLabel: TextView, val caterpillarSizeBar: SeekBar, val caterpillarSwitch: Switch, val caterpillarHint: TextView, val catTitleColor: OverlaySettingsDialog.TextColorControls, val catTimeColor: OverlaySettingsDialog.TextColorControls, val styleSection: LinearLayout, val circle: BreathingCircleView, val hourglass: HourglassOverlayView, val cat: WavingCatOverlayView, val alarm: AlarmClockOverlayView, val caterpillar: CrawlingCaterpillarOverlayView, val opacityLabel: TextView, val opacityHint: TextView, val taskSizeLabel: TextView, val timerSizeLabel: TextView, val speedLabel: TextView, val styleHeading: TextView, val opacityBar: SeekBar, val taskSizeBar: SeekBar, val timerSizeBar: SeekBar, val speedBar: SeekBar, val halfHiddenSwitch: Switch, val catSwitch: Switch, val presetViews: List<*>, val capsuleTitle: OverlayTitleTextView, val description: TextView, val customColor: TextView, val running: Boolean, val remainingSeconds: Int, val totalSeconds: Int, val capsule: FrameLayout, val capsuleTimer: TextView, val styleEntries: List<*>, val edited: Ref.ObjectRef<*>, val crawl: Ref.DoubleRef) : CompoundButton.OnCheckedChangeListener {
    // Android runs this only when the switch's checked state really changes, whether the user taps
    // it or code calls setChecked. Setting the same state again does not call it.
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Arguments must follow onHourglassFlowChanged's parameter order exactly. Many neighbours
        // share a type, so a swap still compiles but drives the wrong view. The toggled button and
        // its new state go last.
        OverlaySettingsDialog.onHourglassFlowChanged(updating, colorDialog, editingTimeColor, activity, previews, previewBox, breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar, speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited, crawl, compoundButton, isChecked)
    }
}
