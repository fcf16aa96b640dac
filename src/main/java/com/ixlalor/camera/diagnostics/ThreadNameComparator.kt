package com.ixlalor.camera.diagnostics

// Orders threads by name, then by ID.
internal object ThreadNameComparator : Comparator<Thread> {
    override fun compare(obj0: Thread, obj1: Thread): Int {
        // Ties on name fall back to ID so distinct threads never compare equal.
        return obj0.name.compareTo(obj1.name).let {
            if (it == 0)
                (obj0.id - obj1.id).toInt()
            else
                it
        }
    }
}
