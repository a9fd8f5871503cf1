/*
 * Decodes the caterpillar sheet once, unscaled and as ARGB_8888, and cuts it into six frame
 * rectangles on a three-column, two-row grid, read left to right, then top to bottom. Because load
 * is synchronized, concurrent first calls decode only once, and later calls return the cached
 * atlas.
 */
package com.solrora.focus

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect

/** 缓存小青虫帧图，并按 3×2 网格切出 6 帧。 */
internal object CaterpillarSprites {
    internal data class Atlas(
        val bitmap: Bitmap,
        val frames: Array<Rect>,
    )

    private var cached: Atlas? = null

    @Synchronized
    fun load(resources: Resources): Atlas {
        cached?.let { return it }
        val bitmap = BitmapFactory.decodeResource(
            resources,
            R.drawable.crawling_caterpillar_frames,
            BitmapFactory.Options().apply {
                inScaled = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: throw IllegalArgumentException("无法读取小青虫动画资源")
        // Integer division gives neighboring frames shared edges with no gaps. Width 100 yields
        // columns 0-33, 33-66 and 66-100.
        val frames = Array(6) { index ->
            val column = index % 3
            val row = index / 3
            Rect(
                bitmap.width * column / 3,
                bitmap.height * row / 2,
                bitmap.width * (column + 1) / 3,
                bitmap.height * (row + 1) / 2,
            )
        }
        return Atlas(bitmap, frames).also { cached = it }
    }
}
