package com.ixlalor.camera;

import com.ixlalor.base.EventArgs;
import com.ixlalor.base.Handle;

/**
 * Class for unprocessed picture event arguments.
 */
public class CameraUnprocessedPictureEventArgs extends EventArgs
{
	/**
	 * All fields are final and set only in the constructor, so the event args never change after
	 * they are raised.
	 */
	private final Handle m_Handle;
	private final String m_HALPictureId;
	private final String m_PictureId;
	
	/**
	 * Initialize new CameraUnprocessedPictureEventArgs instance.
	 * @param handle Handle of reported picture.
	 * @param pictureId Picture ID.
	 * @param halPictureId Picture ID in HAL.
	 */
	public CameraUnprocessedPictureEventArgs(Handle handle, String pictureId, String halPictureId)
	{
		m_Handle = handle;
		m_PictureId = pictureId;
		m_HALPictureId = halPictureId;
	}
	
	/**
	 * Get handle of reported picture.
	 * @return Picture handle.
	 */
	public final Handle getHandle()
	{
		return m_Handle;
	}
	
	/**
	 * Get picture ID in HAL.
	 * @return ID of picture.
	 */
	public final String getHALPictureId()
	{
		return m_HALPictureId;
	}
	
	/**
	 * Get picture ID.
	 * @return Picture ID.
	 */
	public final String getPictureId()
	{
		return m_PictureId;
	}
}
