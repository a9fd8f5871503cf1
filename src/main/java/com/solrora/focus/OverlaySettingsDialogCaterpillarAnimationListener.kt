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
 * Captures the values onCaterpillarAnimationChanged needs. The Ref holders are mutable and shared,
 * so whatever the handler stores in them persists across callbacks and is seen by other listeners
 * given the same holders. The activity and views stay reachable while this listener is registered.
 */
class OverlaySettingsDialogCaterpillarAnimationListener(val updating: Ref.BooleanRef, val colorDialog: Ref.ObjectRef<*>, val editingTimeColor: Ref.BooleanRef, val activity: Activity, val previews: Map<*, *>, val previewBox: LinearLayout, val breathingSwitch: Switch, val circleSizeLabel: TextView, val circleSizeBar: SeekBar, val hourglassFlowSwitch: Switch, val hourglassSizeLabel: TextView, val hourglassSizeBar: SeekBar, val catSizeLabel: TextView, val catSizeBar: SeekBar, val alarmSizeLabel: TextView, val alarmSizeBar: SeekBar, val caterpillarSizeLabel: TextView, val caterpillarSizeBar: SeekBar, val caterpillarSwitch: Switch, val caterpillarHint: TextView, val catTitleColor: OverlaySettingsDialog.TextColorControls, val catTimeColor: OverlaySettingsDialog.TextColorControls, val styleSection: LinearLayout, val circle: BreathingCircleView, val hourglass: HourglassOverlayView, val cat: WavingCatOverlayView, val alarm: AlarmClockOverlayView, val caterpillar: CrawlingCaterpillarOverlayView, val opacityLabel: TextView, val opacityHint: TextView, val taskSizeLabel: TextView, val timerSizeLabel: TextView, val speedLabel: TextView, val styleHeading: TextView, val opacityBar: SeekBar, val taskSizeBar: SeekBar, val timerSizeBar: SeekBar, val speedBar: SeekBar, val halfHiddenSwitch: Switch, val catSwitch: Switch, val presetViews: List<*>, val capsuleTitle: OverlayTitleTextView, val description: TextView, val customColor: TextView, val running: Boolean, val remainingSeconds: Int, val totalSeconds: Int, val capsule: FrameLayout, val capsuleTimer: TextView, val styleEntries: List<*>, val edited: Ref.ObjectRef<*>, val crawl: Ref.DoubleRef) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Arguments must follow onCaterpillarAnimationChanged's parameter order. Same-typed
        // neighbours such as the labels and seek bars can be swapped without a compile error. The
        // toggled button and its new checked state come last.
        OverlaySettingsDialog.onCaterpillarAnimationChanged(updating, colorDialog, editingTimeColor, activity, previews, previewBox, breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar, speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited, crawl, compoundButton, isChecked)
    }
}
