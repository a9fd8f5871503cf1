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
    val objectRef: Ref.ObjectRef<*>,
    val objectRef2: Ref.ObjectRef<*>,
    val activity: Activity,
    val booleanRef: Ref.BooleanRef,
    val colorMap: Map<*, *>,
    val linearLayout: LinearLayout,
    val switchView: Switch,
    val textView: TextView,
    val seekBar: SeekBar,
    val switchView2: Switch,
    val textView2: TextView,
    val seekBar2: SeekBar,
    val textView3: TextView,
    val seekBar3: SeekBar,
    val textView4: TextView,
    val seekBar4: SeekBar,
    val textView5: TextView,
    val seekBar5: SeekBar,
    val switchView3: Switch,
    val textView6: TextView,
    val textColorControls: OverlaySettingsDialog.TextColorControls,
    val textColorControls2: OverlaySettingsDialog.TextColorControls,
    val linearLayout2: LinearLayout,
    val breathingCircleView: BreathingCircleView,
    val hourglassOverlayView: HourglassOverlayView,
    val wavingCatOverlayView: WavingCatOverlayView,
    val alarmClockOverlayView: AlarmClockOverlayView,
    val crawlingCaterpillarOverlayView: CrawlingCaterpillarOverlayView,
    val textView7: TextView,
    val textView8: TextView,
    val textView9: TextView,
    val textView10: TextView,
    val textView11: TextView,
    val textView12: TextView,
    val booleanRef2: Ref.BooleanRef,
    val seekBar6: SeekBar,
    val seekBar7: SeekBar,
    val seekBar8: SeekBar,
    val seekBar9: SeekBar,
    val switchView4: Switch,
    val switchView5: Switch,
    val list: List<*>,
    val overlayTitleTextView: OverlayTitleTextView,
    val textView13: TextView,
    val textView14: TextView,
    val boolValue: Boolean,
    val intValue: Int,
    val intValue2: Int,
    val frameLayout: FrameLayout,
    val textView15: TextView,
    val presetCatStyles: List<*>,
    val objectRef3: Ref.ObjectRef<*>,
    val doubleRef: Ref.DoubleRef
) : View.OnClickListener {
    // The clicked view goes last. As a non-null Kotlin parameter it is checked on entry, so a null
    // view fails here and never reaches the handler.
    override fun onClick(view: View) {
        // Here objectRef2 comes before activity, unlike the item listener, so each call site must
        // follow this class's own parameter order. Same-typed views can be swapped without a
        // compile error. The handler's writes through objectRef, objectRef2, objectRef3,
        // booleanRef, booleanRef2 and doubleRef are visible to every holder of those Refs. The
        // Boolean and Int values are copies fixed when the listener was made.
        OverlaySettingsDialog.onStyleTextColorPositiveClick(objectRef, objectRef2, activity, booleanRef, colorMap, linearLayout, switchView, textView, seekBar, switchView2, textView2, seekBar2, textView3, seekBar3, textView4, seekBar4, textView5, seekBar5, switchView3, textView6, textColorControls, textColorControls2, linearLayout2, breathingCircleView, hourglassOverlayView, wavingCatOverlayView, alarmClockOverlayView, crawlingCaterpillarOverlayView, textView7, textView8, textView9, textView10, textView11, textView12, booleanRef2, seekBar6, seekBar7, seekBar8, seekBar9, switchView4, switchView5, list, overlayTitleTextView, textView13, textView14, boolValue, intValue, intValue2, frameLayout, textView15, presetCatStyles, objectRef3, doubleRef, view)
    }
}
