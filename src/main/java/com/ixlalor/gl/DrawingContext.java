package com.ixlalor.gl;

import android.opengl.GLES20;

import com.ixlalor.base.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collects models to draw and draws them (farthest first) on {@link #commit()} into the current frame buffer or surface.
 */
public class DrawingContext extends EglObject
{
	// Constants.
	private static final String TAG = "DrawingContext";
	
	
	// Fields.
	private final List<ModelBase> m_Models = new ArrayList<>();
	private final Map<TextureFragmentShader, Map<String, Program>> m_Programs = new HashMap<>();
	
	
	/**
	 * Commit drawing: draw all models given by {@link #draw(ModelBase)} since last commit.
	 */
	public void commit()
	{
		// Must run on the creating thread with an EGL context current.
		this.throwIfNotAccessible();
		
		// remove programs of released shaders
		for (Iterator<Map.Entry<TextureFragmentShader, Map<String, Program>>> it = m_Programs.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<TextureFragmentShader, Map<String, Program>> entry = it.next();
			// Programs of released shaders are dropped before drawing, so the cache does not keep
			// them alive.
			if (entry.getKey().isReleased())
			{
				for (Program program : entry.getValue().values())
					EglObject.release(program);
				it.remove();
			}
		}
		
		// draw farthest first
		Collections.sort(m_Models, (lhs, rhs) -> Float.compare(rhs.getDepth(), lhs.getDepth()));
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		try
		{
			for (ModelBase model : m_Models)
			{
				TextureFragmentShader shader = model.getFragmentShader();
				// Models with no usable shader are skipped silently.
				if (shader == null || shader.isReleased() || model.isReleased())
					continue;
				Map<String, Program> programs = m_Programs.get(shader);
				if (programs == null)
				{
					programs = new HashMap<>();
					m_Programs.put(shader, programs);
				}
				String vertexShaderScript = model.getVertexShaderScript();
				// One program is cached per shader and vertex shader script pair, and is created
				// on first use.
				Program program = programs.get(vertexShaderScript);
				if (program == null)
				{
					program = new Program(vertexShaderScript, shader);
					programs.put(vertexShaderScript, program);
				}
				GLES20.glUseProgram(program.getObjectId());
				shader.onPrepare(this, program, model);
				model.onDraw(this, program);
			}
		}
		catch (RuntimeException ex)
		{
			Log.e(TAG, "commit() - Fail to draw", ex);
			// Logged, then rethrown to the caller.
			throw ex;
		}
		finally
		{
			// The program and blend state are always reset. The queue is always cleared, so models
			// from a failed commit are not drawn again next time.
			GLES20.glUseProgram(0);
			GLES20.glDisable(GLES20.GL_BLEND);
			m_Models.clear();
		}
	}
	
	
	/**
	 * Add model to draw on next {@link #commit()}.
	 * @param model Model, null is ignored.
	 */
	public void draw(ModelBase model)
	{
		this.throwIfNotAccessible();
		if (model != null)
			m_Models.add(model);
	}
	
	
	// Drawing context has no object in EGL context.
	@Override
	public int getObjectId()
	{
		return 0;
	}
	
	
	// Release.
	@Override
	protected void onRelease()
	{
		for (Map<String, Program> programs : m_Programs.values())
		{
			for (Program program : programs.values())
				EglObject.release(program);
		}
		m_Programs.clear();
		m_Models.clear();
		super.onRelease();
	}
}
