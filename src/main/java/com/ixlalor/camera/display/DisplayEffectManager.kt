/*
 * Computes and applies a temporary auto-brightness adjustment, scaled to the device's maximum
 * brightness. The one companion method reads the maximum brightness setting from the power manager
 * and lets a non-zero system property override it. It then scales a fixed enter or exit level by
 * that maximum over 255 and passes the result to the display manager. Every failure is logged and
 * never thrown to the caller.
 */
package com.ixlalor.camera.display

import android.content.Context
import android.os.PowerManager
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Device
import com.ixlalor.base.Log
import com.oplus.compat.hardware.display.DisplayManagerNative
import com.oplus.compat.os.PowerManagerNative

internal class DisplayEffectManager {

    companion object {

        private const val TAG = "DisplayEffectManager"

        /** 进入阈值 */
        private const val OPLUS_BRIGHTNESS_ENTER_THRESHOLD = 300.0f

        /** 退出阈值，保持比进入阈值高一点 */
        private const val OPLUS_BRIGHTNESS_EXIT_THRESHOLD = 500.0f

        /** 默认最高屏幕亮度 */
        private const val OPLUS_MAX_BRIGHTNESS_THRESHOLD = 255

        /**
         * 自动亮度调节增量
         * @param isRunning 为true时，进入自动亮度调节；false时，退出自动亮度调节
         */
        @AccessOnDependencyThread
        fun setOplusAutoBrightnessAdjustment(isRunning: Boolean, context: Context) {
            try {
                // 获取当前系统可支持的最大亮度
                val maxBrightness = try {
                    val maxSystemBrightness = PowerManagerNative.getMaximumScreenBrightnessSetting(context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    // 为了兼容不同最大亮度值的屏幕，将亮度值转换成自定义的屏幕最高亮度值去计算比例
                    maxSystemBrightness
                } catch (r: Throwable) {
                    // getMaximumScreenBrightnessSetting方法获取不到最大屏幕亮度的情况下默认按照255的最大亮度去处理
                    Log.w(TAG, "setOplusAutoBrightnessAdjustment() - Get max brightness setting failed.", r)
                    // If the power manager query throws, the maximum falls back to 255, so the
                    // scale factor becomes 1.
                    OPLUS_MAX_BRIGHTNESS_THRESHOLD
                }

                val defaultBrightness = (Device.getSystemProperty("sys.oplus.multibrightness"))
                var resultMaxBrightness = maxBrightness
                // A non-numeric property makes toInt throw; the outer catch then logs it and no
                // adjustment is sent.
                if (defaultBrightness != null && defaultBrightness.toInt() != 0) {
                    resultMaxBrightness = defaultBrightness.toInt()
                }
                // 根据屏幕最大亮度，计算需要调整到的值
                val sb = if (resultMaxBrightness == 0) OPLUS_MAX_BRIGHTNESS_THRESHOLD else resultMaxBrightness
                val needBrightness = if (isRunning) OPLUS_BRIGHTNESS_ENTER_THRESHOLD else OPLUS_BRIGHTNESS_EXIT_THRESHOLD
                // Float result, for example entering with a maximum of 1023 gives 300 * 1023 / 255
                // ≈ 1203.5, while a maximum of 255 leaves 300 or 500 unchanged.
                val intentAdjustment =  needBrightness * sb / OPLUS_MAX_BRIGHTNESS_THRESHOLD
                DisplayManagerNative.setTemporaryAutoBrightnessAdjustment(intentAdjustment)
                Log.d(TAG, "setOplusAutoBrightnessAdjustment() - Brightness value : $intentAdjustment")
            } catch (r: Throwable) {
                // Any failure, from reading the settings to the native call, ends here, leaving
                // the current adjustment as it was.
                Log.e(TAG, "setOplusAutoBrightnessAdjustment() - Set allies1 auto brightness failed", r)
            }
        }

    }
}
