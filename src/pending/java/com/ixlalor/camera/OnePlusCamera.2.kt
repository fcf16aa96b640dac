package com.ixlalor.camera

import android.annotation.SuppressLint
import android.content.ComponentName
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Rotation
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.previewState
import com.ixlalor.camera.ui.AnimationHint

/**
 * Acquire animation lock.
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.acquireAnimationLock(name: String, hint: AnimationHint, timeoutMillis: Long = -1L, flags: Int = 0): Handle = application.acquireAnimationLock(name, hint, timeoutMillis, flags)

/**
 * Get current animation hint.
 */
@ThreadSafe
inline val OnePlusCamera.animationHint: AnimationHint
    get() = application.animationHint

/**
 * Acquires calling activity.
 */
@ThreadSafe
inline val OnePlusCamera.callingActivity: ComponentName?
    get() = context.callingActivity

/**
 * Get package name of calling activity.
 */
@ThreadSafe
inline val OnePlusCamera.callingPackageName: String?
    get() = context.callingActivity?.packageName

/**
 * Get [Camcorder] instance.
 */
@ThreadSafe
inline val OnePlusCamera.camcorder
    get() = this[OnePlusCamera.PROP_CAMCORDER]

/**
 * Get [Camera] instance.
 */
@ThreadSafe
inline val OnePlusCamera.camera
    get() = this[OnePlusCamera.PROP_CAMERA]

/**
 * Get [Camera] list.
 */
inline val OnePlusCamera.cameraList
    get() = this[OnePlusCamera.PROP_CAMERA_LIST]

/**
 * Check whether advanced service photo mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isAdvancedServiceMode: Boolean
    get() = when (this[OnePlusCamera.PROP_START_MODE]) {
        // Only the advanced photo service start mode counts; other service modes return false.
        OnePlusCamera.StartMode.SERVICE_PHOTO_ADVANCED -> true
        else -> false
    }

/**
 * Check whether camera preview is active or not.
 */
@ThreadSafe
inline val OnePlusCamera.isCameraPreviewActive: Boolean
    get() = this[OnePlusCamera.PROP_CAMERA]?.isPreviewActive() ?: false

/**
 * Check whether camera preview is stopped or not.
 * No camera is also treated as stopped.
 */
@ThreadSafe
inline val OnePlusCamera.isCameraPreviewStopped: Boolean
    get() = when (this[OnePlusCamera.PROP_CAMERA]?.previewState) {
        // A null camera or state counts as stopped, as does any state before the preview starts
        // running.
        null, OperationState.UNAVAILABLE, OperationState.PREPARING, OperationState.READY -> true
        else -> false
    }

/**
 * Check whether camera is running under debug mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isDebugMode: Boolean
    get() = this[OnePlusCamera.PROP_IS_DEBUG_MODE]

/**
 * Check whether camera is running under factory mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isFactoryMode: Boolean
    get() = this[OnePlusCamera.PROP_IS_FACTORY_MODE]

/**
 * Check whether full screen gesture is enabled or not.
 */
@ThreadSafe
inline val OnePlusCamera.isFullScreenGestureEnabled: Boolean
    get() = (this.context as BaseActivity)[BaseActivity.PROP_IS_FULL_SCREEN_GESTURE_ENABLED]

/**
 * Check whether [OnePlusCamera] implementation is launching or not.
 */
@ThreadSafe
inline val OnePlusCamera.isLaunching: Boolean
    get() = this[OnePlusCamera.PROP_IS_LAUNCHING]

/**
 * Check whether [OnePlusCamera] is launching by new start mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isLaunchingByNewStartMode: Boolean
    get() = this[OnePlusCamera.PROP_IS_LAUNCHING_BY_NEW_START_MODE]

/**
 * Check whether [OnePlusCamera] is launching by system app or not.
 */
@ThreadSafe
inline val OnePlusCamera.isLaunchingBySystem: Boolean
    get() = (this[OnePlusCamera.PROP_CAMERA_LAUNCHING_SOURCE] != OnePlusCamera.LaunchingSource.NORMAL)

/**
 * Check whether secure mode is enabled or not.
 */
