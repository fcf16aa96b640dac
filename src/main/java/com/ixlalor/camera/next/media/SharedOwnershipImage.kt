/*
 * Wraps an image so that several wrappers share one underlying image through a reference count,
 * kept in a process-wide map keyed by that underlying image. The underlying image is released only
 * when the last wrapper releases. A new wrapper joins the ownership of another wrapper, joins an
 * entry already in the map, or creates a new entry with a count of 1. Each wrapper also links a
 * weakly referenced node into a doubly linked list on its ownership, which logSharedOwnerships
 * walks to print live wrappers with their creation details. Every change to the map, counts and
 * lists happens while holding the map's lock.
 */
package com.ixlalor.camera.next.media

import com.ixlalor.base.Log
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Image with sharing ownership.
 *
 */
open class SharedOwnershipImage : AbstractImageWrapper {

    // Companion.
    companion object {
        /** Feature to trace ownership of images. */
        private val FEATURE_TRACE_OWNERSHIP = Feature.create("Tracing.SharedOwnershipImage.Ownership")


        /** Map to map image to ownership. */
        private val ownershipMap = HashMap<Image, Ownership>()


        /**
         * Print log of shared ownership.
         *
         * @param priority Priority.
         * @param indent Indent character count.
         * @param image Ownership shared by this image or a reference of it.
         */
        fun logSharedOwnerships(priority: Int, indent: Int, image: Image): Unit? = synchronized(ownershipMap) {
            // get image
            val mapImage = if (image is SharedOwnershipImage)
                // The map is keyed by the raw underlying image rather than by wrappers, so a
                // wrapper is first resolved to the image it shares.
                image.ownership.image
            else
                image

            // get ownership
            val ownership = ownershipMap[mapImage] ?: return null

            // print log
            val indentStr = Log.buildIndentString(indent)
            val tag = SharedOwnershipImage::class.java.simpleName
            val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
            // The header prints the current count and the hash of the underlying image, so entries
            // for different images can be told apart in one log.
            android.util.Log.println(priority, tag, String.format(Locale.US, "%s%d shared ownership(s) for image [%08x]:", indentStr, ownership.referenceCounter, ownership.image.hashCode()))
            var instanceTracingNode = ownership.tracingInstances
            while (instanceTracingNode != null) {
                // The reference is weak, so a wrapper that was collected without being released
                // leaves a node that prints as an empty entry.
                val sharedOwnershipImage = instanceTracingNode.reference.get()
                if (sharedOwnershipImage != null) {
                    val stackTrace = sharedOwnershipImage.creationStackTrace
                    val creationTime = dateFormat.format(Date(sharedOwnershipImage.creationTime))
                    if (stackTrace.isNullOrEmpty())
                        android.util.Log.println(priority, tag, String.format(Locale.US, "%s  * [%08x] Created at %s", indentStr, sharedOwnershipImage.hashCode(), creationTime))
                    else {
                        android.util.Log.println(priority, tag, String.format(Locale.US, "%s  * [%08x] Created at %s. Stack trace:", indentStr, sharedOwnershipImage.hashCode(), creationTime))
                        for (line in stackTrace)
                            android.util.Log.println(priority, tag, "$indentStr    -> ${Log.formatStackTraceElement(line)}")
                    }
                }
                else
                    android.util.Log.println(priority, tag, "$indentStr* (Empty)")
                instanceTracingNode = instanceTracingNode.next
            }

            // complete
            return Unit
        }
    }


    // Instance tracing node.
    private class InstanceTracingNode(instance: SharedOwnershipImage) {
        /**
         * These links form a doubly linked list whose head is stored in
         * Ownership.tracingInstances, so a node can be unlinked in constant time on release.
         */
        @Volatile var next: InstanceTracingNode? = null
        @Volatile var previous: InstanceTracingNode? = null
        val reference = WeakReference<SharedOwnershipImage>(instance)
    }


    // Ownership information.
    private class Ownership(val image: Image) {
        /**
         * This dispatcher is captured when the ownership is created, and the final release of the
         * image is sent back to it.
         */
        val dispatcher = Dispatcher.current
        /**
         * Starts at 1 to count the wrapper that creates the ownership; each later sharer adds one
         * and each release subtracts one.
         */
        @Volatile var referenceCounter = 1
        @Volatile var tracingInstances: InstanceTracingNode? = null
    }


    // Instance tracing node.
    private val instanceTracingNode = InstanceTracingNode(this)


    // Private fields.
    private val ownership: Ownership


