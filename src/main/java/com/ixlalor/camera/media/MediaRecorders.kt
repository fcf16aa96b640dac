package com.ixlalor.camera.media

import android.media.MediaRecorder
import com.ixlalor.reflect.getDeclaredMethodOrNull
import java.lang.reflect.Method

// Parameter key of Ozo audio device for Allies
private const val ALLIES_OZO_AUDIO_DEVICE = "vendor.ozoaudio.device.value"

// Parameter key of Ozo focus gain for Allies
private const val ALLIES_OZO_AUDIO_FOCUS_GAIN = "vendor.ozoaudio.focus-gain.value"

// Switch on|off Ozo focusing mode
private const val ALLIES_OZO_AUDIO_FOCUS_MODE_VALUE = "vendor.ozoaudio.focus-mode.value"

// Parameter key of Ozo focus sector width for Allies
private const val ALLIES_OZO_AUDIO_FOCUS_SECTOR_WIDTH = "vendor.ozoaudio.focus-sector-width.value"

// Switch on|off Ozo Wnr mode
private const val ALLIES_OZO_AUDIO_WNR_MODE = "vendor.ozoaudio.wnr-mode.value"

/**
 * Joins key and value into the single "key=value" string that the setParameter wrappers below pass
 * to the recorder. For example, setAlliesOzoAudioEnabled(true) sends
 * "vendor.ozoaudio.focus-mode.value=on", and setAlliesOzoAudioFocusGain(0.5) sends
 * "vendor.ozoaudio.focus-gain.value=0.5", because the Double is formatted with its default
 * toString. setTitle("clip") sends "set-title=clip". Values are inserted as given, with no
 * escaping, so a title that itself contains "=" reaches the recorder unchanged after the first
 * separator. These wrappers return true only when the setParameter lookup found a method, not when
 * the recorder accepted the key or value. Any exception thrown by the invoked method comes back
 * wrapped by reflection and propagates to the caller, so it is never turned into false. The lookup
 * runs once, on first use, through its lazy property and is then reused for every recorder
 * instance.
 */
private const val EQUAL_SIGN = "="

// Disable audio focusing.
private val disableAudioFocusMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("disableAudioFocus") }

// Disable audio wind noise reduction.
private val disableAudioWindNoiseReductionMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("disableAudioWindNoiseReduction") }

// Disable OZO audio processing.
private val disableOzoAudioCustomProcessingMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("disableOzoAudioCustomProcessing") }

// Enable audio focusing.
private val enableAudioFocusMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("enableAudioFocus") }

// Enable audio wind noise reduction.
private val enableAudioWindNoiseReductionMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("enableAudioWindNoiseReduction") }

// Enable OZO audio processing.
private val enableOzoAudioCustomProcessingMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("enableOzoAudioCustomProcessing") }

// Set audio focus azimuth.
private val setAudioFocusAzimuthMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("setAudioFocusAzimuth", Double::class.java) }

// Set audio focus elevation.
private val setAudioFocusElevationMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("setAudioFocusElevation", Double::class.java) }

// Set audio focus gain.
private val setAudioFocusGainMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("setAudioFocusGain", Double::class.java) }

// Set audio focus sector height.
private val setAudioFocusHeightMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("setAudioFocusHeight", Double::class.java) }

// Set audio focus sector width.
private val setAudioFocusWidthMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("setAudioFocusWidth", Double::class.java) }

// Init audio focus parameters
private val setInitialFocusParametersMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("setInitialFocusParameters", Double::class.java, Double::class.java, Double::class.java, Double::class.java, Double::class.java) }

// Init audio wind noise reduction
private val setInitialWindNoiseMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("setInitialWindNoise", Boolean::class.java) }

// Set OZO audio parameters.
private val setOzoAudioParametersMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("setOzoAudioParameters", String::class.java, Integer.TYPE) }

// Set OZO tune file.
private val setOzoTuneFileMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("setOzoTuneFile", String::class.java) }

// Set internal parameter.
private val setParameterMethod by lazy { MediaRecorder::class.java.getDeclaredMethodOrNull("setParameter", String::class.java)?.also { it.isAccessible = true } }

/**
 * Disable audio focusing.
 * @return true the parameter could be set.
 */
fun MediaRecorder.disableAudioFocus() = disableAudioFocusMethod?.also { it.invoke(this) } != null

/**
 * Disable audio wind noise reduction
 * @return true/false whether the parameter could be set
 */
fun MediaRecorder.disableAudioWindNoiseReduction() = disableAudioWindNoiseReductionMethod?.also { it.invoke(this) } != null

/**
 * Disable OZO audio processing.
 *
 * @return Whether the parameter could be set.
 *
 * @see [enableOzoAudioCustomProcessing]
 */
fun MediaRecorder.disableOzoAudioCustomProcessing() = disableOzoAudioCustomProcessingMethod?.also { it.invoke(this) } != null

/**
 * Enable audio focusing.
 * @return true/false whether the parameter could be set.
 */
fun MediaRecorder.enableAudioFocus() = enableAudioFocusMethod?.also { it.invoke(this) } != null

/**
 * Enable audio wind noise reduction
 * @return true/false whether the parameter could be set
 */
fun MediaRecorder.enableAudioWindNoiseReduction() = enableAudioWindNoiseReductionMethod?.also { it.invoke(this) } != null

/**
 * Enable OZO audio processing.
 *
 * @see [disableOzoAudioCustomProcessing]
 */
