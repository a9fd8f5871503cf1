package com.solrora.focus

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Click listener that hands its captured dialog state to OverlaySettingsDialog.
class StyleTextColorPositiveClickListener(
    val colorDialog: Ref.ObjectRef<*>,
    val original: Ref.ObjectRef<*>,
    val activity: Activity,
    val updating: Ref.BooleanRef,
    val previews: Map<*, *>,
    val previewBox: LinearLayout,
    val breathingSwitch: Switch,
    val circleSizeLabel: TextView,
    val circleSizeBar: SeekBar,
    val hourglassFlowSwitch: Switch,
    val hourglassSizeLabel: TextView,
    val hourglassSizeBar: SeekBar,
    val catSizeLabel: TextView,
    val catSizeBar: SeekBar,
    val alarmSizeLabel: TextView,
    val alarmSizeBar: SeekBar,
    val caterpillarSizeLabel: TextView,
    val caterpillarSizeBar: SeekBar,
    val caterpillarSwitch: Switch,
    val caterpillarHint: TextView,
    val catTitleColor: OverlaySettingsDialog.TextColorControls,
    val catTimeColor: OverlaySettingsDialog.TextColorControls,
    val styleSection: LinearLayout,
    val circle: BreathingCircleView,
    val hourglass: HourglassOverlayView,
    val cat: WavingCatOverlayView,
    val alarm: AlarmClockOverlayView,
    val caterpillar: CrawlingCaterpillarOverlayView,
    val opacityLabel: TextView,
    val opacityHint: TextView,
    val taskSizeLabel: TextView,
    val timerSizeLabel: TextView,
    val speedLabel: TextView,
    val styleHeading: TextView,
    val editingTimeColor: Ref.BooleanRef,
    val opacityBar: SeekBar,
    val taskSizeBar: SeekBar,
    val timerSizeBar: SeekBar,
    val speedBar: SeekBar,
    val halfHiddenSwitch: Switch,
    val catSwitch: Switch,
    val presetViews: List<*>,
    val capsuleTitle: OverlayTitleTextView,
    val description: TextView,
    val customColor: TextView,
    val running: Boolean,
    val remainingSeconds: Int,
    val totalSeconds: Int,
    val capsule: FrameLayout,
    val capsuleTimer: TextView,
    val styleEntries: List<*>,
    val edited: Ref.ObjectRef<*>,
    val crawl: Ref.DoubleRef
) : View.OnClickListener {
    // The clicked view goes last. As a non-null Kotlin parameter it is checked on entry, so a null
    // view fails here and never reaches the handler.
    override fun onClick(view: View) {
        // Here original comes before activity, unlike the item listener, so each call site must
        // follow this class's own parameter order. Same-typed views can be swapped without a
        // compile error. The handler's writes through colorDialog, original, edited,
        // updating, editingTimeColor and crawl are visible to every holder of those Refs. The
        // Boolean and Int values are copies fixed when the listener was made.
        OverlaySettingsDialog.onStyleTextColorPositiveClick(colorDialog, original, activity, updating, previews, previewBox, breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel, speedLabel, styleHeading, editingTimeColor, opacityBar, taskSizeBar, timerSizeBar, speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited, crawl, view)
    }
}
