package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.CompanionCamera
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper

/**
 * Base class of all companion (side) cameras which access a specific camera (referred as owner camera).
 */
abstract class AbstractCompanionCamera2<TOwner: Camera2>(tag: String, override val owner: TOwner) : AbstractCamera2Wrapper(tag, owner), CompanionCamera
{
	// The cast assumes the wrapped core always implements Camera2Core; any other core throws
	// ClassCastException on every property read here.
	@ThreadSafe
	override val characteristics
		get() = (core as Camera2Core).characteristics

	// Reads straight through to the owner's core, so the companion never holds its own copy of
	// stream info.
	@ThreadSafe
	override val inputStream
		get() = (core as Camera2Core).inputStream

	@ThreadSafe
	override val outputStreams
		get() = (core as Camera2Core).outputStreams

	@ThreadSafe
	override val previewStreams
		get() = (core as Camera2Core).previewStreams
}
