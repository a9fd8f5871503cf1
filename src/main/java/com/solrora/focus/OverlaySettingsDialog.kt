/*
 * Runs the overlay appearance dialog. show builds every control and every preview view once and
 * keeps the shared state in Ref boxes. It wires each control so that a change replaces the edited
 * OverlaySettings copy and then calls refreshDialog. refreshDialog writes that copy back into all
 * controls while the updating flag is held, so the listeners fired by those writes drop them. It
 * then picks which controls and which preview are visible, configures the one live preview view
 * and publishes the copy to OverlaySettingsPreview. The colour pickers built by showColorPicker
 * feed each slider or hex change straight into the edited copy, and their buttons decide whether
 * the change stays or the opened colour comes back; only Save stores anything.
 */
package com.solrora.focus

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Chooses the overlay style and its look. The dialog edits one copy of the saved settings, shows it
 * on the real overlay views and publishes it through OverlaySettingsPreview so a running overlay
 * previews it; only Save stores it. Every control's listener ends in the one refreshDialog, which
 * redraws all controls and the preview from the edited copy.
 */
object OverlaySettingsDialog {
    /**
     * INK is the text colour of labels, buttons and switches, and also the thick outline that
     * marks the selected preset in refreshDialog.
     */
    private const val INK = 0xFF151612.toInt()
    private const val GREY = 0xFF747879.toInt()
    private const val CARD = 0xFFFFFDF8.toInt()
    /**
     * CARD_STROKE outlines the preview box, every preset that is not selected, and the dot of a
     * cat text colour row.
     */
    private const val CARD_STROKE = 0xFFE9E4D8.toInt()

    /**
     * Each preset pairs a label with an ARGB colour. button() passes the label through localized,
     * and the colour rides in the preset view's tag so the click handler and refreshDialog can
     * read it back. A custom colour that equals one of these colours exactly, alpha included, also
     * marks that preset as selected.
     */
    private val presets = listOf(
        "森绿" to 0xFF294B3D.toInt(),
        "墨黑" to 0xFF151612.toInt(),
        "奶白" to 0xFFFFF8E8.toInt(),
        "暖黄" to 0xFFFFDB5D.toInt(),
        "雾蓝" to 0xFF6F8FAF.toInt(),
        "藕紫" to 0xFF9C82A8.toInt()
    )

    // The style chooser's names as the language table holds them; OverlayStyle's longer titles
    // have no entry there and would stay in Chinese after a language switch.
    private val names = mapOf(
        OverlayStyle.CAPSULE to "胶囊",
        OverlayStyle.BREATHING_CIRCLE to "呼吸圆",
        OverlayStyle.HOURGLASS to "沙漏",
        OverlayStyle.WAVING_CAT to "小猫 · 招手",
        OverlayStyle.ALARM_CLOCK to "闹钟",
        OverlayStyle.CRAWLING_CATERPILLAR to "小青虫 · 爬行"
    )

    /**
     * refreshDialog reads this map with getValue, so every OverlayStyle entry needs a key here and
     * in names, or the first refresh that shows such a style throws NoSuchElementException. The
     * texts go through localized at display time.
     */
    private val descriptions = mapOf(
        OverlayStyle.CAPSULE to "显示当前事项和剩余时间。点按直接记录想法，拖动自动贴边。各样式分别保存外观。",
        OverlayStyle.BREATHING_CIRCLE to "显示已专注时长和当前事项，暂停时间不计入。点按直接记录想法，拖动自动贴边。各样式分别保存外观。",
        OverlayStyle.HOURGLASS to "沙漏图形高度可调为 24–96 dp，文字大小独立。沙量随倒计时流逝，完整贴边不半藏，点按直接记录想法。各样式分别保存外观。",
        OverlayStyle.WAVING_CAT to "小猫轻轻招手，默认无背景，保留白色毛色。显示当前事项和剩余时间，点按直接记录想法。各样式分别保存外观。",
        OverlayStyle.ALARM_CLOCK to "静态双铃闹钟，倒计时居中。小表盘会自动缩小时间文字，标题字号可独立调整。点按直接记录想法，拖动自动贴边；不新增响铃。各样式分别保存外观。",
        OverlayStyle.CRAWLING_CATERPILLAR to "小青虫从左向右爬行，到边缘淡出后重新出发，默认无背景，保留绿色原貌。大小可调为 48–144 dp，文字大小独立。点按直接记录想法，可拖动调整位置。关闭爬行动画后停在当前位置。各样式分别保存外观。"
    )

