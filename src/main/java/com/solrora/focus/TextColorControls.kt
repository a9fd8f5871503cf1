package com.solrora.focus

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Groups the views that make up one color setting row.
 */
data class TextColorControls(
    val row: LinearLayout,
    val picker: LinearLayout,
    val caption: TextView,
    val dot: View,
    val automatic: TextView
)