@ThreadSafe
inline val OnePlusCamera.isSecureMode: Boolean
    get() = this[OnePlusCamera.PROP_START_MODE].isSecureMode

/**
 * Check whether running in service mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isServiceMode: Boolean
    get() = this[OnePlusCamera.PROP_START_MODE].isServiceMode

/**
 * Check whether camera is running under testing mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isTestingMode: Boolean
    get() = this[OnePlusCamera.PROP_IS_TESTING_MODE]

/**
 * Lock current [Rotation] to prevent the [Rotation] from changing.
 * After this call, [OnePlusCamera.PROP_ROTATION] will not be changed until the call to [Handle.close] on returned [Handle].
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.lockRotation(): Handle {
    // Locks to the rotation at the moment of the call. A rotation change that is still pending is
    // not locked.
    val rotation = this[OnePlusCamera.PROP_ROTATION]
    return lockRotation(rotation)
}

/**
 * Get media type.
 */
@ThreadSafe
inline val OnePlusCamera.mediaType
    get() = this[OnePlusCamera.PROP_MEDIA_TYPE]

/**
 * Calculate orientation difference from window in degree between current state and given [Rotation].
 *
 * @param rotation [Rotation] to check.
 */
@AccessOnDependencyThread
fun OnePlusCamera.orientationDiffFromWindow(rotation: Rotation): Int {
    // Window-relative difference in degrees, e.g. rotation 90 against window 270 gives -180,
    // wrapped to 180.
    var diff = rotation.deviceOrientation - this[OnePlusCamera.PROP_WINDOW_ROTATION].deviceOrientation
    // Adding 360 once is enough while both orientations lie in 0..359; the result then stays in
    // 0..359, and only 0, 90, 180 and 270 get a specific mapping below.
    if (diff < 0)
        diff += 360
    else
        diff %= 360
    return diff
}

/**
 * Calculate orientation difference from window in degree between current state and current [Rotation] of [OnePlusCamera].
 */
@AccessOnDependencyThread
inline val OnePlusCamera.orientationDiffFromWindow
    get() = orientationDiffFromWindow(this[OnePlusCamera.PROP_ROTATION])

/**
 * Perform action after animations were finished.
 */
@AccessOnDependencyThread
inline fun <TResult> OnePlusCamera.performAfterAnimations(hint: AnimationHint = AnimationHint.LIGHT_WEIGHT, noinline action: () -> TResult): Handle {
    // The action runs later, from the application's animation tracking. The returned Handle is
    // taken to let the caller cancel it.
    return application.performAfterAnimations(hint, action)
}

/**
 * Rotate given [MotionEvent] by [OnePlusCamera.PROP_ROTATION] to match screen coordinate.
 *
 * @param rawEvent Raw [MotionEvent].
 *
 * @return New rotated [MotionEvent].
 */
@AccessOnDependencyThread
@SuppressLint("Recycle")
fun OnePlusCamera.rotateFromRawMotionEvent(rawEvent: MotionEvent): MotionEvent {
    // obtain copies the event, so fields other than location follow the source. The caller owns
    // the result and must recycle it.
    val retEvt = MotionEvent.obtain(rawEvent)
    this.rotateFromRawMotionEvent(rawEvent, retEvt)
    return retEvt
}

