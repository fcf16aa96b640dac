/*
 * Reads the project name from a system property, hashes it with CRC32 and runs the one project
 * initializer whose checksum matches, or logs a warning when none does. Each project initializer
 * builds its own FeatureInitializer, so this function keeps no state between calls.
 */
package com.ixlalor.camera.features

import com.ixlalor.base.Device
import com.ixlalor.base.Log
import java.util.zip.CRC32

/**
 * Initialize feature of current project.
 */
fun initializeProjectFeatures() {
    // get project name
    val projName = Device.getSystemProperty("ro.boot.prjname") ?: ""
    val crc = CRC32()
    // toByteArray encodes as UTF-8, so the checksum depends on the exact bytes of the name; an
    // absent property falls back to an empty name and is hashed the same way.
    crc.update(projName.toByteArray())
    
    // project is identified by the CRC32 of its name
    when(crc.value) {
        1959630840L -> initializeKebabFeatures()
        1790665376L -> initialize19811Features()
        1100362083L -> initialize19821Features()
        1205071497L -> initialize20809Features()
        1959630840L -> initializeKebabFeatures()
        1225287355L -> initialize20801Features()
        163210173L -> initialize19855Features()
        3432599890L,
        1546013891L,
        1100362083L
        -> initialize19821Features()
        // CRC32.value is an unsigned 32-bit result held in a Long, so constants above
        // Int.MAX_VALUE, such as 4266103327L, need the L suffix to compare correctly.
        4266103327L,
        273281843L,
        3761334087L,
        4180301318L
        -> initialize18821Features()
        2969961688L,
        1594385908L
        -> initialize18857Features()
        4161623063L,
        531986704L,
        2260478122L,
        2399822977L
        -> initializeBillie8Features()
        48413853L,
        3965115833L
        -> initializeLemonadesFeatures()
        else -> {
            Log.w("", "No project features")
        }
    }
}
