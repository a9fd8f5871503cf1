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
 * Captures the values onCatAnimationChanged needs. The BooleanRef, ObjectRef and DoubleRef
 * holders are shared boxes, so changes the handler makes are visible to other listeners holding
 * the same instances. While registered, this listener keeps the activity and views reachable.
 */
class OverlaySettingsDialogCatAnimationListener(val checkedRef: Ref.BooleanRef, val objectRef: Ref.ObjectRef<*>, val checkedRef2: Ref.BooleanRef, val activity: Activity, val map: Map<*, *>, val layout: LinearLayout, val switch1: Switch, val label1: TextView, val seekBar1: SeekBar, val switch2: Switch, val label2: TextView, val seekBar2: SeekBar, val label3: TextView, val seekBar3: SeekBar, val label4: TextView, val seekBar4: SeekBar, val label5: TextView, val seekBar5: SeekBar, val switch3: Switch, val label6: TextView, val colorControls1: OverlaySettingsDialog.TextColorControls, val colorControls2: OverlaySettingsDialog.TextColorControls, val layout2: LinearLayout, val breathingView: BreathingCircleView, val hourglassView: HourglassOverlayView, val wavingCatView: WavingCatOverlayView, val alarmClockView: AlarmClockOverlayView, val caterpillarView: CrawlingCaterpillarOverlayView, val label7: TextView, val label8: TextView, val label9: TextView, val label10: TextView, val label11: TextView, val label12: TextView, val seekBar6: SeekBar, val seekBar7: SeekBar, val seekBar8: SeekBar, val seekBar9: SeekBar, val switch4: Switch, val switch5: Switch, val list1: List<*>, val titleView: OverlayTitleTextView, val label13: TextView, val label14: TextView, val flag: Boolean, val intValue1: Int, val intValue2: Int, val frameLayout: FrameLayout, val label15: TextView, val list2: List<*>, val objectRef2: Ref.ObjectRef<*>, val doubleRef: Ref.DoubleRef) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Arguments must match the handler's parameter order. Adjacent TextView, SeekBar and
        // Switch arguments share a type, so a swap compiles silently but targets the wrong widget.
        // The button and isChecked are appended last.
        OverlaySettingsDialog.onCatAnimationChanged(checkedRef, objectRef, checkedRef2, activity, map, layout, switch1, label1, seekBar1, switch2, label2, seekBar2, label3, seekBar3, label4, seekBar4, label5, seekBar5, switch3, label6, colorControls1, colorControls2, layout2, breathingView, hourglassView, wavingCatView, alarmClockView, caterpillarView, label7, label8, label9, label10, label11, label12, seekBar6, seekBar7, seekBar8, seekBar9, switch4, switch5, list1, titleView, label13, label14, flag, intValue1, intValue2, frameLayout, label15, list2, objectRef2, doubleRef, compoundButton, isChecked)
    }
}
