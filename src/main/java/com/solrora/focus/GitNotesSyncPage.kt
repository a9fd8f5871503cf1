/*
 * Renders a sync snapshot as a vertical page with a status card, the repository and configure row,
 * a sync-now button and a collapsible list of per-file states. Each call to refresh stores the
 * snapshot, cancels any running icon animation and rebuilds every child view from scratch. Only
 * three values outlive a rebuild: the visible-file cap, the expanded flag and whether the previous
 * snapshot had issues. The details toggle and the show-more button change that state and then call
 * refresh again with the stored snapshot. The page owns the spinner animator and cancels it on
 * every rebuild and when the view is detached.
 */
package com.solrora.focus

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date

/**
 * configure is run as-is by the configure button and is not called while a sync is in progress,
 * because that button is then disabled.
 */
internal class GitNotesSyncPage(
    context: Context,
    private val configure: () -> Unit
) : LinearLayout(context) {

    /**
     * Kept so that the details toggle and show-more can rebuild the page without waiting for a new
     * snapshot.
     */
    private var latest = GitSyncSnapshot()
    /**
     * Caps how many file rows are built. It grows by 40 per show-more tap and persists across
     * later refresh calls.
     */
    private var visibleFiles = 40
    private var detailsExpanded = false
    /**
     * Remembers the previous snapshot's issue state so details auto-expand only on a change from
     * no issues to issues.
     */
    private var lastHadIssues = false
    private var statusIconAnimator: ObjectAnimator? = null

    init {
        orientation = VERTICAL
    }

    fun refresh(snapshot: GitSyncSnapshot) {
        latest = snapshot
        // The old icon is about to be removed, so its infinite animator must be stopped here
        // rather than left running on a detached view.
        statusIconAnimator?.cancel()
        statusIconAnimator = null
        removeAllViews()

        addView(label("让记录，在设备间相遇。", 22, bold = true))
        gap(8)
        addView(label("专注记录与已保存的速记，上传、下载一起完成。", 13, 0xFF747879.toInt()))

        gap(22)
        // States are matched as literal strings. A file whose state matches none of these counts
        // toward none of the three totals.
        val pendingCount = snapshot.files.count { it.state == "pending" }
        val syncedCount = snapshot.files.count { it.state == "synced" }
        val attentionCount = snapshot.files.count { it.state == "failed" || it.state == "conflict" }
        val hasIssues = attentionCount > 0 || snapshot.failed
        // Expands only on the rising edge. If the user collapses details while the issues persist,
        // later refreshes leave them collapsed.
        if (hasIssues && !lastHadIssues) {
            detailsExpanded = true
        }
        lastHadIssues = hasIssues
        // The first matching branch wins, so a busy snapshot shows the syncing text even when it
        // also has failures or is unconfigured.
        val statusText = when {
            snapshot.busy -> "同步中"
            !snapshot.configured -> "尚未配置"
            hasIssues -> "需要留意"
            pendingCount > 0 -> "有内容待同步"
            snapshot.lastSuccessAt > 0L -> "已同步"
            else -> "准备好同步了"
        }

        val status = column().apply {
            background = FocusUi.buttonBackground(context, false, 20f, 4f)
            setPadding(dp(18), dp(18), dp(22), dp(22))
        }
        status.addView(row().apply {
            val iconSize = dp(46)
            val iconFrame = FrameLayout(context).apply {
                background = GradientDrawable().apply {
                    setColor(0xFFFFDD57.toInt())
                    cornerRadius = dp(13).toFloat()
                }
                // The glyph is decorative, so the frame and its label are hidden from
                // accessibility services. The status text beside it carries the meaning.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                addView(
                    label(
                        when {
                            snapshot.busy -> "↻"
                            attentionCount > 0 || snapshot.failed -> "!"
                            else -> "⇄"
                        },
                        25,
                        0xFF151612.toInt(),
                        true
                    ).apply {
                        gravity = Gravity.CENTER
                        // The label fills the square frame, so a pivot at half of iconSize makes
                        // the rotation turn about the icon's centre.
                        pivotX = iconSize / 2f
                        pivotY = iconSize / 2f
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
            }
            // This is the glyph label added just above, the only child of the frame.
            val spinningIcon = iconFrame.getChildAt(0)
            if (snapshot.busy) {
                startStatusIconAnimation(spinningIcon)
            }
            addView(iconFrame, LinearLayout.LayoutParams(iconSize, iconSize).apply {
                marginEnd = dp(12)
            })
            addView(column().apply {
                addView(label(statusText, 20, bold = true))
                addView(
                    label(
                        if (!snapshot.configured) "先连接用于同步的 GitHub 仓库"
                        else "完成记录或保存速记后自动同步",
                        11,
                        0xFF747879.toInt()
                    )
                )
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        if (snapshot.busy) {
            status.addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                // With no files the bar cannot show a fraction, so it runs indeterminate. For
                // example, 3 files with 1 synced show 1/3.
                isIndeterminate = snapshot.files.isEmpty()
                // Forced to at least 1 so the bar's max is never zero.
                max = snapshot.files.size.coerceAtLeast(1)
                progress = syncedCount
                progressTintList = ColorStateList.valueOf(0xFFFFDD57.toInt())
                indeterminateTintList = ColorStateList.valueOf(0xFFFFDD57.toInt())
                contentDescription = tr("同步进度")
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5)).apply {
                topMargin = dp(16)
                bottomMargin = dp(4)
            })
        }
        status.addView(label("最近成功同步", 11, 0xFF747879.toInt()).apply {
            setPadding(0, dp(16), 0, dp(3))
        })
        // The formatted timestamp goes through rawLabel so it is not passed to the translator.
        // Only the fallback text is translated.
        status.addView(rawLabel(
            if (snapshot.lastSuccessAt > 0L) {
                SimpleDateFormat(
                    AppLanguageManager.dateTimePattern(context),
                    AppLanguageManager.current(context).locale
                ).format(Date(snapshot.lastSuccessAt))
            } else tr("尚未成功同步"),
            15,
            0xFF151612.toInt(),
            true
        ))
        addView(status, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        gap(16)
        addView(row().apply {
            addView(column().apply {
                addView(label("同步位置", 11, 0xFF747879.toInt()))
                // The repository name is user data and is shown raw. Only the empty-name
                // placeholder is translated.
                addView(rawLabel(
                    snapshot.repository.ifEmpty { tr("未连接仓库") },
                    14,
                    0xFF151612.toInt(),
                    true
                ))
                if (snapshot.configured) {
                    addView(rawLabel(
                        "${snapshot.branch.ifEmpty { tr("默认分支") }} · ${snapshot.directory}/",
                        11,
                        0xFF747879.toInt()
                    ))
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button("配置", false, !snapshot.busy, configure), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(44)
            ).apply { marginStart = dp(10) })
        })

        gap(18)
        addView(
            button(
                if (snapshot.busy) "正在同步…" else "立即同步",
                true,
                snapshot.configured && !snapshot.busy
            ) {
                // Passes the application context rather than this view's context.
                GitNotesSyncManager.synchronize(context.applicationContext)
            },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54))
        )

        gap(8)
        addView(label("手动检查并上传本机新内容，同时下载其他设备的记录。", 12, 0xFF747879.toInt()))

        gap(12)
        addView(label(
            "Markdown 文件可阅读和备份，但由 App 管理；请勿在 GitHub 手工修改，否则同步将安全停止且不会覆盖本机记录。",
            11,
            0xFF747879.toInt()
        ))

        gap(24)
        addView(row().apply {
            background = softCard()
            setPadding(dp(16), dp(14), dp(16), dp(14))
            addView(label("同步详情", 17, bold = true), LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ))
            // Shows the total number of files, not the number currently visible under the cap.
            addView(rawLabel(snapshot.files.size.toString(), 13, 0xFF747879.toInt()).apply {
                setPadding(0, 0, dp(12), 0)
            })
            addView(label(if (detailsExpanded) "收起" else "展开", 13, 0xFF151612.toInt(), true))
            isClickable = true
            isFocusable = true
            contentDescription = tr(if (detailsExpanded) "收起同步详情" else "展开同步详情")
            // Flips the flag and rebuilds the whole page from the last stored snapshot.
            setOnClickListener {
                detailsExpanded = !detailsExpanded
                refresh(latest)
            }
        })
        if (detailsExpanded) {
        gap(12)
        // The snapshot message is shown only when there are issues, so a message on a healthy
        // snapshot stays hidden.
        if (hasIssues && snapshot.message.isNotBlank()) {
            addView(column().apply {
                background = softCard()
                setPadding(dp(16), dp(14), dp(16), dp(14))
                addView(label(snapshot.message, 12, 0xFFFF5429.toInt()))
            })
            gap(10)
        }
        if (snapshot.files.isEmpty()) {
            addView(column().apply {
                background = softCard()
                setPadding(dp(18), dp(20), dp(18), dp(20))
                addView(label(
                    if (snapshot.configured) "还没有同步文件" else "连接后，文件状态会显示在这里",
                    15,
                    bold = true
                ))
                addView(label(
                    "新的专注记录和速记会自动加入同步列表。另一台设备打开 App 并完成同步后，也能在首页和速记页看到它们。",
                    12,
                    0xFF747879.toInt()
                ).apply {
                    setPadding(0, dp(8), 0, 0)
                })
            })
        } else {
            // Problems first, then files in flight, then pending, then the rest.
            val orderedFiles = snapshot.files.sortedBy {
                when (it.state) {
                    "failed", "conflict" -> 0
                    "syncing" -> 1
                    "pending" -> 2
                    else -> 3
                }
            }
            // With 95 files, 40 rows show at first, then 80 after one tap and all 95 after a
            // second tap.
            orderedFiles.take(visibleFiles).forEach { file ->
                addView(fileRow(file))
                gap(10)
            }
            // The button disappears once the cap reaches or passes the list size.
            if (orderedFiles.size > visibleFiles) {
                addView(button("显示更多文件", false, true) {
                    visibleFiles += 40
                    refresh(latest)
                }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)))
            }
        }
        }
        gap(16)
        addView(label(
            "只同步已保存内容；其他设备的计时不会在本机自动开始。记录删除会同步到其他设备。",
            11,
            0xFF747879.toInt()
        ))
    }

    /**
     * Builds one file card: title and state chip on top, then the path and detail lines only when
     * they are non-blank. Any unrecognised state is labelled as pending.
     */
    private fun fileRow(file: GitSyncFileState) = column().apply {
        background = softCard()
        setPadding(dp(14), dp(14), dp(14), dp(14))
        addView(row().apply {
            addView(rawLabel(file.title, 14, 0xFF151612.toInt(), true), LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ))
            addView(label(
                when (file.state) {
                    "failed" -> "同步失败"
                    "syncing" -> "同步中"
                    "conflict" -> "内容冲突"
                    "synced" -> "已同步"
                    else -> "待同步"
                },
                11,
                if (file.state == "failed" || file.state == "conflict") 0xFFFF5429.toInt() else 0xFF151612.toInt()
            ).apply {
                setPadding(dp(10), dp(5), dp(10), dp(5))
                background = GradientDrawable().apply {
                    // Only files being synced get the stronger yellow fill, and the other states
                    // share the pale one.
                    setColor(if (file.state == "syncing") 0xFFFFDD57.toInt() else 0xFFFFEFC0.toInt())
                    cornerRadius = dp(8).toFloat()
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = dp(10) })
        })
        if (file.path.isNotBlank()) {
            addView(rawLabel(file.path, 10, 0xFF747879.toInt()).apply {
                setPadding(0, dp(8), 0, 0)
            })
        }
        if (file.detail.isNotBlank()) {
            addView(label(file.detail, 11, 0xFF747879.toInt()).apply {
                setPadding(0, dp(5), 0, 0)
            })
        }
    }

    /**
     * Starts an endless linear 0–360° spin on the given view and stores the animator so refresh
     * and detach can cancel it.
     */
    private fun startStatusIconAnimation(icon: View) {
        val animator = ObjectAnimator.ofFloat(icon, View.ROTATION, 0f, 360f).apply {
            duration = STATUS_ICON_ROTATION_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        animator.start()
        // Align the phase to the clock so a rebuilt icon continues the same rotation.
        animator.currentPlayTime = SystemClock.uptimeMillis() % STATUS_ICON_ROTATION_MS
        statusIconAnimator = animator
    }

    /**
     * Cancels the infinite animator so it does not keep running after the page leaves the window.
     */
    override fun onDetachedFromWindow() {
        statusIconAnimator?.cancel()
        statusIconAnimator = null
        super.onDetachedFromWindow()
    }

    /**
     * Builds a text button. When disabled it is drawn at half alpha, and Android does not pass
     * taps to the click listener while the view is disabled.
     */
    private fun button(
        text: String,
        primary: Boolean,
        enabled: Boolean,
        onClick: () -> Unit
    ) = label(text, 14, bold = true).apply {
        gravity = Gravity.CENTER
        background = FocusUi.buttonBackground(context, primary)
        setPadding(dp(16), dp(9), dp(19), dp(12))
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.5f
        isFocusable = true
        setOnClickListener { onClick() }
    }

    /**
     * Builds the rounded card background. The stroke is at least 1 px because dp(1) truncates to 0
     * on screens with density below 1.
     */
    private fun softCard() = GradientDrawable().apply {
        setColor(0xFFFFFDF8.toInt())
        cornerRadius = dp(16).toFloat()
        setStroke(dp(1).coerceAtLeast(1), 0xFFE9E4D8.toInt())
    }

    /**
     * Translates the text through tr. User data such as titles, paths and dates goes through
     * rawLabel instead, so it is shown unchanged.
     */
    private fun label(
        text: String,
        sizeSp: Int,
        color: Int = 0xFF151612.toInt(),
        bold: Boolean = false
    ) = rawLabel(tr(text), sizeSp, color, bold)

    private fun rawLabel(
        text: String,
        sizeSp: Int,
        color: Int,
        bold: Boolean = false
    ) = TextView(context).apply {
        this.text = text
        textSize = sizeSp.toFloat()
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setLineSpacing(dp(2).toFloat(), 1f)
    }

    private fun column() = LinearLayout(context).apply { orientation = VERTICAL }

    private fun row() = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Spacer that is 1 px wide and only adds vertical space between siblings.
     */
    private fun gap(height: Int) {
        addView(View(context), LayoutParams(1, dp(height)))
    }

    /**
     * Truncates toward zero. For example, 46 at density 2.625 is 120.75, which becomes 120 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun tr(text: String) = context.localized(text)

    private companion object {
        // One full turn of the busy icon per 900 ms.
        const val STATUS_ICON_ROTATION_MS = 900L
    }
}