fun MediaRecorder.enableOzoAudioCustomProcessing() = enableOzoAudioCustomProcessingMethod?.also { it.invoke(this) } != null


/**
 * Return true we could retrieve the API.
 */
fun MediaRecorder.isOzoAudioSupported() = setOzoAudioParametersMethod != null

/**
 * @param azimuth azimuth to set
 * @return true to set, false otherwise
 */
fun MediaRecorder.setAudioFocusAzimuth(azimuth: Double) = setAudioFocusAzimuthMethod?.also { it.invoke(this, azimuth) } != null

/**
 * @param elevation elevation to set
 * @return true/false whether the parameter could be set
 */
fun MediaRecorder.setAudioFocusElevation(elevation: Double) = setAudioFocusElevationMethod?.also { it.invoke(this, elevation) } != null

/**
 * Set OZO audio focus gain strength.
 * @param gain gain to set
 * @return true we could set the API.
 */
fun MediaRecorder.setAudioFocusGain(gain: Double) = setAudioFocusGainMethod?.also { it.invoke(this, gain) } != null

/**
 * @param height height to set
 * @return whether the parameter could be set
 */
fun MediaRecorder.setAudioFocusHeight(height: Double) = setAudioFocusHeightMethod?.also { it.invoke(this, height) } != null

/**
 * Set OZO audio focus sector width.
 * @param width width to set
 * @return true we could set the API.
 */
fun MediaRecorder.setAudioFocusWidth(width: Double) = setAudioFocusWidthMethod?.also { it.invoke(this, width) } != null


/**
 * Init focus with default parameters
 * @param gain gain to set
 * @param azimuth direction to set
 * @param elevation elevation to set
 * @param sectorWidth width to set
 * @param sectorHeight height to set
 * @return true/false whether the parameter could be set
 */
fun MediaRecorder.setInitialFocusParameters(gain: Double, azimuth: Double, elevation: Double, sectorWidth: Double, sectorHeight: Double)
        = setInitialFocusParametersMethod
    ?.also { it.invoke(this, gain, azimuth, elevation, sectorWidth, sectorHeight) } != null


/**
 * Init wind noise reduction filter
 * @param wnr whether wind noise reduction is on
 * @return whether the parameter could be set
 */
fun MediaRecorder.setInitialWindNoise(wnr: Boolean) = setInitialWindNoiseMethod?.also { it.invoke(this, wnr) } != null

/**
 * Set OZO audio parameters.
 *
 * @param deviceId Audio input device identifier.
 * @param mics Ozo microphone config.
 *
 * @return Whether the parameter could be set.
 */
fun MediaRecorder.setOzoAudioParameters(deviceId: String, mics: Int) = setOzoAudioParametersMethod?.also { it.invoke(this, deviceId, mics) } != null

/**
 * Set OZO tune file full name.
 *
 * @param path Full file name of OZO tune file.
 *
 * @return true if the parameter could be set.
 */
fun MediaRecorder.setOzoTuneFile(path: String) = setOzoTuneFileMethod?.also { it.invoke(this, path) } != null

/**
 * Set recording title.
 * @param title title to set
 * @return whether the parameter could be set
 */
fun MediaRecorder.setTitle(title: String) = setParameterMethod?.also { it.invoke(this, """set-title${EQUAL_SIGN}$title""") } != null

/**
 * Set Ozo audio device.
 * @param soundDirectionType sound direction type to set
 * @return whether the parameter could be set
 */
fun MediaRecorder.setAlliesOzoAudioDevice(soundDirectionType: String) = setParameterMethod?.also { it.invoke(this, "$ALLIES_OZO_AUDIO_DEVICE$EQUAL_SIGN$soundDirectionType") } != null


/**
 * Switch on|off ozo audio focus mode.
 * @param isEnabled whether ozo audio focus mode is on or off
 * @return true if the parameter could be set
 */
fun MediaRecorder.setAlliesOzoAudioEnabled(isEnabled: Boolean) = setParameterMethod?.also { it.invoke(this, "$ALLIES_OZO_AUDIO_FOCUS_MODE_VALUE${EQUAL_SIGN}${if (isEnabled) "on" else "off"}") } != null

/**
 * Set Ozo audio focus gain.
 * @param focusGain focusGain to set
 * @return whether the parameter could be set
 */
fun MediaRecorder.setAlliesOzoAudioFocusGain(focusGain: Double) = setParameterMethod?.also { it.invoke(this, "$ALLIES_OZO_AUDIO_FOCUS_GAIN$EQUAL_SIGN$focusGain") } != null

/**
 * Set Ozo audio focus sector width.
 * @param sectorWidth sectorWidth to set
 * @return whether the parameter could be set
 */
fun MediaRecorder.setAlliesOzoAudioFocusSectorWidth(sectorWidth: Double) = setParameterMethod?.also { it.invoke(this, "$ALLIES_OZO_AUDIO_FOCUS_SECTOR_WIDTH$EQUAL_SIGN$sectorWidth") } != null


/**
 * Switch on|off Ozo wind noise reduction mode.
 * @param isEnabled whether wind noise filter is on or off
 * @return true if the parameter could be set
 */
fun MediaRecorder.setAlliesOzoAudioWnrEnabled(isEnabled: Boolean) = setParameterMethod?.also { it.invoke(this, "$ALLIES_OZO_AUDIO_WNR_MODE$EQUAL_SIGN${if (isEnabled) "on" else "off"}") } != null
