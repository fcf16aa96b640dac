package com.ixlalor.camera.next.hardware.camera2

// Check whether at least one of given configuration matches specific validator or not.
operator fun Iterable<OutputStreamInfo>.contains(predicate:(OutputStreamInfo)->Boolean) : Boolean{
    // Lets callers write "{ it.isPicture } in streams"; false for an empty collection.
    return any(predicate)
}

// Check whether at least one of configuration in array matches specific validator or not.
operator fun Array<OutputStreamInfo>.contains(predicate:(OutputStreamInfo)->Boolean) : Boolean{
    // Array form of the same check; false for an empty array.
    return any(predicate)
}

// Remove picture streams.
fun MutableCollection<OutputStreamInfo>.removePictureStreams(): Boolean{
    // Returns true only if at least one picture stream was removed.
    return removeAll{it.isPicture}
}

// Find first picture stream.
fun List<OutputStreamInfo>.findFirstPictureStream() : OutputStreamInfo?
    {
        // Returns the earliest match in list order, or null if there is none.
        for(i in indices)
            if (this[i].isPicture)
                return this[i]
        return null
    }

// Gets the index of first picture stream.
fun List<OutputStreamInfo>.findFirstPictureStreamIndex() : Int
    {
        // Returns -1 when no picture stream exists, so check for it before indexing.
        for (i in indices)
            if (this[i].isPicture)
                return i
        return -1
    }

// Find first postview stream.
fun List<OutputStreamInfo>.findFirstPostviewStream(): OutputStreamInfo?
    {
        for (i in indices)
            // isYuvPreview requires REALTIME usage, so a YUV realtime stream counts as a postview
            // here alongside a POSTVIEW stream in YUV.
            if (this[i].isYuvPreview or this[i].isYuvPostview)
                return this[i]
        return null
    }

// Gets the index of first postview stream.
fun List<OutputStreamInfo>.findFirstPostviewStreamIndex() : Int
    {
        for (i in indices)
            // Matches the same streams as findFirstPostviewStream, so the two results stay
            // consistent.
            if (this[i].isYuvPreview or this[i].isYuvPostview)
                return i
        return -1
    }

// Find first preview frame stream.
fun List<OutputStreamInfo>.findFirstPreviewFrameStream() : OutputStreamInfo?
    {
        for (i in indices)
            // Only a YUV stream with REALTIME usage matches; a PREVIEW-usage stream never does.
            if (this[i].isYuvPreview)
                return this[i]
        return null
    }

// Gets the index of first preview frame stream.
fun List<OutputStreamInfo>.findFirstPreviewFrameStreamIndex() : Int
    {
        for(i in indices)
            if (this[i].isYuvPreview)
                return i
        return -1
    }

// Find first preview stream.
fun List<OutputStreamInfo>.findFirstPreviewStream() : OutputStreamInfo?
    {
        // Matches any format with PREVIEW usage, unlike the preview frame lookup.
        for(i in indices)
            if (this[i].isPreview)
                return this[i]
        return null
    }

// Gets the index of first preview stream.
fun List<OutputStreamInfo>.findFirstPreviewStreamIndex() : Int
    {
        // Returns -1 when no stream has PREVIEW usage.
        for (i in indices)
            if (this[i].isPreview)
                return i
        return -1
    }

// Perform given operation on each picture stream.
fun List<OutputStreamInfo>.forEachPictureStream(action: (OutputStreamInfo) -> Unit){
    // Calls the action once per picture stream, in list order.
    for(configuration in this)
        if(configuration.isPicture)
            action(configuration)
}
