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
    val objectRef: Ref.ObjectRef<*>,
    val activity: Activity,
    val objectRef2: Ref.ObjectRef<*>,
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
    // Kotlin checks the non-null view parameter on entry, so a null view throws before any dialog
    // state is reached. This listener keeps nothing between clicks except what the Ref holders
    // carry.
    override fun onClick(view: View) {
        // Arguments are positional, and many share a type: fifteen TextViews, nine SeekBars and
        // five Switches. A swapped pair still compiles, so keep this order matched to
        // onStyleTextColorItemClick. Values the handler writes through the Ref holders reach every
        // other listener built with the same Ref. boolValue, intValue and intValue2 stay as
        // captured at construction.
        OverlaySettingsDialog.onStyleTextColorItemClick(objectRef, activity, objectRef2, booleanRef, colorMap, linearLayout, switchView, textView, seekBar, switchView2, textView2, seekBar2, textView3, seekBar3, textView4, seekBar4, textView5, seekBar5, switchView3, textView6, textColorControls, textColorControls2, linearLayout2, breathingCircleView, hourglassOverlayView, wavingCatOverlayView, alarmClockOverlayView, crawlingCaterpillarOverlayView, textView7, textView8, textView9, textView10, textView11, textView12, booleanRef2, seekBar6, seekBar7, seekBar8, seekBar9, switchView4, switchView5, list, overlayTitleTextView, textView13, textView14, boolValue, intValue, intValue2, frameLayout, textView15, presetCatStyles, objectRef3, doubleRef, view)
    }
}
