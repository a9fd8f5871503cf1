package com.solrora.focus

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The index is fixed when this listener is built, so every click acts on that captured position.
 * Parameter order differs from the checked-change listeners: styleEntries and index come second
 * and third, and editingTimeColor follows styleHeading. Argument lists therefore cannot be copied
 * between the two kinds.
 */
class OverlaySettingsDialogStyleClickListener(val colorDialog: Ref.ObjectRef<*>, val styleEntries: List<*>, val index: Int, val updating: Ref.BooleanRef, val activity: Activity, val previews: Map<*, *>, val previewBox: LinearLayout, val breathingSwitch: Switch, val circleSizeLabel: TextView, val circleSizeBar: SeekBar, val hourglassFlowSwitch: Switch, val hourglassSizeLabel: TextView, val hourglassSizeBar: SeekBar, val catSizeLabel: TextView, val catSizeBar: SeekBar, val alarmSizeLabel: TextView, val alarmSizeBar: SeekBar, val caterpillarSizeLabel: TextView, val caterpillarSizeBar: SeekBar, val caterpillarSwitch: Switch, val caterpillarHint: TextView, val catTitleColor: OverlaySettingsDialog.TextColorControls, val catTimeColor: OverlaySettingsDialog.TextColorControls, val styleSection: LinearLayout, val circle: BreathingCircleView, val hourglass: HourglassOverlayView, val cat: WavingCatOverlayView, val alarm: AlarmClockOverlayView, val caterpillar: CrawlingCaterpillarOverlayView, val opacityLabel: TextView, val opacityHint: TextView, val taskSizeLabel: TextView, val timerSizeLabel: TextView, val speedLabel: TextView, val styleHeading: TextView, val editingTimeColor: Ref.BooleanRef, val opacityBar: SeekBar, val taskSizeBar: SeekBar, val timerSizeBar: SeekBar, val speedBar: SeekBar, val halfHiddenSwitch: Switch, val catSwitch: Switch, val presetViews: List<*>, val capsuleTitle: OverlayTitleTextView, val description: TextView, val customColor: TextView, val running: Boolean, val remainingSeconds: Int, val totalSeconds: Int, val capsule: FrameLayout, val capsuleTimer: TextView, val edited: Ref.ObjectRef<*>, val crawl: Ref.DoubleRef) : View.OnClickListener {
    override fun onClick(view: View) {
        // Arguments must follow onStyleClick's parameter order exactly. Same-typed neighbours can
        // be swapped without a compile error. The clicked view is passed last.
        OverlaySettingsDialog.onStyleClick(colorDialog, styleEntries, index, updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel, speedLabel, styleHeading, editingTimeColor, opacityBar, taskSizeBar, timerSizeBar, speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer, edited, crawl, view)
    }
}