/**
 * Rotate given [MotionEvent] by [OnePlusCamera.PROP_ROTATION] to match screen coordinate.
 *
 * @param rawEvent Raw [MotionEvent].
 * @param rotatedEvent Receiving [MotionEvent].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawMotionEvent(rawEvent: MotionEvent, rotatedEvent: MotionEvent) =
    rotateFromRawMotionEvent(rawEvent, this[OnePlusCamera.PROP_ROTATION], rotatedEvent)

/**
 * Rotate given [MotionEvent] by given [Rotation] to match screen coordinate.
 *
 * @param rawEvent Raw [MotionEvent].
 * @param rotation [OnePlusCamera] [Rotation] got from raw [MotionEvent].
 * @param rotatedEvent Receiving [MotionEvent].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawMotionEvent(rawEvent: MotionEvent, rotation: Rotation, rotatedEvent: MotionEvent) {
    // Raw screen coordinates are used so the mapping works against the full screen size rather
    // than the view bounds.
    val rawX = rawEvent.rawX
    val rawY = rawEvent.rawY
    when (this.orientationDiffFromWindow(rotation)) {
        90 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            // At 90 the new x axis runs along the old y axis. With a screen height of 2000, raw
            // (100, 300) becomes (1700, 100).
            rotatedEvent.setLocation(screenSize.height - rawY, rawX)
        }
        180 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            rotatedEvent.setLocation(screenSize.width - rawX, screenSize.height - rawY)
        }
        270 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            // At 270, with a screen width of 1080, raw (100, 300) becomes (300, 980).
            rotatedEvent.setLocation(rawY, screenSize.width - rawX)
        }
        else -> rotatedEvent.setLocation(rawX, rawY)
    }
}

/**
 * Rotate given raw point for screen coordinate system.
 *
 * @param rawPoint Raw point.
 *
 * @return Rotated point.
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.rotateFromRawPoint(rawPoint: PointF) = PointF().also { retPoint ->
    rotateFromRawPoint(rawPoint, retPoint)
}

/**
 * Rotate given raw point for screen coordinate system.
 *
 * @param rawPoint Raw [PointF] for current [OnePlusCamera] [Rotation].
 * @param rotatedPoint Receiving [PointF].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawPoint(rawPoint: PointF, rotatedPoint: PointF) {
    // Relies on PROP_ROTATION, so the point must already be in the current rotation's raw
    // coordinates.
    val diff = this.orientationDiffFromWindow
    // A zero difference skips reading the screen size entirely.
    if (diff == 0) {
        rotatedPoint.set(rawPoint)
        return
    }
    val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
    when (diff) {
        90 -> rotatedPoint.set(screenSize.height - rawPoint.y, rawPoint.x)
        180 -> rotatedPoint.set(screenSize.width - rawPoint.x, screenSize.height - rawPoint.y)
        270 -> rotatedPoint.set(rawPoint.y, screenSize.width - rawPoint.x)
        else -> rotatedPoint.set(rawPoint)
    }
}

/**
 * Transform [Rect] from camera coordinate system to screen coordinate system.
 *
 * @param rawRect [Rect] in camera coordinate system.
 *
 * @return Transformed [Rect] in screen coordinate system.
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawRect(rawRect: Rect): Rect = Rect().also { rect ->
    this.rotateFromRawRect(rawRect, rect)
}

/**
 * Transform [Rect] from camera coordinate system to screen coordinate system.
 *
 * @param rawRect [Rect] in camera coordinate system.
 * @param rotatedRect Receiving [Rect].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawRect(rawRect: Rect, rotatedRect: Rect) {
    val diff = this.orientationDiffFromWindow
    // A zero difference copies the rect without reading the screen size.
    if (diff == 0) {
        rotatedRect.set(rawRect)
        return
    }
    val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
    when (diff) {
        // Each edge is mapped as its opposite edge, so left stays below right and top stays below
        // bottom after rotation.
        90 -> rotatedRect.set(screenSize.height - rawRect.bottom, rawRect.left, screenSize.height - rawRect.top, rawRect.right)
        // Right and bottom swap into left and top, so the result stays correctly ordered for a 180
        // turn.
        180 -> rotatedRect.set(screenSize.width - rawRect.right, screenSize.height - rawRect.bottom, screenSize.width - rawRect.left, screenSize.height - rawRect.top)
        // As in the 90 case, each coordinate is drawn from the edge that keeps the rectangle
        // ordered.
        270 -> rotatedRect.set(rawRect.top, screenSize.width - rawRect.right, rawRect.bottom, screenSize.width - rawRect.left)
        else -> rotatedRect.set(rawRect)
    }
}

/**
 * Transform [RectF] from camera coordinate system to screen coordinate system.
 *
 * @param rawRect [RectF] in camera coordinate system.
 *
 * @return Transformed [RectF] in screen coordinate system.
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.rotateFromRawRect(rawRect: RectF) = RectF().also { retRect ->
    this.rotateFromRawRect(rawRect, retRect)
}

/**
 * Transform [RectF] from camera coordinate system to screen coordinate system.
 *
 * @param rawRect [RectF] in camera coordinate system.
 * @param rotatedRect Receiving [RectF].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawRect(rawRect: RectF, rotatedRect: RectF) {
    val diff = this.orientationDiffFromWindow
    // A zero difference copies the rect without reading the screen size.
    if (diff == 0) {
        rotatedRect.set(rawRect)
        return
    }
    val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
    when (diff) {
        // Uses the same edge mapping as the integer Rect version; keep the two in step.
        90 -> rotatedRect.set(screenSize.height - rawRect.bottom, rawRect.left, screenSize.height - rawRect.top, rawRect.right)
        180 -> rotatedRect.set(screenSize.width - rawRect.right, screenSize.height - rawRect.bottom, screenSize.width - rawRect.left, screenSize.height - rawRect.top)
        270 -> rotatedRect.set(rawRect.top, screenSize.width - rawRect.right, rawRect.bottom, screenSize.width - rawRect.left)
        else -> rotatedRect.set(rawRect)
    }
}

/**
 * Inverse rotate given [MotionEvent] by [OnePlusCamera.PROP_ROTATION] to match camera HAL coordinate.
 *
 * @param rotatedEvent Rotated [MotionEvent].
 *
 * @return New raw [MotionEvent].
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.rotateToRawMotionEvent(rotatedEvent: MotionEvent): MotionEvent {
    // The caller owns the returned copy and must recycle it.
    val rawEvent = MotionEvent.obtain(rotatedEvent)
    this.rotateToRawMotionEvent(rotatedEvent, rawEvent)
    return rawEvent
}

/**
 * Inverse rotate given [MotionEvent] by [OnePlusCamera.PROP_ROTATION] to match camera HAL coordinate.
 *
 * @param rotatedEvent Rotated [MotionEvent].
 * @param rawEvent Raw [MotionEvent].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateToRawMotionEvent(rotatedEvent: MotionEvent, rawEvent: MotionEvent) {
    this.rotateToRawMotionEvent(rotatedEvent, this[OnePlusCamera.PROP_ROTATION], rawEvent)
}

/**
 * Inverse rotate given [MotionEvent] by given [Rotation] to match camera HAL coordinate.
 *
 * @param rotatedEvent Rotated [MotionEvent].
 * @param rotation Raw [MotionEvent] [OnePlusCamera] [Rotation].
 * @param rawEvent Raw [MotionEvent].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateToRawMotionEvent(rotatedEvent: MotionEvent, rotation: Rotation, rawEvent: MotionEvent) {
    // Reads raw screen coordinates, not event-local ones, so any window offset in the event is
    // ignored.
    val rawX = rotatedEvent.rawX
    val rawY = rotatedEvent.rawY
    when (this.orientationDiffFromWindow(rotation)) {
        90 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            // Inverse of the 90 case in rotateFromRawMotionEvent: screen (h - y, x) maps back to
            // (x, y) here.
            rawEvent.setLocation(rawY, screenSize.height - rawX)
        }
        180 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            // A 180 rotation is its own inverse, so this matches the forward mapping.
            rawEvent.setLocation(screenSize.width - rawX, screenSize.height - rawY)
        }
        270 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            // Inverse of the 270 case in rotateFromRawMotionEvent, which maps (x, y) to (y, w -
            // x).
            rawEvent.setLocation(screenSize.width - rawY, rawX)
        }
        else -> rawEvent.setLocation(rawX, rawY)
    }
}

/**
 * Get camera capture [CameraSettings].
 */
inline val OnePlusCamera.settings: CameraSettings
    get() = this[OnePlusCamera.PROP_SETTINGS]
        ?: throw RuntimeException("No active settings")

/**
 * Show toast by specific string resource ID.
 *
 * @param resId String resource ID.
 * @param flags Flags.
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.showToast(resId: Int, flags: Int = 0) =
    this.showToast(this.context.getString(resId), flags)

/**
 * Get start mode.
 */
inline val OnePlusCamera.startMode
    get() = this[OnePlusCamera.PROP_START_MODE]

/**
 * Suspend camera preview.
 *
 * @return Handle of the suspension.
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.suspendCameraPreview() = this.suspendCameraPreview { OperationResult.IN_PROGRESS }
