package com.ixlalor.gl;

import android.opengl.EGL14;

import com.ixlalor.base.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class of objects (textures, buffers, shaders, programs) which live in the EGL context of the thread which created them.
 */
public abstract class EglObject
{
	// Objects created on each thread.
	private static final ThreadLocal<List<WeakReference<EglObject>>> THREAD_OBJECTS = new ThreadLocal<List<WeakReference<EglObject>>>()
	{
		@Override
		protected List<WeakReference<EglObject>> initialValue()
		{
			return new ArrayList<>();
		}
	};
	
	
	/**
	 * Tag for log.
	 */
	protected final String TAG = this.getClass().getSimpleName();
	
	
	// Fields.
	private volatile boolean m_IsReleased;
	private final Thread m_Thread;
	
	
	/**
	 * Initialize new EglObject instance on current thread.
	 */
	protected EglObject()
	{
		m_Thread = Thread.currentThread();
		// A weak reference, so this registry does not keep objects alive.
		THREAD_OBJECTS.get().add(new WeakReference<>(this));
	}
	
	
	/**
	 * Get ID of object in EGL context, creating it if needed.
	 * @return Object ID.
	 */
	public abstract int getObjectId();
	
	
	/**
	 * Check whether object has been released or not.
	 * @return True if released.
	 */
	public final boolean isReleased()
	{
		return m_IsReleased;
	}
	
	
	/**
	 * Notify objects created on current thread that its EGL context is being destroyed.
	 */
	static void notifyEglContextDestroying()
	{
		List<WeakReference<EglObject>> objects = THREAD_OBJECTS.get();
		// Iterates over a copy so callbacks that create objects on this thread do not disturb the
		// loop.
		for (WeakReference<EglObject> ref : new ArrayList<>(objects))
		{
			EglObject obj = ref.get();
			if (obj != null && !obj.m_IsReleased)
				obj.onEglContextDestroying();
		}
		// Registrations are dropped, so these objects are not notified for later contexts.
		objects.clear();
	}
	
	
	/**
	 * Called when EGL context is being destroyed; objects in the context are gone after this.
	 */
	protected void onEglContextDestroying()
	{}
	
	
	/**
	 * Called when releasing object.
	 */
	protected void onRelease()
	{}
	
	
	/**
	 * Release object.
	 * @param obj Object to release, can be null.
	 * @return Null, to clear the reference to object.
	 */
	public static <T extends EglObject> T release(T obj)
	{
		EglObject eglObject = obj;
		if (eglObject == null || eglObject.m_IsReleased)
			return null;
		// A release from another thread only logs; the object stays unreleased.
		if (Thread.currentThread() != eglObject.m_Thread)
		{
			Log.e("EglObject", "release() - Release " + eglObject + " on another thread");
			return null;
		}
		// The flag is set before onRelease, so a nested release of the same object returns at
		// once.
		eglObject.m_IsReleased = true;
		eglObject.onRelease();
		return null;
	}
	
	
	/**
	 * Throw exception if object is released, or is accessed without its EGL context.
	 */
	protected final void throwIfNotAccessible()
	{
		if (m_IsReleased)
			throw new IllegalStateException("Object has been released");
		if (Thread.currentThread() != m_Thread)
			throw new IllegalStateException("Access from another thread");
		// GL calls need a current EGL context on this thread.
		if (EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT)
			throw new IllegalStateException("No EGL context");
	}
}
