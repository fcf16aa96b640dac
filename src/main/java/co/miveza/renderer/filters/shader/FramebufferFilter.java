package co.miveza.renderer.filters.shader;

import android.opengl.GLES20;
import android.util.LruCache;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.render.FramebufferRegistry;
import co.miveza.renderer.util.FilterHolder;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Framebuffer filter cached per thread name. It draws a delegate filter into the texture
 * attached to its framebuffer, and lets the caller bind and unbind the framebuffer directly,
 * so the drawing can also be done outside the filter.
 */
public class FramebufferFilter extends BaseFilter
{
    /**
     * Holds at most five filters keyed by thread name, so each rendering thread reuses its own
     * framebuffer; the least recently used one is dropped once a sixth thread asks.
     */
    private final static LruCache<String, FramebufferFilter> instances = new LruCache<>(5);

    private final LinkedList<Integer> framebufferIds = new LinkedList<>();

    private int width = 0;
    private int height = 0;

    private BaseFilter delegate;

    private boolean bypass;
    private boolean delegateSetUp;

    private int texture;
    private int[] framebufferId = {0};

    /**
     * delegateSetUp tells whether the delegate is already set up; while it is false,
     * ensureInitialized sets the delegate up.
     */
    private FramebufferFilter(Context context, BaseFilter delegate, boolean delegateSetUp)
    {
        super(context, null);

        this.delegate = delegate;

        this.bypass = false;
        this.delegateSetUp = delegateSetUp;
    }

    public static FramebufferFilter getInstance(Context context)
    {
        synchronized (instances)
        {
            // Creation, init and insertion all happen under the cache lock, so two callers on the
            // same thread name never build two filters.
            FramebufferFilter filter = instances.get(Thread.currentThread().getName());

            if (filter == null)
            {
                filter = new FramebufferFilter(context, null, false);
                filter.init();

                instances.put(Thread.currentThread().getName(), filter);
            }

            // The delegate is replaced on every call, even for a cached filter, so the caller
            // always draws with the filter current in FilterHolder.
            filter.setFilter(FilterHolder.getFilter());

            return filter;
        }
    }

    public static void releaseAll()
    {
        synchronized (instances)
        {
            instances.evictAll();
        }
    }

    @Override
    protected void release()
    {
    }

    /**
     * Binds the framebuffer and gets it ready to receive the output from a filter.
     * <p>
     * If setup for the filter has not yet been done, this method will take care of it.
     */
    public void bindFramebuffer()
    {
        // Runs the delegate setup on first use, so bindFramebuffer() can be called before draw() without a
        // separate setup call.
        ensureInitialized();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0]);

        // The texture is attached again on every bind, because setTargetTexture may have changed it
        // since allocate().
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                texture,
                0);

        // Without this the delegate would draw with whatever viewport the previous target left
        // behind.
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Unbinds a previously active framebuffer.
     */
    public void unbind()
    {
        unbindFramebuffer();
    }

    /**
     * If setup for the delegate filter has not yet been done, this method will take care of it.
     */
    private void ensureInitialized()
    {
        if (!delegateSetUp)
        {
            delegate.init();
            // Uses the size recorded by setSize; if this runs before any resize, the delegate is
            // sized 0 by 0.
            delegate.resize(width, height);
            delegateSetUp = true;
        }
    }

    /**
     * Binds the framebuffer, lets the delegate filter draw into it and unbinds it again.
     */
    @Override
    public void draw()
    {
        bindFramebuffer();
        // Input is handed over on each draw because the delegate may be shared and changed between
        // calls.
        delegate.setInput(getInput());
        delegate.draw();
        unbind();
    }

    /**
     * Skips super.prepare() while the filter is bypassed.
     */
    @Override
    protected void prepare()
    {
        if (!bypass)
        {
            super.prepare();
        }
    }

    /**
     * Deletes only the current id, and from the finalizer thread, where no GL context may be
     * current.
     */
    @Override
    protected void finalize() throws Throwable
    {
        deleteFramebuffer();
        super.finalize();
    }

    /**
     * Generates and registers a framebuffer, and attaches the texture to it.
     */
    @Override
    protected void allocate()
    {
        // Writes the new id into framebufferId[0]; a second allocate overwrites the earlier id,
        // which stays only in framebufferIds.
        GLES20.glGenFramebuffers(1, framebufferId, 0);

        FramebufferRegistry.register(framebufferId[0]);
        synchronized (framebufferIds)
        {
            framebufferIds.add(framebufferId[0]);
        }

        attachTexture();
    }

    @Override
    protected void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        // Setup happens only once; later size changes are not passed on to a delegate that is
        // already set up.
        ensureInitialized();
    }

    private boolean attachTexture()
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                texture,
                0);

        unbindFramebuffer();

        // Always returns false; callers must not read the result as success.
        return false;
    }

    public void unbindFramebuffer()
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void deleteFramebuffer()
    {
        GLES20.glDeleteFramebuffers(1, framebufferId, 0);
    }

    public void deleteAllFramebuffers()
    {
        if (framebufferIds != null)
        {
            synchronized (framebufferIds)
            {
                // Copies the boxed ids into a plain array, since glDeleteFramebuffers takes an
                // int[].
                int[] ids = new int[framebufferIds.size()];
                int index = 0;
                Iterator<Integer> iterator = framebufferIds.iterator();
                while (iterator.hasNext())
                {
                    ids[index++] = iterator.next();
                }
                GLES20.glDeleteFramebuffers(ids.length, ids, 0);
            }
        }
    }

    public void setTargetTexture(int texture)
    {
        this.texture = texture;
    }

    public void setFilter(BaseFilter delegate)
    {
        this.delegate = delegate;
    }
}
