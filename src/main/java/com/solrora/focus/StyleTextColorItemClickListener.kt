/*
 * Adapts OverlaySettingsDialog.onStyleTextColorItemClick to View.OnClickListener, so that one
 * handler can be attached to a view and receive all of its context on each click. The fifty-three
 * constructor values are stored as public vals and are never reassigned. onClick passes them
 * straight through and adds the clicked view last. This listener also carries original, a third
 * ObjectRef beside colorDialog and edited, placed right after activity. previews, presetViews and
 * styleEntries are star-projected, so no element type is checked here. The activity and every
 * captured view stay referenced while this listener is set.
 */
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
class StyleTextColorItemClickListener(
    val colorDialog: Ref.ObjectRef<*>,
    val activity: Activity,
    val original: Ref.ObjectRef<*>,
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
    // Click events arrive on the main thread, so this call never overlaps another listener's call,
    // and their writes to shared Refs land in the order the clicks happened. The view argument is
    // the view that was clicked, appended after crawl as the fifty-fourth argument. No exception
    // handling wraps the call, so a failure inside the handler propagates to the click dispatch.
    // Repeated clicks pass the same captured values each time, while the Refs give whatever they
    // hold at that click.
    override fun onClick(view: View) {
        // Arguments are positional, and many share a type: fifteen TextViews, nine SeekBars and
        // five Switches. A swapped pair still compiles, so keep this order matched to
        // onStyleTextColorItemClick. Values the handler writes through the Ref holders reach every
        // other listener built with the same Ref. running, remainingSeconds and totalSeconds stay as
        // captured at construction.
        OverlaySettingsDialog.onStyleTextColorItemClick(colorDialog, activity, original, updating, previews, previewBox, breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel, speedLabel, styleHeading, editingTimeColor, opacityBar, taskSizeBar, timerSizeBar, speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited, crawl, view)
    }
}
