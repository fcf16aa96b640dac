package com.ixlalor.camera.next.hardware

import com.ixlalor.base.ThreadSafe

/**
 * Interface of compound camera core.
 */
interface CompoundCameraCore : CameraCore {
	
	/** Get all activated camera cores in compound camera.
	 * @return Active camera cores.
	 */
	@ThreadSafe
	val activeCores: Set<CameraCore>
	
	
	/** Get all camera cores in compound camera.
	 * @return Camera cores.
	 */
	@ThreadSafe
	val cores: Set<CameraCore>
}
