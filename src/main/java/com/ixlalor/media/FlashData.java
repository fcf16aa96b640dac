package com.ixlalor.media;

/**
 * A class to present flash data.
 */
public class FlashData
{
	/**Flash state.
	 */
	public enum FlashState
	{
		/** The flash was auto set
		 */
		AUTO,

		/** The flash was turned off
		 */
		OFF,

		/** The flash was turned on
		 */
		ON,

		/** We don't know anything about flash
		 */
		UNKNOWN
	}

	/**Strobe detection in a scene
	 */
	public enum  StrobeDetection
	{
		/** The flash strobe was not detected in a scene
		 */
		NO_STROBE,

		/** Strobe detection in a scene without any detections
		 */
		STROBE_NO_DETECTION,

		/** Strobe detection in a scene with detections successfully
		 */
		STROBE_DETECTION
	}

	/** Flash value is default
	 */
	private final static int FLASH_STATE_UNKNOWN						= 0;
	private final static int STROBE_NONE                                = 0;
	private final static int RED_EYE_REDUCTION_NOT_SUPPORTED            = 0;
	private final static int FLASH_NOT_FIRED                            = 0;

	private final static int STROBE_NOT_LIGHT_DETECTED                  = 256;

	/** The flash was fired
	 */
	private static final int FLASH_FIRED = 1;

	/** The flash was turned on
	 */
	private static final int FLASH_STATE_ON = 4096;

	/** Strobe detection in a scene
	 */
	private static final int STROBE_LIGHT_DETECTED = 272;

	/** The red-eye reduction mode is supported
	 */
	private static final int RED_EYE_REDUCTION_SUPPORTED = 16777216;

	/** The flash was auto set
	 */
	private static final int FLASH_STATE_AUTO = 69632;

	/** The flash function is presented
	 */
	private static final int FLASH_FUNCTION_PRESENT = 0;

	/** The flash was turned off
	 */
	private static final int FLASH_STATE_OFF = 65536;

	/** The flash function none
	 */
	private static final int FLASH_FUNCTION_NONE = 1048576;

	// Private variables.
	private final int m_FlashValueMask;


	/**
	 * The mask is packed flash bit flags. Each getter reads only its own bits, so the unrelated
	 * bits are ignored.
	 */
	public FlashData(int flashMask)
	{
		m_FlashValueMask = flashMask;
	}

	public FlashState getFlashState()
	{
		// The flash state is packed in the 0x1000 and 0x10000 bits. Both bits set (0x11000) means
		// AUTO, and neither set means UNKNOWN. For example, a mask of 0x11001 gives AUTO.
		switch (this.m_FlashValueMask & 0x11000)
		{
			case FLASH_STATE_ON:
				return FlashState.ON;
			case FLASH_STATE_OFF:
				return FlashState.OFF;
			case FLASH_STATE_AUTO:
				return FlashState.AUTO;
			default:
				return FlashState.UNKNOWN;
		}
	}

	public StrobeDetection getStrobeDetection()
	{
		// The strobe state is packed in the 0x10 and 0x100 bits. 0x110 means light was detected
		// and 0x100 alone means none was detected. Any other combination, including 0x10 alone,
		// reports NO_STROBE.
		switch (this.m_FlashValueMask & 0x110)
		{
			case STROBE_LIGHT_DETECTED:
				return  StrobeDetection.STROBE_DETECTION;
			case STROBE_NOT_LIGHT_DETECTED:
				return  StrobeDetection.STROBE_NO_DETECTION;
			case STROBE_NONE:
				return  StrobeDetection.NO_STROBE;
			default:
				return  StrobeDetection.NO_STROBE;
		}

	}

	public boolean isFlashFired()
	{
		// Only bit 0 matters, so any odd mask counts as fired.
		return (this.m_FlashValueMask & 0x1)  == FLASH_FIRED;
	}

	public boolean isFlashFunctionPresented()
	{
		// A clear 0x100000 bit means the flash function is present, and a set bit means it is not.
		return (this.m_FlashValueMask & 0x100000) == FLASH_FUNCTION_PRESENT;
	}

	public boolean isRedEyeReductionSupported()
	{
		// The 0x1000000 bit set means red-eye reduction is supported.
		return (this.m_FlashValueMask & 0x1000000) == RED_EYE_REDUCTION_SUPPORTED;
	}
}
