/*
 * Pairs a mutable scene type with a confidence score, and offers a shared NONE result with zero
 * confidence.
 */
package com.ixlalor.camera.sceneclassify

import kotlin.jvm.JvmField

/**
 * Scene classify result.
 */
class SceneClassifyResult(var sceneType: SceneType,
                          var confidence: Float) {

    companion object {
        @JvmField
        val NONE = SceneClassifyResult(SceneType.NONE, 0.0f)
    }

    override fun toString(): String {
        return "SceneClassifyResult : $sceneType=$confidence"
    }
}
