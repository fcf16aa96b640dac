/*
 * Draws each preview frame by rendering the input texture, through a fragment shader, onto a
 * full-screen rectangle whose frame buffer targets the output texture. onStartPreviewFilter must
 * run first, since it creates the rectangle and drawing context. Before that, onFilterPreview's
 * null-safe calls draw nothing. onFilterPreview rebuilds the shader and frame buffer only when the
 * input or output texture changes. onStopPreviewFilter releases everything.
 */
package com.ixlalor.camera.next.hardware

import android.graphics.RectF
import android.opengl.GLES20
import com.ixlalor.gl.DrawingContext
import com.ixlalor.gl.EglObject
import com.ixlalor.gl.FrameBuffer
import com.ixlalor.gl.Rectangle
import com.ixlalor.gl.Texture2D
import com.ixlalor.gl.TextureFragmentShader
import com.ixlalor.gl.release

/**
 * Dummy OpenGL preview filter for testing.
 */
class TestGLPreviewFilter : GLPreviewFilter {
    var drawingContext: DrawingContext? = null
    var frameBuffer: FrameBuffer? = null
    var rectangle: Rectangle? = null
    var shader: TextureFragmentShader? = null
    /**
     * Last textures seen, kept only to detect a change that needs a new shader or frame buffer.
     */
    var textureIn: Texture2D? = null
    var textureOut: Texture2D? = null

    /** Start preview filtering. */
    override fun onStartPreviewFilter(previewParams: Camera.PreviewParams, inputWidth: Int, inputHeight: Int): OperationResult {
        // create objects
        this.rectangle = Rectangle(RectF(-1f, 1f, 1f, -1f))
        // The rectangle above spans -1..1 on both axes, so it covers the whole viewport.
        this.drawingContext = DrawingContext()
        // complete
        return OperationResult.SUCCEEDED
    }

    /** Stop preview filtering. */
    override fun onStopPreviewFilter(): OperationResult {
        // release objects
        this.shader = this.shader.release()
        this.rectangle = this.rectangle.release()
        this.drawingContext = this.drawingContext.release()
        this.frameBuffer = this.frameBuffer.release()
        // Clearing these makes the next onFilterPreview rebuild the shader and frame buffer, even
        // for the same textures.
        this.textureIn = null
        this.textureOut = null
        // complete
        return OperationResult.SUCCEEDED
    }

    /** Draw preview frame. */
    override fun onFilterPreview(input: Texture2D, output: Texture2D): OperationResult {
        // create fragment shader
        if (input != this.textureIn) {
            this.textureIn = input
            EglObject.release(this.shader)
            this.shader = TextureFragmentShader(input, false)
            this.rectangle?.fragmentShader = this.shader
        }

        // create frame buffer
        if (output != this.textureOut) {
            this.textureOut = output
            EglObject.release(this.frameBuffer)
            this.frameBuffer = FrameBuffer(output)
        }

        // draw image
        this.frameBuffer?.bind()
        // glClear leaves the depth buffer alone while the depth mask is off, so it is switched on
        // first.
        GLES20.glDepthMask(true)
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        this.drawingContext?.draw(this.rectangle)
        this.drawingContext?.commit()
        this.frameBuffer?.unbind()

        // complete
        return OperationResult.SUCCEEDED
    }
}
