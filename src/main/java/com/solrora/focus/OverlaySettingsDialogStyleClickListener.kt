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
 * Parameter order differs from the checked-change listeners: list1 and index come second and
 * third, and checkedRef2 follows label12. Argument lists therefore cannot be copied between the
 * two kinds.
 */
class OverlaySettingsDialogStyleClickListener(val objectRef: Ref.ObjectRef<*>, val list1: List<*>, val index: Int, val checkedRef: Ref.BooleanRef, val activity: Activity, val map: Map<*, *>, val layout: LinearLayout, val switch1: Switch, val label1: TextView, val seekBar1: SeekBar, val switch2: Switch, val label2: TextView, val seekBar2: SeekBar, val label3: TextView, val seekBar3: SeekBar, val label4: TextView, val seekBar4: SeekBar, val label5: TextView, val seekBar5: SeekBar, val switch3: Switch, val label6: TextView, val colorControls1: OverlaySettingsDialog.TextColorControls, val colorControls2: OverlaySettingsDialog.TextColorControls, val layout2: LinearLayout, val breathingView: BreathingCircleView, val hourglassView: HourglassOverlayView, val wavingCatView: WavingCatOverlayView, val alarmClockView: AlarmClockOverlayView, val caterpillarView: CrawlingCaterpillarOverlayView, val label7: TextView, val label8: TextView, val label9: TextView, val label10: TextView, val label11: TextView, val label12: TextView, val checkedRef2: Ref.BooleanRef, val seekBar6: SeekBar, val seekBar7: SeekBar, val seekBar8: SeekBar, val seekBar9: SeekBar, val switch4: Switch, val switch5: Switch, val list2: List<*>, val titleView: OverlayTitleTextView, val label13: TextView, val label14: TextView, val flag: Boolean, val intValue1: Int, val intValue2: Int, val frameLayout: FrameLayout, val label15: TextView, val objectRef2: Ref.ObjectRef<*>, val doubleRef: Ref.DoubleRef) : View.OnClickListener {
    override fun onClick(view: View) {
        // Arguments must follow onStyleClick's parameter order exactly. Same-typed neighbours can
        // be swapped without a compile error. The clicked view is passed last.
        OverlaySettingsDialog.onStyleClick(objectRef, list1, index, checkedRef, activity, map, layout, switch1, label1, seekBar1, switch2, label2, seekBar2, label3, seekBar3, label4, seekBar4, label5, seekBar5, switch3, label6, colorControls1, colorControls2, layout2, breathingView, hourglassView, wavingCatView, alarmClockView, caterpillarView, label7, label8, label9, label10, label11, label12, checkedRef2, seekBar6, seekBar7, seekBar8, seekBar9, switch4, switch5, list2, titleView, label13, label14, flag, intValue1, intValue2, frameLayout, label15, objectRef2, doubleRef, view)
    }
}