    /**
     * Opens the dialog for the given activity; nothing is saved until the positive button runs.
     * Every box created below is handed by reference to the listener objects and the on* methods,
     * so all of them read and replace one edited copy rather than copies of their own.
     */
    fun show(activity: Activity) {
        // The saved settings are read once, when the dialog opens. After that every change builds
        // a new OverlaySettings with copy or withAppearance and puts it back into this box.
        val edited = Ref.ObjectRef<OverlaySettings>().apply { element = OverlaySettings.load(activity) }
        // Holds whichever colour picker is open now; null until the first one opens. The dismiss
        // listener below closes it together with this dialog.
        val colorDialog = Ref.ObjectRef<AlertDialog?>()
        // True only while refreshDialog (or a picker's refresh) writes values into controls. The
        // seek bar and switch handlers return at once while it is set, so their own writes do not
        // come back as edits.
        val updating = Ref.BooleanRef()
        // Records which cat colour the open picker edits, true for the time and false for the
        // title. The picker's neutral and cancel handlers read it when they put a colour back.
        val editingTimeColor = Ref.BooleanRef()
        // The caterpillar preview's crawl distance in pixels, starting at 0.0. It lives outside
        // refreshDialog so the position survives each refresh and each new crawl listener.
        val crawl = Ref.DoubleRef()
        // The preview runs a sample countdown, so the animations it is set to show can be seen.
        val running = true
        // 18 × 60 + 24 = 1104 seconds left of a 25 × 60 = 1500 second session, so the capsule
        // shows "18:24", and the breathing circle shows 1500 − 1104 = 396 seconds elapsed,
        // "06:36".
        val remainingSeconds = 18 * 60 + 24
        val totalSeconds = 25 * 60

        // The capsule has no view class of its own. It is assembled here from a scrolling title, a
        // condensed bold timer and a FrameLayout whose background and width refreshDialog sets.
        val capsuleTitle = OverlayTitleTextView(activity).apply { gravity = Gravity.CENTER_HORIZONTAL }
        val capsuleTimer = TextView(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // Without the font padding the timer line sits tighter under the title.
            includeFontPadding = false
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        }
        val capsule = FrameLayout(activity).apply {
            // CapsuleMetrics supplies the minimum height and the horizontal padding, and
            // refreshDialog uses it for the width. This hand-built capsule therefore has the same
            // size rules as the values the CapsuleMetrics helpers return.
            minimumHeight = dp(activity, CapsuleMetrics.MIN_HEIGHT_DP)
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Horizontal padding comes from CapsuleMetrics; top and bottom padding is a fixed
                // 3 dp.
                setPadding(dp(activity, CapsuleMetrics.HORIZONTAL_PADDING_DP), dp(activity, 3), dp(activity, CapsuleMetrics.HORIZONTAL_PADDING_DP), dp(activity, 3))
                addView(capsuleTitle)
                addView(capsuleTimer)
            }, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        }
        val circle = BreathingCircleView(activity)
        val hourglass = HourglassOverlayView(activity)
        val cat = WavingCatOverlayView(activity)
        val alarm = AlarmClockOverlayView(activity)
        val caterpillar = CrawlingCaterpillarOverlayView(activity)
        // linkedMapOf keeps insertion order, so previewBox gets its children in this order.
        // refreshDialog walks the map to leave only the view whose key matches the chosen style
        // visible.
        val previews = linkedMapOf(
            OverlayStyle.CAPSULE to capsule,
            OverlayStyle.BREATHING_CIRCLE to circle,
            OverlayStyle.HOURGLASS to hourglass,
            OverlayStyle.WAVING_CAT to cat,
            OverlayStyle.ALARM_CLOCK to alarm,
            OverlayStyle.CRAWLING_CATERPILLAR to caterpillar
        )
        // The box keeps a height of at least 180 dp whichever preview is shown. refreshDialog
        // reads its width to set how far the caterpillar may crawl.
        val previewBox = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(activity, 180)
            background = GradientDrawable().apply {
                cornerRadius = dp(activity, 14).toFloat()
                setColor(CARD)
                setStroke(dp(activity, 1), CARD_STROKE)
            }
            // All six previews are added up front. Switching style only changes visibility and
            // layout params, and the views are never rebuilt.
            previews.values.forEach { addView(it) }
        }
        val description = label(activity, 12f, GREY)
        // The entries follow OverlayStyle.entries, so an entry's list index equals the style's
        // ordinal. refreshDialog highlights by index == style.ordinal, and onStyleClick maps the
        // index back with entries[index]; both depend on this ordering.
        val styleEntries = OverlayStyle.entries.map { button(activity, names.getValue(it)) }
        val presetViews = presets.map { (name, color) ->
            button(activity, name).apply {
                tag = color
                // Each preset label is coloured with the foreground colour OverlayAppearance
                // derives for that preset as a background, so its text contrasts with the swatch
                // refreshDialog paints behind it.
                setTextColor(OverlayAppearance(backgroundColor = color).foregroundColor)
            }
        }
        // The text starts empty; refreshDialog fills it with the current background colour in hex
        // on every refresh.
        val customColor = button(activity, "")
        val opacityLabel = label(activity)
        // Opacity runs from 0 to 100 and is written straight into appearance.opacity.
        val opacityBar = seekBar(activity, 0, 100, "背景透明度")
        val opacityHint = label(activity, 12f, GREY)
        val taskSizeLabel = label(activity)
        // Both text sizes range from 5 to 20 sp, and the value is stored as a whole number of sp.
        val taskSizeBar = seekBar(activity, 5, 20, "上方文案字号")
        val timerSizeLabel = label(activity)
        val timerSizeBar = seekBar(activity, 5, 20, "倒计时字号")
        val styleHeading = label(activity, 15f).apply { typeface = Typeface.DEFAULT_BOLD }
        val circleSizeLabel = label(activity)
        // Each size bar's range is its style's allowed size in dp. The bar's progress is the
        // stored value itself, with no scaling: 64–112 here, 24–96 for the hourglass, 32–120 for
        // the cat and 48–144 for the alarm and the caterpillar.
        val circleSizeBar = seekBar(activity, 64, 112, "呼吸圆")
        val breathingSwitch = switch(activity, "轻柔呼吸效果")
        val halfHiddenSwitch = switch(activity, "贴边时只露半圆")
        val hourglassSizeLabel = label(activity)
        val hourglassSizeBar = seekBar(activity, 24, 96, "沙漏大小")
        val hourglassFlowSwitch = switch(activity, "流沙动画")
        val catSizeLabel = label(activity)
        val catSizeBar = seekBar(activity, 32, 120, "小猫大小")
        val catSwitch = switch(activity, "招手动画")
        // Only the cat has per-text colour rows. Each call returns a row for the layout and a
        // picker that receives the click listener further down.
        val catTitleColor = textColorControls(activity, "标题颜色")
        val catTimeColor = textColorControls(activity, "时间颜色")
        val alarmSizeLabel = label(activity)
        val alarmSizeBar = seekBar(activity, 48, 144, "闹钟大小")
        val caterpillarSizeLabel = label(activity)
        val caterpillarSizeBar = seekBar(activity, 48, 144, "小青虫大小")
        val caterpillarSwitch = switch(activity, "爬行动画")
        val caterpillarHint = label(activity, 12f, GREY, activity.localized("关闭后停在当前位置；再次开启继续爬行"))
        val speedLabel = label(activity)
        // Crawl speed is a percentage from 25 to 200, stored as caterpillarSpeedPercent.
        val speedBar = seekBar(activity, 25, 200, "爬行速度")
        // The style section holds the controls of every non-capsule style. refreshDialog hides the
        // whole section for the capsule and otherwise shows only the chosen style's controls
        // inside it.
        val styleSection = column(activity, styleHeading, circleSizeLabel, circleSizeBar, breathingSwitch,
            halfHiddenSwitch, hourglassSizeLabel, hourglassSizeBar, hourglassFlowSwitch, catSizeLabel, catSizeBar,
            catSwitch, catTitleColor.row, catTimeColor.row, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel,
            caterpillarSizeBar, caterpillarSwitch, caterpillarHint, speedLabel, speedBar)

        // This local refresh captures all the views and boxes, so the seek bar and preset handlers
        // can redraw with one call. The listener objects below get the same arguments passed one
        // by one.
        fun refresh() {
            refreshDialog(
                updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
                circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar,
                catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel,
                caterpillarSizeBar, caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor,
                styleSection, circle, hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint,
                taskSizeLabel, timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar,
                timerSizeBar, speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle,
                description, customColor, running, remainingSeconds, totalSeconds, capsule,
                capsuleTimer, styleEntries, edited, crawl
            )
        }
        // Seek bars move only while no refresh is writing them, so each move is the user's.
        fun onMove(bar: SeekBar, change: (OverlaySettings, Int) -> OverlaySettings) {
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Writing progress from refreshDialog fires this listener too. The guard drops
                    // those calls, and fromUser is not consulted.
                    if (updating.element) return
                    // change receives the current copy and the bar's progress and returns the
                    // replacement copy. refresh then writes the value back into the bar while the
                    // guard is held, so the same value does not loop.
                    edited.element = change(edited.element, progress)
                    refresh()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
            })
        }
        // Opacity and the two text sizes are appearance fields and go through withAppearance;
        // sizes and speed are plain settings fields and go through copy.
        onMove(opacityBar) { s, value -> s.withAppearance(s.appearance.copy(opacity = value)) }
        onMove(taskSizeBar) { s, value -> s.withAppearance(s.appearance.copy(taskTextSp = value)) }
        onMove(timerSizeBar) { s, value -> s.withAppearance(s.appearance.copy(timerTextSp = value)) }
        onMove(circleSizeBar) { s, value -> s.copy(circleSizeDp = value) }
        onMove(hourglassSizeBar) { s, value -> s.copy(hourglassSizeDp = value) }
        onMove(catSizeBar) { s, value -> s.copy(catSizeDp = value) }
        onMove(alarmSizeBar) { s, value -> s.copy(alarmSizeDp = value) }
        onMove(caterpillarSizeBar) { s, value -> s.copy(caterpillarSizeDp = value) }
        onMove(speedBar) { s, value -> s.copy(caterpillarSpeedPercent = value) }
        // A preset tap writes its tag colour as the background and redraws. It has no updating
        // guard, because refreshDialog only repaints presets and never clicks them.
        presetViews.forEach { preset ->
            preset.setOnClickListener {
                val s = edited.element
                edited.element = s.withAppearance(s.appearance.copy(backgroundColor = preset.tag as Int))
                refresh()
            }
        }
        // Each entry's listener gets its own index, which onStyleClick turns back into a style.
        styleEntries.forEachIndexed { index, entry ->
            entry.setOnClickListener(OverlaySettingsDialogStyleClickListener(
                colorDialog, styleEntries, index, updating, activity, previews, previewBox,
                breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch,
                hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel,
                alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch,
                caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat,
                alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel,
                speedLabel, styleHeading, editingTimeColor, opacityBar, taskSizeBar, timerSizeBar,
                speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description,
                customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer, edited,
                crawl
            ))
        }
        // Each of the five switches gets its own listener object with the same shared boxes and
        // views. refreshDialog sets isChecked on all five during each refresh, so every matching
        // on*Changed handler has to check updating first.
        breathingSwitch.setOnCheckedChangeListener(OverlaySettingsDialogBreathingListener(
            updating, colorDialog, editingTimeColor, activity, previews, previewBox,
            breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch,
            hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel,
            alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch,
            caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat,
            alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel,
            speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar, speedBar,
            halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor,
            running, remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited,
            crawl
        ))
        halfHiddenSwitch.setOnCheckedChangeListener(OverlaySettingsDialogHalfHiddenListener(
            updating, colorDialog, editingTimeColor, activity, previews, previewBox,
            breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch,
            hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel,
            alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch,
            caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat,
            alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel,
            speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar, speedBar,
            halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor,
            running, remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited,
            crawl
        ))
        hourglassFlowSwitch.setOnCheckedChangeListener(OverlaySettingsDialogHourglassFlowListener(
            updating, colorDialog, editingTimeColor, activity, previews, previewBox,
            breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch,
            hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel,
            alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch,
            caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat,
            alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel,
            speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar, speedBar,
            halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor,
            running, remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited,
            crawl
        ))
        catSwitch.setOnCheckedChangeListener(OverlaySettingsDialogCatAnimationListener(
            updating, colorDialog, editingTimeColor, activity, previews, previewBox,
            breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch,
            hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel,
            alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch,
            caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat,
            alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel,
            speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar, speedBar,
            halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor,
            running, remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited,
            crawl
        ))
        caterpillarSwitch.setOnCheckedChangeListener(OverlaySettingsDialogCaterpillarAnimationListener(
            updating, colorDialog, editingTimeColor, activity, previews, previewBox,
            breathingSwitch, circleSizeLabel, circleSizeBar, hourglassFlowSwitch,
            hourglassSizeLabel, hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel,
            alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch,
            caterpillarHint, catTitleColor, catTimeColor, styleSection, circle, hourglass, cat,
            alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel,
            speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar, speedBar,
            halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor,
            running, remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited,
            crawl
        ))
        // The custom colour button gets the boxes it needs to store its picker in colorDialog and
        // to redraw while the user drags.
        customColor.setOnClickListener(OverlaySettingsDialogCustomColorClickListener(
            colorDialog, updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
            circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel,
            catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar,
            caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle,
            hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel,
            timerSizeLabel, speedLabel, styleHeading, editingTimeColor, opacityBar, taskSizeBar,
            timerSizeBar, speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle,
            description, customColor, running, remainingSeconds, totalSeconds, capsule,
            capsuleTimer, styleEntries, edited, crawl
        ))
        // The title row and the time row share one listener type. onStyleTextColorDialogClick
        // tells them apart by comparing the tapped view with catTimeColor.picker.
        for (controls in listOf(catTitleColor, catTimeColor)) {
            controls.picker.setOnClickListener(StyleTextColorDialogClickListener(
                colorDialog, updating, activity, previews, previewBox, breathingSwitch,
                circleSizeLabel, circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel,
                hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar,
                caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch, caterpillarHint,
                catTitleColor, catTimeColor, styleSection, circle, hourglass, cat, alarm,
                caterpillar, opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel, speedLabel,
                styleHeading, editingTimeColor, opacityBar, taskSizeBar, timerSizeBar, speedBar,
                halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description, customColor,
                running, remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries,
                edited, crawl
            ))
        }

        // Layout from top to bottom: the live preview with its caption, the style description, the
        // style chooser row, background colours, opacity and text sizes, then the style-specific
        // section.
        val content = column(activity,
            label(activity, 12f, GREY, activity.localized("实时预览")), previewBox, description,
            row(activity, styleEntries),
            label(activity, 15f, INK, activity.localized("背景颜色")).apply { typeface = Typeface.DEFAULT_BOLD },
            row(activity, presetViews), customColor,
            opacityLabel, opacityBar, opacityHint, taskSizeLabel, taskSizeBar, timerSizeLabel, timerSizeBar,
            styleSection
        ).apply { setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 8)) }
        // The controls scroll inside the dialog because the content can be taller than the screen
        // once a style's section is shown.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.localized("浮窗样式与外观"))
            .setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton(activity.localized("保存")) { _, _ ->
                edited.element.save(activity)
                // The edited copy is stored first, then the saved style is reported and the
                // preview is cleared. When OverlaySettingsPreview is set to null, the store
                // already holds the edit.
                AppAnalytics.overlayStyleSaved(edited.element.style)
                OverlaySettingsPreview.publish(null)
            }
            .setNegativeButton(activity.localized("取消"), null)
            .create()
        // Cancel, back and Save all end here: the running overlay goes back to the saved settings,
        // and an open colour dialog closes with this one.
        dialog.setOnDismissListener {
            // A colour picker left open would otherwise stay on screen above the activity after
            // this dialog is gone.
            colorDialog.element?.dismiss()
            OverlaySettingsPreview.publish(null)
        }
        // The first refresh fills every control from the loaded settings, hides what the chosen
        // style does not use and publishes the copy, all before the dialog appears.
        refresh()
        dialog.show()
    }

    /**
     * Handler for the breathing switch. The trailing button and checked parameters match a
     * checked-change callback. Like the four switch handlers that follow, it stores the new state
     * in the edited copy and redraws everything.
     */
    fun onBreathingChanged(
        updating: Ref.BooleanRef, colorDialog: Ref.ObjectRef<*>, editingTimeColor: Ref.BooleanRef,
        activity: Activity, previews: Map<*, *>, previewBox: LinearLayout, breathingSwitch: Switch,
        circleSizeLabel: TextView, circleSizeBar: SeekBar, hourglassFlowSwitch: Switch,
        hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar, catSizeLabel: TextView,
        catSizeBar: SeekBar, alarmSizeLabel: TextView, alarmSizeBar: SeekBar,
        caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar, caterpillarSwitch: Switch,
        caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, opacityBar: SeekBar, taskSizeBar: SeekBar, timerSizeBar: SeekBar,
        speedBar: SeekBar, halfHiddenSwitch: Switch, catSwitch: Switch, presetViews: List<*>,
        capsuleTitle: OverlayTitleTextView, description: TextView, customColor: TextView,
        running: Boolean, remainingSeconds: Int, totalSeconds: Int, capsule: FrameLayout,
        capsuleTimer: TextView, styleEntries: List<*>, edited: Ref.ObjectRef<*>,
        crawl: Ref.DoubleRef, button: CompoundButton, checked: Boolean
    ) {
        // refreshDialog sets breathingSwitch.isChecked on every refresh, which fires this handler;
        // the guard keeps that write from being taken as an edit.
        if (updating.element) return
        // Only breathing changes. refreshDialog then turns the circle's motion on or off from this
        // field when the circle is the chosen style.
        edit(edited) { it.copy(breathing = checked) }
        refreshDialog(
            updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
            circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel,
            catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar,
            caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle,
            hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel,
            timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar,
            speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description,
            customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer,
            styleEntries, edited, crawl
        )
    }

    /**
     * Handler for the half-hidden switch, a breathing circle setting. It is guarded and redraws
     * the same way as onBreathingChanged.
     */
    fun onHalfHiddenChanged(
        updating: Ref.BooleanRef, colorDialog: Ref.ObjectRef<*>, editingTimeColor: Ref.BooleanRef,
        activity: Activity, previews: Map<*, *>, previewBox: LinearLayout, breathingSwitch: Switch,
        circleSizeLabel: TextView, circleSizeBar: SeekBar, hourglassFlowSwitch: Switch,
        hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar, catSizeLabel: TextView,
        catSizeBar: SeekBar, alarmSizeLabel: TextView, alarmSizeBar: SeekBar,
        caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar, caterpillarSwitch: Switch,
        caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, opacityBar: SeekBar, taskSizeBar: SeekBar, timerSizeBar: SeekBar,
        speedBar: SeekBar, halfHiddenSwitch: Switch, catSwitch: Switch, presetViews: List<*>,
        capsuleTitle: OverlayTitleTextView, description: TextView, customColor: TextView,
        running: Boolean, remainingSeconds: Int, totalSeconds: Int, capsule: FrameLayout,
        capsuleTimer: TextView, styleEntries: List<*>, edited: Ref.ObjectRef<*>,
        crawl: Ref.DoubleRef, button: CompoundButton, checked: Boolean
    ) {
        // Needed because refreshDialog writes halfHiddenSwitch.isChecked on every refresh.
        if (updating.element) return
        // The circle preview receives this field through circle.configure(settings) on the next
        // refresh.
        edit(edited) { it.copy(halfHidden = checked) }
        refreshDialog(
            updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
            circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel,
            catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar,
            caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle,
            hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel,
            timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar,
            speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description,
            customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer,
            styleEntries, edited, crawl
        )
    }

    /**
     * Handler for the hourglass flow switch. It stores the flag, and the next refresh passes it to
     * the hourglass through configure.
     */
    fun onHourglassFlowChanged(
        updating: Ref.BooleanRef, colorDialog: Ref.ObjectRef<*>, editingTimeColor: Ref.BooleanRef,
        activity: Activity, previews: Map<*, *>, previewBox: LinearLayout, breathingSwitch: Switch,
        circleSizeLabel: TextView, circleSizeBar: SeekBar, hourglassFlowSwitch: Switch,
        hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar, catSizeLabel: TextView,
        catSizeBar: SeekBar, alarmSizeLabel: TextView, alarmSizeBar: SeekBar,
        caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar, caterpillarSwitch: Switch,
        caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, opacityBar: SeekBar, taskSizeBar: SeekBar, timerSizeBar: SeekBar,
        speedBar: SeekBar, halfHiddenSwitch: Switch, catSwitch: Switch, presetViews: List<*>,
        capsuleTitle: OverlayTitleTextView, description: TextView, customColor: TextView,
        running: Boolean, remainingSeconds: Int, totalSeconds: Int, capsule: FrameLayout,
        capsuleTimer: TextView, styleEntries: List<*>, edited: Ref.ObjectRef<*>,
        crawl: Ref.DoubleRef, button: CompoundButton, checked: Boolean
    ) {
        // Drops the call made by refreshDialog's own isChecked write.
        if (updating.element) return
        edit(edited) { it.copy(hourglassFlow = checked) }
        refreshDialog(
            updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
            circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel,
            catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar,
            caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle,
            hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel,
            timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar,
            speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description,
            customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer,
            styleEntries, edited, crawl
        )
    }

    /**
     * Handler for the cat animation switch, with the same guard, edit and redraw steps as the
     * other switch handlers.
     */
    fun onCatAnimationChanged(
        updating: Ref.BooleanRef, colorDialog: Ref.ObjectRef<*>, editingTimeColor: Ref.BooleanRef,
        activity: Activity, previews: Map<*, *>, previewBox: LinearLayout, breathingSwitch: Switch,
        circleSizeLabel: TextView, circleSizeBar: SeekBar, hourglassFlowSwitch: Switch,
        hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar, catSizeLabel: TextView,
        catSizeBar: SeekBar, alarmSizeLabel: TextView, alarmSizeBar: SeekBar,
        caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar, caterpillarSwitch: Switch,
        caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, opacityBar: SeekBar, taskSizeBar: SeekBar, timerSizeBar: SeekBar,
        speedBar: SeekBar, halfHiddenSwitch: Switch, catSwitch: Switch, presetViews: List<*>,
        capsuleTitle: OverlayTitleTextView, description: TextView, customColor: TextView,
        running: Boolean, remainingSeconds: Int, totalSeconds: Int, capsule: FrameLayout,
        capsuleTimer: TextView, styleEntries: List<*>, edited: Ref.ObjectRef<*>,
        crawl: Ref.DoubleRef, button: CompoundButton, checked: Boolean
    ) {
        // Drops the call made by refreshDialog's own isChecked write.
        if (updating.element) return
        edit(edited) { it.copy(catAnimation = checked) }
        refreshDialog(
            updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
            circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel,
            catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar,
            caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle,
            hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel,
            timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar,
            speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description,
            customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer,
            styleEntries, edited, crawl
        )
    }

    /**
     * Handler for the caterpillar crawl switch. Turning it off leaves crawl untouched, so the
     * preview stays where it was.
     */
    fun onCaterpillarAnimationChanged(
        updating: Ref.BooleanRef, colorDialog: Ref.ObjectRef<*>, editingTimeColor: Ref.BooleanRef,
        activity: Activity, previews: Map<*, *>, previewBox: LinearLayout, breathingSwitch: Switch,
        circleSizeLabel: TextView, circleSizeBar: SeekBar, hourglassFlowSwitch: Switch,
        hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar, catSizeLabel: TextView,
        catSizeBar: SeekBar, alarmSizeLabel: TextView, alarmSizeBar: SeekBar,
        caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar, caterpillarSwitch: Switch,
        caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, opacityBar: SeekBar, taskSizeBar: SeekBar, timerSizeBar: SeekBar,
        speedBar: SeekBar, halfHiddenSwitch: Switch, catSwitch: Switch, presetViews: List<*>,
        capsuleTitle: OverlayTitleTextView, description: TextView, customColor: TextView,
        running: Boolean, remainingSeconds: Int, totalSeconds: Int, capsule: FrameLayout,
        capsuleTimer: TextView, styleEntries: List<*>, edited: Ref.ObjectRef<*>,
        crawl: Ref.DoubleRef, button: CompoundButton, checked: Boolean
    ) {
        // Drops the call made by refreshDialog's own isChecked write.
        if (updating.element) return
        // Only the flag changes here. The caterpillar's position comes from the crawl box, which
        // this handler does not reset.
        edit(edited) { it.copy(caterpillarAnimation = checked) }
        refreshDialog(
            updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
            circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel,
            catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar,
            caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle,
            hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel,
            timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar,
            speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description,
            customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer,
            styleEntries, edited, crawl
        )
    }

    /** A style entry was tapped; index is its place in OverlayStyle.entries. */
    fun onStyleClick(
        colorDialog: Ref.ObjectRef<*>, styleEntries: List<*>, index: Int, updating: Ref.BooleanRef,
        activity: Activity, previews: Map<*, *>, previewBox: LinearLayout, breathingSwitch: Switch,
        circleSizeLabel: TextView, circleSizeBar: SeekBar, hourglassFlowSwitch: Switch,
        hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar, catSizeLabel: TextView,
        catSizeBar: SeekBar, alarmSizeLabel: TextView, alarmSizeBar: SeekBar,
        caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar, caterpillarSwitch: Switch,
        caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, editingTimeColor: Ref.BooleanRef, opacityBar: SeekBar,
        taskSizeBar: SeekBar, timerSizeBar: SeekBar, speedBar: SeekBar, halfHiddenSwitch: Switch,
        catSwitch: Switch, presetViews: List<*>, capsuleTitle: OverlayTitleTextView,
        description: TextView, customColor: TextView, running: Boolean, remainingSeconds: Int,
        totalSeconds: Int, capsule: FrameLayout, capsuleTimer: TextView, edited: Ref.ObjectRef<*>,
        crawl: Ref.DoubleRef, view: View
    ) {
        // No updating check is needed here, because refreshDialog only repaints the entries and
        // never clicks them. The new style decides which section and preview the redraw shows.
        edit(edited) { it.copy(style = OverlayStyle.entries[index]) }
        refreshDialog(
            updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
            circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel,
            catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar,
            caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle,
            hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel,
            timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar,
            speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description,
            customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer,
            styleEntries, edited, crawl
        )
    }

    /** Opens the colour picker for the chosen style's background; cancel restores the colour it opened with. */
    fun onCustomColorClick(
        colorDialog: Ref.ObjectRef<*>, updating: Ref.BooleanRef, activity: Activity,
        previews: Map<*, *>, previewBox: LinearLayout, breathingSwitch: Switch,
        circleSizeLabel: TextView, circleSizeBar: SeekBar, hourglassFlowSwitch: Switch,
        hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar, catSizeLabel: TextView,
        catSizeBar: SeekBar, alarmSizeLabel: TextView, alarmSizeBar: SeekBar,
        caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar, caterpillarSwitch: Switch,
        caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, editingTimeColor: Ref.BooleanRef, opacityBar: SeekBar,
        taskSizeBar: SeekBar, timerSizeBar: SeekBar, speedBar: SeekBar, halfHiddenSwitch: Switch,
        catSwitch: Switch, presetViews: List<*>, capsuleTitle: OverlayTitleTextView,
        description: TextView, customColor: TextView, running: Boolean, remainingSeconds: Int,
        totalSeconds: Int, capsule: FrameLayout, capsuleTimer: TextView, styleEntries: List<*>,
        edited: Ref.ObjectRef<*>, crawl: Ref.DoubleRef, view: View
    ) {
        // The background colour as it was when the picker opened, kept for the cancel path. Later
        // drags replace the edited copy but not this value.
        val opened = settings(edited).appearance.backgroundColor
        // Each colour from the picker is written into the edited copy and redrawn at once, so the
        // preview and a running overlay follow the drag.
        fun preview(color: Int) {
            edit(edited) { it.withAppearance(it.appearance.copy(backgroundColor = color)) }
            refreshDialog(
                updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
                circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar,
                catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel,
                caterpillarSizeBar, caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor,
                styleSection, circle, hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint,
                taskSizeLabel, timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar,
                timerSizeBar, speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle,
                description, customColor, running, remainingSeconds, totalSeconds, capsule,
                capsuleTimer, styleEntries, edited, crawl
            )
        }
        // No neutral label is passed, so this picker has no third button. The sample text shown on
        // the swatch is the localized task title.
        val dialog = showColorPicker(activity, "自定义背景颜色", opened, activity.localized("本次专注"), "背景颜色", null, ::preview)
        // Stored so that dismissing the settings dialog also closes this picker.
        @Suppress("UNCHECKED_CAST")
        (colorDialog as Ref.ObjectRef<AlertDialog?>).element = dialog
        // Cancel puts the opened colour back through the same path as a drag. Back, an outside tap
        // and the negative button below all arrive here.
        dialog.setOnCancelListener { preview(opened) }
        // Replacing the button's click listener also replaces the dialog's automatic dismiss, so
        // the handler has to dismiss by itself. Dismissing is not cancelling, so the dragged
        // colour stays in the edited copy.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { dialog.dismiss() }
        // Sending the negative button through cancel makes it share the restore done by the cancel
        // listener above.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { dialog.cancel() }
    }

    /** Opens the colour picker for the cat's title or time colour, whichever row was tapped. */
    fun onStyleTextColorDialogClick(
        colorDialog: Ref.ObjectRef<*>, updating: Ref.BooleanRef, activity: Activity,
        previews: Map<*, *>, previewBox: LinearLayout, breathingSwitch: Switch,
        circleSizeLabel: TextView, circleSizeBar: SeekBar, hourglassFlowSwitch: Switch,
        hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar, catSizeLabel: TextView,
        catSizeBar: SeekBar, alarmSizeLabel: TextView, alarmSizeBar: SeekBar,
        caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar, caterpillarSwitch: Switch,
        caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, editingTimeColor: Ref.BooleanRef, opacityBar: SeekBar,
        taskSizeBar: SeekBar, timerSizeBar: SeekBar, speedBar: SeekBar, halfHiddenSwitch: Switch,
        catSwitch: Switch, presetViews: List<*>, capsuleTitle: OverlayTitleTextView,
        description: TextView, customColor: TextView, running: Boolean, remainingSeconds: Int,
        totalSeconds: Int, capsule: FrameLayout, capsuleTimer: TextView, styleEntries: List<*>,
        edited: Ref.ObjectRef<*>, crawl: Ref.DoubleRef, view: View
    ) {
        // The identity check against the time row's picker decides which cat colour this picker
        // edits. Any other view, in practice the title row's picker, edits the title colour.
        val time = view === catTimeColor.picker
        // Kept in the shared box because the neutral and negative handlers are separate objects
        // and need to know which field to write back.
        editingTimeColor.element = time
        val settings = settings(edited)
        // null stands for the automatic colour. Keeping the null instead of the colour on screen
        // lets cancel return the field to automatic rather than fixing it to a concrete colour.
        val original = Ref.ObjectRef<Int?>().apply {
            element = if (time) settings.catTimerTextColor else settings.catTaskTextColor
        }
        // The caption string serves both as the picker's title and as its swatch description;
        // showColorPicker localizes both.
        val caption = if (time) "时间颜色" else "标题颜色"
        // The time picker previews a countdown sample, clock(1104) = "18:24", and the title picker
        // previews the task title.
        val sample = if (time) clock(remainingSeconds) else activity.localized("本次专注")
        // A field still on automatic (null) opens at the cat appearance's current foreground
        // colour, so the picker starts from what the preview shows.
        val dialog = showColorPicker(
            activity, caption, original.element ?: settings.catAppearance.foregroundColor, sample, caption,
            "恢复自动对比颜色"
        ) { color ->
            edit(edited) { withCatTextColor(it, time, color) }
            refreshDialog(
                updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
                circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar,
                catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel,
                caterpillarSizeBar, caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor,
                styleSection, circle, hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint,
                taskSizeLabel, timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar,
                timerSizeBar, speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle,
                description, customColor, running, remainingSeconds, totalSeconds, capsule,
                capsuleTimer, styleEntries, edited, crawl
            )
        }
        // Stored so that dismissing the settings dialog closes this picker too. The three button
        // handlers below read the dialog back from this box to dismiss it.
        @Suppress("UNCHECKED_CAST")
        (colorDialog as Ref.ObjectRef<AlertDialog?>).element = dialog
        // The neutral button resets the field to automatic. Its replaced click listener means the
        // dialog stays open unless that handler closes it.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(StyleTextColorItemClickListener(
            colorDialog, activity, original, updating, previews, previewBox, breathingSwitch,
            circleSizeLabel, circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel,
            hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar,
            caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch, caterpillarHint,
            catTitleColor, catTimeColor, styleSection, circle, hourglass, cat, alarm, caterpillar,
            opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel, speedLabel, styleHeading,
            editingTimeColor, opacityBar, taskSizeBar, timerSizeBar, speedBar, halfHiddenSwitch,
            catSwitch, presetViews, capsuleTitle, description, customColor, running,
            remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited, crawl
        ))
        // The positive button keeps the colour already written by the drags. Replacing its
        // listener takes away the automatic dismiss, so its handler closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(StyleTextColorPositiveClickListener(
            colorDialog, original, activity, updating, previews, previewBox, breathingSwitch,
            circleSizeLabel, circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel,
            hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar,
            caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch, caterpillarHint,
            catTitleColor, catTimeColor, styleSection, circle, hourglass, cat, alarm, caterpillar,
            opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel, speedLabel, styleHeading,
            editingTimeColor, opacityBar, taskSizeBar, timerSizeBar, speedBar, halfHiddenSwitch,
            catSwitch, presetViews, capsuleTitle, description, customColor, running,
            remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited, crawl
        ))
        // One negative handler object serves two paths: the button itself and the cancel path on
        // the next lines.
        val negative = StyleTextColorNegativeClickListener(
            colorDialog, original, activity, updating, previews, previewBox, breathingSwitch,
            circleSizeLabel, circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel,
            hourglassSizeBar, catSizeLabel, catSizeBar, alarmSizeLabel, alarmSizeBar,
            caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch, caterpillarHint,
            catTitleColor, catTimeColor, styleSection, circle, hourglass, cat, alarm, caterpillar,
            opacityLabel, opacityHint, taskSizeLabel, timerSizeLabel, speedLabel, styleHeading,
            editingTimeColor, opacityBar, taskSizeBar, timerSizeBar, speedBar, halfHiddenSwitch,
            catSwitch, presetViews, capsuleTitle, description, customColor, running,
            remainingSeconds, totalSeconds, capsule, capsuleTimer, styleEntries, edited, crawl
        )
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(negative)
        // Back or an outside tap cancels without any button press. Forwarding the cancel to the
        // same handler makes it restore the original colour exactly as the button does.
        dialog.setOnCancelListener { negative.onClick(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)) }
    }

    /** "恢复自动对比颜色": the colour goes back to automatic (null), which follows the background. */
    fun onStyleTextColorItemClick(
        colorDialog: Ref.ObjectRef<*>, activity: Activity, original: Ref.ObjectRef<*>,
        updating: Ref.BooleanRef, previews: Map<*, *>, previewBox: LinearLayout,
        breathingSwitch: Switch, circleSizeLabel: TextView, circleSizeBar: SeekBar,
        hourglassFlowSwitch: Switch, hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar,
        catSizeLabel: TextView, catSizeBar: SeekBar, alarmSizeLabel: TextView,
        alarmSizeBar: SeekBar, caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar,
        caterpillarSwitch: Switch, caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, editingTimeColor: Ref.BooleanRef, opacityBar: SeekBar,
        taskSizeBar: SeekBar, timerSizeBar: SeekBar, speedBar: SeekBar, halfHiddenSwitch: Switch,
        catSwitch: Switch, presetViews: List<*>, capsuleTitle: OverlayTitleTextView,
        description: TextView, customColor: TextView, running: Boolean, remainingSeconds: Int,
        totalSeconds: Int, capsule: FrameLayout, capsuleTimer: TextView, styleEntries: List<*>,
        edited: Ref.ObjectRef<*>, crawl: Ref.DoubleRef, view: View
    ) {
        // Writing null makes the cat colour follow the background again. The redraw shows the
        // change before the picker closes.
        edit(edited) { withCatTextColor(it, editingTimeColor.element, null) }
        refreshDialog(
            updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
            circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel,
            catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar,
            caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle,
            hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel,
            timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar,
            speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description,
            customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer,
            styleEntries, edited, crawl
        )
        (colorDialog.element as AlertDialog).dismiss()
    }

    /** "使用": the colour dragged to is already in the edited copy; closing keeps it. */
    fun onStyleTextColorPositiveClick(
        colorDialog: Ref.ObjectRef<*>, original: Ref.ObjectRef<*>, activity: Activity,
        updating: Ref.BooleanRef, previews: Map<*, *>, previewBox: LinearLayout,
        breathingSwitch: Switch, circleSizeLabel: TextView, circleSizeBar: SeekBar,
        hourglassFlowSwitch: Switch, hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar,
        catSizeLabel: TextView, catSizeBar: SeekBar, alarmSizeLabel: TextView,
        alarmSizeBar: SeekBar, caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar,
        caterpillarSwitch: Switch, caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, editingTimeColor: Ref.BooleanRef, opacityBar: SeekBar,
        taskSizeBar: SeekBar, timerSizeBar: SeekBar, speedBar: SeekBar, halfHiddenSwitch: Switch,
        catSwitch: Switch, presetViews: List<*>, capsuleTitle: OverlayTitleTextView,
        description: TextView, customColor: TextView, running: Boolean, remainingSeconds: Int,
        totalSeconds: Int, capsule: FrameLayout, capsuleTimer: TextView, styleEntries: List<*>,
        edited: Ref.ObjectRef<*>, crawl: Ref.DoubleRef, view: View
    ) {
        (colorDialog.element as AlertDialog).dismiss()
    }

    /** "取消" or back: restores the colour the picker opened with. */
    fun onStyleTextColorNegativeClick(
        colorDialog: Ref.ObjectRef<*>, original: Ref.ObjectRef<*>, activity: Activity,
        updating: Ref.BooleanRef, previews: Map<*, *>, previewBox: LinearLayout,
        breathingSwitch: Switch, circleSizeLabel: TextView, circleSizeBar: SeekBar,
        hourglassFlowSwitch: Switch, hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar,
        catSizeLabel: TextView, catSizeBar: SeekBar, alarmSizeLabel: TextView,
        alarmSizeBar: SeekBar, caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar,
        caterpillarSwitch: Switch, caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, editingTimeColor: Ref.BooleanRef, opacityBar: SeekBar,
        taskSizeBar: SeekBar, timerSizeBar: SeekBar, speedBar: SeekBar, halfHiddenSwitch: Switch,
        catSwitch: Switch, presetViews: List<*>, capsuleTitle: OverlayTitleTextView,
        description: TextView, customColor: TextView, running: Boolean, remainingSeconds: Int,
        totalSeconds: Int, capsule: FrameLayout, capsuleTimer: TextView, styleEntries: List<*>,
        edited: Ref.ObjectRef<*>, crawl: Ref.DoubleRef, view: View
    ) {
        // original may hold null, so cancelling a picker opened on an automatic colour returns the
        // field to automatic. The redraw shows the restored colour before the dialog closes.
        edit(edited) { withCatTextColor(it, editingTimeColor.element, original.element as Int?) }
        refreshDialog(
            updating, activity, previews, previewBox, breathingSwitch, circleSizeLabel,
            circleSizeBar, hourglassFlowSwitch, hourglassSizeLabel, hourglassSizeBar, catSizeLabel,
            catSizeBar, alarmSizeLabel, alarmSizeBar, caterpillarSizeLabel, caterpillarSizeBar,
            caterpillarSwitch, caterpillarHint, catTitleColor, catTimeColor, styleSection, circle,
            hourglass, cat, alarm, caterpillar, opacityLabel, opacityHint, taskSizeLabel,
            timerSizeLabel, speedLabel, styleHeading, opacityBar, taskSizeBar, timerSizeBar,
            speedBar, halfHiddenSwitch, catSwitch, presetViews, capsuleTitle, description,
            customColor, running, remainingSeconds, totalSeconds, capsule, capsuleTimer,
            styleEntries, edited, crawl
        )
        (colorDialog.element as AlertDialog).dismiss()
    }

    /** Reads #RRGGBB (the # may be left out); other text shows the table's hint and gives null. */
    fun parseHex(hex: EditText): Int? {
        // Surrounding spaces and a single leading # are removed before checking. For example, "
        // #1a2B3c " becomes "1a2B3c".
        val text = hex.text.toString().trim().removePrefix("#")
        // matches needs the whole text to be exactly six hex digits, so "abc", "1234567" and "12
        // 345" all fail.
        if (!Regex("[0-9A-Fa-f]{6}").matches(text)) {
            // The error is set on the field itself, and null tells the caller to keep the current
            // colour.
            hex.error = hex.context.localized("请输入 6 位十六进制颜色，例如 #294B3D")
            return null
        }
        // Six hex digits always fit in an Int. Forcing the alpha byte to 0xFF makes the result
        // opaque, so "1a2B3c" gives 0xFF1A2B3C.
        return text.toInt(16) or 0xFF000000.toInt()
    }

    /**
     * Shows selectedColor in the picker. The side the change came from is not written back: a move
     * of the sliders rewrites the hex text, typed hex text moves the sliders. updating is held
     * meanwhile, so neither listener takes the other's write for the user's.
     */
    fun refresh(updating: Ref.BooleanRef, selectedColor: Ref.IntRef, hex: EditText, swatch: TextView, textPreview: String, colorDescription: String, sliders: List<SeekBar>, captions: List<TextView>, activity: Activity, fromSlider: Boolean) {
        // The channels are read once and used both for the slider positions and for the captions.
        val color = selectedColor.element
        val channels = listOf(Color.red(color), Color.green(color), Color.blue(color))
        // Setting the hex text or a slider's progress fires that control's own listener. Holding
        // this picker's flag across both writes lets those listeners tell the write apart from
        // typing or dragging.
        updating.element = true
        if (fromSlider) {
            hex.setText(hexText(color))
            // The cursor goes to the end of the rewritten text, so typing continues after the last
            // digit.
            hex.setSelection(hex.length())
            // A slider move always produces valid hex, so any error from earlier typing is
            // cleared.
            hex.error = null
        } else {
            // The three sliders map in list order to red, green and blue, matching the order of
            // channels.
            sliders.forEachIndexed { index, slider -> slider.progress = channels[index] }
        }
        // The swatch and captions are written after the flag is released, because they have no
        // listeners to silence.
        updating.element = false
        swatch.text = textPreview
        swatch.setTextColor(color)
        // The swatch sits on the colour's own contrast colour, so light and dark choices both stay readable.
        swatch.setBackgroundColor(OverlayAppearance(backgroundColor = color).foregroundColor)
        // A screen reader hears the description followed by the hex, for example the description
        // then "#1A2B3C".
        swatch.contentDescription = "$colorDescription ${hexText(color)}"
        // The captions follow the same red, green, blue order as the sliders, each followed by its
        // 0–255 channel value.
        listOf("红", "绿", "蓝").forEachIndexed { index, name ->
            captions[index].text = "${activity.localized(name)}  ${channels[index]}"
        }
    }

    /**
     * Shows an RGB/hex colour picker whose every change goes straight to onChanged, for a live
     * preview. Its buttons ("使用", "取消" and the optional neutral one) are left to the caller.
     */
    private fun showColorPicker(
        activity: Activity,
        title: String,
        initial: Int,
        textPreview: String,
        description: String,
        neutral: String?,
        onChanged: (Int) -> Unit
    ): AlertDialog {
        // This flag belongs to the picker alone. It silences only the picker's hex and slider
        // listeners and is separate from the settings dialog's updating box.
        val updating = Ref.BooleanRef()
        // The starting colour is forced opaque, so an initial colour with a lower alpha still
        // opens at full alpha.
        val selected = Ref.IntRef().apply { element = initial or 0xFF000000.toInt() }
        val colorDescription = activity.localized(description)
        val hex = EditText(activity).apply {
            setSingleLine()
            textSize = 15f
            setTextColor(INK)
            background = FocusUi.inputBackground(activity)
            setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
            // The hex field starts with the opaque initial colour in #RRGGBB form.
            setText(hexText(selected.element))
        }
        val swatch = TextView(activity).apply {
            gravity = Gravity.CENTER
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(activity, 14), 0, dp(activity, 14))
        }
        // Three captions and three sliders, in red, green, blue order. The sliders go from 0 to
        // 255, one step per channel value.
        val captions = List(3) { label(activity) }
        val sliders = List(3) { SeekBar(activity).apply { max = 255 } }
        // The hex watcher and the slider listeners share updating, selected and onChanged. A
        // change from either side updates the selected colour, is passed on to onChanged and
        // redraws the other side through refresh.
        hex.addTextChangedListener(ColorPickerHexWatcher(updating, hex, selected, onChanged, swatch, textPreview, colorDescription, sliders, captions, activity))
        for (slider in sliders) {
            slider.setOnSeekBarChangeListener(ColorPickerSliderListener(updating, selected, sliders, onChanged, hex, swatch, textPreview, colorDescription, captions, activity))
        }
        // This first refresh counts as a non-slider change, so it places the sliders at the
        // initial colour's channels and leaves the hex text as it was set above.
        refresh(updating, selected, hex, swatch, textPreview, colorDescription, sliders, captions, activity, false)
        val content = column(activity,
            label(activity, 12f, GREY, activity.localized("拖动实时预览；取消会还原原来的颜色。")),
            label(activity, 13f, INK, activity.localized("十六进制颜色（#RRGGBB）")), hex, swatch,
            captions[0], sliders[0], captions[1], sliders[1], captions[2], sliders[2]
        ).apply { setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 8)) }
        // The buttons get null listeners here. Callers replace them through getButton after show,
        // which is why this method shows the dialog itself and returns it.
        val builder = AlertDialog.Builder(activity)
            .setTitle(activity.localized(title))
            .setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton(activity.localized("使用"), null)
            .setNegativeButton(activity.localized("取消"), null)
        // Only the cat text colour pickers pass a neutral label; the background picker passes null
        // and gets two buttons.
        if (neutral != null) builder.setNeutralButton(activity.localized(neutral), null)
        // show both creates and displays the dialog, so getButton returns real buttons once this
        // returns.
        return builder.show()
    }

    /**
     * Writes the edited copy into every control, shows only the chosen style's controls and
     * preview, and publishes the copy to a running overlay.
     */
    private fun refreshDialog(
        updating: Ref.BooleanRef, activity: Activity, previews: Map<*, *>, previewBox: LinearLayout,
        breathingSwitch: Switch, circleSizeLabel: TextView, circleSizeBar: SeekBar,
        hourglassFlowSwitch: Switch, hourglassSizeLabel: TextView, hourglassSizeBar: SeekBar,
        catSizeLabel: TextView, catSizeBar: SeekBar, alarmSizeLabel: TextView,
        alarmSizeBar: SeekBar, caterpillarSizeLabel: TextView, caterpillarSizeBar: SeekBar,
        caterpillarSwitch: Switch, caterpillarHint: TextView, catTitleColor: TextColorControls,
        catTimeColor: TextColorControls, styleSection: LinearLayout, circle: BreathingCircleView,
        hourglass: HourglassOverlayView, cat: WavingCatOverlayView, alarm: AlarmClockOverlayView,
        caterpillar: CrawlingCaterpillarOverlayView, opacityLabel: TextView, opacityHint: TextView,
        taskSizeLabel: TextView, timerSizeLabel: TextView, speedLabel: TextView,
        styleHeading: TextView, opacityBar: SeekBar, taskSizeBar: SeekBar, timerSizeBar: SeekBar,
        speedBar: SeekBar, halfHiddenSwitch: Switch, catSwitch: Switch, presetViews: List<*>,
        capsuleTitle: OverlayTitleTextView, description: TextView, customColor: TextView,
        running: Boolean, remainingSeconds: Int, totalSeconds: Int, capsule: FrameLayout,
        capsuleTimer: TextView, styleEntries: List<*>, edited: Ref.ObjectRef<*>,
        crawl: Ref.DoubleRef
    ) {
        // Every control value below comes from this one copy, so after any edit all controls agree
        // with it.
        val settings = settings(edited)
        val style = settings.style
        val appearance = settings.appearance
        // Held across every progress and isChecked write that follows, so the seek bar and switch
        // handlers ignore them.
        updating.element = true
        // Only the entry whose index equals the chosen style's ordinal gets the primary
        // background; the others get the plain one.
        styleEntries.forEachIndexed { index, entry ->
            // A new background brings its own padding; the entry keeps the one it was made with.
            with(entry as View) {
                val padding = intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom)
                background = FocusUi.buttonBackground(activity, index == style.ordinal)
                setPadding(padding[0], padding[1], padding[2], padding[3])
            }
        }
        // Presets are repainted as rounded swatches of their own colour. The one whose colour
        // equals the current background exactly gets a 3 dp INK outline, and all others a 1 dp
        // CARD_STROKE outline.
        for (preset in presetViews) {
            val color = (preset as View).tag as Int
            preset.background = GradientDrawable().apply {
                cornerRadius = dp(activity, 14).toFloat()
                setColor(color)
                if (color == appearance.backgroundColor) setStroke(dp(activity, 3), INK) else setStroke(dp(activity, 1), CARD_STROKE)
            }
        }
        // The hex shows the RGB part only, so a background of 0x80123456 reads "#123456".
        customColor.text = activity.localized("自定义颜色  ${hexText(appearance.backgroundColor)}")
        opacityLabel.text = activity.getString(R.string.overlay_opacity, appearance.opacity)
        // This write fires the opacity bar's listener, which returns because updating is set.
        opacityBar.progress = appearance.opacity
        // The cat and the caterpillar each get their own opacity hint; every other style shares
        // the default one.
        opacityHint.text = activity.localized(
            when (style) {
                OverlayStyle.WAVING_CAT -> "默认无背景；透明度只影响背景，白色毛色和文字保留"
                OverlayStyle.CRAWLING_CATERPILLAR -> "默认无背景；透明度只影响背景，小青虫和文字保留"
                else -> "仅背景变透明，文字保持清晰"
            }
        )
        taskSizeLabel.text = "${activity.localized("上方文案字号")}  ${appearance.taskTextSp} sp"
        taskSizeBar.progress = appearance.taskTextSp
        timerSizeLabel.text = "${activity.localized("倒计时字号")}  ${appearance.timerTextSp} sp"
        timerSizeBar.progress = appearance.timerTextSp
        // The heading uses the short chooser name of the chosen style.
        styleHeading.text = activity.localized(names.getValue(style))
        description.text = activity.localized(descriptions.getValue(style))
        // One loop writes the five size label and bar pairs. Every pair is updated whatever the
        // style, so a style switched to later already shows its stored size.
        for ((sizeLabel, bar, size) in listOf(
            Triple(circleSizeLabel, circleSizeBar, settings.circleSizeDp),
            Triple(hourglassSizeLabel, hourglassSizeBar, settings.hourglassSizeDp),
            Triple(catSizeLabel, catSizeBar, settings.catSizeDp),
            Triple(alarmSizeLabel, alarmSizeBar, settings.alarmSizeDp),
            Triple(caterpillarSizeLabel, caterpillarSizeBar, settings.caterpillarSizeDp)
        )) {
            // The label text comes from a format string resource that takes the size in dp.
            sizeLabel.text = activity.getString(R.string.overlay_size, size)
            bar.progress = size
        }
        speedLabel.text = activity.localized("爬行速度：${settings.caterpillarSpeedPercent}%")
        speedBar.progress = settings.caterpillarSpeedPercent
        // Each isChecked write can fire that switch's handler, which returns because updating is
        // still set.
        breathingSwitch.isChecked = settings.breathing
        halfHiddenSwitch.isChecked = settings.halfHidden
        hourglassFlowSwitch.isChecked = settings.hourglassFlow
        catSwitch.isChecked = settings.catAnimation
        caterpillarSwitch.isChecked = settings.caterpillarAnimation
        // Both cat rows show "automatic" with no dot when their field is null, or the hex with a
        // coloured dot otherwise.
        showTextColor(activity, catTitleColor, settings.catTaskTextColor)
        showTextColor(activity, catTimeColor, settings.catTimerTextColor)
        // Released before visibility and preview setup, which write nothing the guarded listeners
        // watch.
        updating.element = false

        // The capsule has no style-specific controls, so the whole section disappears for it.
        visible(style != OverlayStyle.CAPSULE, styleSection)
        visible(style == OverlayStyle.BREATHING_CIRCLE, circleSizeLabel, circleSizeBar, breathingSwitch, halfHiddenSwitch)
        visible(style == OverlayStyle.HOURGLASS, hourglassSizeLabel, hourglassSizeBar, hourglassFlowSwitch)
        visible(style == OverlayStyle.WAVING_CAT, catSizeLabel, catSizeBar, catSwitch, catTitleColor.row, catTimeColor.row)
        visible(style == OverlayStyle.ALARM_CLOCK, alarmSizeLabel, alarmSizeBar)
        visible(style == OverlayStyle.CRAWLING_CATERPILLAR, caterpillarSizeLabel, caterpillarSizeBar, caterpillarSwitch, caterpillarHint, speedLabel, speedBar)
        // Exactly one preview stays visible; the others go GONE and take no room in the box.
        for ((key, preview) in previews) visible(key == style, preview as View)

        // Only the chosen style's view is configured, so hidden views keep no animation running.
        val task = activity.localized("本次专注")
        // The view update methods below take milliseconds: 1104 s × 1000 = 1,104,000 ms.
        val remaining = remainingSeconds * 1_000L
        // The circle's motion is set on every refresh, on only when the circle is the chosen style
        // and breathing is set, so leaving the circle stops its breathing.
        circle.setMotionEnabled(style == OverlayStyle.BREATHING_CIRCLE && settings.breathing)
        when (style) {
            OverlayStyle.CAPSULE -> {
                // The capsule background is a rounded rectangle in backgroundArgb, while the
                // preset swatches use backgroundColor. The name suggests backgroundArgb also
                // carries the opacity.
                capsule.background = GradientDrawable().apply {
                    cornerRadius = dp(activity, CapsuleMetrics.CORNER_RADIUS_DP).toFloat()
                    setColor(appearance.backgroundArgb)
                }
                // Width comes from CapsuleMetrics for this appearance; -2 lets the height wrap the
                // two lines.
                size(capsule, CapsuleMetrics.widthPx(activity, appearance), -2)
                capsuleTitle.text = task
                capsuleTitle.textSize = appearance.taskTextSp.toFloat()
                capsuleTitle.setTextColor(appearance.foregroundColor)
                capsuleTitle.setTitleScrollingEnabled(true)
                // The capsule counts down: clock(1104) = "18:24".
                capsuleTimer.text = clock(remainingSeconds)
                capsuleTimer.textSize = appearance.timerTextSp.toFloat()
                capsuleTimer.setTextColor(appearance.foregroundColor)
            }
            OverlayStyle.BREATHING_CIRCLE -> {
                // The circle is square, and its diameter in pixels comes from the settings for
                // this activity.
                val diameter = settings.circleDiameterPx(activity)
                size(circle, diameter, diameter)
                // dockRight = true configures the preview as if docked at the right edge.
                circle.configure(settings, dockRight = true)
                // The circle shows elapsed time rather than remaining time: 1500 − 1104 = 396 s,
                // shown as "06:36".
                circle.updateTime(task, clock(totalSeconds - remainingSeconds), !running, false)
                circle.setTitleScrollingEnabled(true)
            }
            OverlayStyle.HOURGLASS -> {
                // The hourglass has no metrics of its own: the glass (28 × 40 units) with side
                // room, above two text lines, and never narrower than a capsule of the same look.
                val lines = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, (appearance.taskTextSp + appearance.timerTextSp) * 1.3f,
                    activity.resources.displayMetrics
                ).toInt()
                // Example with hourglassSizeDp = 48: the glass width is 48 × 7 / 10 + 14 = 33 + 14
                // = 47 dp, and the width is the larger of that and the capsule width. The height
                // is 48 + 16 = 64 dp plus the two text lines. With 12 sp and 16 sp text, the lines
                // are (12 + 16) × 1.3 = 36.4 sp, converted to pixels.
                size(
                    hourglass,
                    maxOf(CapsuleMetrics.widthPx(activity, appearance), dp(activity, settings.hourglassSizeDp * 7 / 10 + 14)),
                    dp(activity, settings.hourglassSizeDp + 16) + lines
                )
                hourglass.configure(settings)
                // The hourglass also gets the total of 1,500,000 ms, which lets it relate the time
                // left to the whole session.
                hourglass.updateTimer(task, remaining, totalSeconds * 1_000L, running, false)
                hourglass.setMotionEnabled(true)
                hourglass.setTitleScrollingEnabled(true)
            }
            OverlayStyle.WAVING_CAT -> {
                // The cat's width and height come from WavingCatMetrics for this appearance and
                // cat size, so the preview box is sized the same way for every cat size.
                size(
                    cat,
                    WavingCatMetrics.widthPx(activity, appearance, settings.catSizeDp),
                    WavingCatMetrics.heightPx(activity, appearance, settings.catSizeDp)
                )
                cat.configure(settings)
                cat.updateTimer(task, remaining, running, false)
                cat.setMotionEnabled(true)
                cat.setTitleScrollingEnabled(true)
            }
            OverlayStyle.ALARM_CLOCK -> {
                // The alarm clock has no metrics call here; it wraps its own content in both
                // directions.
                size(alarm, -2, -2)
                alarm.configure(settings)
                alarm.updateTimer(task, remaining, running, false)
                alarm.setTitleScrollingEnabled(true)
            }
            OverlayStyle.CRAWLING_CATERPILLAR -> {
                // The caterpillar's box comes from CrawlingCaterpillarMetrics, using the
                // appearance and the caterpillar size together.
                size(
                    caterpillar,
                    CrawlingCaterpillarMetrics.widthPx(activity, appearance, settings.caterpillarSizeDp),
                    CrawlingCaterpillarMetrics.heightPx(activity, appearance, settings.caterpillarSizeDp)
                )
                caterpillar.configure(settings)
                caterpillar.updateTimer(task, remaining, running, false)
                caterpillar.setMotionEnabled(true)
                caterpillar.setTitleScrollingEnabled(true)
                // The preview crawls across its box and starts again from the left edge; crawl
                // keeps the distance, so a paused caterpillar stays where it stopped.
                caterpillar.setOnCrawlListener { step ->
                    val room = (previewBox.width - caterpillar.width).coerceAtLeast(0)
                    // Example: with a 900 px box and a 300 px caterpillar, room is 600. At 590 a
                    // step of 15 gives 605, which is past 600, so the distance wraps to 0.0 and
                    // the crawl starts again from the left edge.
                    crawl.element = (crawl.element + step).let { if (it > room) 0.0 else it }
                    // The distance is measured from the box's left edge, and translationX is
                    // relative to the laid-out left. For example, with left 300 and crawl 0 the
                    // translation is −300, which puts the caterpillar at the box's left edge.
                    caterpillar.translationX = (crawl.element - caterpillar.left).toFloat()
                }
            }
        }
        // Published on every refresh, so a running overlay follows each drag and tap until Save or
        // dismissal publishes null.
        OverlaySettingsPreview.publish(settings)
    }

    /**
     * The boxes are passed around as Ref.ObjectRef<*>, so this cast recovers the OverlaySettings
     * that show put in them.
     */
    private fun settings(edited: Ref.ObjectRef<*>): OverlaySettings = edited.element as OverlaySettings

    /**
     * Reads the current copy, applies change and stores the result. Each handler's edit therefore
     * builds on the latest copy, including edits made by other handlers.
     */
    @Suppress("UNCHECKED_CAST")
    private fun edit(edited: Ref.ObjectRef<*>, change: (OverlaySettings) -> OverlaySettings) {
        (edited as Ref.ObjectRef<OverlaySettings>).element = change(edited.element)
    }

    /**
     * A null color puts the chosen cat text back on automatic.
     */
    private fun withCatTextColor(settings: OverlaySettings, time: Boolean, color: Int?): OverlaySettings =
        if (time) settings.copy(catTimerTextColor = color) else settings.copy(catTaskTextColor = color)

    /**
     * Shows "automatic" with the dot hidden for null. Otherwise it shows the hex and paints the
     * dot as a ring-outlined circle of that colour.
     */
    private fun showTextColor(activity: Activity, controls: TextColorControls, color: Int?) {
        controls.automatic.text = if (color == null) activity.localized("自动") else hexText(color)
        visible(color != null, controls.dot)
        if (color != null) {
            controls.dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
                setStroke(dp(activity, 1), CARD_STROKE)
            }
        }
    }

    /**
     * Alpha is masked off and the rest is padded to six upper-case digits, so 0xFF0A0B0C gives
     * "#0A0B0C". Locale.ROOT keeps the digits ASCII in every language.
     */
    private fun hexText(color: Int): String = String.format(Locale.ROOT, "#%06X", color and 0xFFFFFF)

    /**
     * Minutes and seconds, each padded to two digits: 1104 gives "18:24" and 396 gives "06:36".
     * Minutes are not wrapped into hours, so 6000 seconds gives "100:00".
     */
    private fun clock(seconds: Int): String = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)

    private fun visible(shown: Boolean, vararg views: View) {
        // GONE rather than INVISIBLE, so hidden controls and previews take no space.
        for (view in views) view.visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun size(view: View, width: Int, height: Int) {
        // The params are replaced outright with LinearLayout params, which match the parent,
        // previewBox, a LinearLayout. -2 means WRAP_CONTENT.
        view.layoutParams = LinearLayout.LayoutParams(width, height)
    }

    /**
     * Converts by truncation: 14 dp at density 2.75 is 38.5, which becomes 38 px.
     */
    private fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private fun label(activity: Activity, size: Float = 13f, color: Int = INK, text: String = ""): TextView =
        TextView(activity).apply {
            textSize = size
            setTextColor(color)
            this.text = text
            // The 8 dp top padding spaces each label from the control above it in a column.
            setPadding(0, dp(activity, 8), 0, dp(activity, 2))
        }

    private fun button(activity: Activity, text: String): TextView = TextView(activity).apply {
        // Button text goes through localized here, so callers pass the source text, and an empty
        // text stays empty until refreshDialog sets it.
        this.text = activity.localized(text)
        textSize = 13f
        gravity = Gravity.CENTER
        setTextColor(INK)
        // Starts on the plain background. refreshDialog replaces the background of style entries
        // and presets on every refresh.
        background = FocusUi.buttonBackground(activity, false)
        setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 10))
        // Set explicitly because a plain TextView is not clickable by default, and the pressed
        // state of the button background depends on it.
        isClickable = true
    }

    /**
     * The switch label is localized at creation and keeps that text for the dialog's lifetime.
     */
    private fun switch(activity: Activity, text: String): Switch = Switch(activity).apply {
        this.text = activity.localized(text)
        textSize = 14f
        setTextColor(INK)
        setPadding(0, dp(activity, 6), 0, dp(activity, 6))
    }

    private fun seekBar(activity: Activity, min: Int, max: Int, description: String): SeekBar =
        SeekBar(activity).apply {
            // progress is clamped to min..max, so the bars hold only values in each setting's
            // range.
            this.min = min
            this.max = max
            // Each bar has no visible label of its own next to it in code, so the localized
            // description gives it a spoken name.
            contentDescription = activity.localized(description)
        }

    /**
     * Builds one cat text colour row: the caption on the left taking the spare width, and a
     * clickable picker on the right that holds a colour dot and a text.
     */
    private fun textColorControls(activity: Activity, caption: String): TextColorControls {
        val captionView = label(activity, 14f, INK, activity.localized(caption))
        val dot = View(activity)
        val automatic = label(activity, 13f, GREY).apply { setPadding(dp(activity, 8), 0, 0, 0) }
        // The picker, not the whole row, is the click target: show sets the listener on
        // controls.picker, and onStyleTextColorDialogClick compares the tapped view with it.
        val picker = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = FocusUi.inputBackground(activity)
            setPadding(dp(activity, 10), dp(activity, 6), dp(activity, 10), dp(activity, 6))
            contentDescription = activity.localized(caption)
            isClickable = true
            // The dot is a fixed 16 × 16 dp; showTextColor hides it while the colour is automatic.
            addView(dot, LinearLayout.LayoutParams(dp(activity, 16), dp(activity, 16)))
            addView(automatic)
        }
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Width 0 with weight 1 lets the caption take all the space the picker leaves.
            addView(captionView, LinearLayout.LayoutParams(0, -2, 1f))
            addView(picker)
        }
        return TextColorControls(row, picker, dot, automatic)
    }

    /**
     * Groups the views that make up one color setting row.
     */
    data class TextColorControls(
        val row: LinearLayout,
        val picker: LinearLayout,
        val dot: View,
        val automatic: TextView
    )

    private fun column(activity: Activity, vararg views: View): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        /**
         * Every child fills the column's width, wraps its height and gets a 4 dp top margin.
         */
        for (view in views) addView(view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(activity, 4) })
    }

    /**
     * The six style entries and six presets can be wider than the dialog, so each row scrolls
     * sideways, with the scroll bar hidden.
     */
    private fun row(activity: Activity, views: List<View>): HorizontalScrollView = HorizontalScrollView(activity).apply {
        isHorizontalScrollBarEnabled = false
        addView(LinearLayout(activity).apply {
            // Each child wraps its size and gets an 8 dp gap on its right.
            views.forEach { addView(it, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(activity, 8) }) }
        })
    }
}
