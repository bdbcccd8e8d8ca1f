/*
 * Tests that WindowBackdropSource sends its listeners frames a quarter the size of the decor view,
 * and that a listener stops getting frames once it is removed or the source is released. Frames
 * only records the width and height of each frame it gets. idleUntil pumps the main looper while
 * the copy runs on its own thread, so each assertion sees the frames delivered so far.
 */
package com.misavel.stealthbrowse.ui

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WindowBackdropSourceTest {

    private class Frames : WindowBackdropSource.Listener {
        val sizes = mutableListOf<Pair<Int, Int>>()
        override fun onBackdropFrame(frame: Bitmap, scale: Float, originX: Int, originY: Int) {
            sizes += frame.width to frame.height
        }
    }

    /** Idles the main looper until [done] holds or two seconds pass: the copy is requested from a thread of its own. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 2000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives the copy thread time to finish before the looper is idled again.
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listenersGetQuarterSizeFramesUntilRemovedOrReleased() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().visible().get()
        val decor = activity.window.decorView
        // Integer division, so a 481 by 801 decor would give 120 by 200.
        val quarter = decor.width / 4 to decor.height / 4
        val source = WindowBackdropSource(activity)
        val first = Frames()
        source.addListener(first)
        idleUntil { first.sizes.isNotEmpty() }
        assertEquals(quarter, first.sizes.first())

        source.removeListener(first)
        val firstCount = first.sizes.size
        val second = Frames()
        source.addListener(second)
        // This is checked before any idling, so adding a listener once a frame exists must hand it
        // a frame at once.
        assertEquals(quarter, second.sizes.first())
        idleUntil { second.sizes.size > 1 }
        assertEquals(quarter, second.sizes.last())
        // The removed listener's count is unchanged even though later frames were delivered to the
        // second one.
        assertEquals(firstCount, first.sizes.size)

        source.release()
        val secondCount = second.sizes.size
        // After release, neither an explicit request nor a new listener may produce a frame; the
        // wait below runs its full two seconds because its condition never holds.
        source.requestFrame()
        source.addListener(Frames())
        idleUntil { second.sizes.size > secondCount }
        assertEquals(secondCount, second.sizes.size)
    }
}
