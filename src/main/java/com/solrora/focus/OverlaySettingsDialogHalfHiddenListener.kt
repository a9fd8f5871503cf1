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
private val `$updatingPreviewToggles`: Ref.BooleanRef,
private val `$textColorPickerDialog`: Ref.ObjectRef<*>,
private val `$textColorPickerUpdating`: Ref.BooleanRef,
private val `$activity`: Activity,
private val `$activeOverlayIds`: Map<*, *>,
private val `$previewContainer`: LinearLayout,
private val `$breathingCircleSwitch`: Switch,
private val `$breathingCircleHint`: TextView,
private val `$breathingCircleSeekBar`: SeekBar,
private val `$hourglassSwitch`: Switch,
private val `$hourglassHint`: TextView,
private val `$hourglassSeekBar`: SeekBar,
private val `$wavingCatHint`: TextView,
private val `$wavingCatSeekBar`: SeekBar,
private val `$alarmClockHint`: TextView,
private val `$alarmClockSeekBar`: SeekBar,
private val `$caterpillarHint`: TextView,
private val `$caterpillarSeekBar`: SeekBar,
private val `$scrollingSeaSwitch`: Switch,
private val `$scrollingSeaHint`: TextView,
private val `$textColorControls`: TextColorControls,
private val `$textBackgroundControls`: TextColorControls,
private val `$attachmentCard`: LinearLayout,
private val `$breathingCircleView`: BreathingCircleView,
private val `$hourglassOverlayView`: HourglassOverlayView,
private val `$wavingCatView`: WavingCatOverlayView,
private val `$alarmClockView`: AlarmClockOverlayView,
private val `$caterpillarView`: CrawlingCaterpillarOverlayView,
private val `$scrollingSeaHeight`: TextView,
private val `$scrollingSeaSpeed`: TextView,
private val `$scrollingSeaFish`: TextView,
private val `$scrollingSeaFishSpeed`: TextView,
private val `$scrollingSeaDepth`: TextView,
private val `$scrollingSeaDivider`: TextView,
private val `$scrollingSeaHeightSeekBar`: SeekBar,
private val `$scrollingSeaSpeedSeekBar`: SeekBar,
private val `$scrollingSeaFishCountSeekBar`: SeekBar,
private val `$scrollingSeaFishSpeedSeekBar`: SeekBar,
private val `$textOverlaySwitch`: Switch,
private val `$timerOverlaySwitch`: Switch,
private val `$textLines`: List<*>,
private val `$overlayTitleTextView`: OverlayTitleTextView,
private val `$textMarginLabel`: TextView,
private val `$textScaleLabel`: TextView,
private val `$textThemeEnabled`: Boolean,
private val `$timerMargin`: Int,
private val `$timerScale`: Int,
private val `$timerOverlayView`: FrameLayout,
private val `$timerClockFace`: TextView,
private val `$overlayTimers`: List<*>,
private val `$overlayPreview`: Ref.ObjectRef<*>,
private val `$breathingCircleViewSize`: Ref.DoubleRef
) : CompoundButton.OnCheckedChangeListener {
    // Runs for programmatic setChecked as well as user taps. The button and its checked state are
    // handed on last.
    override fun onCheckedChanged(_self: CompoundButton, it: Boolean) {
        // Arguments are positional and must match the handler's parameter order. Same-typed views
        // sit next to each other, so a swap compiles silently. The leading updatingPreviewToggles,
        // textColorPickerDialog and textColorPickerUpdating differ from the other checked-change
        // listener's leading arguments. That keeps the two handlers apart even though the rest of
        // the list lines up. These three are shared Ref boxes, so a flag or dialog stored through
        // them elsewhere is what the handler reads at call time. textThemeEnabled, timerMargin and
        // timerScale were copied when the listener was built, so later changes to them never reach
        // here.
        OverlaySettingsDialog.onHalfHiddenChanged(`$updatingPreviewToggles`,
            `$textColorPickerDialog`,
            `$textColorPickerUpdating`,
            `$activity`,
            `$activeOverlayIds`,
            `$previewContainer`,
            `$breathingCircleSwitch`,
            `$breathingCircleHint`,
            `$breathingCircleSeekBar`,
            `$hourglassSwitch`,
            `$hourglassHint`,
            `$hourglassSeekBar`,
            `$wavingCatHint`,
            `$wavingCatSeekBar`,
            `$alarmClockHint`,
            `$alarmClockSeekBar`,
            `$caterpillarHint`,
            `$caterpillarSeekBar`,
            `$scrollingSeaSwitch`,
            `$scrollingSeaHint`,
            `$textColorControls`,
            `$textBackgroundControls`,
            `$attachmentCard`,
            `$breathingCircleView`,
            `$hourglassOverlayView`,
            `$wavingCatView`,
            `$alarmClockView`,
            `$caterpillarView`,
            `$scrollingSeaHeight`,
            `$scrollingSeaSpeed`,
            `$scrollingSeaFish`,
            `$scrollingSeaFishSpeed`,
            `$scrollingSeaDepth`,
            `$scrollingSeaDivider`,
            `$scrollingSeaHeightSeekBar`,
            `$scrollingSeaSpeedSeekBar`,
            `$scrollingSeaFishCountSeekBar`,
            `$scrollingSeaFishSpeedSeekBar`,
            `$textOverlaySwitch`,
            `$timerOverlaySwitch`,
            `$textLines`,
            `$overlayTitleTextView`,
            `$textMarginLabel`,
            `$textScaleLabel`,
            `$textThemeEnabled`,
            `$timerMargin`,
            `$timerScale`,
            `$timerOverlayView`,
            `$timerClockFace`,
            `$overlayTimers`,
            `$overlayPreview`,
            `$breathingCircleViewSize`,
            _self,
            it)
    }
}
