/*
 * Draws a 12-week heatmap of daily focus time, with one column per Monday-based week and one row
 * per weekday, plus a footer with today's totals. `refresh` rebuilds the per-day summaries through
 * `FocusHistoryStats.dailySummary`. It rebuilds the grid only when the local date or time zone has
 * changed, then `updateCells` restyles every square from those summaries. Tapping a past day
 * records it in `selectedDate`, restyles the cells and shows a toast. `TimeBlockGrid` lays out
 * month labels in a top band and places squares by their insertion order in `cells`.
 */
package com.solrora.focus

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlin.math.roundToInt

class FocusHistoryView(
    context: Context,
    compact: Boolean = false
) : LinearLayout(context) {
    private val weekCount = 12
    /**
     * Indexed by intensity level 0–4 as computed in `updateCells`.
     */
    private val colors = intArrayOf(
        0xfff0ebdd.toInt(),
        0xfffff3c4.toInt(),
        0xffffe58a.toInt(),
        0xffffdd57.toInt(),
        0xffd8a625.toInt()
    )
    private val language = AppLanguageManager.current(context)
    private val dateFormatter = DateTimeFormatter.ofPattern(
        AppLanguageManager.historyDatePattern(context),
        language.locale
    )
    private val monthFormatter = DateTimeFormatter.ofPattern("MMM", language.locale)

    private var totals: Map<LocalDate, FocusDaySummary> = emptyMap()
    /**
     * Insertion order is week-major, Monday first; `TimeBlockGrid` derives column as index / 7 and
     * row as index % 7, so entries must be added in exactly that order.
     */
    private val cells = LinkedHashMap<LocalDate, DayCell>()
    private val chart = TimeBlockGrid(context)
    private val todayFooter = TextView(context).apply {
        textSize = 12f
        setTextColor(0xff747879.toInt())
        gravity = Gravity.END
        setSingleLine(false)
        setHorizontallyScrolling(false)
        ellipsize = null
    }

    /**
     * Together with `visibleZone`, this records which date and zone the current grid was built
     * for, so a day rollover or zone change triggers a rebuild.
     */
    private var visibleToday: LocalDate? = null
    private var visibleZone: java.time.ZoneId? = null
    private var startDate: LocalDate? = null
    private var selectedDate: LocalDate? = null

    init {
        orientation = VERTICAL
        setPadding(0, 0, 0, 0)
        addView(
            chart,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        addView(
            todayFooter,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = dp(9) }
        )
        // The first build uses empty totals, so every square starts at level 0 until a caller
        // invokes `refresh` with real sessions.
        refresh(emptyList())
    }

    fun refresh(sessions: List<FocusSession> = FocusStore.sessions()) {
        val now = System.currentTimeMillis()
        val zone = java.time.ZoneId.systemDefault()
        val today = java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        totals = FocusHistoryStats.dailySummary(sessions, now, zone)
        if (visibleToday != today || visibleZone != zone) {
            visibleToday = today
            visibleZone = zone
            // The window ends in the week containing today: if today is a Wednesday, the start is
            // that week's Monday minus 11 weeks, giving 84 squares of which the last
            // Thursday–Sunday are future days.
            startDate = today
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .minusWeeks((weekCount - 1).toLong())
            // A selection that fell out of the new window is dropped so no hidden square stays
            // marked as selected.
            if (selectedDate != null &&
                (selectedDate!! < startDate!! || selectedDate!! > today)
            ) {
                selectedDate = null
            }
            buildGrid(today)
        }
        updateCells(today)
        val todayTotal = totals[today]
        val todayMinutes = todayTotal?.minutes ?: 0L
        val todayCount = todayTotal?.completedCount ?: 0
        val todayText =
            todayFooter.context.localized("今日专注 $todayMinutes 分钟 · 完成 $todayCount 次番茄")
        // Assigning only on change avoids needless text updates on every refresh.
        if (todayFooter.text.toString() != todayText) todayFooter.text = todayText
        todayFooter.contentDescription = todayFooter.context.localized(
            "今日专注 ${FocusHistoryStats.formatDuration(todayTotal?.focusedMillis ?: 0L, true)}，" +
                "完成 $todayCount 次番茄"
        )
    }

    private fun buildGrid(today: LocalDate) {
        chart.removeAllViews()
        chart.monthLabels.clear()
        cells.clear()
        // Each pair is a column index and a date whose month names that column's label.
        val monthStarts = mutableListOf<Pair<Int, LocalDate>>()
        for (week in 0 until weekCount) {
            val monday = startDate?.plusWeeks(week.toLong()) ?: break
            val weekDays = (0..6).map { day -> monday.plusDays(day.toLong()) }
            // The first day in this week that is the 1st of a month and not later than today;
            // upcoming month starts get no label.
            val firstVisibleMonth = weekDays.firstOrNull {
                it.dayOfMonth == 1 && !it.isAfter(today)
            }
            // Column 0 always shows the month of its Monday, even when it starts mid-month.
            if (week == 0) monthStarts.add(week to monday)
            // In week 0, a second label is added only when the 1st belongs to a later month than
            // Monday. Both labels then share column 0, and the measure pass hides the earlier one
            // because it overlaps.
            if (firstVisibleMonth != null &&
                (week > 0 || firstVisibleMonth.month != monday.month)
            ) {
                monthStarts.add(week to firstVisibleMonth)
            }
            for (day in 0 until 7) {
                val date = monday.plusDays(day.toLong())
                val square = View(context).apply {
                    // Future days cannot be clicked or focused and are skipped by accessibility
                    // services.
                    isClickable = !date.isAfter(today)
                    isFocusable = !date.isAfter(today)
                    importantForAccessibility =
                        if (date.isAfter(today)) View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        else View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    if (!date.isAfter(today)) {
                        setOnClickListener {
                            selectedDate = date
                            // Uses the date the grid was built for, falling back to the build-time
                            // date.
                            updateCells(visibleToday ?: today)
                            showDetail(date)
                        }
                    }
                }
                chart.addView(square)
                cells[date] = DayCell(square)
            }
        }
        for ((column, dateInColumn) in monthStarts) {
            val label = textView(dateInColumn.withDayOfMonth(1).format(monthFormatter))
            chart.monthLabels.add(MonthLabel(column, label))
            chart.addView(label)
        }
    }

    private fun updateCells(today: LocalDate) {
        for ((date, cell) in cells) {
            val future = date.isAfter(today)
            val focusedMillis = totals[date]?.focusedMillis ?: 0L
            // Worked example: 45 minutes is 2,700,000 ms, which is at least 30 min and under 60
            // min, so the level is 2.
            val level = when {
                focusedMillis <= 0L -> 0
                focusedMillis < 30 * 60_000L -> 1
                focusedMillis < 60 * 60_000L -> 2
                focusedMillis < 120 * 60_000L -> 3
                else -> 4
            }
            val selected = date == selectedDate && !future
            val current = date == today
            // Encodes level and state (0 plain, 1 today, 2 selected) into one number, such as 3 *
            // 4 + 2 = 14 for a selected level-3 day. A new drawable is allocated only when this
            // number changes.
            val visualKey = level * 4 + when {
                selected -> 2
                current -> 1
                else -> 0
            }
            if (cell.visualKey != visualKey) {
                cell.visualKey = visualKey
                cell.square.background = cellBackground(
                    colors[level],
                    when {
                        selected -> 2
                        current -> 1
                        level > 0 -> 3
                        else -> 0
                    }
                )
            }
            cell.square.isSelected = selected
            // Future squares stay in the layout but are dimmed to 30% opacity.
            cell.square.alpha = if (future) 0.3f else 1f
            val completed = totals[date]?.completedCount ?: 0
            cell.square.contentDescription = cell.square.context.localized(
                if (future) {
                    "${date.format(dateFormatter)}，未来日期，不计入统计"
                } else {
                    "${date.format(dateFormatter)}${if (current) "，今天" else ""}，" +
                        "专注${FocusHistoryStats.formatDuration(focusedMillis, true)}，" +
                        "完成${completed}次${if (selected) "，已选择" else ""}"
                }
            )
        }
    }

    private fun showDetail(date: LocalDate) {
        // A day with no summary is shown as zero minutes and zero completions rather than being
        // skipped.
        val total = totals[date] ?: FocusDaySummary(date, 0L, 0, 0)
        Toast.makeText(
            context,
            context.localized(
                buildString {
                    append(date.format(dateFormatter))
                    if (date == visibleToday) append(" · 今天")
                    append("\n专注 ")
                    append(FocusHistoryStats.formatDuration(total.focusedMillis, true))
                    append(" · 完成 ")
                    append(total.completedCount)
                    append(" 次")
                }
            ),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun cellBackground(color: Int, stroke: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(3).toFloat()
            // Code 1 draws a 1dp stroke in the first colour. Code 2 draws a 2dp stroke and code 3
            // a 1dp stroke, both in the second colour; code 0 has no stroke.
            if (stroke > 0) {
                setStroke(
                    dp(if (stroke == 2) 2 else 1),
                    if (stroke == 1) 0xffff5429.toInt() else 0xff151612.toInt()
                )
            }
        }
    }

    private fun textView(value: String): TextView {
        return TextView(context).apply {
            text = context.localized(value)
            textSize = 10f
            setTextColor(0xff747879.toInt())
            includeFontPadding = false
            setSingleLine()
            gravity = Gravity.CENTER_VERTICAL
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    /**
     * Rounds to whole pixels, so at density 2.625, `dp(3)` is 7.875 and becomes 8.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    private inner class TimeBlockGrid(context: Context) : ViewGroup(context) {
        private var gridWidth = 0
        private var monthHeight = 0
        private var rowStep = 0
        val monthLabels = mutableListOf<MonthLabel>()

        init {
            // Forced left-to-right so the oldest week stays on the left even under RTL locales.
            layoutDirection = LAYOUT_DIRECTION_LTR
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Without a width constraint, the grid asks for 320dp.
            val width = resolveSize(dp(320), widthMeasureSpec)
            // The label line height comes from the first label's font spacing, or 12dp before any
            // label exists.
            val labelMinHeight = kotlin.math.ceil(
                monthLabels.firstOrNull()?.view?.paint?.fontSpacing
                    ?: dp(12).toFloat()
            ).toInt()
            gridWidth = width.coerceAtLeast(0)
            monthHeight = maxOf(dp(18), labelMinHeight + dp(4))
            // Rows are as tall as a column is wide, but never shorter than a label line plus 2dp.
            // For example, 960 px across 12 weeks gives 80 px per row.
            rowStep = (gridWidth.toFloat() / weekCount)
                .roundToInt()
                .coerceAtLeast(labelMinHeight + dp(2))
            val gap = dp(3)
            cells.values.forEachIndexed { index, cell ->
                val column = index / 7
                // Columns can differ by a pixel because edges are rounded separately.
                val cellWidth = columnEdge(column + 1) - columnEdge(column)
                // Leaves a 3dp gap between squares while keeping the size between 1 px and the
                // column width.
                val size = (cellWidth - gap).coerceAtLeast(1).coerceAtMost(cellWidth)
                cell.square.measure(exact(size), exact(size))
            }
            // Labels are placed right to left; one that would overlap its right neighbour is hidden.
            var nextLabelRight = width + gap
            monthLabels.asReversed().forEach { label ->
                label.view.measure(
                    MeasureSpec.makeMeasureSpec(gridWidth, MeasureSpec.AT_MOST),
                    exact(monthHeight)
                )
                val desiredLeft = columnEdge(label.column)
                    .coerceAtMost((width - label.view.measuredWidth).coerceAtLeast(0))
                label.left = if (desiredLeft + label.view.measuredWidth + gap <= nextLabelRight) {
                    desiredLeft
                } else {
                    -1
                }
                if (label.left >= 0) nextLabelRight = label.left
            }
            // The height is the label band plus seven weekday rows.
            setMeasuredDimension(
                width,
                resolveSize(monthHeight + rowStep * 7, heightMeasureSpec)
            )
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            cells.values.forEachIndexed { index, cell ->
                val column = index / 7
                val row = index % 7
                // Centres each square horizontally in its column and vertically in its row.
                val cellLeft = columnEdge(column) +
                    (columnEdge(column + 1) - columnEdge(column) - cell.square.measuredWidth) / 2
                val cellTop = monthHeight + row * rowStep +
                    (rowStep - cell.square.measuredHeight) / 2
                cell.square.layout(
                    cellLeft,
                    cellTop,
                    cellLeft + cell.square.measuredWidth,
                    cellTop + cell.square.measuredHeight
                )
            }
            monthLabels.forEach { label ->
                if (label.left < 0) {
                    // Hidden labels get an empty frame instead of being removed.
                    label.view.layout(0, 0, 0, 0)
                } else {
                    label.view.layout(label.left, 0, label.left + label.view.measuredWidth, monthHeight)
                }
            }
        }

        // Rounding each edge from the full width spreads the remainder: with 1000 px, column 5
        // starts at 416.67, rounded to 417.
        private fun columnEdge(column: Int): Int =
            (column.toFloat() * gridWidth / weekCount).roundToInt()

        private fun exact(value: Int): Int =
            MeasureSpec.makeMeasureSpec(value, MeasureSpec.EXACTLY)
    }

    private data class DayCell(
        val square: View,
        var visualKey: Int = -1
    )

    /**
     * A `left` of -1 marks a label as hidden until the next measure pass places it.
     */
    private data class MonthLabel(
        val column: Int,
        val view: TextView,
        var left: Int = -1
    )
}
