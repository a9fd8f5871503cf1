/*
 * Decodes the two waving-cat sprite sheets once and caches them for every overlay. Each sheet is
 * split into three equal-width cells and paired with per-cell offsets that the overlay multiplies
 * by the cat height. load is synchronized, so concurrent first calls decode the sheets only once.
 */
package com.solrora.focus

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect

internal object WavingCatSprites {
    private var cached: Array<Atlas>? = null

    @Synchronized
    fun load(resources: Resources): Array<Atlas> {
        cached?.let { return it }
        return arrayOf(
            decodeAtlas(resources, R.drawable.waving_cat_wave_a, floatArrayOf(0f, 0f, 0f)),
            decodeAtlas(
                resources,
                R.drawable.waving_cat_wave_b,
                floatArrayOf(0.009668509f, 6f / 543f, 9f / 543f),
            ),
        ).also { cached = it }
    }

    private fun decodeAtlas(resources: Resources, drawableId: Int, baselineOffsets: FloatArray): Atlas {
        // inScaled is turned off so density scaling does not resize the sheet.
        val options = BitmapFactory.Options().apply {
            inScaled = false
            // Decode at half resolution to reduce memory use.
            inSampleSize = 2
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // If a sheet cannot be decoded, requireNotNull throws IllegalArgumentException with this
        // message.
        val bitmap = requireNotNull(BitmapFactory.decodeResource(resources, drawableId, options)) {
            "无法读取招手猫动画资源"
        }
        val frames = Array(3) { frameIndex ->
            val left = bitmap.width * frameIndex / 3
            val right = bitmap.width * (frameIndex + 1) / 3
            Rect(left, 0, right, bitmap.height)
        }
        return Atlas(bitmap, frames, baselineOffsets)
    }

    data class Atlas(
        val bitmap: Bitmap,
        val frames: Array<Rect>,
        val baselineOffsets: FloatArray,
    )
}
