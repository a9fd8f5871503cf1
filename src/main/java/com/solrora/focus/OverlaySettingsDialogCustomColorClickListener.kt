package com.solrora.focus

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.solrora.focus.OverlaySettingsDialog.TextColorControls
import kotlin.jvm.internal.Ref

// Forwards clicks to the dialog's handler together with the state it captured.
internal class OverlaySettingsDialogCustomColorClickListener(
private val colorDialog: Ref.ObjectRef<*>,
private val updating: Ref.BooleanRef,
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
private val editingTimeColor: Ref.BooleanRef,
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
) : View.OnClickListener {
    // Android calls this on the main thread for each click. The clicked view goes to the handler
    // as the final argument, after all captured state.
    override fun onClick(view: View) {
        // Arguments are matched by position and must follow the handler's parameter order exactly.
        // Many share a type (TextView, SeekBar, Switch), so swapping two still compiles but wires
        // the wrong view. The Ref boxes, including editingTimeColor, are shared with the dialog
        // and its other listeners, so a write through one is seen by all of them.
        // running, remainingSeconds and totalSeconds are plain values copied when this listener
        // was built, so later changes to them never reach this handler. While the listener stays
        // registered, it keeps the activity and every listed view reachable.
        OverlaySettingsDialog.onCustomColorClick(colorDialog,
            updating,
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
            editingTimeColor,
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
            view)
    }
}