    /**
     * Initialize new SharedOwnershipImage instance.
     *
     * @param targetImage Image to share ownership.
     */
    constructor(targetImage : Image) : super(targetImage) {
        // share ownership
        ownership = synchronized(ownershipMap) {
            // check share
            val ownership = if (targetImage is SharedOwnershipImage) {
                // Joining a released wrapper is refused, because its count may already have
                // reached zero and its image may already be released.
                if (targetImage.isReleased) {
                    suppressReleasing()
                    throw IllegalArgumentException("Image has been released")
                }
                val sharedOwnership = targetImage.ownership

                // share ownership from existing
                ++sharedOwnership.referenceCounter
                if (FEATURE_TRACE_OWNERSHIP.isTrue)
                    this.printTraceLog("Share ownership for ${targetImage.ownership.image}, reference: ${targetImage.ownership.referenceCounter}")

                targetImage.ownership
            }
            else {
                // share ownership already recorded for this image, if any
                val existingOwnership = ownershipMap[targetImage]
                // A raw image that is already in the map is shared rather than given a second
                // entry. For example, two wrappers built directly from the same image end with a
                // count of 2 and one map entry.
                if (existingOwnership != null) {
                    ++existingOwnership.referenceCounter
                    if (FEATURE_TRACE_OWNERSHIP.isTrue)
                        this.printTraceLog("Share ownership for $targetImage, reference: ${existingOwnership.referenceCounter}")
                    existingOwnership
                }
                else {
                    // create new ownership for image which is not shared yet
                    if (FEATURE_TRACE_OWNERSHIP.isTrue)
                        this.printTraceLog("Create new ownership for $targetImage")
                    // The new ownership is registered under the raw image, which is the key that
                    // later wrappers and the release step look up.
                    Ownership(targetImage).also {
                        ownershipMap[targetImage] = it
                    }
                }
            }

            // keep tracing information
            instanceTracingNode.next = ownership.tracingInstances
            // The new node is pushed at the head of the list, so the log lists the newest wrapper
            // first.
            ownership.tracingInstances?.let { it.previous = instanceTracingNode }
            ownership.tracingInstances = instanceTracingNode
            ownership
        }
    }


    // Release.
    override fun onRelease(finalizing: Boolean) = synchronized(ownershipMap) {
        // This runs under the same lock as the constructor, so a count cannot be decremented while
        // another thread is joining the same ownership.
        val ownership = this.ownership

        // release ownership
        --ownership.referenceCounter
        if (FEATURE_TRACE_OWNERSHIP.isTrue)
            this.printTraceLog("Release ownership for ${ownership.image}, reference: ${ownership.referenceCounter}, ${ownershipMap.size} ownership shared")

        // remove tracing information
        if (ownership.tracingInstances == instanceTracingNode)
            ownership.tracingInstances = ownership.tracingInstances?.next
        // If this node was the head, the head has already moved on to its successor. Its
        // neighbours are then joined directly, and its own links are cleared.
        instanceTracingNode.previous?.let { it.next = instanceTracingNode.next }
        instanceTracingNode.next?.let { it.previous = instanceTracingNode.previous }
        instanceTracingNode.previous = null
        instanceTracingNode.next = null

        // release owned image
        if (ownership.referenceCounter <= 0) {
            // A missing map entry is only traced; the underlying image is still released below.
            if (ownershipMap.remove(ownership.image) == null) {
                if (FEATURE_TRACE_OWNERSHIP.isTrue)
                    this.printTraceLog("Unknown ownership for ${ownership.image}")
            }
            // The action reads the ownership captured here rather than the map, so it still works
            // after the entry has been removed.
            val releaseAction = {
                if (FEATURE_TRACE_OWNERSHIP.isTrue)
                    this.printTraceLog("Release ${ownership.image}, ${ownershipMap.size} ownership shared")
                ownership.image.release()
            }
            // On the owning dispatcher's thread, the image is released synchronously. Otherwise
            // the release is posted with SEND priority. A post result of 0 is treated as not
            // queued, and the image is then released right here on the current thread.
            if (ownership.dispatcher.isCurrentThread)
                releaseAction()
            else if (ownership.dispatcher.post(DispatcherPriority.SEND, releaseAction) == 0L) {
                if (FEATURE_TRACE_OWNERSHIP.isTrue)
                    this.printTraceLog("Release ${ownership.image} in place")
                ownership.image.release()
            }
        }

        // call super
        super.onRelease(finalizing)
    }
}
