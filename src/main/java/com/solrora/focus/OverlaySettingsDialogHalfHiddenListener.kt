/*
 * Turns a switch's checked-change event into a call to OverlaySettingsDialog.onHalfHiddenChanged,
 * passing every value captured at construction followed by the switch and its new state. The class
 * holds no logic of its own: the constructor takes the dialog's views, overlay previews, shared
 * Ref boxes and timer values, and each event passes them on unchanged. Its parameter list puts
 * updating, colorDialog and editingTimeColor first, the same order the breathing listener uses, so
 * both can be built from the same argument list. The fields are private vals, so changing which
 * views the handler sees means building a new listener.
 */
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
internal class OverlaySettingsDialogHalfHiddenListener(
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
    // Every event is forwarded, including ones Android raises when setChecked is called from code.
    // This class does not read updating itself and only passes the box on, so any suppression of
    // changes made from code has to happen in the handler. compoundButton is the widget that
    // fired, which need not be the halfHiddenSwitch field if this listener is attached to another
    // switch. isChecked is that widget's new state. An exception thrown by the handler propagates
    // out of this framework callback.
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Arguments are positional and must match the handler's parameter order. Same-typed views
        // sit next to each other, so a swap compiles silently. The leading updating, colorDialog
        // and editingTimeColor are shared Ref boxes, so a flag or dialog stored through them
        // elsewhere is what the handler reads at call time. running, remainingSeconds and
        // totalSeconds were copied when the listener was built, so later changes to them never
        // reach here.
        OverlaySettingsDialog.onHalfHiddenChanged(updating,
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
