package com.solrora.focus

import android.content.Context
import android.view.View

class CrawlingCaterpillarOverlayView(context: Context) : View(context)
