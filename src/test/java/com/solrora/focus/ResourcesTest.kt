/*
 * Checks that the packaged sprite images decode under Robolectric: six caterpillar frames, and
 * three frames in the second waving-cat set.
 */
package com.solrora.focus

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun spritesDecodeFromThePackagedResources() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(6, CaterpillarSprites.load(context.resources).frames.size)
        assertEquals(3, WavingCatSprites.load(context.resources)[1].frames.size)
    }
}
