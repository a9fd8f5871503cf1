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
private val `$overlayPreviewInstanceId`: Ref.ObjectRef<*>,
private val `$overlayPreviewNeedsSetup`: Ref.BooleanRef,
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
private val `$scrollingSeaMode`: Ref.BooleanRef,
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
) : View.OnClickListener {
    // Android calls this on the main thread for each click. The clicked view goes to the handler
    // as the final argument, after all captured state.
    override fun onClick(it: View) {
        // Arguments are matched by position and must follow the handler's parameter order exactly.
        // Many share a type (TextView, SeekBar, Switch), so swapping two still compiles but wires
        // the wrong view. The Ref boxes, including scrollingSeaMode, are shared with the dialog
        // and its other listeners, so a write through one is seen by all of them.
        // textThemeEnabled, timerMargin and timerScale are plain values copied when this listener
        // was built, so later changes to them never reach this handler. While the listener stays
        // registered, it keeps the activity and every listed view reachable.
        OverlaySettingsDialog.onCustomColorClick(`$overlayPreviewInstanceId`,
            `$overlayPreviewNeedsSetup`,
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
            `$scrollingSeaMode`,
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
            it)
    }
}
