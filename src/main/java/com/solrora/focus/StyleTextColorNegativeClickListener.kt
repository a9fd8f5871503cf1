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
class StyleTextColorNegativeClickListener(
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
    // The non-null view parameter is checked on entry, so a null view throws before
    // onStyleTextColorNegativeClick runs. Each click forwards the same captured objects.
    override fun onClick(view: View) {
        // This order matches the positive listener, with original before activity. It differs
        // from the item listener, so build each listener with its own order. Fifteen TextViews and
        // nine SeekBars go in by position, and a swap compiles silently. Ref holders share any
        // state the handler changes across listeners. running, remainingSeconds and totalSeconds
        // cannot change after construction.
        OverlaySettingsDialog.onStyleTextColorNegativeClick(colorDialog, original, activity, updating, previews, previewBox, breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel, speedLabel, styleHeading, editingTimeColor, opacityBar, taskSizeBar, timerSizeBar, speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited, crawl, view)
    }
}
