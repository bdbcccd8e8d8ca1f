package com.misavel.stealthbrowse.ui

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import java.util.LinkedHashSet

/**
 * Captures the host window's own rendered pixels via [PixelCopy], exactly as they are drawn on screen.
 *
 * One shared instance serves every listener: all listeners sample against the SAME captured frame rather
 * than each issuing its own PixelCopy request. Capture is event-driven off the decor view's pre-draw pass,
 * and the copy request is issued from a dedicated [HandlerThread].
 *
 * Lifecycle: the capture pipeline starts on the first listener and tears down (handler thread quit,
 * view-tree listener removed) when the last listener leaves. [release] also recycles the buffers.
 */
class WindowBackdropSource(private val activity: Activity) {
    interface Listener {
        fun onBackdropFrame(frame: Bitmap, scale: Float, originX: Int, originY: Int)
    }

    companion object {
        /** Frames are captured at quarter resolution. */
        private const val DOWNSCALE = 4
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var captureThread: HandlerThread? = null
    private var captureHandler: Handler? = null

    private val listeners = LinkedHashSet<Listener>()
    private var observedDecor: View? = null

    // Double-buffered reusable destination bitmaps — recreated only on size change (e.g. rotation).
    private val buffers = arrayOfNulls<Bitmap>(2)
    // Index of the most recently FINISHED buffer (the only one listeners are ever handed). -1 = none yet.
    private var frontIndex = -1
    // Scale/origin of the last successfully filled buffer — committed alongside the buffer itself in
    // onCopyFinished, so listeners never see a frame's pixels paired with a different frame's geometry.
    private var frameScale = 1f
    private var frameOriginX = 0
    private var frameOriginY = 0

    private val decorLocation = IntArray(2)
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        requestFrame()
        // Returning true lets the draw pass go on.
        true
    }

    private var inFlight = false
    private var frameRequested = false
    private var released = false

    /** Adding an already registered listener does nothing; the first listener starts capture, a new one is handed the cached frame. */
    fun addListener(listener: Listener) {
        if (released) return
        val wasEmpty = listeners.isEmpty()
        if (!listeners.add(listener)) return
        if (wasEmpty) start()
        // A new listener gets the cached frame at once, then a fresh one is requested.
        currentFrame()?.let { frame -> listener.onBackdropFrame(frame, frameScale, frameOriginX, frameOriginY) }
        requestFrame()
    }

    fun removeListener(listener: Listener) {
        if (!listeners.remove(listener)) return
        if (listeners.isEmpty()) stop()
    }

    /** Permanently release everything. */
    fun release() {
        released = true
        listeners.clear()
        stop()
        buffers.forEach { it?.recycle() }
        buffers.fill(null)
        frontIndex = -1
    }

    private fun currentFrame(): Bitmap? = buffers.getOrNull(frontIndex)?.takeIf { !it.isRecycled }

    private fun start() {
        // With no decor yet, no capture thread is created; requestFrame starts again once the
        // decor exists.
        val decor = activity.window.peekDecorView() ?: return
        observedDecor = decor
        decor.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        if (captureThread == null) {
            captureThread = HandlerThread("chrome-backdrop").also {
                it.start()
                captureHandler = Handler(it.looper)
            }
        }
    }

    private fun stop() {
        // Removing a listener from an observer that is no longer alive throws
        // IllegalStateException.
        observedDecor?.let { if (it.viewTreeObserver?.isAlive == true) it.viewTreeObserver.removeOnPreDrawListener(preDrawListener) }
        observedDecor = null
        captureThread?.quitSafely()
        captureThread = null
        captureHandler = null
        frameRequested = false
    }

    /** Coalesced: at most one PixelCopy in flight; a request arriving mid-flight is replayed once it lands. */
    fun requestFrame() {
        if (released || listeners.isEmpty()) return
        if (inFlight) {
            frameRequested = true
            return
        }
        if (activity.isFinishing || activity.isDestroyed) return
        val decor = activity.window.peekDecorView() ?: return
        if (!decor.isAttachedToWindow || decor.width <= 0 || decor.height <= 0) return
        if (observedDecor == null) start()
        val bg = captureHandler ?: return

        // coerceAtLeast(1) keeps a decor narrower than 4 px from giving a zero size, which
        // createBitmap rejects.
        val destWidth = (decor.width / DOWNSCALE).coerceAtLeast(1)
        val destHeight = (decor.height / DOWNSCALE).coerceAtLeast(1)

        // Never overwrite the buffer a listener is currently sampling — flip to the other one.
        val fillIndex = if (frontIndex == 0) 1 else 0
        val buffer = buffers[fillIndex].let { existing ->
            if (existing == null || existing.isRecycled || existing.width != destWidth || existing.height != destHeight) {
                existing?.recycle()
                Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888).also { buffers[fillIndex] = it }
            } else existing
        }

        // Origin and scale are read now, on the main thread, so they describe the same layout as
        // this copy.
        decor.getLocationOnScreen(decorLocation)
        val capturedOriginX = decorLocation[0]
        val capturedOriginY = decorLocation[1]
        // For a 1080-wide decor the buffer is 270 wide, so the scale is 270 / 1080 = 0.25; for
        // 1082 it is 270 / 1082, about 0.2495.
        val capturedScale = destWidth.toFloat() / decor.width

        val window = activity.window
        inFlight = true
        frameRequested = false

        bg.post {
            try {
                // The copy result is delivered on the main thread via mainHandler.
                PixelCopy.request(window, null, buffer, { result ->
                    onCopyFinished(result, fillIndex, capturedScale, capturedOriginX, capturedOriginY)
                }, mainHandler)
            } catch (e: Exception) {
                // A failed request still reports back on the main thread; otherwise inFlight would
                // stay true and every later request would only set frameRequested.
                mainHandler.post { onCopyFinished(PixelCopy.ERROR_UNKNOWN, fillIndex, capturedScale, capturedOriginX, capturedOriginY) }
            }
        }
    }

    /**
     * inFlight is cleared before the released check so the coalescing gate never stays closed
     * after a copy lands, whether or not the source was released.
     */
    private fun onCopyFinished(result: Int, fillIndex: Int, frameScale: Float, frameOriginX: Int, frameOriginY: Int) {
        inFlight = false
        if (released) return
        if (result == PixelCopy.SUCCESS) {
            // The front index moves only on success, so a failed copy leaves listeners on the
            // previous good frame.
            frontIndex = fillIndex
            this.frameScale = frameScale
            this.frameOriginX = frameOriginX
            this.frameOriginY = frameOriginY
            buffers[fillIndex]?.takeIf { !it.isRecycled }?.let { frame ->
                for (listener in listeners.toList()) {
                    listener.onBackdropFrame(frame, frameScale, frameOriginX, frameOriginY)
                }
            }
        }
        // Replays a request that arrived mid-flight, after failures as well as successes.
        if (frameRequested) requestFrame()
    }
}
